/*
 * Runs off the JavaScript thread to probe a URI with an HTTP HEAD request carrying the DLNA
 * GetContentFeatures header, then answers through ContentFeatureBridge.callback. The two strings
 * handed in are used as JavaScript function names. contentType is called when the server answers
 * 200 with a Content-Type header, and defaultValue in every other case, including exceptions. The
 * callback id is passed back unchanged so the page can match the reply to its request.
 */
package com.torletro.wonton;

import android.util.Log;

import com.torletro.util.MediaResourceHelper;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;

class ContentFeatureWorker implements Runnable {
    private static final String TAG = "h";
    private ContentFeatureBridge bridge = null;
    private int callbackId = 0;
    private String uri = null;
    private String contentType = null;
    private String defaultValue = null;

    public ContentFeatureWorker(ContentFeatureBridge bridge, int id, String uri,
            String contentType, String defaultValue) {
        this.bridge = bridge;
        this.callbackId = id;
        this.uri = uri;
        this.contentType = contentType;
        this.defaultValue = defaultValue;
    }

    @Override
    public void run() {
        Log.d(TAG, "mURI = " + this.uri);
        // Starts at the fallback so any path that finds no Content-Type reports through
        // defaultValue.
        String result = this.defaultValue;
        String errMsg = "";
        HttpClient myHTTPClient = MediaResourceHelper.createDefaultHttpClient();
        HttpHead myGet = new HttpHead(this.uri);
        myGet.addHeader("GetContentFeatures.dlna.org", "1");
        try {
            HttpResponse myHttpResponse = myHTTPClient.execute(myGet);
            int sc = myHttpResponse.getStatusLine().getStatusCode();
            if (sc == 200) { // OK
                Log.d(TAG, "OK");
                for (int i = 0; i < myHttpResponse.getAllHeaders().length; i++) {
                    Log.d(TAG, "myHttpResponse.getAllHeaders()[i] = "
                            + myHttpResponse.getAllHeaders()[i]);
                }
                if (myHttpResponse.containsHeader("Content-Type")) {
                    result = this.contentType;
                    String message = myHttpResponse.getHeaders("Content-Type")[0].toString();
                    // The header's string form is the name, a colon and the value, and
                    // "Content-Type:" is 13 characters, so this keeps what follows the colon, e.g.
                    // " text/html".
                    errMsg = message.substring(13, message.length());
                    Log.d(TAG, "message = " + errMsg);
                } else {
                    Log.d(TAG, "No ContentFeatures.dlna.org");
                    errMsg = "No Content-Type";
                }
            } else if (sc == 404) { // NO FOUND
                Log.d(TAG, "NO FOUND");
                result = this.defaultValue;
                errMsg = myHttpResponse.getStatusLine().toString();
            } else {
                Log.d(TAG, "error");
                result = this.defaultValue;
                errMsg = myHttpResponse.getStatusLine().toString();
            }
            bridge.callback(result, this.callbackId, errMsg);
        } catch (Exception e) {
            Log.e(TAG, "[ContentFeatureWorker] Get content feature exception", e);
            // Connection or protocol failures still answer the page, so the JavaScript side gets
            // one callback per request.
            bridge.callback(this.defaultValue, this.callbackId, e.toString());
        }

    }
}
