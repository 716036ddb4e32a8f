/*
 * Tests SharedTokenContentResolver, which keeps a token through the app's own provider at
 * com.pelrobex.app.sharedtoken. When that provider holds none, the resolver asks the authorities
 * of an app group. The own provider stores the token encrypted, under "SharedToken" in the
 * "TokenPrefs" preferences. SiblingAppProvider plays another app of the group: registered at
 * com.pelrobex.defaultauthority, it answers every query with one fixed token. Other tests check
 * that blank tokens and unknown paths are refused, and that the R constants match the resources
 * found by name.
 */
package com.pelrobex.sagocontentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.pelrobex.app.R;
import com.pelrobex.mathtangonative.MathTangoActivity;
import com.pelrobex.mathtangonative.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedTokenTest {

    /**
     * The own provider's session path, which tokenInOwnProvider queries directly without going
     * through the resolver.
     */
    private static final Uri OWN_SESSION = Uri.parse("content://com.pelrobex.app.sharedtoken/session");

    private MathTangoActivity activity;
    private SharedTokenContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        activity = TestApp.launch().get();
        resolver = new SharedTokenContentResolver(activity);
    }

    private String tokenInOwnProvider() {
        try (Cursor cursor = activity.getContentResolver().query(OWN_SESSION, null, null, null, null)) {
            // Reads the "token" column of the first row, and gives null when the cursor has no
            // row.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("token")) : null;
        }
    }

    @Test
    public void tokenIsInsertedFetchedUpdatedAndDeletedThroughTheProvider() throws Exception {
        resolver.insertToken("token-1");
        assertEquals("token-1", resolver.fetchToken());
        assertEquals("token-1", tokenInOwnProvider());

        SharedPreferences prefs = activity.getSharedPreferences("TokenPrefs", Context.MODE_PRIVATE);
        String stored = prefs.getString("SharedToken", null);
        // The stored text neither equals nor contains the plain token, but a newly made
        // CryptoUtils decrypts it, so decryption does not depend on the instance that encrypted.
        assertNotEquals("token-1", stored);
        assertFalse(stored.contains("token-1"));
        assertEquals("token-1", new CryptoUtils().decrypt(stored));

        resolver.updateToken("token-2");
        assertEquals("token-2", resolver.fetchToken());
        assertEquals("token-2", tokenInOwnProvider());

        resolver.deleteToken();
        assertNull(tokenInOwnProvider());
        // No sibling provider is registered in this test, so once the own provider is emptied,
        // fetch has nowhere else to look and returns null.
        assertNull(resolver.fetchToken());
    }

    @Test
    public void fetchFallsBackToTheGroupsAuthoritiesAndKeepsTheToken() {
        // Each test starts with an empty own provider, so fetch must fall through to this sibling.
        Robolectric.setupContentProvider(SiblingAppProvider.class, "com.pelrobex.defaultauthority");

        assertEquals("sibling-token", resolver.fetchToken());
        // A token found at a sibling is also written into local storage.
        assertEquals("sibling-token", new SharedTokenLocalStorage(activity).getToken());
    }

    @Test
    public void appWithoutTheGroupResourcesFallsBackToTheDefaultAuthority() {
        // Reporting a package other than com.pelrobex.app keeps the group resources from being
        // found under the context's package, which leaves only the default authority.
        Context otherApp = new ContextWrapper(activity) {
            @Override public String getPackageName() { return "com.example.other"; }
        };
        Robolectric.setupContentProvider(SiblingAppProvider.class, "com.pelrobex.defaultauthority");

        assertEquals("sibling-token", new SharedTokenContentResolver(otherApp).fetchToken());
    }

    @Test
    public void blankTokenAndOtherPathsAreRefused() {
        // An empty token is not stored at all.
        resolver.insertToken("");
        assertNull(tokenInOwnProvider());
        // Any path other than session gives null from query and from insert.
        assertNull(activity.getContentResolver().query(
                Uri.parse("content://com.pelrobex.app.sharedtoken/other"), null, null, null, null));
        ContentValues values = new ContentValues();
        values.put("token", "x");
        assertNull(activity.getContentResolver().insert(Uri.parse("content://com.pelrobex.app.sharedtoken/other"), values));
    }

    @Test
    public void resourceIdsMatchTheGivenR() {
        // Each generated R constant must equal the ID that getIdentifier finds by name and type in
        // package com.pelrobex.app.
        assertEquals(R.string.piknik_authority,
                activity.getResources().getIdentifier("piknik_authority", "string", "com.pelrobex.app"));
        assertEquals(R.array.piknik_authorities_group,
                activity.getResources().getIdentifier("piknik_authorities_group", "array", "com.pelrobex.app"));
    }

    /** Another app of the group, holding a token under its own authority. */
    public static class SiblingAppProvider extends ContentProvider {
        /**
         * Returning true marks the provider as ready to serve.
         */
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The uri and every argument are ignored, and the cursor always holds one row with
            // "sibling-token".
            MatrixCursor cursor = new MatrixCursor(new String[] {"token"});
            cursor.addRow(new Object[] {"sibling-token"});
            return cursor;
        }

        /**
         * The remaining operations do nothing: no type, no insert, and zero rows deleted or
         * updated.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }
}
