/*
 * Contract for script-facing objects whose cleanup the host drives by calling release().
 */
package com.torletro.jsbridge;

/**
 * An object the host registers on its WebView as a JavaScript interface. The host calls
 * release() when the page goes away, so the bridge can drop what it holds.
 */
public interface JsBridge {
    void release();
}
