/*
 * Static logger that drops every message until enable is called. After that, each level method
 * forwards to the reflective log below, which calls the android.util.Log method with the same
 * one-letter name. Several public methods only alias others: log, logMessage, warning and
 * printException.
 */
package com.torletro.upnp.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DebugLog {
    private static boolean enabled = false;

    public static void enable() {
        enabled = true;
    }

    /**
     * Logs only the exception's localized message at warning level, without a stack trace.
     */
    public static void warnException(String tag, Exception e) {
        if (enabled)
            warn(tag, e.getLocalizedMessage());
    }

    public static void warn(String tag, String msg) {
        if (enabled)
            log("w", tag, msg);
    }

    public static void debug(String tag, String msg) {
        if (enabled)
            log("d", tag, msg);
    }

    /**
     * Public two-argument overload that logs at debug level, unlike the private three-argument log
     * below.
     */
    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void logMessage(String tag, String msg) {
        debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (enabled)
            log("i", tag, msg);
    }

    public static void warning(String tag, String msg) {
        warn(tag, msg);
    }

    public static void error(String tag, String msg) {
        if (enabled)
            log("e", tag, msg);
    }

    /**
     * Logs the exception with its stack trace at error level.
     */
    public static void logException(String tag, Throwable e) {
        if (enabled) {
            java.io.StringWriter trace = new java.io.StringWriter();
            e.printStackTrace(new java.io.PrintWriter(trace));
            error(tag, trace.toString());
        }
    }

    public static void printException(String tag, Throwable e) {
        logException(tag, e);
    }

    /**
     * Looks up android.util.Log by reflection so this class also loads and logs off Android. Any
     * failure finding or calling it prints "[tag] msg" to stdout instead. method is the Log method
     * name: "w", "d", "i" or "e".
     */
    private static void log(String method, String tag, String msg) {
        try {
            // The class and method are looked up again on every call; nothing is cached.
            Class<?> logClass = Class.forName("android.util.Log");
            Method logMethod = logClass.getMethod(method, new Class[] {
                    String.class, String.class
            });
            // Passing null as the receiver works because the looked-up Log methods are static;
            // their return value is ignored.
            logMethod.invoke(null, new Object[] {
                    tag, msg
            });
        } catch (ClassNotFoundException e) {
            System.out.println("[" + tag + "] " + msg);
        } catch (SecurityException e) {
            System.out.println("[" + tag + "] " + msg);
        } catch (NoSuchMethodException e) {
            System.out.println("[" + tag + "] " + msg);
        } catch (IllegalArgumentException e) {
            System.out.println("[" + tag + "] " + msg);
        } catch (IllegalAccessException e) {
            System.out.println("[" + tag + "] " + msg);
        } catch (InvocationTargetException e) {
            System.out.println("[" + tag + "] " + msg);
        }
    }
}
