/*
 * Reads whole files or streams into byte arrays. Any read failure gives an empty array, which
 * callers cannot tell apart from an empty file; a stream passed in is closed once reading ends.
 */
package com.torletro.dms.spark.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads whole files and streams into byte arrays; a failure gives an empty array.
 */
public final class IoUtil {

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static byte[] readBytes(String path) {
        return readBytes(new File(path));
    }

    public static byte[] readBytes(File file) {
        try {
            return readBytes(new FileInputStream(file));
        } catch (IOException e) {
            // A missing or unreadable file shows up here as a FileNotFoundException.
            return new byte[0];
        }
    }

    /** Reads to the end and closes the stream. */
    public static byte[] readBytes(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int n;
            // Stops at -1, the end of the stream; read returns 0 only for a zero-length buffer, so
            // testing for > 0 is equivalent here.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        } finally {
            close(in);
        }
    }

    /**
     * Accepts null and ignores errors from close.
     */
    static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
