/*
 * Static helpers that read and write values in the one SharedPreferences store named
 * YOUPERFECT_ANDROID_SETTING, opened in private mode, with each write committed synchronously.
 * getInstallationId builds on the string helpers to create a random id once and return the stored
 * one afterwards.
 */
package com.torletro.wonton;

import android.content.Context;

import java.util.UUID;

/**
 * Preference util class.
 */
public abstract class PreferenceUtil {
    public static void setBoolean(String key, Boolean data, Context ctx) {
        if (key != null && data != null && ctx != null) {
            ctx.getSharedPreferences("YOUPERFECT_ANDROID_SETTING", 0).edit().putBoolean(key, data).commit();
        }
    }

    public static void setString(String key, String data, Context ctx) {
        // Only data and ctx are checked; a null key is passed on to the editor.
        if (data != null && ctx != null) {
            ctx.getSharedPreferences("YOUPERFECT_ANDROID_SETTING", 0).edit().putString(key, data).commit();
        }
    }

    public static String getString2(String key, String def, Context ctx) {
        if (ctx == null)
            throw new NullPointerException("Parameter can not be null.");
        return ctx.getSharedPreferences("YOUPERFECT_ANDROID_SETTING", 0).getString(key, def);
    }

    public static void setLong(String key, Long data, Context ctx) {
        // data is unboxed for putLong, so it must not be null.
        if (key != null && ctx != null) {
            ctx.getSharedPreferences("YOUPERFECT_ANDROID_SETTING", 0).edit().putLong(key, data).commit();
        }
    }

    public static Long getLong2(String key, Long def, Context ctx) {
        if (key == null || ctx == null)
            throw new IllegalArgumentException("Parameter can not be null.");
        // def is unboxed as the fallback, so it must not be null.
        return ctx.getSharedPreferences("YOUPERFECT_ANDROID_SETTING", 0).getLong(key, def);
    }

    public static String getInstallationId(Context ctx) {
        // The key's presence decides, so once any value is stored it is returned unchanged and no
        // new UUID is made.
        if (ctx.getSharedPreferences("YOUPERFECT_ANDROID_SETTING", Context.MODE_PRIVATE).contains("InstallationId")) {
            return getString2("InstallationId", "", ctx);
        }
        else {
            String uid = UUID.randomUUID().toString();
            setString("InstallationId", uid, ctx);
            return uid;
        }
    }

    public static void setNoticeLastModified(Context ctx, long lastModified) {
        setLong("NoticeLastModified", Long.valueOf(lastModified), ctx);
    }
}
