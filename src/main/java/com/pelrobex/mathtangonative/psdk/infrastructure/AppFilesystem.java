package com.pelrobex.mathtangonative.psdk.infrastructure;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Manages files in the application's external storage directory.
 */
public class AppFilesystem {
    /**
     * Set only by initialize; getInstance returns null until that has run.
     */
    private static AppFilesystem instance;
    private File appStorageDirectory = null;
    /**
     * Keyed by absolute path. A stream found here is reused by writeLineToFileInExternalStorage
     * and left open; closeFileInExternalStorage closes and removes it.
     */
    private Map<String, FileOutputStream> persistentFileHandles = new HashMap<>();

    public interface UnzipProgressMonitor {
        void unzipProgress(float proportionComplete);
    }

    public enum PathContentsType { DOES_NOT_EXIST, FILE, DIRECTORY };

    /**
     * Initializes the class.
     */
    public static void initialize(Context pContext) {
        // Each call replaces the instance, so streams held in the old handle map are dropped
        // without being closed. getExternalFilesDir can return null when external storage is
        // unavailable, leaving appStorageDirectory null.
        instance = new AppFilesystem();
        // External storage:
        instance.appStorageDirectory = pContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Gets a reference to the filesystem instance.
     * @return The reference.
     */
    public static AppFilesystem getInstance() {
        return instance;
    }

    ///////////////////////
    // /// FILESYTEM /// ///
    ///////////////////////
    /**
     * Returns true if the external storage can be accessed.
     * @return True if the check succeeded.
     */
    public boolean canAccessDownloadedFiles() {
        // All four checks must pass; a folder that exists but is read-only counts as inaccessible.
        return (appStorageDirectory != null && appStorageDirectory.exists()
                && appStorageDirectory.canRead() && appStorageDirectory.canWrite());
    }

    /**
     * Gets the root folder for downloaded files.
     * @return The root downloads folder.
     */
    public File getRootFolderForDownloadedFiles() {
        return appStorageDirectory;
    }

    /**
     * Prepends the external storage directory root to the given relative path.
     * @param pOriginalPath The path to convert to absolute.
     * @return The absolute path.
     */
    private String absolute(String pOriginalPath) {
        // Plain concatenation with no normalization, and a null appStorageDirectory throws here.
        // Example: root /x/Download and "logs/a.txt" give /x/Download/logs/a.txt.
        return appStorageDirectory.getAbsolutePath() + File.separator + pOriginalPath;
    }

    /**
     * Gets the absolute path in the external storage by prepending internal path
     * with base path.
     * @param pE2IPath The path to convert to an absolute path.
     * @return The absolute path in external storage.
     */
    public String getAbsolutePathInExternalStorage(String pE2IPath) {
        return absolute(pE2IPath);
    }

    /**
     * Checks to see if an external storage path exists.
     * @param pE2IPath The path to check.
     * @return DOES_NOT_EXIST, FILE, or DIRECTORY.
     */
    public PathContentsType getContentsOfPathInExternalStorage(String pE2IPath) {
        // Unreachable storage is reported as DOES_NOT_EXIST, the same as a missing path.
        if(!canAccessDownloadedFiles()) {
            return PathContentsType.DOES_NOT_EXIST;
        }

        String absolute = absolute(pE2IPath);
        File check = new File(absolute);
        if(!check.exists()) {
            return PathContentsType.DOES_NOT_EXIST;
        } else if(check.isDirectory()) {
            return PathContentsType.DIRECTORY;
        } else {
            return PathContentsType.FILE;
        }
    }

    /**
     * Gets the size of a file in external storage, or 0 if none is found.
     * @param pE2IPath The relative external storage path
     * @return The size in bytes, or 0.
     */
    public long getFileSizeInExternalStorage(String pE2IPath) {
        String absolute = absolute(pE2IPath);
        File file = new File(absolute);
        // A missing file and an empty file both report 0.
        if(!file.exists()) return 0;
        return file.length();
    }

    /**
     * reads a single file from external storage, loading the entire file.
     * @param pE2IPath The path to read in.
     * @return The contents of the file.
     */
    public String readFileInExternalStorage(String pE2IPath) {
        String absolute = absolute(pE2IPath);
        File file = new File(absolute);
        StringBuilder text = new StringBuilder();

        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;

            // readLine strips the line terminator, so each line is re-terminated with '\n'.
            // Example: "a\r\nb" comes back as "a\nb\n", and an empty file gives "".
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        }
        catch (IOException e) {
            // Any read failure, including a missing file, returns null instead of partial text.
            return null;
        }

        return text.toString();
    }

    /**
     * Opens a file and writes a single line to it.
     * @param pE2IPath The path to the file.
     * @param pLine The line to write to the file.
     */
    public void writeLineToFileInExternalStorage(String pE2IPath, String pLine) {
        String absolute = absolute(pE2IPath);

        FileOutputStream fos = null;
        try {
            File file = new File(absolute);
            File directory = file.getParentFile();
            // Missing parent folders are created, so the first line written into a new folder
            // succeeds.
            if(!directory.exists()) {
                directory.mkdirs();
            }

            if(persistentFileHandles.containsKey(absolute)) {
                fos = persistentFileHandles.get(absolute);
            } else {
                if (!file.exists()) {
                    file.createNewFile();
                }

                // Append mode keeps any existing content.
                fos = new FileOutputStream(file, true);
            }
        } catch (IOException e) {
            Log.e("AppFilesystem", "Could not open a file for writing.", e);
        }

        if(fos == null) {
            Log.e("AppFilesystem", "Could not open a file for writing: " + absolute);
        } else {
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
            try {
                bw.write(pLine);
                bw.newLine();

                // A stream from persistentFileHandles must stay open for later lines, so the
                // writer is only flushed into it, and closed only around a one-off stream.
                // Closing the writer also closes fos.
                bw.flush();
                if(!persistentFileHandles.containsKey(absolute)) {
                    bw.close();
                }
            } catch (IOException e) {
                Log.e("AppFilesystem", "Could not write to a file: " + absolute, e);
                if(!persistentFileHandles.containsKey(absolute)) {
                    try { fos.close(); } catch (IOException ignored) { }
                }
            }
        }
    }

    public void openFilePersistentlyForWritingInExternalStorage(String pE2IPath) {
        String absolute = absolute(pE2IPath);
        try {
            File file = new File(absolute);
            file.getParentFile().mkdirs();
            persistentFileHandles.put(absolute, new FileOutputStream(file, true));
        } catch (IOException e) {
            Log.e("AppFilesystem", "Could not open a file for writing: " + absolute, e);
        }
    }

    public void closeFileInExternalStorage(String pE2IPath) {
        String absolute = absolute(pE2IPath);
        if(persistentFileHandles.containsKey(absolute)) {
            try {
                persistentFileHandles.get(absolute).close();
            } catch (IOException e) {
                Logger.write("Could not close file: " + absolute, e);
            }
            // The handle is removed even when close fails, so a failed close is not retried.
            persistentFileHandles.remove(absolute);
        }
    }

    /**
     * Deletes a file from external storage.
     * @param pE2IPath The path for deleting the file.
     */
    public void deleteFromExternalStorage(String pE2IPath) {
        String absolute = absolute(pE2IPath);
        File file = new File(absolute);
        if(file.exists()) {
            // File.delete removes only files and empty folders; deleteRecursively handles trees.
            file.delete();
        }
    }

    public void renameFileInExternalStorage(String pOldE2IPath, String pNewE2IPath) {
        String oldAbsolute = absolute(pOldE2IPath);
        File oldFile = new File(oldAbsolute);
        // Does nothing when the source is missing; the result of renameTo is not reported.
        if(!oldFile.exists()) return;

        String newAbsolute = absolute(pNewE2IPath);
        File newFile = new File(newAbsolute);

        oldFile.renameTo(newFile);
    }

    /**
     * Zips up the files specified by the given list into the zip file at the given path
     * (paths are relative to external storage), each entry AES-encrypted with the password.
     * @param pFileNameList
     * @param pZipFileFilename
     * @param pPassword
     * @return The zip file, or null if the operation failed.
     */
    public File zipUpFilesInExternalStorage(List<String> pFileNameList, String pZipFileFilename, String pPassword) {
        String absolute = absolute(pZipFileFilename);
        File zipFile = new File(absolute);
        ZipOutputStream zos = null;

        try {
            // Any earlier zip at this path is replaced, not added to.
            if (zipFile.exists()) {
                zipFile.delete();
            }
            zipFile.createNewFile();

            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)), pPassword.toCharArray());

            byte[] buffer = new byte[1024];
            int content;
            for (String fileName : pFileNameList) {
                //
                // Add next entry to Zip
                ZipParameters entryParameters = new ZipParameters();
                entryParameters.setFileNameInZip(fileName);
                entryParameters.setEncryptFiles(true);
                entryParameters.setEncryptionMethod(EncryptionMethod.AES);
                // The entry is opened before the existence check, so a missing file still appears
                // as an empty entry under its name.
                zos.putNextEntry(entryParameters);

                String fileAbsolute = absolute(fileName);
                File fileToAdd = new File(fileAbsolute);
                if (!fileToAdd.exists()) {
                    zos.closeEntry();
                    continue;
                }
                FileInputStream in = new FileInputStream(fileToAdd);

                //
                // Read file contents and deflate to Zip as output
                try {
                    do {
                        content = in.read(buffer);
                        // read returns -1 at end of file; only positive counts are written.
                        if (content > 0) {
                            zos.write(buffer, 0, content);
                        }
                    } while (content != -1);
                } finally {
                    in.close();
                }
                zos.closeEntry();
            }

            zos.close();

            return zipFile;
        } catch (IOException e) {
            Logger.write("Could not zip up files.", e);
            if (zos != null) {
                try { zos.close(); } catch (IOException ignored) { }
            }
        }

        // Returns null on any I/O failure.
        return null;
    }

    /**
     * Extracts each file entry under unzipLocation, skipping folder entries and names starting
     * with __MACOSX. Returns true only when the whole archive was read without an exception, and
     * then deletes the archive; on failure the archive is kept.
     */
    public  boolean unzip(String zipFilePath, String unzipLocation, UnzipProgressMonitor progressMonitor) {

        // Set endsWith
        if (!unzipLocation.endsWith(File.separator)){
            // The separator is appended so entry names are joined as children of the folder.
            unzipLocation += File.separator;
        }

        // Define variables
        File archive = new File(zipFilePath);
        boolean success = false;
        if (!archive.exists()) { // guard against no zip archive
            return success;
        }
        ZipInputStream zipFileInputStream = null;

        try {
            // Open archive up and setup unzipping believing this will not fail.
            Logger.write("Starting to extract zip file.");
            String canonicalUnzipLocation = new File(unzipLocation).getCanonicalPath();
            // The trailing separator keeps the prefix check exact: without it, "/out2/a" would
            // pass a check against "/out".
            if (!canonicalUnzipLocation.endsWith(File.separator)) {
                canonicalUnzipLocation += File.separator;
            }
            FileInputStream baseInputStream = new FileInputStream(archive);
            FileChannel fileInputChannel = baseInputStream.getChannel();
            zipFileInputStream = new ZipInputStream(new BufferedInputStream(baseInputStream));

            int numEntriesProcessed = 0;
            ZipEntry zipEntry = null;
            while((zipEntry = zipFileInputStream.getNextEntry()) != null) {
                if (!zipEntry.getName().startsWith("__MACOSX") && !zipEntry.isDirectory()) {
                    // Create output stream in which to write the extracted file

                    // This is the final location of the unzipped file
                    final String unzippedFilePath = unzipLocation + zipEntry.getName();
                    File unzippedFile = new File(unzippedFilePath);
                    // Entries whose canonical path falls outside the extraction folder, such as
                    // names containing "../", are skipped and not counted.
                    if (!unzippedFile.getCanonicalPath().startsWith(canonicalUnzipLocation)) {
                        Logger.write("Skipping zip entry outside of the extraction folder: " + zipEntry.getName());
                        continue;
                    }
                    // Folders are created from each file's own path, because folder entries are
                    // skipped.
                    unzippedFile.getParentFile().mkdirs();
                    unzippedFile.createNewFile();
                    try (FileOutputStream outputStream = new FileOutputStream(unzippedFile)) {
                        // Where the unzipping takes place
                        byte[] buffer = new byte[1024];
                        int bytesRead = 0;
                        while((bytesRead = zipFileInputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                    }
                    numEntriesProcessed++;

                    // Calculate progress & update
                    if (numEntriesProcessed % 100 == 0)
                    {
                        Logger.write("Unzipped " + numEntriesProcessed + " zip entries so far.");
                    }

                    // Progress comes from the raw file position, which runs ahead of decompression
                    // by the buffered read-ahead. Example: position 512000 in a 1024000-byte
                    // archive gives 0.5. progressMonitor must be non-null once any file entry is
                    // extracted.
                    float proportionInProgress = ((float) fileInputChannel.position()) / archive.length();
                    progressMonitor.unzipProgress(proportionInProgress);

                    // Long arithmetic keeps one decimal place: 512000 * 1000 / 1024000 = 500, then
                    // / 10.0 = 50.0%.
                    double progress = ((fileInputChannel.position() * 1000 / archive.length()) / 10.0);
                    Logger.write("Unzipping " + archive.getName() + ": " + progress + "%");
                }
            }

            Logger.write(numEntriesProcessed + " entries were successfully extracted from the zip file " + zipFilePath + ".");

            // If we made it through all iterations, we should have had not had any issues and archive be viewed as being successfully extracted
            success = true;
        } catch (Exception e) {
            Logger.write(e.getMessage(), e);
            if (zipFileInputStream != null) {
                try { zipFileInputStream.close(); } catch (IOException ignored) { }
            }
        }

        if (success) {
            // Attempt at some clean up.
            try {
                // Reached only on success, so zipFileInputStream is non-null here.
                zipFileInputStream.close();
                if(archive.delete()) {
                    Logger.write("Successfully deleted zip file at " + zipFilePath);
                }
            } catch (IOException e) {
                Logger.write("Failed to close zip stream and/or clean up downloaded zip file: " + e.getMessage(), e);
            }
        }

        return success;
    }

    public void deleteRecursively(File file)
    {
        // Children go first because File.delete fails on a non-empty folder.
        if(file != null && file.isDirectory()) {
            for(File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }

        file.delete();
    }

    public long getAvailableSpaceInMB() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Measures the primary external storage root, not appStorageDirectory. The 0l widens the
        // product to long: 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes, which overflows
        // int, and 3906 MB after dividing by 1048576 (2^20).
        long bytesAvailable = (0l + stat.getAvailableBlocks()) * stat.getBlockSize();
        return bytesAvailable / 1048576;
    }
}
