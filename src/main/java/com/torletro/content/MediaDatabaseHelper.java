/*
 * Manages an SQLite file named media.db at schema version 3, holding the files, scan_info, albums
 * and artists tables and the image, audio and video views. Every query and write goes through one
 * database handle that getWritableDatabase opens lazily and keeps. Writes pass through insertRow,
 * updateRows, replaceRow or removeMedia2, which raise pendingWrites for as long as they run. Album
 * and artist lookups keep in-memory name-to-id maps that are filled from their tables on first use
 * and grow as rows are inserted. Creation and downgrade both end in onUpgrade from version 0,
 * which runs four schema helpers inside one transaction.
 */
package com.torletro.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;


import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaDatabaseHelper extends SQLiteOpenHelper
{
  private static final String TAG = "e";
  private SQLiteDatabase database;
  // Number of write operations currently in progress.
  AtomicInteger pendingWrites = new AtomicInteger();
  /**
   * Null until the first getAlbumId call, then maps an album name to its album_id; only non-zero
   * ids are ever added, so failed lookups are retried.
   */
  private Map<String, Integer> albumIdCache = null;
  private Map<String, Integer> artistIdCache = null;
  /**
   * When true, getMediaInfo cuts codec strings at their first semicolon; it starts false.
   */
  private boolean stripCodecParams = false;
  /**
   * Schema helpers whose upgrade methods onUpgrade calls in the same order as these fields are
   * declared.
   */
  private FilesSchema filesTable;
  private ScanInfoSchema albumArtistTable;
  private AlbumsSchema scanInfoTable;
  private ArtistsSchema viewTable;

  protected MediaDatabaseHelper(Context context)
  {
    // With version 3, SQLiteOpenHelper calls onCreate for a new file, onUpgrade when the stored
    // version is lower and onDowngrade when it is higher.
    super(context, "media.db", null, 3);
    this.filesTable = new FilesSchema();
    this.albumArtistTable = new ScanInfoSchema();
    this.scanInfoTable = new AlbumsSchema();
    this.viewTable = new ArtistsSchema();
  }

  @Override
  public SQLiteDatabase getWritableDatabase()
  {
    // Double-checked open: the outer test skips the lock once a handle exists, and the inner test
    // stops a second thread that waited on the lock from opening again.
    if (this.database == null)
    {
      synchronized (this)
      {
        if (this.database == null)
        {
          try
          {
            // If the helper cannot open the file, the static openOrCreateDatabase call opens the
            // bare name "media.db" directly, which runs none of this helper's onCreate or
            // onUpgrade steps.
            this.database = super.getWritableDatabase();
          } catch (SQLiteException openException) {
            try {
              this.database = SQLiteDatabase.openOrCreateDatabase("media.db", null);
            }
            catch (SQLiteException createException) {
              Log.d(TAG, "getWritableDatabase() create db failed!", createException);
              // Last resort: an in-memory database with no tables, whose contents are lost when it
              // closes.
              this.database = SQLiteDatabase.create(null);
            }
          }
        }
      }
    }
    if (this.database != null) {
      // Runs on every call, not only the first, so each caller gets a handle with write-ahead
      // logging requested.
      this.database.enableWriteAheadLogging();
    }
    return this.database;
  }

  @Override
  public void close()
  {
    // Drops the cached handle before the superclass closes it, so the next getWritableDatabase
    // reopens instead of returning a closed database.
    this.database = null;

    super.close();
  }

  @Override
  public void onCreate(SQLiteDatabase db)
  {
    // Creation runs the same steps as an upgrade from version 0, so one path builds the whole
    // schema.
    onUpgrade(db, 0, 3);
  }

  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    Log.v(TAG, "onDowngrade() from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

    // Removes every view and table by name; the following onCreate then rebuilds the schema empty
    // at version 3.
    if (db != null) {
      db.execSQL("DROP VIEW IF EXISTS image");
      db.execSQL("DROP VIEW IF EXISTS audio");
      db.execSQL("DROP VIEW IF EXISTS video");
      db.execSQL("DROP TABLE IF EXISTS files");
      db.execSQL("DROP TABLE IF EXISTS scan_info");
      db.execSQL("DROP TABLE IF EXISTS albums");
      db.execSQL("DROP TABLE IF EXISTS artists");
    }
    onCreate(db);

    Log.v(TAG, "onDowngrade() end");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.v(TAG, "onUpgrade() from " + oldVersion + " to " + newVersion);

    // Runs in one transaction: if any helper's upgrade throws, setTransactionSuccessful is skipped
    // and endTransaction rolls everything back, including the deletes below.
    db.beginTransaction();
    try
    {
      // Only a database at version 1 has its rows cleared before the schema steps; from 0 or 2 the
      // existing rows are kept.
      if (oldVersion == 1) {
        if (db != null) {
          db.execSQL("DELETE FROM scan_info");
          db.execSQL("DELETE FROM files");
          db.execSQL("DELETE FROM albums");
          db.execSQL("DELETE FROM artists");
        }
      }

      this.filesTable.upgrade(db, oldVersion, newVersion);
      this.albumArtistTable.upgrade(db, oldVersion, newVersion);
      this.scanInfoTable.upgrade(db, oldVersion, newVersion);
      this.viewTable.upgrade(db, oldVersion, newVersion);

      db.setTransactionSuccessful();
    }
    finally
    {
      db.endTransaction();
    }

    Log.v(TAG, "onUpgrade() end");
  }

  /**
   * Keeps scan progress in the single scan_info row with _id 1 by updating first and inserting
   * only if nothing changed. On a first scan the update returns 0, _id is added to the caller's
   * values object and the insert creates the row. A null argument counts as success.
   */
  public final boolean updateScanProgress2(ContentValues values)
  {
    if (values == null) {
      return true;
    }
    long result = updateRows("scan_info", values, "_id = ?", new String[] { "1" });
    if (result <= 0L) {
      values.put("_id", "1");
      result = insertRow("scan_info", values);
      if (result <= 0L) {
        Log.w(TAG, "updateScanProgress() failed!!");
      } else {
        Log.i(TAG, "updateScanProgress() insert new row");
      }
    }

    return result > 0L;
  }

  /**
   * Returns the distinct non-null values of the given files column as a set; the column name is
   * placed into the SQL text unescaped. A null cursor or a failed query gives an empty set.
   */
  public final Set<Integer> getDistinctIds(String column)
  {
    HashSet ids = new HashSet();

    SQLiteDatabase db = getWritableDatabase();

    Cursor cursor = null;
    try
    {
      cursor = db.query("files", new String[] { "distinct " + column }, null, null, null, null, null);
      if (cursor == null) {
        return ids;
      }
      // The projection "distinct x" yields a result column named x, so looking it up by the plain
      // name works.
      int columnIndex = cursor.getColumnIndex(column);
      if (columnIndex >= 0) {
        int count = cursor.getCount();
        if (count != 0)
        {
          for (int position = 0; position < count; position++) {
            cursor.moveToPosition(position);
            if (!cursor.isNull(columnIndex))
              ids.add(Integer.valueOf(cursor.getInt(columnIndex)));
          }
        }
      }
    }
    catch (SQLiteException e) {
      Log.e(TAG, "scanMedia() query failed!!", e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return ids;
  }

  /**
   * Reads one column of the scan_info row with _id 1, chosen by ScanProgress.ProgressType.tableNameFor.
   * Returns 0 when the row or column is absent or the query fails, so 0 cannot be told apart from
   * a stored 0.
   */
  public final long getScanInfo(int progressType)
  {
    SQLiteDatabase db = getWritableDatabase();

    Cursor cursor = null;
    try {
      cursor = db.query("scan_info", new String[] { ScanProgress.ProgressType.tableNameFor(progressType) }, "_id = ?", new String[] { "1" }, null, null, null);
      if (cursor == null) {
        return 0L;
      }
      if (cursor.getCount() == 0) {
        return 0L;
      }
      int columnIndex = cursor.getColumnIndex(ScanProgress.ProgressType.tableNameFor(progressType));
      if (columnIndex < 0) {
        return 0L;
      }
      // Only the first row is read; the _id filter leaves at most one row per id.
      cursor.moveToFirst();

      return cursor.getLong(columnIndex);
    }
    catch (SQLiteException e) {
      Log.e(TAG, "scanMedia() query failed!!", e);
    } finally {
      if (cursor != null)
        cursor.close();
    }
    return 0L;
  }

  /**
   * Builds a map from each file's _data path to its id, modification time and storage id. If two
   * rows share a path, the last one read wins. SQLite errors are not caught here and reach the
   * caller.
   */
  public final Map<String, MediaRecord> getAllMedia()
  {
    HashMap mediaByPath = new HashMap();

    SQLiteDatabase db = getWritableDatabase();

    Cursor cursor = null;
    int count = 0;
    try {
      cursor = db.query("files", new String[] { "_id", "_data", "date_modified", "storage_id" }, null, null, null, null, null);
      if (cursor == null) {
        Log.w(TAG, "scanMediaStore() skip!! due to null cursor");

        return mediaByPath;
      }
      count = cursor.getCount();
      if (count != 0) {
        int idColumn = cursor.getColumnIndex("_id");
        int dataColumn = cursor.getColumnIndex("_data");
        int dateModifiedColumn = cursor.getColumnIndex("date_modified");
        int storageIdColumn = cursor.getColumnIndex("storage_id");
        while (cursor.moveToNext()) {
          String path = cursor.getString(dataColumn);
          MediaRecord record = new MediaRecord(cursor.getLong(idColumn), path, cursor.getLong(dateModifiedColumn), cursor.getInt(storageIdColumn));

          mediaByPath.put(path, record);
        }
      }
    } finally {
      if (cursor != null)
        cursor.close();
    }
    Log.i(TAG, "getMedia() count: " + count);

    return mediaByPath;
  }

  /**
   * Deletes, in one transaction, the records whose storageId is among the values of
   * storageIdByMountPoint; the keys are never read. For example, with the map {"/sd"=2}, a record
   * on storage 2 is deleted and one on storage 1 is skipped. Each delete must match both _id and
   * _data, so a row whose path has changed stays.
   */
  public final void removeMedia2(Map<String, MediaRecord> records, Map<String, Integer> storageIdByMountPoint)
  {
    if ((records == null) || (storageIdByMountPoint == null)) { return;
    }
    SQLiteDatabase db = getWritableDatabase();
    // Counted once for the whole batch, and decremented in finally so an exception cannot leave
    // the count raised.
    this.pendingWrites.incrementAndGet();
    db.beginTransaction();
    int removed = 0;
    int matched = 0;
    try
    {
      Iterator iterator = records.values().iterator();
      while (iterator.hasNext()) {
        MediaRecord record = (MediaRecord)iterator.next();

        if (storageIdByMountPoint.containsValue(Integer.valueOf(record.storageId)))
        {
          Log.i(TAG, "removeMedia() " + record.path);

          String[] whereArgs = { record.path };
          if (db.delete("files", "_id = " + record.mediaId + " and " + "_data" + " = ?", whereArgs) > 0)
          {
            removed++;
          }

          // Counts every attempted delete, so the log shows how many of the matched rows were
          // actually removed.
          matched++;
        }
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      this.pendingWrites.decrementAndGet();
    }
    Log.i(TAG, "removeMedia() count: " + removed + "/" + matched);
  }

  /**
   * The id is concatenated into the where clause; the result is true only when at least one row
   * changed.
   */
  public final boolean updateMediaInfoById(long mediaId, ContentValues values)
  {
    return updateRows("files", values, "_id = " + mediaId, null) > 0;
  }

  /**
   * Matches rows by their exact _data path; the result is true only if some row changed.
   */
  public final boolean updateMediaInfoByPath2(String path, ContentValues values)
  {
    if (path == null) {
      Log.d(TAG, "updateMediaInfoByPath() Null argument!! ");
      return false;
    }
    return updateRows("files", values, "_data = ?", new String[] { path }) > 0;
  }

  /**
   * Builds a one-column update and passes it through updateMediaInfoByPath2, so it uses the same
   * path matching and result.
   */
  public final boolean updateSphericalType2(String path, int sphericalType)
  {
    if (path == null) {
      Log.d(TAG, "updateSphericalType() Null argument!! ");
      return false;
    }
    ContentValues values = new ContentValues();
    values.put("spherical_type", Integer.valueOf(sphericalType));

    return updateMediaInfoByPath2(path, values);
  }

  /**
   * -2 means no answer (null path, no row, no column or a query error), -1 means the row exists
   * but spherical_type is NULL, and any other value is the stored one.
   */
  public final int getSphericalType2(String path)
  {
    if (path == null) {
      Log.d(TAG, "getSphericalType() Null argument!! ");
      return -2;
    }
    SQLiteDatabase db = getWritableDatabase();

    Cursor cursor = null;
    try {
      cursor = db.query("files", new String[] { "spherical_type" }, "_data = ?", new String[] { path }, null, null, null);

      if (cursor == null) {
        return -2;
      }
      if (cursor.getCount() == 0) {
        return -2;
      }
      int columnIndex = cursor.getColumnIndex("spherical_type");
      if (columnIndex < 0) {
        return -2;
      }
      cursor.moveToFirst();

      if (cursor.isNull(columnIndex)) {
        return -1;
      }

      return cursor.getInt(columnIndex);
    }
    catch (SQLiteException e) {
      Log.e(TAG, "scanMedia() query failed!!", e);
    } finally { if (cursor != null)
        cursor.close();
    }
    return -2;
  }

  /**
   * -1 means an id of 0 or no matching row, and 0 means the row exists but extend_code is absent
   * or NULL. On an SQLite error the current value of extendCode is returned: -1 if the query
   * itself failed, 0 if it failed after the row was found.
   */
  public final long getExtendCode(long mediaId)
  {
    if (mediaId == 0L) {
      Log.d(TAG, "getSphericalType() Null argument!! ");
      return -1L;
    }
    Cursor cursor = null;
    SQLiteDatabase db = getWritableDatabase();
    long extendCode = -1L;
    try {
      cursor = db.query("files", new String[] { "extend_code" }, "_id = " + mediaId, null, null, null, null);

      if (cursor == null) {
        return -1L;
      }
      if (cursor.getCount() == 0) {
        return -1L;
      }
      extendCode = 0L;
      int columnIndex = cursor.getColumnIndex("extend_code");
      if (columnIndex < 0) {
        return 0L;
      }
      cursor.moveToFirst();

      if (cursor.isNull(columnIndex)) {
        return 0L;
      }

      extendCode = cursor.getLong(columnIndex);

      return extendCode;
    } catch (SQLiteException e) {
      Log.e(TAG, "scanMedia() query failed!!", e);
    } finally { if (cursor != null)
        cursor.close();
    }
    return extendCode;
  }

  /**
   * Puts only the non-NULL columns into the map, keyed by column name. An id of 0, a missing row
   * or an early error gives an empty map.
   */
  public final Map<String, String> getMediaInfo(long mediaId)
  {
    HashMap info = new HashMap();
    if (mediaId == 0L) {
      Log.d(TAG, "getSphericalType() Null argument!! ");
      return info;
    }
    SQLiteDatabase db = getWritableDatabase();

    Cursor cursor = null;
    try {
      cursor = db.query("files", new String[] { "mime_type", "file_ext", "audio_codec", "video_codec", "duration" }, "_id = " + mediaId, null, null, null, null);

      if (cursor == null) {
        return info;
      }
      if (cursor.getCount() == 0) {
        return info;
      }
      cursor.moveToFirst();

      int fileExtColumn = cursor.getColumnIndex("file_ext");
      if ((fileExtColumn >= 0) && (!cursor.isNull(fileExtColumn))) {
        info.put("file_ext", cursor.getString(fileExtColumn));
      }
      int mimeTypeColumn = cursor.getColumnIndex("mime_type");
      if ((mimeTypeColumn >= 0) && (!cursor.isNull(mimeTypeColumn))) {
        info.put("mime_type", cursor.getString(mimeTypeColumn));
      }
      int audioCodecColumn = cursor.getColumnIndex("audio_codec");
      if ((audioCodecColumn >= 0) && (!cursor.isNull(audioCodecColumn))) {
        String audioCodec = cursor.getString(audioCodecColumn);

        if (stripCodecParams) {
          // Requires the semicolon to come after at least one character, so "mp4a;x" becomes
          // "mp4a" while ";x" stays unchanged.
          int semicolon = audioCodec.indexOf(";");
          if (semicolon > 0) {
            audioCodec = audioCodec.substring(0, semicolon);
          }
        }

        info.put("audio_codec", audioCodec);
      }

      int videoCodecColumn = cursor.getColumnIndex("video_codec");
      if ((videoCodecColumn >= 0) && (!cursor.isNull(videoCodecColumn))) {
        String videoCodec = cursor.getString(videoCodecColumn);

        if (stripCodecParams) {
          int semicolon = videoCodec.indexOf(";");
          if (semicolon > 0) {
            videoCodec = videoCodec.substring(0, semicolon);
          }
        }

        info.put("video_codec", videoCodec);
      }

      int durationColumn = cursor.getColumnIndex("duration");
      if ((durationColumn >= 0) && (!cursor.isNull(durationColumn))) {
        info.put("duration", cursor.getString(durationColumn));
      }
      // Taken before "all" is added, so for a row with only file_ext set it holds
      // "{file_ext=mp4}"; HashMap gives no fixed key order.
      info.put("all", info.toString());
    } catch (SQLiteException e) {
      Log.e(TAG, "scanMedia() query failed!!", e);
    } finally { if (cursor != null)
        cursor.close();
    }
    return info;
  }

  /**
   * Returns the highest _id in files, or 0 on failure. On an empty table max() still yields one
   * row holding NULL, so the count check does not catch that case.
   */
  public final long getMaxId2() {
    SQLiteDatabase db = getWritableDatabase();

    Cursor cursor = null;
    try {
      cursor = db.query("files", new String[] { "max(_id) as max_id" }, null, null, null, null, null);

      if (cursor == null) {
        return 0L;
      }
      if (cursor.getCount() == 0) {
        return 0L;
      }
      int columnIndex = cursor.getColumnIndex("max_id");
      if (columnIndex < 0) {
        return 0L;
      }
      cursor.moveToFirst();
      return cursor.getLong(columnIndex);
    } catch (SecurityException e) {
      Log.d(TAG, "getMaxId() query failed!!");
    } catch (SQLiteException e) {
      Log.e(TAG, "getMaxId() query failed!!", e);
    } finally {
      if (cursor != null)
        cursor.close();
    }
    return 0L;
  }

  /**
   * Fills the caller's map in place and returns the same object, with the last row winning for a
   * repeated key. A null map is returned untouched, and an error leaves whatever rows were read
   * before it.
   */
  private Map<String, Integer> loadIdMap(Map<String, Integer> map, String table, String keyColumn, String valueColumn)
  {
    if (map == null) {
      Log.d(TAG, "getMap() Null argument!" + keyColumn);
      return map;
    }
    SQLiteDatabase db = getWritableDatabase();

    Cursor cursor = null;
    try {
      cursor = db.query(table, new String[] { keyColumn, valueColumn }, null, null, null, null, null);

      if (cursor == null) {
        return map;
      }
      int count = cursor.getCount();
      if (count != 0) {
        int keyColumnIndex = cursor.getColumnIndex(keyColumn);
        int valueColumnIndex = cursor.getColumnIndex(valueColumn);

        if ((keyColumnIndex < 0) || (valueColumnIndex < 0))
          return map;
        for (int position = 0; position < count; position++) {
          cursor.moveToPosition(position);
          map.put(cursor.getString(keyColumnIndex), Integer.valueOf(cursor.getInt(valueColumnIndex)));
        }
      }
    }
    catch (SQLiteException e) {
      Log.e(TAG, "getMap() query failed!!", e);
    } catch (SecurityException e) {
      Log.d(TAG, "getMap() query failed!!");
    } finally {
      if (cursor != null)
        cursor.close();
    }
    return map;
  }

  /**
   * Resolves an album name to an id: first from the cache, otherwise by inserting a row. When
   * albumId is positive, that id is stored and returned as given. When it is not, the album_id the
   * new row holds is read back. For example, getAlbumId("X", 0) with "X" absent inserts it, reads
   * its album_id, caches it and returns it. Returns 0 for a null name, a failed insert or a failed
   * read-back.
   */
  public final int getAlbumId(String album, int albumId)
  {
    if (album == null) {
      Log.d(TAG, "getAlbum() Null argument!!");
      return 0;
    }
    // The table is loaded only once; even a failed load leaves a non-null, possibly empty map, so
    // the table is not read again.
    if (this.albumIdCache == null) {
      this.albumIdCache = new HashMap();
      loadIdMap(this.albumIdCache, "albums", "album", "album_id");
    }
    if ((this.albumIdCache != null) && (this.albumIdCache.containsKey(album))) {
      return ((Integer)this.albumIdCache.get(album)).intValue();
    }

    ContentValues values = new ContentValues();
    values.put("album", album);
    if (albumId > 0) {
      values.put("album_id", Integer.valueOf(albumId));
    }
    long rowId = insertRow("albums", values);
    if (rowId == -1L) {
      return 0;
    }
    SQLiteDatabase db = getWritableDatabase();
    if (albumId <= 0) {
      Cursor cursor = null;
      try {
        cursor = db.query("albums", new String[] { "album_id" }, "album=?", new String[] { album }, null, null, null);

        if (cursor == null) {
          return 0;
        }
        if (cursor.getCount() == 0) {
          return 0;
        }
        int albumIdColumn = cursor.getColumnIndex("album_id");
        if (albumIdColumn < 0) {
          return 0;
        }
        cursor.moveToFirst();
        if (cursor.isNull(albumIdColumn)) {
          return 0;
        }
        albumId = cursor.getInt(albumIdColumn);
      } catch (SQLiteException e) {
        Log.e(TAG, "getAlbum() query failed!!", e);
        albumId = 0;
      } finally {
        if (cursor != null)
          cursor.close();
      }
    }
    // Zero is never cached, so a later call for the same name goes through the insert path again.
    if ((this.albumIdCache != null) && (albumId != 0)) {
      this.albumIdCache.put(album, Integer.valueOf(albumId));
    }
    return albumId;
  }

  /**
   * Same flow as getAlbumId, run against the artists table and artistIdCache.
   */
  public final int getArtistId(String artist, int artistId)
  {
    if (artist == null) {
      Log.d(TAG, "getArtist() Null argument!!");
      return 0;
    }
    if (this.artistIdCache == null) {
      this.artistIdCache = new HashMap();
      loadIdMap(this.artistIdCache, "artists", "artist", "artist_id");
    }
    if ((this.artistIdCache != null) && (this.artistIdCache.containsKey(artist))) {
      return ((Integer)this.artistIdCache.get(artist)).intValue();
    }

    ContentValues values = new ContentValues();
    values.put("artist", artist);
    if (artistId > 0) {
      values.put("artist_id", Integer.valueOf(artistId));
    }
    long rowId = insertRow("artists", values);
    if (rowId == -1L) {
      return 0;
    }
    SQLiteDatabase db = getWritableDatabase();
    if (artistId <= 0) {
      Cursor cursor = null;
      try {
        cursor = db.query("artists", new String[] { "artist_id" }, "artist=?", new String[] { artist }, null, null, null);

        if (cursor == null) {
          return 0;
        }
        if (cursor.getCount() == 0) {
          return 0;
        }
        int artistIdColumn = cursor.getColumnIndex("artist_id");
        if (artistIdColumn < 0) {
          return 0;
        }
        cursor.moveToFirst();
        if (cursor.isNull(artistIdColumn)) {
          return 0;
        }
        artistId = cursor.getInt(artistIdColumn);
      } catch (SQLiteException e) {
        Log.e(TAG, "getAlbum() query failed!!", e);
        artistId = 0;
      } finally {
        if (cursor != null)
          cursor.close();
      }
    }
    if ((this.artistIdCache != null) && (artistId != 0)) {
      this.artistIdCache.put(artist, Integer.valueOf(artistId));
    }
    return artistId;
  }

  /**
   * Returns the new row id, or -1 when SQLiteDatabase.insert reports a failure.
   */
  private long insertRow(String table, ContentValues values)
  {
    SQLiteDatabase db = getWritableDatabase();
    this.pendingWrites.incrementAndGet();
    try {
      return db.insert(table, null, values);
    } finally {
      this.pendingWrites.decrementAndGet();
    }
  }

  /**
   * Returns the number of rows changed; callers treat 0 as nothing matching.
   */
  final int updateRows(String table, ContentValues values, String whereClause, String[] whereArgs)
  {
    SQLiteDatabase db = getWritableDatabase();
    this.pendingWrites.incrementAndGet();
    try {
      return db.update(table, values, whereClause, whereArgs);
    } finally {
      this.pendingWrites.decrementAndGet();
    }
  }

  /**
   * Uses SQLite's insert-or-replace, so a row that conflicts on a unique key is replaced instead
   * of making the insert fail.
   */
  final long replaceRow(String table, ContentValues values)
  {
    SQLiteDatabase db = getWritableDatabase();
    this.pendingWrites.incrementAndGet();
    try {
      return db.replace(table, null, values);
    } finally {
      this.pendingWrites.decrementAndGet();
    }
  }

  /**
   * Holds one files row as read by getAllMedia; removeMedia2 reads mediaId, path and storageId,
   * and dateModified is carried but not read here.
   */
  public static final class MediaRecord
  {
    long mediaId;
    String path;
    long dateModified;
    int storageId;

    public MediaRecord(long id, String filePath, long modifiedTime, int storage)
    {
      this.mediaId = id;
      this.path = filePath;
      this.dateModified = modifiedTime;
      this.storageId = storage;
    }
  }
}
