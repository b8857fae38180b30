/*
 * Base for intent services that log at debug level under the tag each subclass returns from
 * getLogTag(). logFormat formats with the US locale and then goes through log(), so overriding
 * log() also silences formatted messages.
 */
package com.torletro.face.service;

import android.app.IntentService;
import android.util.Log;

import java.util.Locale;

/**
 * IntentService with a log tag of its own; subclasses may silence log().
 */
public abstract class LoggingIntentService extends IntentService {

    public LoggingIntentService(String name) {
        super(name);
    }

    protected abstract String getLogTag();

    protected void log(String msg) {
        Log.d(getLogTag(), msg);
    }

    protected final void logFormat(String format, Object... args) {
        // The US locale keeps numbers in log lines formatted the same on every device, e.g. 1.5
        // never becomes 1,5.
        log(String.format(Locale.US, format, args));
    }
}
