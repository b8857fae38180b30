/*
 * Maps playlist type strings to constants, ignoring case, and nests SyncState, the integer sync
 * flag stored on media items. Empty or unknown type strings throw, while unknown sync codes fall
 * back to UNSYNC.
 */
package com.torletro.mediacloud.model;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum PlaylistType {
    Music("music"),
    Video("video"),
    Photo("photo");

    public final String value;

    public enum SyncState {
        UNSYNC(0),    // default;
        SYNCING(1),
        SYNCED(2);

        public final int code;

        private SyncState(final int code) {
            this.code = code;
        }

        /**
         * Scans the three constants in order; a code such as 5 or -1 matches none and returns
         * UNSYNC.
         */
        public static PlaylistType.SyncState fromCode(int code) {
            for (final PlaylistType.SyncState item : PlaylistType.SyncState.values()) {
                if (item.code == code) {
                    return item;
                }
            }
            return PlaylistType.SyncState.UNSYNC;
        }
    }

    private static final String TAG;
    private static Map<String, PlaylistType> valueMap;

    static {
        TAG = PlaylistType.class.getSimpleName();
        valueMap = new HashMap();
        for (final PlaylistType item : PlaylistType.values()) {
            PlaylistType.valueMap.put(item.value, item);
        }
    }

    private PlaylistType(final String value) {
        this.value = value;
    }


    public static PlaylistType fromValue(final String value) {
        if (TextUtils.isEmpty(value)) {
            throw new IllegalArgumentException("Playlist type should not be empty.");
        }
        // Locale.US keeps lowercasing the same on every device, so "Photo" resolves to Photo and
        // "PHOTO" does too.
        PlaylistType type = PlaylistType.valueMap.get(value.toLowerCase(Locale.US));
        if (type == null) {
            Log.e(PlaylistType.TAG, "Unsupported playlist type: " + value);
            throw new EnumConstantNotPresentException(PlaylistType.class, value);
        }
        return type;
    }
}
