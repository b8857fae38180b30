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
  private Map<String, Integer> albumIdCache = null;
  private Map<String, Integer> artistIdCache = null;
  private boolean stripCodecParams = false;
  private FilesSchema filesTable;
  private ScanInfoSchema albumArtistTable;
  private AlbumsSchema scanInfoTable;
  private ArtistsSchema viewTable;

  protected MediaDatabaseHelper(Context context)
  {
    super(context, "media.db", null, 3);
    this.filesTable = new FilesSchema();
    this.albumArtistTable = new ScanInfoSchema();
    this.scanInfoTable = new AlbumsSchema();
    this.viewTable = new ArtistsSchema();
  }

  @Override
  public SQLiteDatabase getWritableDatabase()
  {
    // Double-checked lazy open: the unsynchronized check skips locking once a handle exists. The
    // inner check keeps two threads from both opening.
    if (this.database == null)
    {
      synchronized (this)
      {
        if (this.database == null)
        {
          try
          {
            this.database = super.getWritableDatabase();
          } catch (SQLiteException localSQLiteException1) {
            // Fallback when the helper cannot open its file. This opens "media.db" by bare name
            // rather than through the context path.
            try {
              this.database = SQLiteDatabase.openOrCreateDatabase("media.db", null);
            }
            catch (SQLiteException localSQLiteException2) {
              Log.d(TAG, "getWritableDatabase() create db failed!", localSQLiteException2);
              // Last resort is an in-memory database, which holds nothing across process restarts.
              // Callers still get a non-null handle, so reads return empty results rather than
              // throwing.
              this.database = SQLiteDatabase.create(null);
            }
          }
        }
      }
    }
    if (this.database != null) {
      // Runs on every call, not only on first open, so WAL is requested each time a handle is
      // handed out.
      this.database.enableWriteAheadLogging();
    }
    return this.database;
  }

  @Override
  public void close()
  {
    // Clears the cached handle first so the next getWritableDatabase call reopens instead of
    // returning a closed database.
    this.database = null;

    super.close();
  }

  @Override
  public void onCreate(SQLiteDatabase paramSQLiteDatabase)
  {
    onUpgrade(paramSQLiteDatabase, 0, 3);
  }

  @Override
  public void onDowngrade(SQLiteDatabase paramSQLiteDatabase, int paramInt1, int paramInt2)
  {
    Log.v(TAG, "onDowngrade() from version " + paramInt1 + " to " + paramInt2 + ", which will destroy all old data");

    if (paramSQLiteDatabase != null) {
      // Views are dropped before the tables they may read from.
      paramSQLiteDatabase.execSQL("DROP VIEW IF EXISTS image");
      paramSQLiteDatabase.execSQL("DROP VIEW IF EXISTS audio");
      paramSQLiteDatabase.execSQL("DROP VIEW IF EXISTS video");
      paramSQLiteDatabase.execSQL("DROP TABLE IF EXISTS files");
      paramSQLiteDatabase.execSQL("DROP TABLE IF EXISTS scan_info");
      paramSQLiteDatabase.execSQL("DROP TABLE IF EXISTS albums");
      paramSQLiteDatabase.execSQL("DROP TABLE IF EXISTS artists");
    }
    // Tables and views are dropped first, so onCreate rebuilds from version 0 on an empty schema.
    // All stored data is lost on any downgrade.
    onCreate(paramSQLiteDatabase);

    Log.v(TAG, "onDowngrade() end");
  }

  @Override
  public void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int paramInt1, int paramInt2) {
    // Also called from onCreate with old version 0, so a fresh database is built through the same
    // path as an upgrade. The delete branch below runs only when the old version is 1.
    Log.v(TAG, "onUpgrade() from " + paramInt1 + " to " + paramInt2);

    // All schema steps run in one transaction, so a failure in any table's upgrade rolls back
    // every table. Nothing half-migrated is left at the new version.
    paramSQLiteDatabase.beginTransaction();
    try
    {
      if (paramInt1 == 1) {
        if (paramSQLiteDatabase != null) {
          paramSQLiteDatabase.execSQL("DELETE FROM scan_info");
          paramSQLiteDatabase.execSQL("DELETE FROM files");
          paramSQLiteDatabase.execSQL("DELETE FROM albums");
          paramSQLiteDatabase.execSQL("DELETE FROM artists");
        }
      }

      // Order matters only where one schema's SQL depends on another's objects. The field names do
      // not match the schema classes they hold, so check the class, not the field, before
      // reordering.
      this.filesTable.upgrade(paramSQLiteDatabase, paramInt1, paramInt2);
      this.albumArtistTable.upgrade(paramSQLiteDatabase, paramInt1, paramInt2);
      this.scanInfoTable.upgrade(paramSQLiteDatabase, paramInt1, paramInt2);
      this.viewTable.upgrade(paramSQLiteDatabase, paramInt1, paramInt2);

      paramSQLiteDatabase.setTransactionSuccessful();
    }
    finally
    {
      paramSQLiteDatabase.endTransaction();
    }

    Log.v(TAG, "onUpgrade() end");
  }

  /**
   * Keeps scan progress in a single row with _id 1, updating it if present and inserting it
   * otherwise. A null argument counts as success and writes nothing.
   */
  public final boolean updateScanProgress2(ContentValues paramContentValues)
  {
    if (paramContentValues == null) {
      return true;
    }
    long l = updateRows("scan_info", paramContentValues, "_id = ?", new String[] { "1" });
    if (l <= 0L) {
      // Reached when no row was updated, for instance on first use after scan_info was cleared.
      // The fixed _id keeps later updates hitting the same row.
      paramContentValues.put("_id", "1");
      l = insertRow("scan_info", paramContentValues);
      if (l <= 0L) {
        Log.w(TAG, "updateScanProgress() failed!!");
      } else {
        Log.i(TAG, "updateScanProgress() insert new row");
      }
    }

    return l > 0L;
  }

  /**
   * Collects the distinct non-null integer values of one column of files. The argument is
   * concatenated into the SQL, so it must be a column name. Returns an empty set on query failure
   * or an unknown column.
   */
  public final Set<Integer> getDistinctIds(String paramString)
  {
    HashSet localHashSet = new HashSet();

    SQLiteDatabase localSQLiteDatabase = getWritableDatabase();

    Cursor localCursor = null;
    try
    {
      localCursor = localSQLiteDatabase.query("files", new String[] { "distinct " + paramString }, null, null, null, null, null);
      if (localCursor == null) {
        return localHashSet;
      }
      // The cursor column is named after the bare argument. A value with an alias or expression
      // would not match here, leaving the set empty.
      int i = localCursor.getColumnIndex(paramString);
      if (i >= 0) {
        int j = localCursor.getCount();
        if (j != 0)
        {
          for (int k = 0; k < j; k++) {
            localCursor.moveToPosition(k);
            if (!localCursor.isNull(i))
              localHashSet.add(Integer.valueOf(localCursor.getInt(i)));
          }
        }
      }
    }
    catch (SQLiteException e) {
      Log.e(TAG, "scanMedia() query failed!!", e);
    } finally {
      if (localCursor != null) {
        localCursor.close();
      }
    }

    return localHashSet;
  }

  /**
   * Reads one column of the scan_info row with _id 1, chosen by ScanProgress.ProgressType.tableNameFor.
   * Returns 0 when the row or column is absent or the query fails, so 0 cannot be told apart from
   * a stored 0.
   */
  public final long getScanInfo(int paramInt)
  {
    SQLiteDatabase localSQLiteDatabase = getWritableDatabase();

    Cursor localCursor = null;
    try {
      localCursor = localSQLiteDatabase.query("scan_info", new String[] { ScanProgress.ProgressType.tableNameFor(paramInt) }, "_id = ?", new String[] { "1" }, null, null, null);
      if (localCursor == null) {
        return 0L;
      }
      if (localCursor.getCount() == 0) {
        return 0L;
      }
      int i = localCursor.getColumnIndex(ScanProgress.ProgressType.tableNameFor(paramInt));
      if (i < 0) {
        return 0L;
      }
      localCursor.moveToFirst();

      return localCursor.getLong(i);
    }
    catch (SQLiteException localSQLiteException) {
      Log.e(TAG, "scanMedia() query failed!!", localSQLiteException);
    } finally {
      if (localCursor != null)
        localCursor.close();
    }
    return 0L;
  }

  /**
   * Maps each file path to its record. If two rows share a path, the later row in cursor order
   * replaces the earlier one. SQLiteException is not caught here and reaches the caller.
   */
  public final Map<String, MediaRecord> getAllMedia()
  {
    HashMap localHashMap = new HashMap();

    SQLiteDatabase localSQLiteDatabase = getWritableDatabase();

    Cursor localCursor = null;
    int i = 0;
    try {
      localCursor = localSQLiteDatabase.query("files", new String[] { "_id", "_data", "date_modified", "storage_id" }, null, null, null, null, null);
      if (localCursor == null) {
        Log.w(TAG, "scanMediaStore() skip!! due to null cursor");

        return localHashMap;
      }
      i = localCursor.getCount();
      if (i != 0) {
        int j = localCursor.getColumnIndex("_id");
        int k = localCursor.getColumnIndex("_data");
        int m = localCursor.getColumnIndex("date_modified");
        int i1 = localCursor.getColumnIndex("storage_id");
        while (localCursor.moveToNext()) {
          String str = localCursor.getString(k);
          MediaRecord localMediaRecord = new MediaRecord(localCursor.getLong(j), str, localCursor.getLong(m), localCursor.getInt(i1));

          localHashMap.put(str, localMediaRecord);
        }
      }
    } finally {
      if (localCursor != null)
        localCursor.close();
    }
    Log.i(TAG, "getMedia() count: " + i);

    return localHashMap;
  }

  /**
   * Deletes every record from the first map whose storage id appears among the second map's
   * values; the keys of the second map are ignored. Everything runs in one transaction, so either
   * all matching rows go or none do.
   */
  public final void removeMedia2(Map<String, MediaRecord> paramMap, Map<String, Integer> paramMap1)
  {
    if ((paramMap == null) || (paramMap1 == null)) { return;
    }
    SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
    this.pendingWrites.incrementAndGet();
    localSQLiteDatabase.beginTransaction();
    int i = 0;
    int j = 0;
    try
    {
      Iterator localIterator = paramMap.values().iterator();
      while (localIterator.hasNext()) {
        MediaRecord localMediaRecord = (MediaRecord)localIterator.next();

        if (paramMap1.containsValue(Integer.valueOf(localMediaRecord.storageId)))
        {
          Log.i(TAG, "removeMedia() " + localMediaRecord.path);

          String[] arrayOfString = { localMediaRecord.path };
          // A row is removed only if both its id and its path still match. A row reused for
          // another path is kept, and the log then shows fewer removed than matched, for example
          // 3/5.
          if (localSQLiteDatabase.delete("files", "_id = " + localMediaRecord.mediaId + " and " + "_data" + " = ?", arrayOfString) > 0)
          {
            i++;
          }

          j++;
        }
      }
      localSQLiteDatabase.setTransactionSuccessful();
    } finally {
      localSQLiteDatabase.endTransaction();
      this.pendingWrites.decrementAndGet();
    }
    Log.i(TAG, "removeMedia() count: " + i + "/" + j);
  }

  public final boolean updateMediaInfoById(long paramLong, ContentValues paramContentValues)
  {
    return updateRows("files", paramContentValues, "_id = " + paramLong, null) > 0;
  }

  public final boolean updateMediaInfoByPath2(String paramString, ContentValues paramContentValues)
  {
    if (paramString == null) {
      Log.d(TAG, "updateMediaInfoByPath() Null argument!! ");
      return false;
    }
    return updateRows("files", paramContentValues, "_data = ?", new String[] { paramString }) > 0;
  }

  public final boolean updateSphericalType2(String paramString, int paramInt)
  {
    if (paramString == null) {
      Log.d(TAG, "updateSphericalType() Null argument!! ");
      return false;
    }
    ContentValues localContentValues = new ContentValues();
    localContentValues.put("spherical_type", Integer.valueOf(paramInt));

    return updateMediaInfoByPath2(paramString, localContentValues);
  }

  /**
   * Returns -2 for a null path, a missing row, an absent column or a failed query. Returns -1 when
   * the row exists but spherical_type is NULL, so callers can tell "unknown file" from "not yet
   * set".
   */
  public final int getSphericalType2(String paramString)
  {
    if (paramString == null) {
      Log.d(TAG, "getSphericalType() Null argument!! ");
      return -2;
    }
    SQLiteDatabase localSQLiteDatabase = getWritableDatabase();

    Cursor localCursor = null;
    try {
      localCursor = localSQLiteDatabase.query("files", new String[] { "spherical_type" }, "_data = ?", new String[] { paramString }, null, null, null);

      if (localCursor == null) {
        return -2;
      }
      if (localCursor.getCount() == 0) {
        return -2;
      }
      int i = localCursor.getColumnIndex("spherical_type");
      if (i < 0) {
        return -2;
      }
      localCursor.moveToFirst();

      if (localCursor.isNull(i)) {
        return -1;
      }

      return localCursor.getInt(i);
    }
    catch (SQLiteException localSQLiteException) {
      Log.e(TAG, "scanMedia() query failed!!", localSQLiteException);
    } finally { if (localCursor != null)
        localCursor.close();
    }
    return -2;
  }

  /**
   * Returns -1 when there is no such row or the id is 0. Returns 0 when the row exists but the
   * column is absent or NULL.
   */
  public final long getExtendCode(long paramLong)
  {
    if (paramLong == 0L) {
      Log.d(TAG, "getSphericalType() Null argument!! ");
      return -1L;
    }
    Cursor localCursor = null;
    SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
    long l = -1L;
    try {
      localCursor = localSQLiteDatabase.query("files", new String[] { "extend_code" }, "_id = " + paramLong, null, null, null, null);

      if (localCursor == null) {
        return -1L;
      }
      if (localCursor.getCount() == 0) {
        return -1L;
      }
      l = 0L;
      int i = localCursor.getColumnIndex("extend_code");
      if (i < 0) {
        return 0L;
      }
      localCursor.moveToFirst();

      if (localCursor.isNull(i)) {
        return 0L;
      }

      l = localCursor.getLong(i);

      return l;
    } catch (SQLiteException localSQLiteException) {
      Log.e(TAG, "scanMedia() query failed!!", localSQLiteException);
    } finally { if (localCursor != null)
        localCursor.close();
    }
    return l;
  }

  /**
   * Returns only the columns that are non-null, plus an "all" entry holding the map's string form.
   * An id of 0 or a missing row yields an empty map with no "all" key.
   */
  public final Map<String, String> getMediaInfo(long paramLong)
  {
    HashMap localHashMap = new HashMap();
    if (paramLong == 0L) {
      Log.d(TAG, "getSphericalType() Null argument!! ");
      return localHashMap;
    }
    SQLiteDatabase localSQLiteDatabase = getWritableDatabase();

    Cursor localCursor = null;
    try {
      localCursor = localSQLiteDatabase.query("files", new String[] { "mime_type", "file_ext", "audio_codec", "video_codec", "duration" }, "_id = " + paramLong, null, null, null, null);

      if (localCursor == null) {
        return localHashMap;
      }
      if (localCursor.getCount() == 0) {
        return localHashMap;
      }
      localCursor.moveToFirst();

      int i = localCursor.getColumnIndex("file_ext");
      if ((i >= 0) && (!localCursor.isNull(i))) {
        localHashMap.put("file_ext", localCursor.getString(i));
      }
      int j = localCursor.getColumnIndex("mime_type");
      if ((j >= 0) && (!localCursor.isNull(j))) {
        localHashMap.put("mime_type", localCursor.getString(j));
      }
      int k = localCursor.getColumnIndex("audio_codec");
      if ((k >= 0) && (!localCursor.isNull(k))) {
        String str = localCursor.getString(k);

        // Keeps only the part before the first ';', for example "mp4a; rate=44100" becomes "mp4a".
        // A ';' at position 0 leaves the string untouched.
        if (stripCodecParams) {
          int m = str.indexOf(";");
          if (m > 0) {
            str = str.substring(0, m);
          }
        }

        localHashMap.put("audio_codec", str);
      }

      int m = localCursor.getColumnIndex("video_codec");
      if ((m >= 0) && (!localCursor.isNull(m))) {
        String str = localCursor.getString(m);

        if (stripCodecParams) {
          int n = str.indexOf(";");
          if (n > 0) {
            str = str.substring(0, n);
          }
        }

        localHashMap.put("video_codec", str);
      }

      int n = localCursor.getColumnIndex("duration");
      if ((n >= 0) && (!localCursor.isNull(n))) {
        localHashMap.put("duration", localCursor.getString(n));
      }
      // Built last, so it lists every entry added above but not itself.
      localHashMap.put("all", localHashMap.toString());
    } catch (SQLiteException localSQLiteException) {
      Log.e(TAG, "scanMedia() query failed!!", localSQLiteException);
    } finally { if (localCursor != null)
        localCursor.close();
    }
    return localHashMap;
  }

  /**
   * On an empty table max() yields one row with NULL, which getLong reads as 0. So 0 means both
   * "no rows" and "query failed".
   */
  public final long getMaxId2() {
    SQLiteDatabase localSQLiteDatabase = getWritableDatabase();

    Cursor localCursor = null;
    try {
      localCursor = localSQLiteDatabase.query("files", new String[] { "max(_id) as max_id" }, null, null, null, null, null);

      if (localCursor == null) {
        return 0L;
      }
      if (localCursor.getCount() == 0) {
        return 0L;
      }
      int i = localCursor.getColumnIndex("max_id");
      if (i < 0) {
        return 0L;
      }
      localCursor.moveToFirst();
      return localCursor.getLong(i);
    } catch (SecurityException localSecurityException) {
      Log.d(TAG, "getMaxId() query failed!!");
    } catch (SQLiteException localSQLiteException) {
      Log.e(TAG, "getMaxId() query failed!!", localSQLiteException);
    } finally {
      if (localCursor != null)
        localCursor.close();
    }
    return 0L;
  }

  /**
   * Fills the given map in place with one column's string mapped to another column's int; later
   * duplicates overwrite earlier ones. The same map is returned in every case. A null map is
   * returned unchanged and nothing is queried.
   */
  private Map<String, Integer> loadIdMap(Map<String, Integer> paramMap, String paramString1, String paramString2, String paramString3)
  {
    if (paramMap == null) {
      Log.d(TAG, "getMap() Null argument!" + paramString2);
      return paramMap;
    }
    SQLiteDatabase localSQLiteDatabase = getWritableDatabase();

    Cursor localCursor = null;
    try {
      localCursor = localSQLiteDatabase.query(paramString1, new String[] { paramString2, paramString3 }, null, null, null, null, null);

      if (localCursor == null) {
        return paramMap;
      }
      int i = localCursor.getCount();
      if (i != 0) {
        int j = localCursor.getColumnIndex(paramString2);
        int k = localCursor.getColumnIndex(paramString3);

        if ((j < 0) || (k < 0))
          return paramMap;
        for (int m = 0; m < i; m++) {
          localCursor.moveToPosition(m);
          paramMap.put(localCursor.getString(j), Integer.valueOf(localCursor.getInt(k)));
        }
      }
    }
    catch (SQLiteException localSQLiteException) {
      Log.e(TAG, "getMap() query failed!!", localSQLiteException);
    } catch (SecurityException localSecurityException) {
      Log.d(TAG, "getMap() query failed!!");
    } finally {
      if (localCursor != null)
        localCursor.close();
    }
    return paramMap;
  }

  public final int getAlbumId(String paramString, int paramInt)
  {
    if (paramString == null) {
      Log.d(TAG, "getAlbum() Null argument!!");
      return 0;
    }
    // The cache is filled from the table once, on first use. After that, new albums are added only
    // through this method, so rows written elsewhere are not seen.
    if (this.albumIdCache == null) {
      this.albumIdCache = new HashMap();
      loadIdMap(this.albumIdCache, "albums", "album", "album_id");
    }
    if ((this.albumIdCache != null) && (this.albumIdCache.containsKey(paramString))) {
      return ((Integer)this.albumIdCache.get(paramString)).intValue();
    }

    ContentValues localContentValues = new ContentValues();
    localContentValues.put("album", paramString);
    // A positive id is stored as given. Otherwise the column is left for the database to fill, and
    // the id is read back by name below.
    if (paramInt > 0) {
      localContentValues.put("album_id", Integer.valueOf(paramInt));
    }
    long l = insertRow("albums", localContentValues);
    // A failed insert, which includes a name that already exists under a constraint, returns 0 and
    // caches nothing.
    if (l == -1L) {
      return 0;
    }
    SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
    if (paramInt <= 0) {
      Cursor localCursor = null;
      try {
        localCursor = localSQLiteDatabase.query("albums", new String[] { "album_id" }, "album=?", new String[] { paramString }, null, null, null);

        if (localCursor == null) {
          return 0;
        }
        if (localCursor.getCount() == 0) {
          return 0;
        }
        int i = localCursor.getColumnIndex("album_id");
        if (i < 0) {
          return 0;
        }
        localCursor.moveToFirst();
        if (localCursor.isNull(i)) {
          return 0;
        }
        paramInt = localCursor.getInt(i);
      } catch (SQLiteException localSQLiteException) {
        Log.e(TAG, "getAlbum() query failed!!", localSQLiteException);
        paramInt = 0;
      } finally {
        if (localCursor != null)
          localCursor.close();
      }
    }
    // Id 0 is the failure value and is never cached, so a later call retries the insert.
    if ((this.albumIdCache != null) && (paramInt != 0)) {
      this.albumIdCache.put(paramString, Integer.valueOf(paramInt));
    }
    return paramInt;
  }

  public final int getArtistId(String paramString, int paramInt)
  {
    if (paramString == null) {
      Log.d(TAG, "getArtist() Null argument!!");
      return 0;
    }
    // Same caching rules as getAlbumId: loaded once, then extended only by this method.
    if (this.artistIdCache == null) {
      this.artistIdCache = new HashMap();
      loadIdMap(this.artistIdCache, "artists", "artist", "artist_id");
    }
    if ((this.artistIdCache != null) && (this.artistIdCache.containsKey(paramString))) {
      return ((Integer)this.artistIdCache.get(paramString)).intValue();
    }

    ContentValues localContentValues = new ContentValues();
    localContentValues.put("artist", paramString);
    if (paramInt > 0) {
      localContentValues.put("artist_id", Integer.valueOf(paramInt));
    }
    long l = insertRow("artists", localContentValues);
    // Returns 0 and caches nothing when the insert fails.
    if (l == -1L) {
      return 0;
    }
    SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
    if (paramInt <= 0) {
      Cursor localCursor = null;
      try {
        localCursor = localSQLiteDatabase.query("artists", new String[] { "artist_id" }, "artist=?", new String[] { paramString }, null, null, null);

        if (localCursor == null) {
          return 0;
        }
        if (localCursor.getCount() == 0) {
          return 0;
        }
        int i = localCursor.getColumnIndex("artist_id");
        if (i < 0) {
          return 0;
        }
        localCursor.moveToFirst();
        if (localCursor.isNull(i)) {
          return 0;
        }
        paramInt = localCursor.getInt(i);
      } catch (SQLiteException localSQLiteException) {
        Log.e(TAG, "getAlbum() query failed!!", localSQLiteException);
        paramInt = 0;
      } finally {
        if (localCursor != null)
          localCursor.close();
      }
    }
    if ((this.artistIdCache != null) && (paramInt != 0)) {
      this.artistIdCache.put(paramString, Integer.valueOf(paramInt));
    }
    return paramInt;
  }

  /**
   * Returns the new row id, or -1 on failure, as SQLiteDatabase.insert does.
   */
  private long insertRow(String paramString, ContentValues paramContentValues)
  {
    SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
    this.pendingWrites.incrementAndGet();
    try {
      return localSQLiteDatabase.insert(paramString, null, paramContentValues);
    } finally {
      this.pendingWrites.decrementAndGet();
    }
  }

  final int updateRows(String paramString1, ContentValues paramContentValues, String paramString2, String[] paramArrayOfString)
  {
    SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
    this.pendingWrites.incrementAndGet();
    try {
      return localSQLiteDatabase.update(paramString1, paramContentValues, paramString2, paramArrayOfString);
    } finally {
      this.pendingWrites.decrementAndGet();
    }
  }

  final long replaceRow(String paramString, ContentValues paramContentValues)
  {
    SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
    this.pendingWrites.incrementAndGet();
    try {
      return localSQLiteDatabase.replace(paramString, null, paramContentValues);
    } finally {
      this.pendingWrites.decrementAndGet();
    }
  }

  /**
   * One row of files as read by getAllMedia. storageId is matched against the map values in
   * removeMedia2.
   */
  public static final class MediaRecord
  {
    long mediaId;
    String path;
    long dateModified;
    int storageId;

    public MediaRecord(long paramLong1, String paramString, long paramLong2, int paramInt)
    {
      this.mediaId = paramLong1;
      this.path = paramString;
      this.dateModified = paramLong2;
      this.storageId = paramInt;
    }
  }
}
