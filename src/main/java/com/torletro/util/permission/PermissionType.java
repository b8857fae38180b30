/*
 * Maps each permission the app requests to its manifest name and a one-bit request code.
 */
package com.torletro.util.permission;

import android.Manifest;

/**
 * The run-time permissions the app asks for, each with its own request code (one bit, so a
 * request for several types can carry them all in one code).
 */
public enum PermissionType {
    /**
     * Codes are powers of two so PermissionHelper.getRequestCode can OR them together. A new type
     * needs the next free bit, 8, or combined codes would collide.
     */
    STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1),
    LOCATION(Manifest.permission.ACCESS_FINE_LOCATION, 2),
    PHONE_STATE(Manifest.permission.READ_PHONE_STATE, 4);

    private final String permission;
    private final int requestCode;

    PermissionType(String permission, int requestCode) {
        this.permission = permission;
        this.requestCode = requestCode;
    }

    public String getPermission() {
        return permission;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
