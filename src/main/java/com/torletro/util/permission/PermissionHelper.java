/*
 * Answers permission checks locally and passes only missing permissions to the host activity to
 * request. When every requested type is already granted, onGranted runs at once and the host is
 * never asked. Otherwise the host receives the types and the callback and reports back later.
 */
package com.torletro.util.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;

/**
 * Checks and requests run-time permissions. The request itself goes through the host activity,
 * which hands the result to the callback.
 */
public final class PermissionHelper {
    private static Context appContext;

    private PermissionHelper() {
    }

    /** Takes the application context, used when a check is given no context of its own. */
    public static synchronized void initialize() {
        // Set once; later calls keep the first context.
        if (appContext == null) {
            appContext = App.getAppContext();
        }
    }

    public static boolean hasPermission(PermissionType type, Context context) {
        // Before API 23 permissions are granted at install, so every check passes.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        if (context == null) {
            initialize();
            context = appContext;
        }
        // A null context with no application context available counts as not granted.
        return context != null && context.checkSelfPermission(type.getPermission()) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(PermissionType type, PermissionCallback callback, HufHost host) {
        if (hasPermission(type, host)) {
            callback.onGranted();
            return;
        }
        host.requestPermission(type, callback);
    }

    public static void requestPermissions(PermissionType[] types, PermissionCallback callback, HufHost host) {
        boolean granted = true;
        for (PermissionType type : types) {
            // &= checks every type without stopping early; an empty array stays granted and calls
            // onGranted.
            granted &= hasPermission(type, host);
        }
        if (granted) {
            callback.onGranted();
            return;
        }
        host.requestPermissions(types, callback);
    }

    /** One request code for several types: their bits together. */
    public static int getRequestCode(PermissionType[] types) {
        int code = 0;
        for (PermissionType type : types) {
            // Each type holds a distinct bit, so STORAGE with PHONE_STATE gives 1 | 4 = 5; an
            // empty array gives 0.
            code |= type.getRequestCode();
        }
        return code;
    }
}
