// Stand-in for the Google VR SDK (not served): the device has no VR mode here.
package com.google.vr.ndk.base;

import android.app.Activity;

public final class AndroidCompat {
    private AndroidCompat() {
    }

    /** Returns whether VR mode could be set: never, here. */
    public static boolean setVrModeEnabled(Activity activity, boolean enabled) {
        // The activity is left as it is, whereas the SDK asks the platform to enter VR mode where
        // it supports one.
        return false;
    }
}
