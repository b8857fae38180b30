/*
 * Names the three places media can come from, each with a fixed display name, and turns text back
 * into a source.
 */
package com.torletro.mediasource;

/**
 * Where browsed media comes from: this device, the cloud drive or a DLNA media server.
 * displayName is the name the page and the item JSON ("mediaSource") use.
 */
public enum MediaSource {
    Local("Local"),
    CL_Cloud("CL_Cloud"),
    DLNA_DMS("DLNA_DMS");

    public final String displayName;

    MediaSource(String displayName) {
        this.displayName = displayName;
    }

    /** The source named by the text (display name or enum name, any case), or null. */
    public static MediaSource fromString(String text) {
        if (text == null) {
            return null;
        }
        for (MediaSource source : values()) {
            // Either spelling matches, ignoring case: "dlna_dms" gives DLNA_DMS. Unknown or null
            // text gives null.
            if (source.displayName.equalsIgnoreCase(text) || source.name().equalsIgnoreCase(text)) {
                return source;
            }
        }
        return null;
    }
}
