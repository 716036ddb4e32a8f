/*
 * Keeps a session token in this app's encrypted local storage and mirrors each change to the
 * content provider at the default authority. Reads try local storage first, then the provider at
 * the default authority, then each authority in the piknik_authorities_group array in order. Any
 * token found in a provider is saved locally, so later reads stay local. Writes always update
 * local storage first, so a failed provider call, which is only logged, never loses the local
 * copy.
 */
package com.pelrobex.sagocontentprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class SharedTokenContentResolver {

    private static final String TAG = "TokenContentResolver";

    private final ContentResolver contentResolver;
    private final SharedTokenLocalStorage localStorage;
    /**
     * Comes from the piknik_authority string resource, or from the fixed fallback in getAuthority
     * when that resource is missing.
     */
    private final String defaultAuthority;
    private final String[] knownAuthorities;

    public SharedTokenContentResolver(Context context) {
        contentResolver = context.getContentResolver();
        localStorage = new SharedTokenLocalStorage(context);
        defaultAuthority = getAuthority(context, "piknik_authority");
        // An app without the group array knows no other authorities.
        int authoritiesId = getResourceId(context, "piknik_authorities_group", "array");
        knownAuthorities = authoritiesId != 0 ? context.getResources().getStringArray(authoritiesId) : new String[0];
    }

    private String getAuthority(Context context, String resourceName) {
        int resourceId = getResourceId(context, resourceName, "string");
        if (resourceId != 0) {
            return context.getString(resourceId);
        }
        Log.w(TAG, "Using default authority");
        return "com.pelrobex.defaultauthority";
    }

    private int getResourceId(Context context, String resourceName, String resourceType) {
        return context.getResources().getIdentifier(resourceName, resourceType, context.getPackageName());
    }

    private Uri makeUri(String authority) {
        return Uri.parse("content://" + authority + "/session");
    }

    public void insertToken(String token) {
        // Null and empty tokens are rejected here, so neither local storage nor the provider is
        // touched.
        if (token == null || token.isEmpty()) {
            Log.w(TAG, "Token is null or empty, not inserting");
            return;
        }
        localStorage.saveToken(token);
        ContentValues values = new ContentValues();
        values.put("token", token);
        Uri uri = makeUri(defaultAuthority);
        try {
            // The returned URI is not checked, so a provider that refuses the value leaves only
            // the local copy updated.
            contentResolver.insert(uri, values);
            Log.i(TAG, "Inserted token into " + uri);
        } catch (Exception e) {
            Log.e(TAG, "Failed to insert token into " + uri, e);
        }
    }

    public String fetchToken() {
        // Local storage answers first; a token that fails to decrypt reads as null and falls
        // through to the providers.
        String token = localStorage.getToken();
        if (token != null) {
            Log.i(TAG, "Fetched token from local storage");
            return token;
        }

        token = fetchTokenFromProvider(defaultAuthority);
        if (token != null) {
            return token;
        }

        // The first authority that gives a non-null token wins; if none does, token is still null
        // from the last attempt and that null is returned.
        for (String authority : knownAuthorities) {
            token = fetchTokenFromProvider(authority);
            if (token != null) {
                return token;
            }
        }

        return token;
    }

    private String fetchTokenFromProvider(String authority) {
        Uri uri = makeUri(authority);
        try {
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex("token");
                // Only the first row is read; a missing column (index -1) or an empty cursor
                // counts as no token.
                if (columnIndex >= 0 && cursor.moveToFirst()) {
                    String token = cursor.getString(columnIndex);
                    cursor.close();
                    Log.i(TAG, "Fetched token from provider " + authority);
                    // Caching the provider's token locally lets the next fetchToken return without
                    // querying any provider.
                    localStorage.saveToken(token);
                    return token;
                } else {
                    Log.w(TAG, "Token column not found or cursor is empty for " + uri);
                    cursor.close();
                }
            } else {
                Log.w(TAG, "Cursor is null for " + uri);
            }
        } catch (Exception e) {
            // Exceptions, such as a SecurityException from a provider this app may not read, are
            // logged and treated as no token.
            Log.e(TAG, "Failed to fetch token from " + uri, e);
        }
        return null;
    }

    public void updateToken(String token) {
        if (token == null || token.isEmpty()) {
            Log.w(TAG, "Token is null or empty, not updating");
            return;
        }
        localStorage.saveToken(token);
        ContentValues values = new ContentValues();
        values.put("token", token);
        Uri uri = makeUri(defaultAuthority);
        try {
            int updatedRows = contentResolver.update(uri, values, null, null);
            // A provider built from SharedTokenContentProvider returns 0 for an unmatched URI or a
            // null token, which is only logged as a warning here.
            if (updatedRows > 0) {
                Log.i(TAG, "Updated token for " + uri);
            } else {
                Log.w(TAG, "No token found to update in " + uri);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to update token in " + uri, e);
        }
    }

    public void deleteToken() {
        // The local copy is removed before the provider call, so it is gone even if the provider
        // can't be reached; tokens held under other known authorities are left, and fetchToken can
        // find them again.
        localStorage.removeToken();
        Uri uri = makeUri(defaultAuthority);
        try {
            int deletedRows = contentResolver.delete(uri, null, null);
            if (deletedRows > 0) {
                Log.i(TAG, "Deleted token from " + uri);
            } else {
                Log.w(TAG, "No token found to delete in " + uri);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to delete token from " + uri, e);
        }
    }
}
