/*
 * Builds and caches a process-wide map from album id to album-art URI string by querying the
 * external albums content store, and drops that map whenever the store reports a change. The first
 * constructor call registers one change listener with the observer registry, and that listener
 * calls resetCache to mark the cache stale. getAlbumArts returns the cached map while it is fresh;
 * otherwise it builds a new instance, sets the resolver and calls the inherited queryThumbnails.
 * All static state is read and written only under the single lock object.
 */
package com.torletro.spark.albumart;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.torletro.spark.bucket.ChangeListener;
import com.torletro.spark.bucket.MediaObserverRegistry;
import com.torletro.util.AlbumArtUtils;

import java.util.HashMap;

public final class AlbumArtUris extends ThumbnailQuery {
    private static HashMap<Long, String> albumArtCache;
    private static Object lock = new Object();
    /**
     * Starts true so the first fetch always queries the store; it is set back to true by
     * resetCache.
     */
    private static boolean needsReload = true;
    private static boolean listenerRegistered = false;

    public AlbumArtUris() {
        setUri(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI);
        setMediaIdColumn("_id");
        setThumbnailDataColumn("album_art");

        // The check and the flag are under the lock, so however many instances are built, only one
        // listener is ever registered per process.
        synchronized (lock) {
            if (listenerRegistered) return;
            else {
                MediaObserverRegistry registry = MediaObserverRegistry.getInstance();
                // Drop the cached album art whenever the album store changes
                registry.registerObserver(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        new ChangeListener() {
                    @Override
                    public void onChange() {
                        AlbumArtUris.resetCache();
                    }
                });
                listenerRegistered = true;
            }
        }
    }

    protected static void resetCache() {
        synchronized (lock) {
            needsReload = true;
            albumArtCache = null;
        }
    }

    @Override
    protected HashMap<Long, String> fetchThumbnails() {
        synchronized (lock) {
            // While the cache is fresh the stored map is returned without touching the resolver.
            if (!needsReload) return albumArtCache;
            String[] projection = {mediaIdColumn, thumbnailDataColumn};
            Cursor cursor;
            try {
                cursor = resolver.query(uri, projection, null, null, null);
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
                cursor = null;
            }
            // A null cursor, a thrown IllegalStateException, an empty store or missing columns all
            // return null and leave needsReload true, so the next call queries again.
            if (cursor == null) return null;
            int total = cursor.getCount();
            if (total == 0) {
                cursor.close();
                return null;
            }
            int mediaIdindex = cursor.getColumnIndex(mediaIdColumn);
            int albumArtIndex = cursor.getColumnIndex(thumbnailDataColumn);
            if (mediaIdindex < 0 || albumArtIndex < 0) {
                cursor.close();
                return null;
            }
            Uri albumArtUri;
            if (albumArtCache == null) albumArtCache = new HashMap<Long, String>(total);
            for (int i = 0; i < total; i++) {
                cursor.moveToPosition(i);
                long mediaId = cursor.getLong(mediaIdindex);
                // Each album id is resolved on its own; albums with no art are stored as an empty
                // string, so every album row in the store gets an entry.
                albumArtUri = AlbumArtUtils.getAlbumArtUri(resolver, -1L, mediaId);
                if (albumArtUri != null) albumArtCache.put(mediaId, albumArtUri.toString());
                else albumArtCache.put(mediaId, "");
            }
            cursor.close();
            needsReload = false;
            return albumArtCache;
        }
    }

    public static HashMap<Long, String> getAlbumArts(ContentResolver resolver) {
        synchronized (lock) {
            // Only the freshness check is locked here; the query runs in fetchThumbnails, which
            // takes the lock again and re-checks needsReload, so concurrent misses load the store
            // only once.
            if (!needsReload && albumArtCache != null) return albumArtCache;
        }
        return (new AlbumArtUris()).setContentResolver(resolver).queryThumbnails();
    }
}
