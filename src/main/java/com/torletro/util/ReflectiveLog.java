/*
 * Routes tagged log messages to the Android logger at a level chosen by method name, so code that
 * uses it has one logging call whether or not it runs on Android.
 */
package com.torletro.util;

import java.lang.reflect.InvocationTargetException;

public final class ReflectiveLog {
    public static void logError(final String tag, final Exception ex)
    {
        // Only the exception's localized message is logged, without a stack trace; a null ex
        // throws before anything is logged.
        logWithLevel("e", tag, ex.getLocalizedMessage());
    }

    public static void logDebug(final String tag, final String message)
    {
        logWithLevel("d", tag, message);
    }

    public static void logWithLevel(final String level, final String tag, final String message)
    {
        // Looks up android.util.Log by reflection and falls back to stdout where it is unavailable.
        try {
            Class<?> clazz = Class.forName("android.util.Log");
            // level must name a static Log method taking tag and message, such as "e" or "d"; an
            // unknown name fails the lookup and the "[tag] message" line goes to stdout instead.
            java.lang.reflect.Method meth = clazz.getMethod(level, String.class, String.class);
            meth.invoke(null, tag, message);
        } catch (ClassNotFoundException e1) {
            System.out.println("["+tag+"] "+message);
        } catch (SecurityException e1) {
            System.out.println("["+tag+"] "+message);
        } catch (NoSuchMethodException e1) {
            System.out.println("["+tag+"] "+message);
        } catch (IllegalArgumentException e1) {
            System.out.println("["+tag+"] "+message);
        } catch (IllegalAccessException e1) {
            System.out.println("["+tag+"] "+message);
        } catch (InvocationTargetException e1) {
            System.out.println("["+tag+"] "+message);
        }
    }
}
