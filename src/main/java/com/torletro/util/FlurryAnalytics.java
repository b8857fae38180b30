/*
 * Forwards analytics calls to FlurryAgent behind an enable check, and adds codec logging that
 * attaches a media item's stored info to an event. logCodec2 checks its arguments, then passes a
 * Runnable to ExtendMediaManager.scanFileAsync for the item; that Runnable reads the media
 * database and sends the event through logEvent, so nothing is sent during the logCodec2 call
 * itself.
 */
package com.torletro.util;

import android.content.Context;
import android.util.Log;

import com.torletro.content.ExtendMediaManager;
import com.torletro.content.MediaDatabaseHelper;
import com.torletro.huf4android.App;
import com.torletro.powerdvd.PMA140804_01.R;
import com.flurry.android.FlurryAgent;

import java.util.Map;

/**
 * Thin wrapper over FlurryAgent. Every call is a no-op unless analytics is enabled in config and
 * the TorleTro directory is absent, which is checked again on each call.
 */
public class FlurryAnalytics {
    private static final String TAG = "i";

    // Check config and return whether to enable analytics
    private static boolean isFlurryEnabled() {
        return App.getBoolean(R.bool.CONFIG_ENABLE_FLURRY_ANALYTICS)
                && !App.isTorletroDirExists();
    }

    public static void init(Context context) {
        if (isFlurryEnabled()) {
            // The only call without a try/catch, so an exception from building the agent reaches
            // the caller.
            new FlurryAgent.Builder().build(context, App.getResourceString(R.string.KEY_FLURRY_ANALYTICS));
        }
    }

    public static void logEvent(String eventId, Map<String, String> env) {
        if (isFlurryEnabled()) {
            try {
                // Any Throwable from the SDK, errors included, is printed and swallowed so that an
                // analytics failure does not propagate.
                FlurryAgent.logEvent(eventId, env);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    public static void startSession(Context context) {
        if (isFlurryEnabled()) {
            try {
                FlurryAgent.onStartSession(context);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    public static void endSession(Context context) {
        if (isFlurryEnabled()) {
            try {
                FlurryAgent.onEndSession(context);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Same as logCodec2 with canPlay true.
     */
    public static void logCodec3(final long itemId, final String event) {
        logCodec2(itemId, event, true);
    }

    public static void logCodec2(final long itemId, final String event, final boolean canPlay) {
        // A null event or an item id of 0 is dropped with a warning before any scan is started.
        if (event == null) {
            Log.w(TAG, "logCodec() Null argument!!");
            return;
        }

        if (itemId == 0) {
            Log.w(TAG, "logCodec() skip!! media id is 0");
            return;
        }

        ExtendMediaManager.getInstance().scanFileAsync(itemId, new Runnable() {
            @Override
            public void run() {
                MediaDatabaseHelper dbHelper = ExtendMediaManager.getDatabase();
                if (dbHelper == null) {
                    Log.w(TAG, "logCodec() skip!! media DB is null");
                    return;
                }

                // The media info map becomes the event parameters; canPlay is added only for the
                // two playback-fail events, so "[PlaybackFail]Video" with canPlay false gains
                // canPlay=false.
                Map<String,String> extraInfo = dbHelper.getMediaInfo(itemId);
                if ("[PlaybackFail]Video".equals(event)
                        || "[PlaybackFail]Audio".equals(event)) {
                    extraInfo.put("canPlay", Boolean.toString(canPlay));
                }
                // Goes through logEvent, so the enable check is made when the Runnable runs, not
                // when logCodec2 was called.
                logEvent(event, extraInfo);
            }
        });
    }

}
