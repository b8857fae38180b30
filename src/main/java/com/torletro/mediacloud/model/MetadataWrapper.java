/*
 * Reads the "metadata" object of a response as a MediaItem; when it is absent, an empty MediaItem
 * is used instead.
 */
package com.torletro.mediacloud.model;

import org.json.JSONObject;

public final class MetadataWrapper
     extends JsonWrapper {

    private final MediaItem item;

    public MetadataWrapper(final JSONObject json) {
        super(json);
        final JSONObject tags = getObject("metadata");
        this.item = ((tags == null) ? new MediaItem(new JSONObject()) : new MediaItem(tags));
    }
}
