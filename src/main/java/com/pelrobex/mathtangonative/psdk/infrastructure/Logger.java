package com.pelrobex.mathtangonative.psdk.infrastructure;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes format-appropriate messages to log files.
 */
public class Logger {
    /**
     * The size is checked only when rollover runs, every NUM_WRITES_PER_BATCH writes, so a file
     * can exceed 1 MiB by up to that many lines.
     */
    private static final int MAX_LOG_FILE_SIZE = 1024 * 1024; // 1MB
    private static final String LOGS_FOLDER = "logs";
    /**
     * Log files are numbered from 1 to NUM_LOG_FILES, and higher numbers are newer.
     */
    private static final int NUM_LOG_FILES = 5;
    private static final String ZIP_FILE_PASSWORD = "ZIP_FILE_PASSWORD_PLACEHOLDER";
    private static final int NUM_WRITES_PER_BATCH = 100;

    private static Logger instance;

    private Context context;
    private int currentLogNumber = -1; // log number is 1-based
    private String currentLogFile = null;
    /**
     * Stays -1 when updateCurrentLogFile starts a fresh log 1 and returns early, so the first
     * write then re-runs the size check.
     */
    private int numWritesUntilRollover = -1;
    private boolean firstLogMessageWritten = false;

    private Logger() {

    }

    /**
     * AppFilesystem.initialize must run first, since the file scan goes through
     * AppFilesystem.getInstance(). Logger.write before this call throws because instance is null.
     */
    public static void initialize(Context pContext) {
        instance = new Logger();
        instance.context = pContext;
        instance.updateCurrentLogFile();
    }

    private String getLogFileName(int pLogNumber) {
        return "platform_log_" + pLogNumber + ".txt";
    }

    private static String pathTo(String pFilename) {
        return LOGS_FOLDER + File.separator + pFilename;
    }

    private void updateCurrentLogFile() {
        // these actions have to be protected from another running asynchronously.
        synchronized(this) {
            if (currentLogFile == null) {
                // The scan keeps the highest number in an unbroken run from 1 and stops at the
                // first gap. Example: with logs 1, 2 and 4, log 2 is chosen.
                for (int i = 1; i < NUM_LOG_FILES; i++) {
                    String nextFileName = getLogFileName(i);
                    AppFilesystem.PathContentsType contents = AppFilesystem.getInstance().getContentsOfPathInExternalStorage(pathTo(nextFileName));

                    if(contents.equals(AppFilesystem.PathContentsType.DOES_NOT_EXIST)) {
                        break;
                    }

                    currentLogNumber = i;
                    currentLogFile = nextFileName;
                }
            }

            if(currentLogFile == null) {
                // no log files at all.
                currentLogNumber = 1;
                currentLogFile = getLogFileName(1);
                AppFilesystem.getInstance().openFilePersistentlyForWritingInExternalStorage(pathTo(currentLogFile));
                return;
            }

            // we must start rolling over if the log file is too big.
            long fileSize = AppFilesystem.getInstance().getFileSizeInExternalStorage(pathTo(currentLogFile));
            if(fileSize > MAX_LOG_FILE_SIZE) {
                AppFilesystem.getInstance().closeFileInExternalStorage(pathTo(currentLogFile));
                currentLogNumber++;

                // Example with 5 full files: log 1 is deleted, logs 2 to 5 are renamed to 1 to 4,
                // and writing resumes in a fresh log 5. The renames run in ascending order so each
                // target name is already free.
                if(currentLogNumber > NUM_LOG_FILES) {
                    // shift all the index numbers down by 1, dropping the oldest file.
                    String fileToDelete = getLogFileName(1);
                    AppFilesystem.getInstance().deleteFromExternalStorage(pathTo(fileToDelete));

                    // rename all of the remaining files.
                    for (int i = 2; i <= NUM_LOG_FILES; i++) {
                        String currentName = getLogFileName(i);
                        String newName = getLogFileName(i - 1);
                        AppFilesystem.getInstance().renameFileInExternalStorage(pathTo(currentName), pathTo(newName));
                    }

                    currentLogNumber = currentLogNumber - 1;
                }

                currentLogFile = getLogFileName(currentLogNumber);
                AppFilesystem.getInstance().openFilePersistentlyForWritingInExternalStorage(pathTo(currentLogFile));
            }

            // reset the number of writes until rollover.
            numWritesUntilRollover = NUM_WRITES_PER_BATCH;
        }
    }

    /**
     * The tag is "Java:" plus the simple name of the first stack frame in the package prefix
     * checked below that isn't a Logger class. A nested class keeps its "$" suffix.
     */
    private static String getLogTag() {
        StackTraceElement[] threadTrace = Thread.currentThread().getStackTrace();
        for(StackTraceElement frame : threadTrace) {
            if(frame.getClassName().startsWith("com.pelrobex") && !frame.getClassName().endsWith("Logger")) {
                String caller = frame.getClassName();
                int lastDotIndex = caller.lastIndexOf(".");
                if(lastDotIndex > -1 && lastDotIndex < caller.length()) {
                    caller = caller.substring(lastDotIndex + 1);
                }
                return "Java:" + caller;
            }
        }

        return "Java:Unknown";
    }

    /**
     * Writes a single message as a log message.
     * @param pMessage Message to output to standard log and the log file.
     */
    public static void write(String pMessage) {
        Log.d(getLogTag(), pMessage);
        instance.writeToLogFile(pMessage);
    }

    /**
     * Writes a single log message with an exception trace.
     * @param pMessageHeader A single-line message to describe the exception.
     * @param pException The exception object.
     */
    public static void write(String pMessageHeader, Throwable pException) {
        Log.d(getLogTag(), pMessageHeader, pException);
        instance.writeToLogFile(pMessageHeader, pException);
    }

    /**
     * Writes a message to the log file, or prepares the log to be output if it goes
     * over the batch limit (which triggers when NUM_WRITES_PER_BATCH calls are made to this
     * function.
     * @param pMessage The message to write.
     */
    private void writeToLogFile(String pMessage) {
        if(currentLogFile == null) {
            return;
        }

        // this has to be protected from another thread rolling over the log file,
        // and also needs to protect against writing to it at the same time.
        synchronized(this) {
            if(!firstLogMessageWritten) {
                // Five line breaks precede the first message of each Logger instance, separating
                // runs in the appended file.
                pMessage = "\n\n\n\n\n" + pMessage;
                firstLogMessageWritten = true;
            }
            AppFilesystem.getInstance().writeLineToFileInExternalStorage(pathTo(currentLogFile), pMessage);
            numWritesUntilRollover--;
            // updateCurrentLogFile re-enters this monitor, which Java allows on the same thread.
            if (numWritesUntilRollover <= 0) {
                // let's roll over.
                updateCurrentLogFile();
            }
        }
    }

    /**
     * Writes an exception to the log file, or prepares the log to be output if it goes
     * over the batch limit (which triggers when NUM_WRITES_PER_BATCH calls are made to this
     * function.
     * @param pMessage The header or description of the exception that occurred.
     * @param pException The exception to output to this file.
     */
    private void writeToLogFile(String pMessage, Throwable pException) {
        writeToLogFile(pMessage + "\n" + formatExceptionForLogOutput(pException));
    }

    public String formatExceptionForLogOutput(Throwable pException) {
        StringBuilder sb = new StringBuilder();

        // format the log message.
        List<Throwable> finestDetails = unrollException(pException);
        for(int i = 0; i < finestDetails.size(); i++) {
            Throwable exception = finestDetails.get(i);

            // The first throwable is the header; the rest are its causes, in order.
            if(i != 0) {
                // add causing exception prefix to these messages.
                sb.append("Caused by:\n");
            }

            sb.append(exception.getClass().getCanonicalName());
            sb.append(": ");
            sb.append(exception.getMessage());
            sb.append("\n");
            for(StackTraceElement line : exception.getStackTrace()) {
                sb.append("   ");
                sb.append(line.toString());
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * Follows causes of the exception, back to its root cause.
     * @param pException The exception to trace through.
     * @return The list of causing exceptions.
     */
    private List<Throwable> unrollException(Throwable pException) {
        final int MAX_EXCEPTIONS = 5; // to limit possible declaration of causing exceptions as themselves.
        List<Throwable> causes = new ArrayList<Throwable>();
        Throwable cursor = pException;
        // Collects at most MAX_EXCEPTIONS entries. An InvocationTargetException is followed
        // through its target and other throwables through getCause; a cause already listed ends
        // the walk. Example: an InvocationTargetException wrapping a RuntimeException caused by an
        // IOException gives those three, in that order.
        for(int i = 0; i < MAX_EXCEPTIONS; i++) {
            causes.add(cursor);

            if((cursor instanceof InvocationTargetException)) {
                InvocationTargetException invocExc = (InvocationTargetException)cursor;
                if(invocExc.getTargetException() != null) {
                    cursor = invocExc.getTargetException();
                    continue;
                }
            }

            if(cursor.getCause() == null || causes.contains(cursor.getCause())) {
                break;
            }

            cursor = cursor.getCause();
        }

        return causes;
    }

    public static Uri getLogsAsZipAttachment(String pGameState) {
        // Locks the same monitor as rollover, so log files aren't renamed while they are being
        // gathered.
        synchronized(Logger.instance) {
            String outputZipFname = Logger.pathTo("platform_log_m1-a.zip");

            AppFilesystem.getInstance().deleteFromExternalStorage(outputZipFname);

            List<String> zipFileList = new ArrayList<>();
            // Only logs 1 to currentLogNumber that exist are included.
            for (int i = 1; i <= instance.currentLogNumber; i++) {
                String fileName = instance.getLogFileName(i);
                AppFilesystem.PathContentsType typeOfFileToZip = AppFilesystem.getInstance().getContentsOfPathInExternalStorage(pathTo(fileName));

                if(!typeOfFileToZip.equals(AppFilesystem.PathContentsType.DOES_NOT_EXIST)) {
                    zipFileList.add(pathTo(fileName));
                }
            }

            if(StringUtils.isNotBlank(pGameState)) {
                String tempGameStateFilename = Logger.pathTo("game_state.txt");
                // The write appends, so game state from earlier calls is deleted first.
                AppFilesystem.getInstance().deleteFromExternalStorage(tempGameStateFilename);
                AppFilesystem.getInstance().writeLineToFileInExternalStorage(tempGameStateFilename, pGameState);
                zipFileList.add(tempGameStateFilename);
            }

            File outputFile = AppFilesystem.getInstance().zipUpFilesInExternalStorage(
                    zipFileList, outputZipFname, ZIP_FILE_PASSWORD);
            if (outputFile == null) {
                return null;
            }

            // The authority must match the FileProvider declared for the app, or getUriForFile
            // throws IllegalArgumentException.
            return FileProvider.getUriForFile(instance.context, instance.context.getApplicationContext().getPackageName() + ".provider", outputFile);
        }
    }
}
