/*
 * Turns a track id or album id into a media-store album-art URI and returns it only if a read
 * descriptor opens on it, otherwise null; a non-negative albumId takes precedence over the track
 * id.
 */
package com.torletro.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.IOException;

public class AlbumArtUtils {
    private static final String LOG_TAG = "t";
    private static final String AUDIO_CONTENT_URI_STRING = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();
    private static final Uri ALBUM_ART_BASE_URI = Uri.parse("content://media/external/audio/albumart");

    public static Uri getAlbumArtUri(ContentResolver cr, long id, long albumId) {
        // The call is rejected only when both ids are negative; one non-negative id is enough.
        if (albumId < 0 && id < 0) {
            ReflectiveLog.logWithLevel("e", LOG_TAG, "Illegal Argument: mediaId=" + id + " albumId=" + albumId);
            return null;
        }
        Uri uri;
        ParcelFileDescriptor pfd;
        try {
            if (albumId < 0) {
                // A negative albumId falls back to the per-track form, e.g. id 7 gives the audio
                // media URI plus "/7/albumart".
                uri = Uri.parse(AUDIO_CONTENT_URI_STRING + "/" + id + "/albumart");
                pfd = cr.openFileDescriptor(uri, "r");
            } else {
                uri = ContentUris.withAppendedId(ALBUM_ART_BASE_URI, albumId);
                pfd = cr.openFileDescriptor(uri, "r");
            }
            if (pfd == null)
                return null;
        } catch (Exception e) {
            return null;
        }
        // the descriptor was only opened to check that the album art exists
        try {
            pfd.close();
        } catch (IOException e) {
        }
        return uri;
    }
}
