/*
 * Gives subclasses typed read and write helpers over one private SharedPreferences file named by
 * the constructor. Its release does nothing. Each write opens its own editor and commits it with
 * apply.
 */
package com.torletro.wonton;

import android.content.Context;
import android.content.SharedPreferences;

import com.torletro.jsbridge.JsBridge;

import java.util.Map;

/**
 * Wrapper of Android shared preference
 */
public abstract class PrefsStore implements JsBridge {
    private static final String TAG = "d";

    final SharedPreferences prefs;

    public PrefsStore(Context context, String prefsName) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so a read
     * straight after sees the new value.
     */
    protected final void putString(String key, String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        edit.apply();
    }

    /**
     * Defaults for unset keys: the text -1 here, false for booleans and 0 for ints.
     */
    protected final String getString(String key) {
        return getString(key, "-1");
    }

    protected final String getString(String key, String value) {
        return prefs.getString(key, value);
    }

    protected final void putBoolean(String key, boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, value);
        edit.apply();
    }


    protected final boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    protected final boolean getBoolean(String key, boolean value) {
        return prefs.getBoolean(key, value);
    }

    /**
     * Same effect as putBoolean.
     */
    protected final void putBoolean2(String key, boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, value);
        edit.apply();
    }

    protected final int getInt(String key) {
        return getInt(key, 0);
    }

    protected final int getInt(String key, int value) {
        return prefs.getInt(key, value);
    }

    protected final void putInt(String key, int value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(key, value);
        edit.apply();
    }

    protected final long getLong(String key, long value) {
        return prefs.getLong(key, value);
    }

    protected final void putLong(String key, long value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(key, value);
        edit.apply();
    }

    protected final void remove(String key) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(key);
        edit.apply();
    }

    /**
     * Returns every key in the file whatever its stored type.
     */
    public Map<String, ?> getAll() {
        return prefs.getAll();
    }

    @Override
    public void release() {
    }
}
