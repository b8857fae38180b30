/*
 * Keeps boolean settings in a private shared-preferences file: putBoolean gathers changes in one
 * editor, and save() commits them all at once and drops that editor.
 */
package com.torletro.dms.spark.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Named settings kept in shared preferences; changes are written on save().
 */
public final class SettingStore {
    private final SharedPreferences preferences;
    /**
     * Made on the first put after a save and null otherwise; getBoolean reads the stored file, so
     * a pending put shows there only after save.
     */
    private SharedPreferences.Editor editor;

    public SettingStore(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public synchronized void putBoolean(String key, boolean value) {
        if (editor == null) {
            editor = preferences.edit();
        }
        editor.putBoolean(key, value);
    }

    public synchronized void save() {
        if (editor != null) {
            editor.commit();
            editor = null;
        }
    }
}
