/*
 * Maps capitalized media type names to constants without throwing: null, empty or unknown input
 * gives Undefined.
 */
package com.torletro.mediacloud.model;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public enum MediaType {

    Music("Music"),
    Video("Video"),
    Photo("Photo"),
    Playlist("Playlist"),
    Undefined("Undefined");


    private static final String TAG = MediaType.class.getSimpleName();
    private static Map<String, MediaType> valueMap = new HashMap<String, MediaType>();

    static {
        for (MediaType type : MediaType.values()) {
            valueMap.put(type.value, type);
        }
    }

    public final String value;

    MediaType(String value) {
        this.value = value;
    }

    public static MediaType fromValue(String playlistType) {
        if (TextUtils.isEmpty(playlistType)) {
            return Undefined;
        }
        // The lookup is case-sensitive, so "music" is logged as unsupported and returns Undefined.
        // This differs from ActionType and PlaylistType, which lowercase their input first.
        MediaType type = valueMap.get(playlistType);
        if (type != null) {
            return type;
        }
        Log.e(TAG, "Unsupported media type: " + playlistType);
        return Undefined;
    }
}
