/*
 * Holds a configuration JSON object, read only through the inherited accessors.
 */
package com.torletro.mediacloud.model;

import org.json.JSONObject;

public final class ConfigModel
     extends JsonWrapper {

    public ConfigModel(final JSONObject json) {
        super(json);
    }
}
