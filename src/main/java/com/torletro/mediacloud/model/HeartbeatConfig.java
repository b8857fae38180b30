/*
 * Reads the heartbeat interval, stored in seconds, and returns it in milliseconds. For example, 30
 * becomes 30000, and a missing key gives 0.
 */
package com.torletro.mediacloud.model;

import org.json.JSONObject;

public final class HeartbeatConfig
     extends JsonWrapper {

    public HeartbeatConfig(final JSONObject json) {
        super(json);
    }

    public final int getHeartbeatInterval() {  // ms
        return getInt("heartbeatInterval") * 1000;  // sec
    }
}
