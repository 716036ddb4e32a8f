/*
 * Stores one token in the private TokenPrefs shared preferences under a single key, encrypted with
 * CryptoUtils and then Base64 encoded. saveToken overwrites it, getToken decrypts it and
 * removeToken drops it; failures in saving or reading are logged and never thrown.
 */
package com.pelrobex.sagocontentprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SharedTokenLocalStorage {

    private static final String TAG = "SharedTokenLocalStorage";

    private static final String TOKEN_KEY = "SharedToken";
    private final SharedPreferences sharedPreferences;
    private final CryptoUtils cryptoUtils;

    public SharedTokenLocalStorage(Context context) {
        sharedPreferences = context.getSharedPreferences("TokenPrefs", Context.MODE_PRIVATE);
        try {
            // Each instance runs the PBKDF2 key derivation in CryptoUtils; a failure there is
            // rethrown unchecked, so the constructor declares no checked exception.
            this.cryptoUtils = new CryptoUtils();
        } catch (Exception e) {
            throw new RuntimeException("Failed to initialize CryptoUtils", e);
        }
    }

    public void saveToken(String token) {
        try {
            String encryptedToken = cryptoUtils.encrypt(token);
            // apply writes to disk in the background, but getToken on these preferences sees the
            // new value at once.
            sharedPreferences.edit().putString(TOKEN_KEY, encryptedToken).apply();
            Log.i(TAG, "Token saved");
        } catch (Exception e) {
            Log.e(TAG, "Failed to save token", e);
        }
    }

    public String getToken() {
        String encryptedToken = sharedPreferences.getString(TOKEN_KEY, null);
        if (encryptedToken != null) {
            try {
                return cryptoUtils.decrypt(encryptedToken);
            } catch (Exception e) {
                Log.e(TAG, "Failed to decrypt token", e);
                // A failed decryption returns null just like a missing token, so callers cannot
                // tell the two apart.
                return null;
            }
        }
        return null;
    }

    public void removeToken() {
        sharedPreferences.edit().remove(TOKEN_KEY).apply();
    }
}
