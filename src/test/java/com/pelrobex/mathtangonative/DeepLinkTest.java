/*
 * Drives UnityBridge.processMathTangoDeepLink through each ending of a restore link. The user
 * confirms, then the state URL encoded in the link is fetched from a local HTTP server and handed
 * to Unity, or an error alert is shown instead. Dialogs are told apart only by the titles given in
 * STRINGS. Every test measures Unity's messages against the two that launch alone leaves.
 */
package com.pelrobex.mathtangonative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.pelrobex.mathtangonative.psdk.PlatformSDK;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    /**
     * Holds the dialog texts as JSON and is passed with every link; only the titles need to
     * differ, since the assertions find dialogs by title.
     */
    private static final String STRINGS = "{\"ConfirmTitle\":\"Restore?\",\"ConfirmBody\":\"b\",\"ConfirmOk\":\"Yes\",\"ConfirmClose\":\"No\","
            + "\"ErrorTitle\":\"Bad link\",\"ErrorBody\":\"b\",\"ErrorClose\":\"OK\","
            + "\"NetworkErrorTitle\":\"No network\",\"NetworkErrorBody\":\"b\",\"NetworkErrorClose\":\"OK\","
            + "\"SuccessTitle\":\"Restored\",\"SuccessBody\":\"b\",\"SuccessClose\":\"OK\"}";

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        TestApp.launch();
        server = TestApp.startServer();
        // Each test gets a fresh server on a free port, whose /state path answers 200 with a fixed
        // JSON body.
        server.createContext("/state", exchange -> TestApp.respond(exchange, 200, "{\"coins\":7}"));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static String link(String stateUrl) {
        // base64Encode ends its output with a newline ("hi" gives "aGk=\n"), so the output is
        // trimmed to keep the link on one line.
        return "mathtango://restore?source=" + PlatformSDK.base64Encode(stateUrl).trim();
    }

    private static void answerConfirmation(int button) {
        // The confirmation must be the latest dialog, so the title check fails at once if another
        // alert appeared first.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Restore?", shadowOf(confirm).getTitle().toString());
        confirm.getButton(button).performClick();
    }

    private static boolean alertShown(String title) throws InterruptedException {
        return TestApp.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    }

    @Test
    public void confirmedLinkRestoresStateThenReturnsHome() throws Exception {
        UnityBridge.processMathTangoDeepLink(link(TestApp.url(server, "/state")), STRINGS);
        answerConfirmation(DialogInterface.BUTTON_POSITIVE);

        // The fetched body must reach Unity unchanged, as the argument of SetAllUserAndGameState.
        assertTrue(TestApp.idleUntil(() -> TestApp.unityMessages().contains("BackEndActivator.SetAllUserAndGameState({\"coins\":7})")));
        assertTrue(alertShown("Restored"));
        // When the success alert is first seen, the return home has not yet been sent; the next
        // line waits for it without pressing any button.
        assertFalse(TestApp.unityMessages().contains("BackEndActivator.ReturnToHomeScreen()"));
        assertTrue(TestApp.idleUntil(() -> TestApp.unityMessages().contains("BackEndActivator.ReturnToHomeScreen()")));
    }

    @Test
    public void linkWithoutOrWithBadSourceShowsTheErrorAlert() throws Exception {
        // One link has no query, and the other's source is "=" once URL-decoded. Each is still
        // confirmed before the error alert appears.
        for (String link : new String[] {"mathtango://restore", "mathtango://restore?source=%3D"}) {
            UnityBridge.processMathTangoDeepLink(link, STRINGS);
            answerConfirmation(DialogInterface.BUTTON_POSITIVE);

            assertTrue(link, alertShown("Bad link"));
        }
        // Only the two messages from launch remain, so neither bad link reached Unity.
        assertEquals(2, TestApp.unityMessages().size());
    }

    @Test
    public void unreachableStateShowsTheNetworkErrorAlert() throws Exception {
        String stateUrl = TestApp.url(server, "/state");
        // Stopping the server first leaves the URL pointing at a closed port, so the fetch fails.
        server.stop(0);
        UnityBridge.processMathTangoDeepLink(link(stateUrl), STRINGS);
        answerConfirmation(DialogInterface.BUTTON_POSITIVE);

        assertTrue(alertShown("No network"));
        assertEquals(2, TestApp.unityMessages().size());
    }

    @Test
    public void declinedLinkDoesNothing() throws Exception {
        UnityBridge.processMathTangoDeepLink(link(TestApp.url(server, "/state")), STRINGS);
        answerConfirmation(DialogInterface.BUTTON_NEGATIVE);

        // The pause gives any background fetch time to post work before the looper is drained. The
        // latest dialog must then still be the confirmation.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Restore?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(2, TestApp.unityMessages().size());
    }
}
