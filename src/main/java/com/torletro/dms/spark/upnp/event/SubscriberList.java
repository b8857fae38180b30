/*
 * Subscribers of one service; getSubscriber returns null past the end instead of throwing.
 */
package com.torletro.dms.spark.upnp.event;

import java.util.Vector;

/**
 * The subscribers of one service.
 */
public final class SubscriberList extends Vector<Subscriber> {

    public Subscriber getSubscriber(int index) {
        return (index < size()) ? get(index) : null;
    }
}
