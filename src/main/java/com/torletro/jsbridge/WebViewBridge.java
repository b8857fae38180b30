/*
 * Callback surface the bridge objects use to run functions in the page and to reach the host's
 * activity and application context. paramArray carries the function's arguments in order.
 */
package com.torletro.jsbridge;

import android.app.Activity;
import android.content.Context;

/**
 * The host side the bridges call back into: runs "funcName(params...)" in the page's script.
 * AddJSFunction and CallJSFunction queue at the back, InsertJSFunction at the front.
 */
public interface WebViewBridge {
    void CallJSFunction(String funcName, String paramArray[]);

    void AddJSFunction(String funcName, String paramArray[]);

    void InsertJSFunction(String funcName, String paramArray[]);

    Activity getActivity();

    Context getApplicationContext();
}
