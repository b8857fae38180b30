/*
 * Stores two pipe ids that JavaScript sets as strings and reads back as ints. The fields are
 * static, so every instance shares them, and release, which does nothing, leaves them in place.
 * Both start at -1, and a string that fails to parse resets the id to -1, so a rejected value
 * reads back like the starting value.
 */
package com.torletro.huf4android;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.torletro.jsbridge.JsBridge;

public class PipeControllerBridge implements JsBridge {
    private static final String TAG = "j";
    private static int videoPipeId = -1;
    private static int mainPipeId = -1;

    @JavascriptInterface
    public void setMainPipeId(String pipeId) {
        try {
            // Example: "7" stores 7, while " 7" or "abc" stores -1.
            mainPipeId = Integer.parseInt(pipeId);
        } catch (NumberFormatException e) {
            Log.e(TAG, "setMainPipeId with invalid mainPipeID");
            mainPipeId = -1;
        }
        Log.d(TAG, "setVideoPipeId: " + mainPipeId);
    }

    @JavascriptInterface
    public int getMainPipeId() {
        Log.d(TAG, "setVideoPipeId: " + videoPipeId);
        return mainPipeId;
    }

    @JavascriptInterface
    public void setVideoPipeId(String pipeId) {
        try {
            videoPipeId = Integer.parseInt(pipeId);
        } catch (NumberFormatException e) {
            Log.e(TAG, "setVideoPipeId with invalid videoPipeID");
            videoPipeId = -1;
        }
        Log.d(TAG, "setVideoPipeId: " + videoPipeId);
    }

    @JavascriptInterface
    public int getVideoPipeId() {
        Log.d(TAG, "getVideoPipeId: " + videoPipeId);
        return videoPipeId;
    }

    @Override
    public void release() {}
}
