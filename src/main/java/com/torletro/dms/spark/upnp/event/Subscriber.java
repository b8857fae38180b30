/*
 * Holds one subscriber's delivery address, SID and timeout, and tracks when the subscription
 * started and the SEQ number of its next event.
 */
package com.torletro.dms.spark.upnp.event;

/**
 * A GENA event subscriber: where its events go, its subscription id and how long the
 * subscription lasts (timeout in seconds; 0 or less never expires).
 */
public final class Subscriber {
    public String sid = "";
    public String deliveryUrl = "";
    public String deliveryHost = "";
    public String deliveryPath = "";
    public int deliveryPort = -1;
    public long timeout = 0;
    /**
     * Set on creation and reset by renew(); expiry is counted from this time.
     */
    private long subscriptionTime = System.currentTimeMillis();
    private long notifyCount = 0;

    public boolean isExpired() {
        // timeout is in seconds, so a timeout of 1800 expires 1 800 000 ms after the last renew.
        return timeout > 0 && System.currentTimeMillis() > subscriptionTime + timeout * 1000L;
    }

    /** Starts the subscription period again from now. */
    public void renew() {
        subscriptionTime = System.currentTimeMillis();
    }

    /** The SEQ number of the next event. */
    public long getNotifyCount() {
        return notifyCount;
    }

    /**
     * Counts 0, 1, 2 and so on up to 4294967295, the largest 32-bit unsigned value, and then goes
     * back to 1.
     */
    public void incrementNotifyCount() {
        // SEQ wraps to 1, as 0 is only ever sent for the first event.
        notifyCount = (notifyCount == 0xFFFFFFFFL) ? 1 : notifyCount + 1;
    }
}
