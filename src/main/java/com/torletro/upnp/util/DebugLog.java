package com.torletro.upnp.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Silent until enable is called; once enabled, logging cannot be turned back off.
 */
public final class DebugLog {
    private static boolean enabled = false;

    public static void enable() {
        enabled = true;
    }

    /**
     * Logs only the localized message, not the stack trace.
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
     * Looks up android.util.Log by reflection so this class also loads and logs off Android. Any
     * failure finding or calling it prints "[tag] msg" to stdout instead. method is the Log method
     * name, "w" or "d".
     */
    private static void log(String method, String tag, String msg) {
        try {
            Class<?> logClass = Class.forName("android.util.Log");
            Method logMethod = logClass.getMethod(method, new Class[] {
                    String.class, String.class
            });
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
