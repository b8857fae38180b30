/*
 * Builds the metadata entry for the upload playlist. The constructor is private, so instances come
 * only from the static factory, which sets just the name "Mobile Upload".
 */
package com.torletro.mediacloud.model;

import org.json.JSONObject;

public class MobileUploadPlaylist
    extends MediaMetadata {

    private static final String TAG = "j";

    public static final MobileUploadPlaylist createUploadPlaylist() {
        final MobileUploadPlaylist upload = new MobileUploadPlaylist(new JSONObject());
        MediaMetadata.createEmpty();
        upload.put("name", "Mobile Upload");
        return upload;
    }

    private MobileUploadPlaylist(final JSONObject json) {
        super(json);
    }
}
