/*
 * Captures the device's logcat output into a dated text file under a collected_data folder in app
 * storage, through one shared instance. The constructor clears the logcat buffer and fixes the
 * file path for the day it runs. startLogcat then creates the folder if needed, deletes log files
 * older than seven days, and starts a logcat process that writes to that path. Both steps store
 * their process in logcatProcess, so it ends up holding the process started last.
 */
package com.torletro.wonton;

import android.content.Context;
import android.util.Log;

import com.torletro.util.FileNames;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class LogcatLogger {

    public String logTag = this.getClass().getSimpleName();

    private static LogcatLogger instance = null;
    public Process logcatProcess = null;
    private String logFilePath = null;
    private String folderName = "collected_data";
    private String filePrefix = "Logging_";
    private String fileSuffix = ".txt";
    public String logDirPath = null;

    /**
     * Only the Context of the first call is used. Later calls return the same instance even with
     * another Context, so the file date stays that of the first call.
     */
    public static LogcatLogger getInstance(Context context) {
        if (null == instance) {
            instance = new LogcatLogger(context);
        }
        return instance;
    }

    private LogcatLogger(Context activity) {
        try {
            // Clears the log buffer first, so the file written later starts from entries logged
            // after this point.
            logcatProcess = Runtime.getRuntime().exec("logcat -c");

            logDirPath = FileNames.getStoragePath(activity) + File.separator + folderName;
            Date now = new Date();
            // Yields <storage>/collected_data/Logging_ followed by the eight-digit year, month and
            // day and then .txt. Locale.US keeps those digits ASCII whatever the device locale.
            logFilePath = logDirPath + File.separator + filePrefix + new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + fileSuffix;
            Log.d(logTag, "Logging_yyyymmdd.txt=" + logFilePath);
        } catch (Exception e) {
            Log.d(logTag, "clear logcat error");
            e.printStackTrace();
        }
    }

    public final void startLogcat() {
        Log.d(logTag, "startLogcatProcess");
        try {
            File folder = new File(logDirPath);
            if (false == folder.exists()) {
                // mkdir makes only the last folder level, so the storage path above it must
                // already exist.
                if (folder.mkdir()) {
                    Log.d(logTag, "create " + folderName + " folder success");
                }
            }

            deleteExpiredFiles(folder);


            logcatProcess = Runtime.getRuntime().exec("logcat -f " + logFilePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // If logging file has been existed over 7 days, it will delete.
    private void deleteExpiredFiles(File folder) {

        if (folder.isDirectory()) {
            Date now = new Date();

            // Only files whose names start with Logging_ are considered; other files in the folder
            // are left alone.
            for (File file : folder.listFiles()) {
                if (file.getName().startsWith(filePrefix)) {
                    Date fileDate = new Date();
                    fileDate.setTime(file.lastModified());

                    if (false == isWithinSevenDays(fileDate, now)) {
                        try {
                            Log.d(logTag, "Delete file " + file.getPath());
                            file.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    private static boolean isWithinSevenDays(Date start, Date end) {
        try {
            long diff = end.getTime() - start.getTime();
            // Counts whole days by integer division of milliseconds by 86,400,000. A file 6 days
            // 23 hours old gives 6 and is kept, while one 7 days old gives 7 and is deleted. A
            // modification time in the future gives a negative count and is kept.
            long diffDays = diff / (24 * 60 * 60 * 1000);
            return diffDays < 7;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
