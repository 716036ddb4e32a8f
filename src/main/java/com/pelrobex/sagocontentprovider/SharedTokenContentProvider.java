package com.pelrobex.sagocontentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

/**
 * Shares the session token with other apps through the authority named by the
 * "piknik_authority" string resource.
 */
public class SharedTokenContentProvider extends ContentProvider {

    private static final String TAG = "TokenContentProvider";

    private static final int SESSION = 1;

    /**
     * Static, so it is shared by every instance of this provider and replaced by each successful
     * onCreate.
     */
    private static UriMatcher sUriMatcher;

    private SharedTokenLocalStorage localStorage;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        String authorityName;
        // Returning false here or below leaves localStorage unset for this instance.
        if (context == null) return false;
        authorityName = getAuthorityName(context);
        if (authorityName == null) {
            Log.e(TAG, "Authority name not found, SharedTokenContentProvider will not be created.");
            return false;
        }
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Only the path "session" under this authority maps to SESSION; any other URI gives
        // NO_MATCH and is refused by each method.
        sUriMatcher.addURI(authorityName, "session", SESSION);
        localStorage = new SharedTokenLocalStorage(context);
        Log.w(TAG, "onCreate: authority set to " + authorityName);
        return true;
    }

    private String getAuthorityName(Context context) {
        String authorityName;
        // getIdentifier returns 0 when this package has no such resource, which is the case the
        // check below handles.
        int authorityResourceId = getResourceId(context, "piknik_authority", "string");
        if (authorityResourceId != 0) {
            authorityName = context.getString(authorityResourceId);
        } else {
            Log.e(TAG, "Authority name resource not found");
            authorityName = null;
        }
        return authorityName;
    }

    private int getResourceId(Context context, String resourceName, String resourceType) {
        return context.getResources().getIdentifier(resourceName, resourceType, context.getPackageName());
    }

    /**
     * @param uri The URI of the content to retrieve.
     * @param projection A list of which columns to return. Passing null will return all columns
     * @param selection A selection criteria to apply when filtering rows. Passing null will return
     *                  all rows for the given URI
     * @param selectionArgs You may include ?s in selection, which will be replaced by the values
     *                      from selectionArgs, in the order that they appear
     * @param sortOrder How to order the rows, formatted as an SQL ORDER BY clause. Passing null will
     *                  use the default sort order, which may be unordered.
     * @return A cursor with a "token" column, or null if the URI doesn't match.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String tokenFromLocalStorage = null;
        MatrixCursor cursor;
        Log.w(TAG, "[query] get token for key " + uri);
        // projection, selection, selectionArgs and sortOrder are never read; every matching URI
        // yields the same cursor.
        if (getContext() == null || sUriMatcher.match(uri) != SESSION) {
            return null;
        }
        tokenFromLocalStorage = localStorage.getToken();
        cursor = new MatrixCursor(new String[] {"token"});
        // With no stored token, or one that fails to decrypt, the cursor has the column but no
        // rows, so readers must check moveToFirst.
        if (tokenFromLocalStorage != null) {
            cursor.addRow(new Object[]{tokenFromLocalStorage});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String token;
        Log.i(TAG, "[insert] token for key " + uri);
        if (getContext() == null || sUriMatcher.match(uri) != SESSION) {
            return null;
        }
        // Only the "token" entry is read; any other entries in values are ignored.
        if ((token = values.getAsString("token")) != null) {
            localStorage.saveToken(token);
            Log.i(TAG, "Inserted token");
            // The returned URI only signals success: there is a single token slot, and a URI
            // ending in new_id matches no route here.
            return Uri.withAppendedPath(uri, "new_id");
        }
        Log.e(TAG, "[insert] Failed to insert token, value is null");
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.i(TAG, "[delete] token for key " + uri);
        if (getContext() == null || sUriMatcher.match(uri) != SESSION) {
            return 0;
        }
        // Reports one deleted row whenever the URI matches, even if no token was stored.
        localStorage.removeToken();
        Log.i(TAG, "Deleted token");
        return 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String token;
        Log.i(TAG, "[update] token for key " + uri);
        if (getContext() == null || sUriMatcher.match(uri) != SESSION) {
            return 0;
        }
        if ((token = values.getAsString("token")) != null) {
            // Stores the value the same way insert does, replacing any earlier token; 1 is
            // returned even if saving fails, since saveToken logs its errors instead of throwing.
            localStorage.saveToken(token);
            Log.i(TAG, "Updated token");
            return 1;
        }
        Log.e(TAG, "[update] Failed to update token, value is null");
        return 0;
    }

}
