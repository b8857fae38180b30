/*
 * Static capability checks. A fixed set of file extensions and a fixed set of container MIME types
 * decide what the own engines can demux. isSupportedByStreamingEngine combines the URL scheme, the
 * protection header, the content-type header and the extension.
 */
package com.torletro.media;

import com.torletro.media.utility.CLUtility;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * What the own engines (MAIN and STREAMING) can demux.
 */
public final class CLMediaExtractorExtra {
    private static final Set<String> FILE_EXTENSIONS = new HashSet<String>(Arrays.asList(
            "mp4", "m4v", "m4a", "mov", "3gp", "3g2", "mkv", "webm", "ts", "m2ts", "mts",
            "mpg", "mpeg", "vob", "avi", "mp3", "aac", "flac", "ogg", "oga", "wav", "amr"));

    private static final Set<String> STREAMING_CONTAINERS = new HashSet<String>(Arrays.asList(
            ContentType.MEDIA_MIMETYPE_CONTAINER_MPEG4,
            ContentType.MEDIA_MIMETYPE_CONTAINER_MATROSKA,
            ContentType.MEDIA_MIMETYPE_CONTAINER_MPEG2TS,
            ContentType.MEDIA_MIMETYPE_CONTAINER_MPEG2PS,
            ContentType.MEDIA_MIMETYPE_CONTAINER_MPEGTTS,
            ContentType.MEDIA_MIMETYPE_CONTAINER_3GPP));

    private CLMediaExtractorExtra() {}

    /** ext is the lower-case extension without the dot. */
    public static boolean isSupportedFileExtension(String ext) {
        // Lower-cased anyway, so MKV is accepted too; null gives false.
        return ext != null && FILE_EXTENSIONS.contains(ext.toLowerCase(Locale.US));
    }

    /**
     * An HTTP source goes to the streaming engine when it is not DTCP protected and its container
     * (from the CL-Content-Type header, else from the extension) is one the engine demuxes.
     */
    public static boolean isSupportedByStreamingEngine(DataSource dataSource) {
        final String path = dataSource.path;
        if (path == null)
            return false;
        final String lower = path.toLowerCase(Locale.US);
        // The scheme check ignores case because it runs on the lower-cased path.
        if (!lower.startsWith("http://") && !lower.startsWith("https://"))
            return false;
        // Any value for the DTCP port header, even an empty one, sends the source away from the
        // streaming engine.
        if (dataSource.getHeader(CLMediaPlayerWrapper.HEADER_DTCP_PORT) != null)
            return false;
        final String mime = dataSource.getHeader(CLMediaPlayerWrapper.HEADER_CL_CONTENT_TYPE);
        // A non-empty content type decides alone; the extension is not looked at, even when the
        // type is not in the set.
        if (mime != null && !mime.isEmpty()) {
            // Parameters after the semicolon are dropped and the rest is lower-cased: "Video/X;
            // codecs=y" becomes video/x.
            final String type = mime.split(";")[0].trim().toLowerCase(Locale.US);
            return STREAMING_CONTAINERS.contains(type);
        }
        String file = lower;
        final int query = file.indexOf('?');
        if (query >= 0)
            file = file.substring(0, query);
        return isSupportedFileExtension(CLUtility.getFileExtension(file));
    }
}
