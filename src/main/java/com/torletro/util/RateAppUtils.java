/*
 * Opens the app's store listing for rating, trying the market: scheme first and the web listing
 * second, and logs when neither has a handler.
 */
package com.torletro.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.torletro.huf4android.App;
import com.torletro.powerdvd.PMA140804_01.R;

public class RateAppUtils {
    private static final String LOG_TAG = "u";

    public static void openStoreRating() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String appId = App.getResourceString(R.string.CONFIG_APP_ID);

        intent.setData(Uri.parse("market://details?id=" + appId));
        if (!tryStartActivity(intent)) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appId));
            if (!tryStartActivity(intent)) {
                Log.v(LOG_TAG, "Rate failed");
            }
        }
    }

    /**
     * Reports false only when no activity handles the intent.
     */
    private static boolean tryStartActivity(Intent intent) {
        try {
            // NEW_TASK is needed because the activity is started from the application context
            // rather than an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getAppContext().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
        }
        return false;
    }
}
