/*
 * Writes playlists into PlaylistDatabase and turns media file paths into content-provider ids. A
 * playlist is one playlists row plus one media_playlists_map row per media id, all written in one
 * transaction. Path lookup maps a MediaType to a code from 1 to 3, the code to a content URI, then
 * queries the _id whose _data equals the path, or -1. Each database method opens its own helper
 * and closes it before returning.
 */
package com.torletro.playlist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.torletro.mediacloud.model.MediaType;
import com.torletro.spark.browse.MediaContentUris;

import java.util.ArrayList;
import java.util.List;

public final class PlaylistStore {
    /**
     * date_modified is left null, and the category is copied into each map row's type. An empty id
     * list still creates a playlist with no entries.
     */
    public static void createPlaylist(Context context, int playListCategory, String playListName, List<Integer> mediaIds) {
        PlaylistDatabase db = new PlaylistDatabase(context);
        SQLiteDatabase database = db.getWritableDatabase();
        database.beginTransaction();
        try {
        ContentValues values = new ContentValues();
        values.put("name", playListName);
        values.put("Category", playListCategory);
        long t = System.currentTimeMillis() / 1000;
        values.put("date_added", t);
        // insertOrThrow throws on failure; the transaction then ends without being committed and
        // the database is still closed.
        long playlistId = database.insertOrThrow("playlists", null, values);
        // Cleared so playlist columns are not written into map rows; later loop passes overwrite
        // the same four keys.
        values.clear();
        for (int i = 0; i < mediaIds.size(); i++ ) {
            values.put("item_id", mediaIds.get(i));
            values.put("playlist_id", playlistId);
            values.put("type", playListCategory);
            // Example: ids [42, 7] become rows (42, order 1) and (7, order 2).
            values.put("play_order", i + 1);
            database.insertOrThrow("media_playlists_map", null, values);
        }
        database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            db.close();
        }
    }

    /**
     * Null or empty paths and paths with no match are dropped, so the result can be shorter than
     * the input and its positions need not line up with it.
     */
    public static List<Integer> findMediaIds(Context context, Uri mediaUri, String[] filePaths) {
        List<Integer> result = new ArrayList<Integer>();
        if (filePaths == null || filePaths.length <= 0)
            return result;
        for (String file : filePaths) {
            if (file == null || file.isEmpty()) {
                continue;
            }
            final int mediaId = queryMediaId(context, mediaUri, file);
            if (mediaId >= 0) {
                result.add(mediaId);
            }
        }
        return result;
    }

    /**
     * Throws IllegalArgumentException for any MediaType other than Music, Video or Photo; returns
     * -1 when no row matches.
     */
    public static int findMediaId(Context context, MediaType mediaType, String filePath) {
        Uri mediaUri = getMediaUri(toMediaTypeCode(mediaType));
        return queryMediaId(context, mediaUri, filePath);
    }

    private static int queryMediaId(Context context, Uri mediaUri, String filePath) {
        final String ID_COLUMN = "_id";
        final String FILE_PATH_COLUMN = "_data";
        String[] projections = new String[]{ID_COLUMN};
        String[] args = new String[]{filePath};
        // The path is bound as a selection argument rather than spliced into the SQL.
        Cursor cursor = context.getContentResolver().query(mediaUri, projections, FILE_PATH_COLUMN + " = ?", args, null);
        int result = -1;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                int idColumn = cursor.getColumnIndexOrThrow(ID_COLUMN);
                // When several rows share the path, only the first is used; a null cursor also
                // yields -1.
                cursor.moveToFirst();
                result = cursor.getInt(idColumn);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Adds " (n)" suffixes until no playlist in the category matches, using the column's
     * case-insensitive collation. Example: with "Mix" and "mix (1)" present, "Mix" returns "Mix
     * (2)". The database is reopened for each probe.
     */
    public static String uniquePlaylistName(Context context, int playlistCategory, String playlistName) {
        int duplicateCount = 0;
        String probingName = playlistName;
        while (true) {
            PlaylistDatabase db = new PlaylistDatabase(context);
            SQLiteDatabase database = db.getReadableDatabase();
            Cursor cursor = database.query("playlists", new String[]{"_id"}, "Category = ? " + " AND name = ?", new String[]{String.valueOf(playlistCategory), probingName}, null, null, null);
            boolean isDuplicated = cursor != null && cursor.getCount() > 0;
            if (cursor != null) {
                cursor.close();
            }
            db.close();
            if (!isDuplicated)
                break;
            probingName = playlistName + " (" + (++duplicateCount) + ")";
        }
        return probingName;
    }

    /**
     * Codes 1, 2 and 3 select audio, video and image URIs; any other code throws.
     */
    public static Uri getMediaUri(int mediaType) {
        if (mediaType == 1)
            return MediaContentUris.audioUri;
        if (mediaType == 2)
            return MediaContentUris.videoUri;
        if (mediaType == 3) {
            return MediaContentUris.imageUri;
        } else {
            throw new IllegalArgumentException("Cannot recognize mediaType: " + mediaType);
        }
    }

    private static int toMediaTypeCode(MediaType mediaType) {
        if (mediaType == MediaType.Music) {
            return 1;
        } else if (mediaType == MediaType.Video) {
            return 2;
        } else if (mediaType == MediaType.Photo) {
            return 3;
        } else {
            throw new IllegalArgumentException("Cannot recognize mediaType: " + mediaType);
        }
    }
}
