/*
 * Gives any implementing class error-level Android logging tagged with its runtime simple class
 * name, formatting messages with Locale.US so digits do not vary with the device language.
 */
package com.base;

import android.util.Log;

import java.util.Locale;

/**
 * Logging mixin for pages and controllers: error-level log lines tagged with the class name,
 * with printf-style formatting in a fixed locale.
 */
public interface Component {
    default String _fmt(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    default String LTag() {
        // This uses the runtime class, so each implementing class logs under its own name rather
        // than the interface's.
        return getClass().getSimpleName();
    }

    default void logE(String message) {
        Log.e(LTag(), message);
    }

    default void logE(String format, Object... args) {
        logE(_fmt(format, args));
    }
}
