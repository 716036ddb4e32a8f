/*
 * Checks AppFilesystem on paths relative to external storage: line writes, renames, sizes and
 * deletes, files held open, password-protected zipping, and unzipping with progress and with
 * entries kept inside the target. It also checks free-space reporting. Each test launches first so
 * that getInstance() returns the filesystem set up by startUpSDK.
 */
package com.pelrobex.mathtangonative.psdk.infrastructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.pelrobex.mathtangonative.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import net.lingala.zip4j.ZipFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AppFilesystemTest {

    private AppFilesystem files;

    @Before
    public void setUp() throws Exception {
        TestApp.launch();
        files = AppFilesystem.getInstance();
    }

    /** Writes a plain archive, as a download would bring, of the given names and contents. */
    private static void writePlainZip(String archive, String... namesAndContents) throws Exception {
        // Entries come in name and content pairs, and an odd count fails with
        // ArrayIndexOutOfBoundsException on the last name. Contents are encoded in the platform
        // default charset.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes());
            }
        }
    }

    @Test
    public void filesAreWrittenRenamedSizedReadAndDeleted() {
        files.writeLineToFileInExternalStorage("notes/a.txt", "one");
        // Each call appends one line, so the file ends as "one\ntwo\n", which is 4 + 4 = 8 bytes,
        // the size checked below.
        files.writeLineToFileInExternalStorage("notes/a.txt", "two");
        files.renameFileInExternalStorage("notes/a.txt", "notes/b.txt");

        assertEquals(AppFilesystem.PathContentsType.DOES_NOT_EXIST, files.getContentsOfPathInExternalStorage("notes/a.txt"));
        // The folder created for the file stays after the rename and reports as a directory.
        assertEquals(AppFilesystem.PathContentsType.DIRECTORY, files.getContentsOfPathInExternalStorage("notes"));
        assertEquals("one\ntwo\n", files.readFileInExternalStorage("notes/b.txt"));
        assertEquals(8, files.getFileSizeInExternalStorage("notes/b.txt"));

        files.deleteFromExternalStorage("notes/b.txt");
        // A deleted file reads as null and its size as 0, with no exception.
        assertNull(files.readFileInExternalStorage("notes/b.txt"));
        assertEquals(0, files.getFileSizeInExternalStorage("notes/b.txt"));
    }

    @Test
    public void persistentlyOpenedFileKeepsEveryLine() {
        // Opening alone creates the file, and with it the missing folders kept and kept/new.
        files.openFilePersistentlyForWritingInExternalStorage("kept/new/log.txt");
        assertEquals(AppFilesystem.PathContentsType.FILE, files.getContentsOfPathInExternalStorage("kept/new/log.txt"));

        files.writeLineToFileInExternalStorage("kept/new/log.txt", "first");
        files.writeLineToFileInExternalStorage("kept/new/log.txt", "second");
        assertEquals("first\nsecond\n", files.readFileInExternalStorage("kept/new/log.txt"));

        // After closing, a plain write still appends instead of replacing the earlier lines.
        files.closeFileInExternalStorage("kept/new/log.txt");
        files.writeLineToFileInExternalStorage("kept/new/log.txt", "third");
        assertEquals("first\nsecond\nthird\n", files.readFileInExternalStorage("kept/new/log.txt"));
    }

    @Test
    public void zipIsEncryptedWithThePasswordAndKeepsMissingFilesAsEmptyEntries() throws Exception {
        files.writeLineToFileInExternalStorage("src/a.txt", "alpha");

        // The missing file is listed first. It must still become an entry, of size 0, and must not
        // stop the rest of the archive.
        File zip = files.zipUpFilesInExternalStorage(Arrays.asList("src/missing.txt", "src/a.txt"), "out.zip", "pw");

        // zip4j opens the archive with the same password; isEncrypted confirms the password was
        // applied, and reading a.txt decrypts it.
        try (ZipFile archive = new ZipFile(zip, "pw".toCharArray())) {
            assertTrue(archive.isEncrypted());
            assertEquals(0, archive.getFileHeader("src/missing.txt").getUncompressedSize());
            try (InputStream in = archive.getInputStream(archive.getFileHeader("src/a.txt"))) {
                assertEquals("alpha\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    public void unzipExtractsTheFilesWithProgressAndDeletesTheArchive() throws Exception {
        String archive = files.getAbsolutePathInExternalStorage("out.zip");
        // The archive is placed inside external storage so that its deletion can be checked by
        // relative path.
        writePlainZip(archive, "src/a.txt", "alpha\n", "src/sub/b.txt", "beta\n");
        List<Float> progress = new ArrayList<>();

        boolean unzipped = files.unzip(archive, files.getAbsolutePathInExternalStorage("dest"), progress::add);

        assertTrue(unzipped);
        assertEquals("alpha\n", files.readFileInExternalStorage("dest/src/a.txt"));
        assertEquals("beta\n", files.readFileInExternalStorage("dest/src/sub/b.txt"));
        // Two entries give two progress reports, the last of them at 1.0.
        assertEquals(2, progress.size());
        assertEquals(1.0f, progress.get(1), 0.0001f);
        // The archive is gone once extraction succeeds.
        assertEquals(AppFilesystem.PathContentsType.DOES_NOT_EXIST, files.getContentsOfPathInExternalStorage("out.zip"));
    }

    @Test
    public void unzipSkipsEntriesOutsideTheTargetAndFailsWithoutArchive() throws Exception {
        String archive = files.getAbsolutePathInExternalStorage("evil.zip");
        // Extracted as written, "../escaped.txt" would land beside target in the storage root,
        // which is where the check below looks.
        writePlainZip(archive, "../escaped.txt", "bad", "inside.txt", "good");

        assertTrue(files.unzip(archive, files.getAbsolutePathInExternalStorage("target"), p -> { }));
        // The expected text ends with a newline although the entry holds none, matching how reads
        // return text elsewhere in these tests.
        assertEquals("good\n", files.readFileInExternalStorage("target/inside.txt"));
        assertEquals(AppFilesystem.PathContentsType.DOES_NOT_EXIST, files.getContentsOfPathInExternalStorage("escaped.txt"));

        // The first unzip deleted the archive, so a second call on the same path must return
        // false.
        assertFalse(files.unzip(archive, files.getAbsolutePathInExternalStorage("target"), p -> { }));
    }

    @Test
    public void freeSpaceIsCountedInMebibytesWithoutOverflow() {
        // ShadowStatFs uses 4096-byte blocks, so 1,000,000 available blocks come to 4,096,000,000
        // bytes, beyond the int range. Divided by 1,048,576 that is 3906.25, which truncates to
        // 3906.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2_000_000, 1_000_000, 1_000_000);

        assertEquals(3906, files.getAvailableSpaceInMB());
    }
}
