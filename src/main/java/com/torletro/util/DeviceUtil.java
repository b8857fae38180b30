/*
 * Classifies the device by its screen-size bucket.
 */
package com.torletro.util;

import android.app.Activity;
import android.content.res.Configuration;

/**
 * Device class checks.
 */
public final class DeviceUtil {
    private DeviceUtil() {
    }

    /** A tablet has a large or extra-large screen layout. */
    public static boolean isTablet(Activity activity) {
        // The mask keeps only the size bits of screenLayout, so large and xlarge both pass the
        // LARGE threshold.
        int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
