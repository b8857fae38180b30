/*
 * A ContentProvider registered with Robolectric under the authority "media" that answers
 * MediaStore queries with at most one fixed row. install() also registers byte streams for the
 * photo's and the song's content URIs on the shadow content resolver. query picks the item from
 * the URI path prefix and an optional trailing id, then fills each requested column from a fixed
 * set of values. The other operations change nothing.
 */
package com.torletro.upnp;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's media store for the DMS tests: one JPEG photo (_ID 7) in the images table, one song
 * (_ID 8, 3000 bytes) in the audio table and no videos. Queries give the asked columns of the
 * matching rows; the photo's and the song's bytes are served.
 */
public class MediaStoreHost extends ContentProvider {
    public static final long PHOTO_ID = 7;
    public static final byte[] PHOTO = "JFIF photo bytes".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    public static final long SONG_ID = 8;
    /**
     * 600 entries of "%04d " are five chars each, from "0000 " to "0599 ", which gives 3000 ASCII
     * chars.
     */
    public static final String SONG = java.util.stream.IntStream.range(0, 600)
            .mapToObj(i -> String.format("%04d ", i)).collect(java.util.stream.Collectors.joining());

    public static void install() {
        // Has to run before the app queries the media store, because create("media") is what
        // registers the provider.
        Robolectric.buildContentProvider(MediaStoreHost.class).create("media");
        // Each supplier builds a new stream every time it is called, so each open starts again at
        // byte 0.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PHOTO_ID),
                () -> new ByteArrayInputStream(PHOTO));
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, SONG_ID),
                () -> new ByteArrayInputStream(SONG.getBytes(java.nio.charset.StandardCharsets.US_ASCII)));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static boolean isPhoto(Uri uri) {
        String path = uri.getPath();
        // Matches the images table or the files table. byId is true for a path ending in /digits:
        // /external/images/media/7 gives the photo, /external/images/media/9 gives no row, and
        // /external/images/media without an id gives the photo.
        boolean table = path.startsWith("/external/images/media") || path.startsWith("/external/file");
        boolean byId = path.matches(".*/\\d+$");
        return table && (!byId || ContentUris.parseId(uri) == PHOTO_ID);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // The same rule for the audio table: a path with no id, or one ending in the song's id.
        boolean song = uri.getPath().startsWith("/external/audio/media")
                && (!uri.getPath().matches(".*/\\d+$") || ContentUris.parseId(uri) == SONG_ID);
        // When neither item matches, the cursor has the requested columns and no rows.
        if (isPhoto(uri) || song) {
            // projection must not be null, since its length sizes the row.
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case "_id": row[i] = song ? SONG_ID : PHOTO_ID; break;
                    case "_data": row[i] = song ? "/storage/emulated/0/Music/Song.mp3" : "/storage/emulated/0/DCIM/IMG_0007.jpg"; break;
                    case "mime_type": row[i] = song ? "audio/mpeg" : "image/jpeg"; break;
                    case "title": row[i] = song ? "Song" : "IMG_0007"; break;
                    case "date_added": row[i] = 1700000000L; break;
                    // Cast so the column holds a Long, like _id. The value is 3000 for the song
                    // and 16 for the photo, the length of "JFIF photo bytes".
                    case "_size": row[i] = (long) (song ? SONG.length() : PHOTO.length); break;
                    // Any column not listed above comes back null.
                    default: row[i] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
