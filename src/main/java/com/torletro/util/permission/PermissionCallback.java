/*
 * Callback interface receiving the outcome of a run-time permission request: granted, or denied.
 */
package com.torletro.util.permission;

/**
 * The answer to a permission request. permanentlyDenied is true when the user chose not to be
 * asked again, so only the app settings can grant it.
 */
public interface PermissionCallback {
    void onGranted();

    void onDenied(boolean permanentlyDenied);
}
