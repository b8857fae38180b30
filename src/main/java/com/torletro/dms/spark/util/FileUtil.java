/*
 * Android helpers for the app's private files and packaged assets, plus text formats used in UPnP:
 * file extensions, H:MM:SS durations, dates and random numbers. A failed file write is logged and
 * gives false, and a missing asset gives null rather than an exception.
 */
package com.torletro.dms.spark.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Private-file, asset and formatting helpers of the UPnP servers.
 */
public final class FileUtil {
    /**
     * Shared by all calls to randomBetween.
     */
    private static final Random random = new Random();

    public static boolean fileExists(Context context, String name) {
        return getFile(context, name).exists();
    }

    /** The file of that name in the app's private files folder. */
    public static File getFile(Context context, String name) {
        return context.getFileStreamPath(name);
    }

    public static FileInputStream openInput(Context context, String name) throws FileNotFoundException {
        return context.openFileInput(name);
    }

    /** Replaces the private file with content; returns false when writing fails. */
    public static boolean writeFile(Context context, String name, byte[] content) {
        FileOutputStream out = null;
        try {
            // MODE_PRIVATE truncates an existing file, so the old content is fully replaced.
            out = context.openFileOutput(name, Context.MODE_PRIVATE);
            out.write(content);
            return true;
        } catch (IOException e) {
            Log2.printException("FileUtil", e);
            return false;
        } finally {
            // Runs on every path, including after a failed open, when out is still null.
            IoUtil.close(out);
        }
    }

    /** Description files come from the packaged assets on Android. */
    public static boolean useAssets() {
        return true;
    }

    /** Opens a packaged asset, or returns null when it is missing. */
    public static InputStream openAsset(Context context, String path) {
        try {
            return context.getAssets().open(path);
        } catch (IOException e) {
            return null;
        }
    }

    /** "clip.mp4" gives "mp4"; a name without a dot gives "". */
    public static String getExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        // A dot before the last slash belongs to a folder name, so "a.b/c" gives ""; "file." also
        // gives "".
        if (dot < 0 || dot < fileName.lastIndexOf('/')) {
            return "";
        }
        return fileName.substring(dot + 1);
    }

    /** Seconds as a UPnP duration, e.g. 3725 gives "1:02:05". */
    public static String formatDuration(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        // Hours do not wrap, so 90000 gives "25:00:00"; negative input is treated as 0.
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /** "H:MM:SS" or "H:MM:SS.fff" in milliseconds; text that does not parse gives -1. */
    public static int parseTime(String time) {
        try {
            String[] parts = time.trim().split(":");
            if (parts.length != 3) {
                return -1;
            }
            // e.g. "0:01:02.5" gives 62.5 s, rounded to 62500 ms; a null time also gives -1
            // through the catch.
            double seconds = Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60
                    + Double.parseDouble(parts[2]);
            return (int) Math.round(seconds * 1000);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Epoch milliseconds as a DIDL date, e.g. "2024-05-01". */
    public static String formatDate(Long millis) {
        // Formats in the device's default time zone; millis must not be null.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis.longValue()));
    }

    /** A random whole number from min to max inclusive. */
    public static long randomBetween(long min, long max) {
        if (max <= min) {
            return min;
        }
        // nextDouble is in [0, 1), so the product stays below max - min + 1 and the cast truncates
        // it to 0 through max - min; e.g. 1 to 3 picks 1, 2 or 3.
        return min + (long) (random.nextDouble() * (max - min + 1));
    }
}
