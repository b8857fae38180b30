/*
 * Wraps a received HTTP request as a control request, whose reply is sent back through the
 * inherited post().
 */
package com.torletro.dms.spark.upnp.control;

import com.torletro.dms.spark.http.HttpRequest;

/**
 * A SOAP control request received over HTTP.
 */
public class ControlRequest extends HttpRequest {

    public ControlRequest(HttpRequest request) {
        super(request);
    }

    public final boolean sendResponse(ControlResponse response) {
        return post(response);
    }
}
