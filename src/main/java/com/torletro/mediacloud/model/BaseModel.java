/*
 * Wraps a JSON object and adds nothing beyond the shared accessors.
 */
package com.torletro.mediacloud.model;

import org.json.JSONObject;

public final class BaseModel
     extends JsonWrapper {

    public BaseModel(final JSONObject json) {
        super(json);
    }
}
