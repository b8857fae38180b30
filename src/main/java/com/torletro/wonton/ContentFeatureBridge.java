package com.torletro.wonton;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.torletro.jsbridge.JsBridge;
import com.torletro.jsbridge.WebViewBridge;

/**
 * Exposes to JavaScript a call that runs a ContentFeatureWorker on a new thread and answers later
 * through a JS callback.
 */
public class ContentFeatureBridge implements JsBridge{
    private static final String TAG = "i";
    private WebViewBridge callbackInterface = null;

    public ContentFeatureBridge(WebViewBridge javascriptInterface) {
        this.callbackInterface = javascriptInterface;
    }

    @Override
    public void release() {
        this.callbackInterface = null;
    }

    @JavascriptInterface
    public String getContentFeature(int id, String uri, String contentType, String defaultValue) {
        Thread thread = new Thread(new ContentFeatureWorker(this, id, uri, contentType,
                defaultValue));
        thread.start();

        // Returns at once with the id; the real answer comes later, on the worker thread, through
        // callback().
        return String.valueOf(id);
    }

    /**
     * Here functionName is the JS function to call. It gets the id and the message string. This
     * does nothing after release() because the interface is then null.
     */
    public void callback(String functionName, int id, String argumentString) {
        Log.e(TAG, "onJSCallback = " + functionName);
        WebViewBridge bridge = callbackInterface;
        if (bridge == null) {
            return;
        }
        bridge.CallJSFunction(functionName, new String[] {String.valueOf(id), argumentString});
    }
}
