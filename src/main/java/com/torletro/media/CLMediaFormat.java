/*
 * Null-safe MIME checks on a track format. A null format, or one without KEY_MIME, is neither
 * audio nor video and matches no type.
 */
package com.torletro.media;

import android.media.MediaFormat;

/**
 * Type checks on a track's MediaFormat.
 */
public final class CLMediaFormat {
    private CLMediaFormat() {}

    private static String mimeOf(MediaFormat format) {
        if (format == null || !format.containsKey(MediaFormat.KEY_MIME))
            return null;
        return format.getString(MediaFormat.KEY_MIME);
    }

    public static boolean isAudio(MediaFormat format) {
        final String mime = mimeOf(format);
        return mime != null && mime.startsWith("audio/");
    }

    public static boolean isVideo(MediaFormat format) {
        final String mime = mimeOf(format);
        return mime != null && mime.startsWith("video/");
    }

    /** True when the track's canonical MIME type is the given one. */
    public static boolean typeIs(MediaFormat format, String mime) {
        final String type = mimeOf(format);
        // Only the track's type is made canonical; the mime argument is compared as given,
        // ignoring case.
        return type != null && ContentType.getCanonicalType(type).equalsIgnoreCase(mime);
    }
}
