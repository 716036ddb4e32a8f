/*
 * Exercises Logger under Robolectric after launching the app, reading its files back through
 * AppFilesystem's external storage. Written lines and exception cause chains must land in
 * logs/platform_log_1.txt and also go to the Android log under the tag Java:LoggerTest, named
 * after the calling class. Heavy writing must roll the log over into numbered files, with never
 * more than five kept. getLogsAsZipAttachment must pack the logs and a given state text into an
 * AES-encrypted zip reachable through a content Uri.
 */
package com.pelrobex.mathtangonative.psdk.infrastructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.pelrobex.mathtangonative.MathTangoActivity;
import com.pelrobex.mathtangonative.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.LocalFileHeader;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    private MathTangoActivity activity;
    private AppFilesystem files;

    @Before
    public void setUp() throws Exception {
        // Launching the activity starts the SDK, which logs the initialization line that the first
        // and second tests look for.
        activity = TestApp.launch().get();
        files = AppFilesystem.getInstance();
    }

    /**
     * Log files are numbered from 1, and the path is relative to the external storage root.
     */
    private String log(int number) {
        return files.readFileInExternalStorage("logs/platform_log_" + number + ".txt");
    }

    @Test
    public void writeAppendsLinesAndCausesUnderTheCallersTag() {
        Logger.write("first line");
        Logger.write("it failed", new RuntimeException("outer", new IllegalStateException("root cause")));

        String log = log(1);
        // Each message is a line of its own, in the order written, right after the SDK's
        // initialization line.
        assertTrue(log.contains("Successfully initialized native SDK.\nfirst line\nit failed\n"));
        assertTrue(log.contains("java.lang.RuntimeException: outer"));
        // A cause gets its own "Caused by:" line, followed by the cause's class and message.
        assertTrue(log.contains("Caused by:\njava.lang.IllegalStateException: root cause"));
        // Each write call makes exactly one Android log entry, even the one that carries a stack
        // trace.
        assertEquals(2, ShadowLog.getLogsForTag("Java:LoggerTest").size());
    }

    @Test
    public void logRollsOverPastOneMebibyteAndKeepsFiveFiles() {
        // 550 lines of 11000 characters plus a newline make 6,050,550 bytes. That is about 5.77
        // MiB, or roughly 95 lines per 1,048,576-byte file, so a sixth file's worth is written and
        // rolling has to discard some output.
        char[] chars = new char[11000];
        java.util.Arrays.fill(chars, 'x');
        String bigLine = new String(chars);
        for (int i = 0; i < 550; i++) {
            Logger.write(bigLine);
        }

        for (int number = 1; number <= 5; number++) {
            assertTrue(files.getFileSizeInExternalStorage("logs/platform_log_" + number + ".txt") > 0);
        }
        // File 4 being larger than 1 MiB shows that a file only rolls once it has grown past the
        // limit, so full files end slightly over 1 MiB.
        assertTrue(files.getFileSizeInExternalStorage("logs/platform_log_4.txt") > 1024 * 1024);
        // No sixth file exists, which caps the set at five.
        assertEquals(AppFilesystem.PathContentsType.DOES_NOT_EXIST,
                files.getContentsOfPathInExternalStorage("logs/platform_log_6.txt"));
        // The initialization line was the very first thing written, so its absence from file 1
        // shows the earliest output was discarded.
        assertFalse("the oldest log is dropped", log(1).contains("Successfully initialized native SDK."));
    }

    @Test
    public void logsZipIsSharedThroughTheFileProviderEncrypted() throws Exception {
        Logger.write("a line to send");

        Uri uri = Logger.getLogsAsZipAttachment("state");

        assertEquals("content://com.pelrobex.app.provider/logs/platform_log_m1-a.zip", uri.toString());
        // The password is taken from the private static field by reflection, so the test does not
        // repeat its value.
        Field password = Logger.class.getDeclaredField("ZIP_FILE_PASSWORD");
        password.setAccessible(true);
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(activity.getContentResolver().openInputStream(uri),
                ((String) password.get(null)).toCharArray())) {
            // Every entry up to the end of the stream is read, and each one must be AES-encrypted.
            for (LocalFileHeader entry; (entry = zip.getNextEntry()) != null; ) {
                assertEquals(EncryptionMethod.AES, entry.getEncryptionMethod());
                entries.put(entry.getFileName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertTrue(entries.get("logs/platform_log_1.txt").contains("a line to send"));
        // The state text is stored as logs/game_state.txt with a newline added at its end.
        assertEquals("state\n", entries.get("logs/game_state.txt"));
    }
}
