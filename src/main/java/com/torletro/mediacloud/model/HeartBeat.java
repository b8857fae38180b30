/*
 * Passes the heartbeat reply JSON to JsonWrapper, adding no fields or logic of its own.
 */
package com.torletro.mediacloud.model;

import org.json.JSONObject;

/**
 * Reply of the heartbeat call: hasChanged, latestRevision, startRevision and purgeTo, read
 * through the inherited getters.
 */
public final class HeartBeat
     extends JsonWrapper {

    public HeartBeat(final JSONObject json) {
        super(json);
    }
}
