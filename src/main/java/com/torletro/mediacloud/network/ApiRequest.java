/*
 * Collects an HTTP method name, a URL and an ordered list of name-value params, and lets
 * subclasses turn them into an HttpClient request. The create factory maps POST to PostRequest and
 * GET to GetRequest, and HttpExecutor then calls buildRequest on the result.
 */
package com.torletro.mediacloud.network;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

/**
 * Note: params are appended as given, so adding the same param
 * more than once sends it more than once.
 */
public abstract class ApiRequest {
    private static final String TAG = "d";

    protected final String method;
    protected final String url;
    protected final List<NameValuePair> params = new ArrayList<>();

    public static enum HttpMethod {
        POST,
        GET,
    }

    private ApiRequest() {
        method = null;
        url = null;
    }

    public ApiRequest(HttpMethod method, String url) {
        this.url = url;
        // Stores the enum constant's name, e.g. "POST"; a null method throws NullPointerException
        // here.
        this.method = method.name();
    }

    public final void addParam(String key, Long value) {
        // Boxed values go through String.valueOf(Object), so a null Long or Integer is sent as the
        // text "null".
        addParam(key, String.valueOf(value));
    }

    public final void addParam(String key, Integer value) {
        addParam(key, String.valueOf(value));
    }

    public final void addParam(String key, String value) {
        params.add(new BasicNameValuePair(key, value));
    }

    public static final ApiRequest create(HttpMethod method, String url) {
        switch (method) {
            case POST:
                return new PostRequest(url);
            case GET:
                return new GetRequest(url);
            default:
                throw new IllegalArgumentException("Invalid request method.");
        }
    }

    public abstract HttpUriRequest buildRequest();
}
