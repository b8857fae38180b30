/*
 * Sends an ApiRequest over one shared HttpClient and turns the reply into an ApiResponse. The
 * client is created lazily on first use. execute3 builds the request, reads the body as JSON and
 * converts any failure into an error response instead of throwing.
 */
package com.torletro.mediacloud.network;

import android.util.Log;

import com.torletro.mediacloud.CloudException;
import com.torletro.util.MediaResourceHelper;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpExecutor {
    private static final String TAG = "a";

    private static HttpClient httpClient = null;

    /**
     * Synchronized so that concurrent first calls create only one client; both arguments are 60 *
     * 1000 = 60000.
     */
    private static synchronized HttpClient getHttpClient() {
        if (httpClient == null) {
            // Create a default client since not have yet.
            httpClient = MediaResourceHelper.createHttpClient(60 * 1000, 60 * 1000);
        }
        return httpClient;
    }

    public static ApiResponse execute3(ApiRequest apiRequest) {
        HttpUriRequest request = apiRequest.buildRequest();
        Log.v(TAG, "request: "+request.getURI().toString());
        ApiResponse result;

        HttpEntity entity = null;
        try {
            entity = getHttpClient().execute(request).getEntity();
            JSONObject json = new JSONObject(EntityUtils.toString(entity));
            result = new ApiResponse(json);
        } catch (Exception e) {
            result = new ApiResponse(CloudException.fromException(e));
        } finally {
            if (entity != null) {
                try {
                    // Runs whether parsing succeeded or not, so the body is drained and the
                    // connection can be reused.
                    entity.consumeContent();
                } catch (Exception e) {
                    Log.e(TAG, "Cannot consume HttpEntity", e);
                }
            }
        }

        Log.v(TAG, "return.");
        return result;
    }
}
