/*
 * Sets the SID and TIMEOUT headers of a GENA reply; e.g. setTimeout(0) writes "Second-infinite".
 */
package com.torletro.dms.spark.upnp.event;

import com.torletro.dms.spark.http.HttpResponse;

/**
 * The answer to a GENA SUBSCRIBE or UNSUBSCRIBE request.
 */
public final class SubscriptionResponse extends HttpResponse {

    public void setSid(String sid) {
        setHeader("SID", sid);
    }

    public void setTimeout(long seconds) {
        setHeader("TIMEOUT", Subscription.toTimeoutHeaderValue(seconds));
    }
}
