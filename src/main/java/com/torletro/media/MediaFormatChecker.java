/*
 * Answers questions about one source path. getMediaType classifies it by URL scheme or by what the
 * file system holds there. getContainerMIME maps its extension through CLMediaInfo, and
 * getMediaFormats reads track formats with the platform MediaExtractor. defaultPlayerCanPlay
 * combines getMediaFormats with a decoder check for each track.
 */
package com.torletro.media;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.File;
import java.util.Locale;

/**
 * Looks at a source path: what kind of source it is, its container type and its tracks.
 */
public final class MediaFormatChecker {
    private static final String TAG = "MediaFormatChecker";

    public enum MediaType {
        HTTP_FILE,
        DVD_VIDEO,
        LOCAL_FILE,
        UNKNOWN
    }

    private final String mPath;

    public MediaFormatChecker(String path) {
        mPath = path;
    }

    public MediaType getMediaType() {
        if (mPath == null)
            return MediaType.UNKNOWN;
        // Lowercasing serves only the scheme checks; the File is built from the original path, so
        // case-sensitive names still resolve.
        final String lower = mPath.toLowerCase(Locale.US);
        if (lower.startsWith("http://") || lower.startsWith("https://"))
            return MediaType.HTTP_FILE;
        final File file = new File(lower.startsWith("file://") ? mPath.substring(7) : mPath);
        // A folder counts as DVD-Video when it is named VIDEO_TS in any case or holds a VIDEO_TS
        // folder. Other folders, and paths that are neither a file nor a folder, are UNKNOWN.
        if (file.isDirectory()) {
            // A DVD-Video folder, or the folder that holds its VIDEO_TS folder.
            if ("video_ts".equalsIgnoreCase(file.getName()) || new File(file, "VIDEO_TS").isDirectory())
                return MediaType.DVD_VIDEO;
            return MediaType.UNKNOWN;
        }
        return file.isFile() ? MediaType.LOCAL_FILE : MediaType.UNKNOWN;
    }

    /** The container MIME type from the file extension, "" when unknown; MPEG-2 TS as video/mp2ts. */
    public String getContainerMIME() {
        final String mime = CLMediaInfo.getMimeTypeFromPath(mPath);
        // Only video/mp2t is rewritten; every other result passes through unchanged.
        return "video/mp2t".equals(mime) ? ContentType.MEDIA_MIMETYPE_CONTAINER_MPEG2TS : mime;
    }

    /** The formats of all tracks in the file; empty when it cannot be read. */
    public MediaFormat[] getMediaFormats(String path) {
        final MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            final MediaFormat[] formats = new MediaFormat[extractor.getTrackCount()];
            for (int i = 0; i < formats.length; i++)
                formats[i] = extractor.getTrackFormat(i);
            return formats;
        } catch (Throwable t) {
            Log.w(TAG, "getMediaFormats " + path, t);
            return new MediaFormat[0];
        } finally {
            extractor.release();
        }
    }

    /**
     * True when the platform player can play the file: the platform extractor reads it and has a
     * decoder for every audio and video track.
     */
    public static boolean defaultPlayerCanPlay(String path) {
        final MediaFormat[] formats = new MediaFormatChecker(path).getMediaFormats(path);
        if (formats.length == 0)
            return false;
        for (MediaFormat format : formats) {
            // Tracks that are neither audio nor video are skipped, so a readable file that holds
            // only such tracks counts as playable.
            if (!CLMediaFormat.isAudio(format) && !CLMediaFormat.isVideo(format))
                continue;
            if (!CLMediaCodec.NativeCodecs.canDecode(format.getString(MediaFormat.KEY_MIME)))
                return false;
        }
        return true;
    }
}
