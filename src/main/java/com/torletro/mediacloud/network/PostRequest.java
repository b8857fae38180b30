/*
 * Builds an HTTP POST whose params travel as a UTF-8 form-encoded body instead of in the URL.
 */
package com.torletro.mediacloud.network;

import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

public class PostRequest extends ApiRequest {
    private static final String TAG = "c";

    public PostRequest(String url) {
        super(HttpMethod.POST, url);
    }

    @Override
    public final HttpUriRequest buildRequest() {
        String finalUrl = url;

        HttpPost request = new HttpPost(finalUrl);
        // With no params, the request is sent with no body at all.
        if (params.size() > 0) {
            HttpEntity entity = null;
            try {
                // Keeps param order; e.g. ("a", "1") and ("b", "x y") encode to a=1&b=x+y.
                entity = new UrlEncodedFormEntity(params, "UTF-8");
                request.setEntity(entity);
            } catch (UnsupportedEncodingException e) {
                //Should never happen!
                Log.w(TAG, "HttpPost.setEntity failed. The request would fail.", e);
            }
        }
        return request;
    }
}
