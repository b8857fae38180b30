/*
 * Reads the GENA headers of a SUBSCRIBE or UNSUBSCRIBE request: the callback URL, the SID and the
 * requested timeout.
 */
package com.torletro.dms.spark.upnp.event;

import com.torletro.dms.spark.http.HttpRequest;

/**
 * A GENA SUBSCRIBE or UNSUBSCRIBE request.
 */
public final class SubscriptionRequest extends HttpRequest {

    public SubscriptionRequest(HttpRequest request) {
        super(request);
    }

    public boolean hasCallback() {
        return getCallback().length() > 0;
    }

    /** The first URL of the CALLBACK header, without its angle brackets. */
    public String getCallback() {
        String value = getHeaderValue("CALLBACK").trim();
        int start = value.indexOf('<');
        int end = value.indexOf('>', start + 1);
        if (start >= 0 && end > start) {
            return value.substring(start + 1, end).trim();
        }
        // Without a bracketed URL the trimmed header is returned whole, which may be empty.
        return value;
    }

    public boolean hasSid() {
        return getSid().length() > 0;
    }

    public String getSid() {
        return getHeaderValue("SID").trim();
    }

    /** The asked-for duration in seconds: 0 for infinite, -1 when not given. */
    public long getTimeout() {
        // A missing header gives -1, the same as a malformed one.
        return hasHeader("TIMEOUT") ? Subscription.parseTimeoutHeaderValue(getHeaderValue("TIMEOUT")) : -1;
    }

    public boolean sendResponse(SubscriptionResponse response) {
        return post(response);
    }
}
