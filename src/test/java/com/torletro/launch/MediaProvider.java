/*
 * Stands in for the platform media store: an in-memory SQLite files table, with views per media
 * type and album and artist views grouped from audio rows. Tests call register, which resets the
 * app's process-wide media singletons and caches. They then add rows with add and addFolders on
 * the returned instance. The URI path picks the table or view through target(), and where() merges
 * a trailing row id with the caller's selection. Query and write methods build SQL from these;
 * writes go to the files table (or thumbnails), because SQLite views cannot be written.
 */
package com.torletro.launch;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import java.util.concurrent.atomic.AtomicInteger;

import com.torletro.content.ExtendMediaManager;
import com.torletro.spark.browse.MimeTypeNode;
import com.torletro.spark.browse2.MediaBrowser;
import com.torletro.spark.bucket.BucketCache;
import com.torletro.spark.bucket.MediaObserverRegistry;
import com.torletro.spark.bucket.ThumbnailCache;
import com.torletro.wonton.NewContentTracker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's media provider (authority "media"), which Robolectric does not have: one "files"
 * table of real files the test writes, seen through the MediaStore content URIs the app queries
 * (audio/video/images media, audio albums and artists, thumbnails, files). Selections, arguments and
 * sort orders go to SQLite as MediaStore would pass them.
 */
public class MediaProvider extends ContentProvider {
    /**
     * Every view selects from this column list, so any column the app asks for must be here.
     */
    static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _size INTEGER,"
            + " mime_type TEXT, title TEXT, description TEXT, _display_name TEXT, orientation INTEGER,"
            + " datetaken INTEGER, bucket_id INTEGER, bucket_display_name TEXT, date_added INTEGER,"
            + " date_modified INTEGER, parent INTEGER, media_type INTEGER, storage_id INTEGER,"
            + " width INTEGER, height INTEGER, artist_id INTEGER, album_id INTEGER, track INTEGER,"
            + " is_music INTEGER, duration INTEGER, artist TEXT, album TEXT, year INTEGER,"
            + " album_artist TEXT, resolution TEXT, title_key TEXT, is_podcast INTEGER, mini_thumb_magic INTEGER,"
            + " latitude REAL, longitude REAL, bookmark INTEGER, tags TEXT, is_private INTEGER, format INTEGER, language TEXT";

    /**
     * The provider from the latest register(); tests call add and addFolders on it.
     */
    public static MediaProvider instance;
    private SQLiteDatabase db;
    /**
     * A single counter serves both new album ids and new artist ids; see idOf.
     */
    private long nextArtistId = 1;

    /**
     * Registers the provider for the media authority; the rows come from {@link #add}. The app's
     * process-wide media state starts afresh, as in a new process: the tests share one JVM.
     */
    public static MediaProvider register() {
        AtomicInteger browsers = ReflectionHelpers.getStaticField(MediaBrowser.class, "refCount");
        // getAndSet(0) reads and clears the count in one step; the caches browsers fill are
        // released only if browsers were left open.
        if (browsers.getAndSet(0) > 0) {
            MimeTypeNode.getInstance().clear();
            MediaObserverRegistry.release();
            ThumbnailCache.release(RuntimeEnvironment.getApplication());
            BucketCache.invalidateCache();
        }
        // Singletons from an earlier test would keep that test's state; nulling them makes their
        // next use build afresh.
        ReflectionHelpers.setStaticField(ExtendMediaManager.class, "instance", null);
        ReflectionHelpers.setStaticField(NewContentTracker.class, "instance", null);
        ReflectionHelpers.setStaticField(NewContentTracker.class, "lastBrowseTime", 0L);
        // create(authority) attaches this new provider to the media authority, so resolver calls
        // reach it.
        instance = Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY).get();
        return instance;
    }

    @Override
    public boolean onCreate() {
        // An in-memory database, so every row lives only as long as this provider.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (" + COLUMNS + ")");
        db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, image_id INTEGER,"
                + " video_id INTEGER, kind INTEGER, width INTEGER, height INTEGER)");
        // Views select by MediaStore media type (1 image, 2 audio, 3 video), so each type's URIs
        // see only their own rows.
        db.execSQL("CREATE VIEW audio AS SELECT * FROM files WHERE media_type = 2");
        db.execSQL("CREATE VIEW video AS SELECT * FROM files WHERE media_type = 3");
        db.execSQL("CREATE VIEW images AS SELECT * FROM files WHERE media_type = 1");
        // Albums and artists are grouped from audio rows: numsongs and number_of_tracks count
        // rows, number_of_albums counts distinct album ids, and album_art is always null.
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, artist,"
                + " NULL AS album_art, COUNT(*) AS numsongs, album AS album_key, MIN(year) AS minyear,"
                + " MAX(year) AS maxyear FROM files WHERE media_type = 2 GROUP BY album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist_id, artist, artist AS artist_key,"
                + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                + " FROM files WHERE media_type = 2 GROUP BY artist_id");
        return true;
    }

    /**
     * Writes a file of the given bytes at path and adds its MediaStore row; for audio, album and
     * artist are "album|artist". Returns the row id.
     */
    public long add(File file, int mediaType, String mimeType, String albumArtist, long dateAdded) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Four bytes, so _size is always 4.
            out.write(new byte[] {1, 2, 3, 4});
        }
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_size", file.length());
        values.put("mime_type", mimeType);
        // The name must contain a dot: the title is the name without its extension, so song.mp3
        // gives song.
        values.put("title", name.substring(0, name.lastIndexOf('.')));
        values.put("_display_name", name);
        values.put("media_type", mediaType);
        // Files in one folder share a bucket id, the hash of the folder's lower-cased path.
        values.put("bucket_id", file.getParentFile().getAbsolutePath().toLowerCase().hashCode());
        values.put("bucket_display_name", file.getParentFile().getName());
        values.put("date_added", dateAdded);
        values.put("date_modified", dateAdded);
        // date_added is in seconds and datetaken in milliseconds.
        values.put("datetaken", dateAdded * 1000);
        values.put("storage_id", 65537);
        values.put("width", 640);
        values.put("height", 480);
        values.put("orientation", 0);
        values.put("duration", 60000);
        values.put("resolution", "640x480");
        if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO) {
            // albumArtist must contain a bar: Blue|Band gives album Blue and artist Band.
            String[] parts = albumArtist.split("\\|");
            values.put("album", parts[0]);
            values.put("artist", parts[1]);
            values.put("album_artist", parts[1]);
            values.put("album_id", idOf("album", parts[0]));
            values.put("artist_id", idOf("artist", parts[1]));
            values.put("is_music", 1);
            values.put("track", 1);
            values.put("year", 2020);
        }
        // Returns the new _id, or -1 when SQLite rejects the insert.
        return db.insert("files", null, values);
    }

    /**
     * Adds a row (media_type 0) for each folder above the files, up to the storage root, and sets
     * every row's "parent" to its folder's row, as the media scanner does.
     */
    public void addFolders() {
        List<String> paths = new java.util.ArrayList<>();
        // All paths are read first because folderRow inserts folder rows into the same table;
        // those folder rows get their parent inside folderRow.
        try (Cursor c = db.rawQuery("SELECT _data FROM files", null)) {
            while (c.moveToNext()) paths.add(c.getString(0));
        }
        for (String path : paths) {
            ContentValues values = new ContentValues();
            values.put("parent", folderRow(new File(path).getParentFile()));
            db.update("files", values, "_data = ?", new String[] {path});
        }
    }

    private long folderRow(File dir) {
        // Recursion stops above the storage root, so the root gets a row of its own whose parent
        // is 0.
        if (dir.equals(android.os.Environment.getExternalStorageDirectory().getParentFile())) return 0;
        // An existing folder row is reused, so files in one folder share their parent.
        try (Cursor c = db.rawQuery("SELECT _id FROM files WHERE _data = ?", new String[] {dir.getAbsolutePath()})) {
            if (c.moveToFirst()) return c.getLong(0);
        }
        ContentValues values = new ContentValues();
        values.put("_data", dir.getAbsolutePath());
        values.put("title", dir.getName());
        values.put("media_type", 0);
        values.put("parent", folderRow(dir.getParentFile()));
        return db.insert("files", null, values);
    }

    public long idOf(String column, String value) {
        // An album or artist already present keeps its id, so tracks of one album share album_id.
        try (Cursor c = db.rawQuery("SELECT " + column + "_id FROM files WHERE " + column + " = ?", new String[] {value})) {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        // New ids count up across both kinds: the first album gets 101, then its artist 202, and a
        // second artist 203.
        return ("album".equals(column) ? 100 : 200) + nextArtistId++;
    }

    /** The table or view a MediaStore URI names, and the row id it ends with (or null). */
    private static String[] target(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String id = null;
        int n = segments.size();
        if (n > 0 && segments.get(n - 1).matches("\\d+")) {
            id = segments.get(n - 1);
            n--;
        }
        // The first segment, the volume name, is dropped; an unknown path returns null, and
        // callers then answer null or 0.
        String path = String.join("/", segments.subList(1, n));
        String table;
        switch (path) {
            case "file": table = "files"; break;
            case "audio/media": table = "audio"; break;
            case "video/media": table = "video"; break;
            case "images/media": table = "images"; break;
            case "audio/albums": table = "albums"; break;
            case "audio/artists": table = "artists"; break;
            case "video/thumbnails": case "images/thumbnails": table = "thumbnails"; break;
            default: return null;
        }
        return new String[] {table, id};
    }

    private static String where(String id, String selection) {
        // Id 7 with selection is_music != 0 gives _id = 7 AND (is_music != 0); the parentheses
        // keep an OR in the selection from escaping the id test.
        String clause = id == null ? null : "_id = " + id;
        if (selection != null && !selection.trim().isEmpty()) {
            clause = (clause == null ? "" : clause + " AND ") + "(" + selection + ")";
        }
        return clause;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] target = target(uri);
        if (target == null) {
            return null;
        }
        String clause = where(target[1], selection);
        // Projection, selection and sort order go into the SQL as given, and selectionArgs bind to
        // its ? marks.
        String sql = "SELECT " + (projection == null ? "*" : String.join(", ", projection)) + " FROM " + target[0]
                + (clause == null ? "" : " WHERE " + clause)
                + (sortOrder == null || sortOrder.isEmpty() ? "" : " ORDER BY " + sortOrder);
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        // Ties the cursor to the URI, so a change notified on that URI reaches the cursor's
        // observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] target = target(uri);
        if (target == null) {
            return 0;
        }
        String clause = where(target[1], selection);
        // Deletes through any view go to the files table, with the where clause applied to files
        // rows.
        if (!"thumbnails".equals(target[0])) {
            return db.delete("files", clause, selectionArgs);
        }
        return db.delete("thumbnails", clause, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] target = target(uri);
        // The same rule as delete: thumbnails stay separate and every other target writes the
        // files table.
        return target == null ? 0 : db.update("thumbnails".equals(target[0]) ? "thumbnails" : "files", values,
                where(target[1], selection), selectionArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] target = target(uri);
        if (target == null) {
            return null;
        }
        long id = db.insert("thumbnails".equals(target[0]) ? "thumbnails" : "files", null, values);
        // The new id is appended to the URI given: inserting through .../images/media as row 9
        // returns .../images/media/9.
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
