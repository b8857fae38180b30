/*
 * Builds an HTTP GET by appending every param to the URL as a query string, with each value
 * URL-encoded as UTF-8.
 */
package com.torletro.mediacloud.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class GetRequest extends ApiRequest {
    private static final String TAG = "b";

    public GetRequest(String url) {
        super(HttpMethod.GET, url);
    }

    @Override
    public final HttpUriRequest buildRequest() {
        String finalUrl = url;

        StringBuilder urlString = new StringBuilder(finalUrl);
        if (params.size() > 0) {
            // Adds "?" only when the URL has none, so an existing query is extended rather than
            // restarted.
            if (urlString.indexOf("?") < 0) {
                // 1st additional query.
                urlString.append("?");
            }

            for (NameValuePair nvPair : params) {
                try {
                    String finalValue = URLEncoder.encode(nvPair.getValue(),"UTF-8");
                    urlString.append("&");
                    urlString.append(nvPair.getName());
                    urlString.append("=");
                    urlString.append(finalValue);
                } catch (UnsupportedEncodingException e) {
                    //Should never happen!
                    e.printStackTrace();
                }
            }
        }
        return new HttpGet(urlString.toString());
    }
}
