/*
 * Caches media items in an SQLite table named changes, one row per userId and path, storing each
 * item's full JSON in metadata beside copied-out columns used to filter, group and sort. The
 * constructor registers schema patches 1, 2, 3 and 5 with SchemaUpgrader: patch 1 creates the
 * table, patch 3 adds isSync set to 0, and patches 2 and 5 fill their new column from the stored
 * JSON. upsertChange writes rows, while updateSyncState and deleteChangesAfterRevision adjust
 * them. Every list reader runs its selection query, then a COUNT query, and wraps pageIndex,
 * totalSize and contents in a MediaItemList or MetadataList.
 */
package com.torletro.mediacloud.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.mediacloud.CloudDatabase;
import com.torletro.mediacloud.model.ActionType;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.model.MediaItemList;
import com.torletro.mediacloud.model.MediaMetadata;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.mediacloud.model.MetadataList;
import com.torletro.mediacloud.model.PlaylistType;
import com.torletro.mediacloud.util.PathUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All query and write helpers are static and take the SQLiteDatabase to use, so an instance only
 * carries the schema patches handed to SchemaUpgrader.
 */
public class ChangesDbHelper extends SchemaUpgrader {
    private static final String logTag = "c";

    public ChangesDbHelper() {
        // The patches are added with ascending numbers, and each later patch reads or alters
        // columns that patch 1 creates, so patch 1 has to run first on a fresh database.
        super("changes", 1, 5);
        addPatch(new SchemaPatch(1) {
            @Override
            protected final void apply(SQLiteDatabase db) {
                // Creates the base table. The composite primary key keeps one row per user and
                // path, which is what makes upsertChange's insert fail with a constraint error on
                // a repeat, so it can fall back to an update.
                StringBuilder sql = new StringBuilder();
                sql.append("CREATE TABLE changes");
                sql.append(" (");
                sql.append("userId INTEGER NOT NULL");
                // COLLATE NOCASE makes the primary key and every "path = ?" comparison ignore
                // ASCII case, so two paths differing only in letter case share one row.
                sql.append(", path TEXT NOT NULL COLLATE NOCASE");
                sql.append(", revision INTEGER NOT NULL");
                sql.append(", md5 TEXT COLLATE NOCASE");
                // isDeleted and isDir hold the booleans put by upsertChange, stored as 1 or 0,
                // which is why the readers filter with "isDir = 1" and "isDir = 0".
                sql.append(", isDeleted INTEGER");
                sql.append(", isDir INTEGER");
                sql.append(", mediaType TEXT COLLATE NOCASE");
                sql.append(", mimeType TEXT COLLATE NOCASE");
                sql.append(", albumTitle TEXT COLLATE NOCASE");
                sql.append(", albumArtist TEXT COLLATE NOCASE");
                sql.append(", artist TEXT COLLATE NOCASE");
                // groupDate holds a yyyy-MM-dd string written by upsertChange, so plain text
                // ordering is chronological and GROUP BY groups items per calendar day.
                sql.append(", groupDate TEXT");
                sql.append(", trackNumber INTEGER");
                sql.append(", displayName TEXT COLLATE NOCASE");
                // metadata stores the item's complete JSON; the readers return this JSON as their
                // items instead of rebuilding them from the other columns.
                sql.append(", metadata").append(" TEXT");
                sql.append(", PRIMARY KEY (userId, path)");
                sql.append(" ); ");
                db.execSQL(sql.toString());
            }
        });
        addPatch(new SchemaPatch(2) {
            @Override
            protected final void apply(SQLiteDatabase db) {
                //Add playlistTypeColumn
                {
                    StringBuilder sql = new StringBuilder();
                    sql.append("ALTER TABLE changes");
                    sql.append(" ADD COLUMN playlistType TEXT COLLATE NOCASE");
                    db.execSQL(sql.toString());
                }


                // Selects live directory rows under the playlist directory. The LIKE pattern of
                // directory plus "%" also matches the directory's own row, so "path != ?" is
                // needed to drop it and keep only the playlists inside.
                StringBuilder queryStatement = new StringBuilder();
                queryStatement.append("SELECT userId, path, metadata FROM changes WHERE");
                queryStatement.append(" path LIKE ? ");
                queryStatement.append(" AND path != ? ");
                queryStatement.append(" AND isDeleted = 0 ");
                queryStatement.append(" AND isDir = 1");

                String[] queryArgs = {
                        PathUtils.getPlaylistDirectory() + "%",
                        PathUtils.getPlaylistDirectory(),
                };
                Cursor cursor = db.rawQuery(queryStatement.toString(), queryArgs);
                // A null cursor or zero rows means there is nothing to backfill, and the new
                // column stays NULL for every row.
                if (cursor != null && cursor.getCount() > 0) {
                    int idxUserId = cursor.getColumnIndexOrThrow("userId");
                    int idxPath = cursor.getColumnIndexOrThrow("path");
                    int idxMetadata = cursor.getColumnIndexOrThrow("metadata");

                    StringBuilder statement = new StringBuilder();
                    statement.append("UPDATE changes SET playlistType = ? ");
                    statement.append(" WHERE userId = ? ");
                    statement.append(" AND path = ?");
                    // One args array is reused for every row; all three slots are overwritten
                    // before each execSQL, so no value from a previous row carries over.
                    String[] args = new String[3];

                    int position = 0;
                    // position starts at 0 and is post-incremented, so rows 0, 1, 2 and so on are
                    // visited; moveToPosition returns false once past the last row, which ends the
                    // loop.
                    while (cursor.moveToPosition(position++)) {

                        int userId = cursor.getInt(idxUserId);
                        String path = cursor.getString(idxPath);
                        String metadata = cursor.getString(idxMetadata);
                        // Rows with no stored JSON are skipped and keep playlistType NULL, so
                        // getPlaylists, which filters on playlistType, will never return them.
                        if (TextUtils.isEmpty(metadata)) {
                            continue;
                        }

                        try {
                            MediaItem mediaItem = new MediaItem(new JSONObject(metadata));
                            // If the stored JSON cannot be turned into an item, or no playlist
                            // type can be read from it, the exception is caught below and only
                            // that row is skipped; the loop continues with the next row.
                            args[0] = mediaItem.metadata.getPlaylistType().value;
                            args[1] = String.valueOf(userId);
                            args[2] = path;
                            // Bound arguments keep the path from being spliced into the SQL text,
                            // so quotes or other special characters in a playlist path cannot
                            // break the statement.
                            db.execSQL(statement.toString(), args);
                        } catch (JSONException e) {
                            Log.e(logTag, "Parse playlist JSON of metadata failed: " + path);
                        } catch (IllegalArgumentException e) {
                            Log.e(logTag, "Parse playlist type from metadata failed: " + path);
                        }
                    }
                }
            }
        });
        addPatch(new SchemaPatch(3) {
            @Override
            protected final void apply(SQLiteDatabase db) {
                // Adds the isSync column, then sets it to 0 on every existing row.
                StringBuilder sql = new StringBuilder();
                sql.append("ALTER TABLE changes");
                sql.append(" ADD COLUMN isSync INTEGER");
                db.execSQL(sql.toString());

                // setLength(0) empties the builder so the same StringBuilder can hold the second
                // statement.
                sql.setLength(0);
                // Without this UPDATE, existing rows would keep NULL; in SQL, "NULL != x" is not
                // true, so getPlaylists with excludeInProgress would filter those rows out.
                sql.append("UPDATE changes");
                sql.append(" SET isSync = 0");
                db.execSQL(sql.toString());
            }
        });
        addPatch(new SchemaPatch(5) {
            @Override
            protected final void apply(SQLiteDatabase db) {
                // add itemDate
                {
                    StringBuilder sql = new StringBuilder();
                    sql.append("ALTER TABLE changes");
                    // Adds itemDate, the numeric sort key used by getFiles and getFilesForDate.
                    sql.append(" ADD COLUMN itemDate INTEGER ");
                    db.execSQL(sql.toString());
                }


                // Same selection as patch 2: only live playlist directories get a backfilled
                // itemDate here; every other row keeps NULL until upsertChange rewrites it.
                StringBuilder queryStatement = new StringBuilder();
                queryStatement.append("SELECT userId, path, metadata FROM changes WHERE");
                queryStatement.append(" path LIKE ? ");
                queryStatement.append(" AND path != ? ");
                queryStatement.append(" AND isDeleted = 0 ");
                queryStatement.append(" AND isDir = 1");

                String[] queryArgs = {
                        PathUtils.getPlaylistDirectory() + "%",
                        PathUtils.getPlaylistDirectory(),
                };
                Cursor cursor = db.rawQuery(queryStatement.toString(), queryArgs);
                if (cursor != null && cursor.getCount() > 0) {
                    int idxUserId = cursor.getColumnIndexOrThrow("userId");
                    int idxPath = cursor.getColumnIndexOrThrow("path");
                    int idxMetadata = cursor.getColumnIndexOrThrow("metadata");

                    StringBuilder statement = new StringBuilder();
                    statement.append("UPDATE changes SET itemDate = ? ");
                    statement.append(" WHERE userId = ? ");
                    statement.append(" AND path = ?");
                    String[] args = new String[3];

                    int position = 0;
                    // Same row walk as in patch 2, reusing one args array per row.
                    while (cursor.moveToPosition(position++)) {

                        int userId = cursor.getInt(idxUserId);
                        String path = cursor.getString(idxPath);
                        String metadata = cursor.getString(idxMetadata);
                        if (TextUtils.isEmpty(metadata)) {
                            continue;
                        }

                        try {
                            MediaItem mediaItem = new MediaItem(new JSONObject(metadata));
                            // The timestamp is bound as text, but the column's INTEGER affinity
                            // makes SQLite store numeric text as an integer, so later ORDER BY
                            // itemDate compares numbers.
                            args[0] = String.valueOf(mediaItem.getModifiedTime());
                            args[1] = String.valueOf(userId);
                            args[2] = path;
                            db.execSQL(statement.toString(), args);
                        } catch (JSONException e) {
                            Log.e(logTag, "Parse server timestamp JSON of metadata failed: " + path);
                        }
                    }
                }
            }
        });
    }

    /**
     * Writes one item into tableName, which must have the changes column layout. It inserts first;
     * on a primary key conflict it updates the existing row, but only when the stored revision is
     * not newer than the incoming one, so a stale item never overwrites a newer cached one.
     */
    public static void upsertChange(SQLiteDatabase db, String tableName, int userId, MediaItem mediaItem) {
        ContentValues values = new ContentValues();
        values.put("userId", userId);
        values.put("path", mediaItem.getString("path"));
        values.put("revision", mediaItem.getInt("revision"));
        values.put("md5", mediaItem.getString("md5"));
        // A DELETE action is kept as a row with isDeleted set rather than removing the row, so the
        // revision guard below still applies to later updates of the same path.
        values.put("isDeleted", mediaItem.getAction() == ActionType.DELETE);
        // Directory status comes from the shape of the path through PathUtils.isFilePath, not from
        // anything in the item's metadata.
        values.put("isDir", !PathUtils.isFilePath(mediaItem.getString("path")));
        MediaType mediaType = mediaItem.getMediaType();
        // An Undefined media type leaves the key out of values. An insert then stores NULL, while
        // the update branch keeps whatever mediaType the row already had, because only keys
        // present in ContentValues are written.
        if (mediaType != MediaType.Undefined)
            values.put("mediaType", mediaType.value);
        try {
            // If the playlist type cannot be read, the exception is swallowed and the key is
            // omitted, with the same NULL on insert and keep-old-value on update as mediaType.
            values.put("playlistType", mediaItem.metadata.getPlaylistType().value);
        } catch (IllegalArgumentException e) {
            //Nothing to do here...
        }
        values.put("mimeType", mediaItem.getString("mimeType"));
        values.put("albumTitle", mediaItem.metadata.getString("albumTitle"));
        values.put("albumArtist", mediaItem.metadata.getAlbumArtist());
        values.put("artist", mediaItem.metadata.getString("artist"));
        // The item timestamp in milliseconds is chosen by fallback: the taken date first, then
        // clientModified, which is scaled by 1000 because it is read in seconds (for example 86400
        // becomes 86400000), then getModifiedTime; each step applies only while the value is 0 or
        // negative.
        long timestamp = mediaItem.metadata.getTakenDateMillis();
        if (timestamp <= 0)
            timestamp = mediaItem.getLong("clientModified") * 1000;
        if (timestamp <= 0)
            timestamp = mediaItem.getModifiedTime();
        // When no positive timestamp was found, groupDate is NULL and getDates skips the row. The
        // formatter has no time zone set, so it uses the device's default zone, and the same item
        // can fall on different days on differently configured devices.
        values.put("groupDate", timestamp <= 0 ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(timestamp)));
        values.put("trackNumber", mediaItem.metadata.getInt("trackNumber"));
        // itemDate reuses the same chosen timestamp, so sorting by itemDate and grouping by
        // groupDate agree for a given item; it can be 0 or negative when every source was.
        values.put("itemDate", timestamp);
        values.put("displayName", mediaItem.getTitle());
        // The full JSON is stored as-is; readers return it and getChange rebuilds a MediaItem from
        // it.
        values.put("metadata", mediaItem.json.toString());
        try {
            // insertOrThrow raises SQLiteConstraintException on a duplicate userId and path, which
            // routes the write to the update branch; a -1 return for other failures is only
            // logged.
            long id = db.insertOrThrow(tableName, null, values);
            if (id < 0)
                Log.w(logTag, "insert failed");
        } catch (SQLiteConstraintException conflict) {
            // The key columns are removed so that the SET list carries only data columns, while
            // the WHERE clause identifies the row.
            values.remove("userId");
            values.remove("path");
            StringBuilder whereClause = new StringBuilder();
            whereClause.append("userId = ?");
            whereClause.append(" AND path = ? ");
            // "revision <= ?" lets an equal or higher incoming revision overwrite the row. For
            // example, with stored revision 7, incoming 7 or 9 updates it; incoming 5 matches no
            // row, update returns 0 and the warning below is logged.
            whereClause.append(" AND revision <= ? ");
            String[] whereArgs = {
                    String.valueOf(userId),
                    mediaItem.getString("path"),
                    String.valueOf(mediaItem.getInt("revision")),
            };
            if (db.update(tableName, values, whereClause.toString(), whereArgs) <= 0)
                Log.w(logTag, "No record update");
        }
    }

    /**
     * Binds userId to parameter 1 and the string to parameter 2, then executes, so the caller's
     * statement must have exactly these two placeholders in that order. Both null and empty
     * strings are bound as SQL NULL.
     */
    public static void bindUserIdAndNullableString(SQLiteStatement statement, int userId, String str) {
        statement.bindLong(1, userId);
        if (TextUtils.isEmpty(str))
            statement.bindNull(2);
        else
            statement.bindString(2, str);
        statement.execute();
    }

    /**
     * Removes a user's rows whose revision is strictly greater than the given one, always from the
     * changes table. For example, with revision 10, rows at 11 and 12 go while rows at 10 and
     * below stay.
     */
    public static void deleteChangesAfterRevision(SQLiteDatabase db, int userId, int revision) {
        StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM changes");
        sql.append(" WHERE userId = ? ");
        sql.append(" AND revision > ? ");
        String[] args = {
                String.valueOf(userId),
                String.valueOf(revision),
        };
        db.execSQL(sql.toString(), args);
    }

    public static void dropTempChanges(SQLiteDatabase db) {
        // IF EXISTS makes this a no-op when temp_changes was never created, so it can be called
        // unconditionally.
        String sql = "DROP TABLE IF EXISTS temp_changes";
        db.execSQL(sql);
    }

    /**
     * Returns files under roomPath whose row in temp_changes carries a higher revision than the
     * cached one. Pages are fixed at 400 rows and pageIndex is zero-based: pageIndex 2 gives
     * OFFSET 800.
     */
    public static MediaItemList getTempSyncItems(SQLiteDatabase db, int userId, String roomPath, int pageIndex) {
        final int LIMIT = 400;
        String[] projection = new String[]{"metadata"};
        StringBuilder selection = new StringBuilder();
        selection.append("userId = ? ");
        selection.append(" AND path LIKE ? ");
        selection.append(" AND isDir = 0 ");
        // The correlated EXISTS pairs each cached row with the temp_changes row for the same user
        // and path; a row absent from temp_changes, or with an equal or lower revision there, is
        // left out.
        selection.append(" AND EXISTS (SELECT * FROM temp_changes WHERE changes.userId = temp_changes.userId AND changes.path = temp_changes.path AND changes.revision < ");
        selection.append("temp_changes.revision");
        // LIMIT and OFFSET are written into the selection text because db.query is called with a
        // null limit. Their bound values arrive as strings, which SQLite accepts since they
        // convert losslessly to integers.
        selection.append(") LIMIT ? OFFSET ?;");
        String[] selectionArgs = {
                String.valueOf(userId),
                roomPath + "%",
                String.valueOf(LIMIT),
                String.valueOf(pageIndex * LIMIT),
        };

        JSONObject jsObject = new JSONObject();
        JSONArray contents = new JSONArray();
        try {
            jsObject.put("pageIndex", pageIndex);

            Cursor cursor = db.query("changes", projection, selection.toString(), selectionArgs, null, null, null);
            if (cursor != null) {
                int idxMetadata = cursor.getColumnIndexOrThrow("metadata");
                // Rows are read by absolute position; a failed move stops the loop early and the
                // rows collected so far are kept.
                for (int i = 0; i < cursor.getCount(); ++i) {
                    if (!cursor.moveToPosition(i)) {
                        Log.v(logTag, "Cannot move cursor to next record.");
                        break;
                    }

                    String metadata = cursor.getString(idxMetadata);
                    // Malformed or missing JSON in any row throws; the catch below then ends the
                    // whole method, and the returned list lacks contents and totalSize.
                    JSONObject jsItem = new JSONObject(metadata);
                    contents.put(jsItem);
                }
                cursor.close();

                StringBuilder sqlComplete = new StringBuilder();
                sqlComplete.append("SELECT COUNT(*) FROM changes WHERE");
                sqlComplete.append(" userId = ? ");
                sqlComplete.append(" AND path LIKE ? ");
                // The count covers every row under roomPath that appears in temp_changes, without
                // the isDir and revision conditions of the page query, so totalSize can exceed the
                // number of rows the pages return.
                sqlComplete.append(" AND EXISTS (SELECT * FROM temp_changes WHERE changes.userId = temp_changes.userId AND changes.path = temp_changes.path)");

                String[] args = {String.valueOf(userId), roomPath + "%"};
                Cursor cursorComplete = db.rawQuery(sqlComplete.toString(), args);
                if (cursorComplete != null) {
                    // COUNT(*) always yields exactly one row, so moving to the first row reaches
                    // the count even when nothing matched, which gives 0.
                    cursorComplete.moveToFirst();
                    jsObject.put("totalSize", cursorComplete.getInt(0));
                    cursorComplete.close();
                }
            } else {
                // Only a null cursor reaches this branch; an empty result still takes the path
                // above and gets its count from the COUNT query.
                jsObject.put("totalSize", 0);
            }
            jsObject.put("contents", contents);
        } catch (Exception e) {
            Log.e(logTag, "getTempSyncItems failed", e);
        }
        // The list is built even after an exception, from whatever keys were put before the
        // failure.
        return new MediaItemList(jsObject);
    }

    /**
     * Returns directories anywhere below parentPath, at any depth since LIKE matches every deeper
     * path, excluding parentPath itself. Pages are zero-based with OFFSET pageSize times
     * pageIndex.
     */
    public static MediaItemList getFolders(SQLiteDatabase db, int userId, String parentPath, int pageSize, int pageIndex) {
        String[] projection = new String[]{"isSync", "metadata",
                // The mobile_upload folder sorts before all other folders
                "CASE WHEN path = ? THEN 0 ELSE 1 END AS isMobileUpload",
        };
        StringBuilder selection = new StringBuilder();
        selection.append("userId = ? ");
        selection.append(" AND path LIKE ? ");
        selection.append(" AND path != ? ");
        selection.append(" AND isDir = 1 ");
        // The computed alias sorts mobile_upload as 0 and every other folder as 1, then names
        // break ties; the ORDER BY and LIMIT ride inside the selection text because db.query gets
        // null for both.
        selection.append(" ORDER BY isMobileUpload ASC ");
        selection.append(", displayName ASC ");
        selection.append(" LIMIT ? OFFSET ?");
        // Argument order follows placeholder order in the final SQL: the CASE path, then userId,
        // the LIKE pattern, the excluded parent, LIMIT and OFFSET.
        String[] selectionArgs = {
                PathUtils.normalizeDirPath(parentPath + "mobile_upload"),
                String.valueOf(userId),
                parentPath + "%",
                parentPath,
                String.valueOf(pageSize),
                String.valueOf(pageSize * pageIndex),
        };

        JSONObject jsObject = new JSONObject();
        JSONArray contents = new JSONArray();
        try {
            jsObject.put("pageIndex", pageIndex);
            Cursor cursor = db.query("changes", projection, selection.toString(), selectionArgs, null, null, null);
            if (cursor != null) {
                int idxIsSync = cursor.getColumnIndexOrThrow("isSync");
                int idxMetadata = cursor.getColumnIndexOrThrow("metadata");
                for (int i = 0; i < cursor.getCount(); ++i) {
                    if (!cursor.moveToPosition(i)) {
                        Log.v(logTag, "Cannot move cursor to next record.");
                        break;
                    }

                    int isSync = cursor.getInt(idxIsSync);
                    String metadata = cursor.getString(idxMetadata);
                    JSONObject jsItem = new JSONObject(metadata);
                    // The row's isSync column is merged into the returned JSON, so callers see the
                    // current sync state even though the stored metadata was written without it.
                    jsItem.put("isSync", isSync);
                    contents.put(jsItem);
                }
                cursor.close();

                StringBuilder sqlComplete = new StringBuilder();
                sqlComplete.append("SELECT COUNT(*) FROM changes WHERE");
                sqlComplete.append(" userId = ? ");
                sqlComplete.append(" AND path LIKE ? ");
                sqlComplete.append(" AND path != ? ");
                sqlComplete.append(" AND isDir = 1 ");

                // The count repeats the page query's filter minus the CASE sort key and paging, so
                // totalSize is the number of folders across all pages.
                String[] args = {String.valueOf(userId), parentPath + "%", parentPath};
                Cursor cursorComplete = db.rawQuery(sqlComplete.toString(), args);
                if (cursorComplete != null) {
                    cursorComplete.moveToFirst();
                    jsObject.put("totalSize", cursorComplete.getInt(0));
                    cursorComplete.close();
                }
            } else {
                jsObject.put("totalSize", 0);
            }
            jsObject.put("contents", contents);
        } catch (Exception e) {
            Log.e(logTag, "getFolders failed", e);
        }
        return new MediaItemList(jsObject);
    }

    /**
     * Lists the files under parentPath with paging. The OFFSET argument is the item offset itself
     * rather than a product with pageSize.
     */
    public static MediaItemList getFiles(SQLiteDatabase db, int userId, String parentPath, CloudDatabase.SortOrder order, int pageSize, int offset) {
        String[] projection = new String[]{"metadata"};
        StringBuilder selection = new StringBuilder();
        selection.append("userId = ? ");
        selection.append(" AND path LIKE ? ");
        selection.append(" AND isDir = 0 ");
        // order.name() is spliced directly into the SQL, so the SortOrder constant names have to
        // be words SQLite accepts as a sort direction; the same direction applies to both itemDate
        // and displayName.
        selection.append(" ORDER BY itemDate ").append(order.name());
        selection.append(", displayName ").append(order.name());
        selection.append(" LIMIT ? OFFSET ?;");
        String[] selectionArgs = {
                String.valueOf(userId),
                parentPath + "%",
                String.valueOf(pageSize),
                String.valueOf(offset),
        };

        JSONObject jsObject = new JSONObject();
        JSONArray contents = new JSONArray();
        try {
            // Because this method pages by item offset, the offset is what is stored under the
            // pageIndex key of the result.
            jsObject.put("pageIndex", offset);
            Cursor cursor = db.query("changes", projection, selection.toString(), selectionArgs, null, null, null);
            if (cursor != null) {
                int idxMetadata = cursor.getColumnIndexOrThrow("metadata");
                for (int i = 0; i < cursor.getCount(); ++i) {
                    if (!cursor.moveToPosition(i)) {
                        Log.v(logTag, "Cannot move cursor to next record.");
                        break;
                    }

                    String metadata = cursor.getString(idxMetadata);
                    JSONObject jsItem = new JSONObject(metadata);
                    contents.put(jsItem);
                }
                cursor.close();

                StringBuilder sqlComplete = new StringBuilder();
                sqlComplete.append("SELECT COUNT(*) FROM changes WHERE");
                sqlComplete.append(" userId = ? ");
                sqlComplete.append(" AND path LIKE ? ");
                sqlComplete.append(" AND isDir = 0 ");
                // The count uses the same filter without ORDER BY or paging, giving the total
                // number of files below parentPath.
                String[] args = {String.valueOf(userId), parentPath + "%"};
                Cursor cursorComplete = db.rawQuery(sqlComplete.toString(), args);
                if (cursorComplete != null) {
                    cursorComplete.moveToFirst();
                    jsObject.put("totalSize", cursorComplete.getInt(0));
                    cursorComplete.close();
                }
            } else {
                jsObject.put("totalSize", 0);
            }
            jsObject.put("contents", contents);

        } catch (Exception e) {
            Log.e(logTag, "getFiles failed", e);
        }
        return new MediaItemList(jsObject);
    }

    /**
     * Lists the distinct day strings of files below parentPath, newest first, with zero-based
     * pages. Each day becomes an empty MediaMetadata whose title is the yyyy-MM-dd string, which
     * callers can pass to getFilesForDate.
     */
    public static MetadataList getDates(SQLiteDatabase db, int userId, String parentPath, int pageSize, int pageIndex) {
        StringBuilder selection = new StringBuilder();
        selection.append("SELECT groupDate FROM changes WHERE");
        selection.append(" userId = ? ");
        selection.append(" AND path LIKE ? ");
        selection.append(" AND isDir = 0 ");
        // Files without a positive timestamp have NULL groupDate and are left out here, so they
        // never appear under any date.
        selection.append(" AND groupDate IS NOT NULL ");
        selection.append(" GROUP BY groupDate");
        selection.append(" ORDER BY groupDate DESC ");
        selection.append(" LIMIT ? OFFSET ?");
        String[] selectionArgs = {
                String.valueOf(userId),
                parentPath + "%",
                String.valueOf(pageSize),
                String.valueOf(pageSize * pageIndex),
        };

        JSONObject jsObject = new JSONObject();
        JSONArray contents = new JSONArray();
        try {
            jsObject.put("pageIndex", pageIndex);

            Cursor cursor = db.rawQuery(selection.toString(), selectionArgs);
            if (cursor != null) {
                int idxGroupDate = cursor.getColumnIndexOrThrow("groupDate");
                for (int i = 0; i < cursor.getCount(); ++i) {
                    if (!cursor.moveToPosition(i)) {
                        Log.v(logTag, "Cannot move cursor to next record.");
                        break;
                    }

                    String date = cursor.getString(idxGroupDate);

                    MediaMetadata metadata = MediaMetadata.createEmpty();
                    metadata.setTitle(date);
                    // The metadata JSON is copied through its string form so the contents array
                    // holds an independent JSONObject.
                    contents.put(new JSONObject(metadata.json.toString()));
                }
                cursor.close();

                StringBuilder sqlComplete = new StringBuilder();
                // Counting over the grouped subquery gives the number of distinct days, not the
                // number of files.
                sqlComplete.append("SELECT COUNT(*) FROM (SELECT groupDate FROM changes WHERE");
                sqlComplete.append(" userId = ? ");
                sqlComplete.append(" AND path LIKE ? ");
                sqlComplete.append(" AND isDir = 0 ");
                sqlComplete.append(" AND groupDate IS NOT NULL ");
                sqlComplete.append(" GROUP BY groupDate");
                sqlComplete.append(")");

                String[] args = {String.valueOf(userId), parentPath + "%"};
                Cursor cursorComplete = db.rawQuery(sqlComplete.toString(), args);
                if (cursorComplete != null) {
                    cursorComplete.moveToFirst();
                    jsObject.put("totalSize", cursorComplete.getInt(0));
                    cursorComplete.close();
                }
            } else {
                jsObject.put("totalSize", 0);
            }
            jsObject.put("contents", contents);
        } catch (Exception e) {
            Log.e(logTag, "getDates failed", e);
        }
        return new MetadataList(jsObject);
    }

    /**
     * Same listing as getFiles, restricted to one groupDate; date must match the stored yyyy-MM-dd
     * form exactly. Paging is zero-based, with OFFSET pageSize times pageIndex.
     */
    public static MediaItemList getFilesForDate(SQLiteDatabase db, int userId, String parentPath, String date, CloudDatabase.SortOrder order, int pageSize, int pageIndex) {
        String[] projection = new String[]{"metadata"};

        StringBuilder selection = new StringBuilder();
        selection.append("userId = ? ");
        selection.append(" AND path LIKE ? ");
        selection.append(" AND groupDate = ? ");
        selection.append(" AND isDir = 0 ");
        selection.append(" ORDER BY itemDate ").append(order.name());
        selection.append(", displayName ").append(order.name());
        selection.append(" LIMIT ? OFFSET ?;");
        String[] selectionArgs = {
                String.valueOf(userId),
                parentPath + "%",
                date,
                String.valueOf(pageSize),
                String.valueOf(pageSize * pageIndex),
        };

        JSONObject jsObject = new JSONObject();
        JSONArray contents = new JSONArray();
        try {
            jsObject.put("pageIndex", pageIndex);

            Cursor cursor = db.query("changes", projection, selection.toString(), selectionArgs, null, null, null);
            if (cursor != null) {
                int idxMetadata = cursor.getColumnIndexOrThrow("metadata");
                for (int i = 0; i < cursor.getCount(); ++i) {
                    if (!cursor.moveToPosition(i)) {
                        Log.v(logTag, "Cannot move cursor to next record.");
                        break;
                    }

                    String metadata = cursor.getString(idxMetadata);
                    JSONObject jsItem = new JSONObject(metadata);
                    contents.put(jsItem);
                }
                cursor.close();

                StringBuilder sqlComplete = new StringBuilder();
                sqlComplete.append("SELECT COUNT(*) FROM changes WHERE");
                sqlComplete.append(" userId = ? ");
                sqlComplete.append(" AND path LIKE ? ");
                sqlComplete.append(" AND groupDate = ? ");
                sqlComplete.append(" AND isDir = 0 ");
                // The count keeps the date filter, so totalSize is the number of files on that
                // day.
                String[] args = {String.valueOf(userId), parentPath + "%", date};
                Cursor cursorComplete = db.rawQuery(sqlComplete.toString(), args);
                if (cursorComplete != null) {
                    cursorComplete.moveToFirst();
                    jsObject.put("totalSize", cursorComplete.getInt(0));
                    cursorComplete.close();
                }

            } else {
                jsObject.put("totalSize", 0);
            }
            jsObject.put("contents", contents);
        } catch (Exception e) {
            Log.e(logTag, "getFilesForDate failed", e);
        }
        return new MediaItemList(jsObject);
    }

    /**
     * Looks up one row by its primary key and returns it as a MediaItem with isSync merged into
     * its JSON. It returns null when no row matches and also when reading or parsing fails, since
     * every exception is swallowed.
     */
    public static MediaItem getChange(SQLiteDatabase db, int userId, String path) {
        MediaItem mediaItem = null;
        String[] projection = new String[]{"isSync", "metadata"};

        StringBuilder selection = new StringBuilder();
        selection.append("userId = ? ");
        selection.append(" AND path = ? ");
        String[] selectionArgs = {String.valueOf(userId), path};

        Cursor cursor = null;
        try {
            cursor = db.query("changes", projection, selection.toString(), selectionArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idxIsSync = cursor.getColumnIndexOrThrow("isSync");
                int idxMetadata = cursor.getColumnIndexOrThrow("metadata");

                int isSync = cursor.getInt(idxIsSync);
                String metadata = cursor.getString(idxMetadata);
                JSONObject mediaJSONObj = new JSONObject(metadata);
                mediaJSONObj.put("isSync", isSync);
                mediaItem = new MediaItem(mediaJSONObj);
            }
        } catch (Exception e) {
            //Nothing to do here...
        } finally {
            // The finally block closes the cursor on every path, including the swallowed-exception
            // one.
            if (cursor != null)
                cursor.close();
        }
        return mediaItem;
    }

    /**
     * Returns every playlist directory of the given type, sorted by name and not paged, so
     * pageIndex is always reported as 1. Rows whose playlistType is NULL never match.
     */
    public static MediaItemList getPlaylists(SQLiteDatabase db, int userId, PlaylistType playlistType, boolean excludeInProgress) {
        String[] projection = new String[]{"isSync", "metadata"};

        StringBuilder selection = new StringBuilder();
        selection.append("userId = ? ");
        selection.append(" AND path LIKE ? ");
        selection.append(" AND mediaType = ? ");
        selection.append(" AND playlistType = ? ");
        selection.append(" AND isDir = 1 ");
        if (excludeInProgress) {
            // The UNSYNC code is appended as a literal rather than bound. Rows whose isSync is
            // NULL are also excluded by this test, because "NULL != x" is not true in SQL.
            selection.append(" AND isSync != ").append(PlaylistType.SyncState.UNSYNC.code);
        }
        selection.append(" ORDER BY displayName ASC ");
        String[] selectionArgs = {
                String.valueOf(userId),
                PathUtils.getTypeDirectory(MediaType.Playlist) + "%",
                MediaType.Playlist.value,
                playlistType.value,
        };

        JSONObject jsObject = new JSONObject();
        JSONArray contents = new JSONArray();
        try {
            jsObject.put("pageIndex", 1);
            Cursor cursor = db.query("changes", projection, selection.toString(), selectionArgs, null, null, null);
            if (cursor != null) {
                int idxIsSync = cursor.getColumnIndexOrThrow("isSync");
                int idxMetadata = cursor.getColumnIndexOrThrow("metadata");
                for (int i = 0; i < cursor.getCount(); ++i) {
                    if (!cursor.moveToPosition(i)) {
                        Log.v(logTag, "Cannot move cursor to next record.");
                        break;
                    }

                    int isSync = cursor.getInt(idxIsSync);
                    String metadata = cursor.getString(idxMetadata);
                    JSONObject jsItem = new JSONObject(metadata);
                    jsItem.put("isSync", isSync);
                    contents.put(jsItem);
                }
                cursor.close();

                StringBuilder sqlComplete = new StringBuilder();
                sqlComplete.append("SELECT COUNT(*) FROM changes WHERE");
                sqlComplete.append(" userId = ? ");
                sqlComplete.append(" AND path LIKE ? ");
                sqlComplete.append(" AND mediaType = ? ");
                sqlComplete.append(" AND playlistType = ? ");
                sqlComplete.append(" AND isDir = 1 ");
                // The same condition is added to the count so that totalSize agrees with the
                // contents.
                if (excludeInProgress) {
                    sqlComplete.append(" AND isSync != ").append(PlaylistType.SyncState.UNSYNC.code);
                }
                String[] args = {
                        String.valueOf(userId),
                        PathUtils.getTypeDirectory(MediaType.Playlist) + "%",
                        MediaType.Playlist.value,
                        playlistType.value
                };
                Cursor cursorComplete = db.rawQuery(sqlComplete.toString(), args);
                if (cursorComplete != null) {
                    cursorComplete.moveToFirst();
                    jsObject.put("totalSize", cursorComplete.getInt(0));
                    cursorComplete.close();
                }
            } else {
                jsObject.put("totalSize", 0);
            }
            jsObject.put("contents", contents);
        } catch (Exception e) {
            Log.e(logTag, "getPlaylists failed", e);
        }
        return new MediaItemList(jsObject);
    }

    /**
     * Lists the distinct album title and album artist pairs among music files, sorted by title,
     * with zero-based pages. Each pair becomes a MediaMetadata whose thumbPath is copied from the
     * album's first track, which costs one extra getFilesByAlbum query per album on the page.
     */
    public static MetadataList groupByAlbum(SQLiteDatabase db, int userId, int pageSize, int pageIndex) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT albumTitle, albumArtist FROM changes WHERE");
        sql.append(" userId = ? ");
        sql.append(" AND path LIKE ? ");
        sql.append(" AND isDir = 0 ");
        sql.append(" AND albumTitle IS NOT NULL ");
        sql.append(" GROUP BY albumTitle, albumArtist");
        sql.append(" ORDER BY albumTitle ASC ");
        sql.append(" LIMIT ? OFFSET ?");
        String[] args = {
                String.valueOf(userId),
                PathUtils.getTypeDirectory(MediaType.Music) + "%",
                String.valueOf(pageSize),
                String.valueOf(pageSize * pageIndex)
        };

        JSONObject jsObject = new JSONObject();
        JSONArray contents = new JSONArray();
        try {
            jsObject.put("pageIndex", pageIndex);
            Cursor cursor = db.rawQuery(sql.toString(), args);
            if (cursor != null) {
                int idxTitle = cursor.getColumnIndexOrThrow("albumTitle");
                int idxArtist = cursor.getColumnIndexOrThrow("albumArtist");
                for (int i = 0; i < cursor.getCount(); ++i) {
                    if (!cursor.moveToPosition(i)) {
                        Log.v(logTag, "Cannot move cursor to next record.");
                        break;
                    }

                    String albumTitle = cursor.getString(idxTitle);
                    String albumArtist = cursor.getString(idxArtist);

                    MediaMetadata metadata = MediaMetadata.createEmpty();
                    metadata.setAlbumTitle(albumTitle);
                    metadata.setAlbumArtist(albumArtist);
                    // albumTitle cannot be null here because of the IS NOT NULL filter; an empty
                    // title skips the thumbnail lookup.
                    if (!albumTitle.isEmpty()) {
                        // pageSize 1 and pageIndex 0 fetch only the first track in trackNumber
                        // then displayName order, and its thumbPath, when not empty, becomes the
                        // album's thumbnail.
                        MediaItemList album = getFilesByAlbum(db, userId, albumTitle, albumArtist, 1, 0);
                        List<MediaItem> items = album.items;
                        if (items.size() > 0) {
                            String thumbPath = items.get(0).metadata.getString("thumbPath");
                            if (thumbPath != null && !thumbPath.isEmpty()) {
                                metadata.setThumbPath(thumbPath);
                            }
                        }
                    }
                    contents.put(new JSONObject(metadata.json.toString()));
                }
                cursor.close();

                StringBuilder sqlComplete = new StringBuilder();
                // The count covers the distinct title and artist pairs, the same units the page
                // lists.
                sqlComplete.append("SELECT COUNT(*) FROM (SELECT albumTitle, albumArtist FROM changes WHERE");
                sqlComplete.append(" userId = ? ");
                sqlComplete.append(" AND path LIKE ? ");
                sqlComplete.append(" AND isDir = 0 ");
                sqlComplete.append(" AND albumTitle IS NOT NULL ");
                sqlComplete.append(" GROUP BY albumTitle, albumArtist");
                sqlComplete.append(")");

                String[] argsComplete = {
                        String.valueOf(userId),
                        PathUtils.getTypeDirectory(MediaType.Music) + "%",
                };
                Cursor cursorComplete = db.rawQuery(sqlComplete.toString(), argsComplete);
                if (cursorComplete != null) {
                    cursorComplete.moveToFirst();
                    jsObject.put("totalSize", cursorComplete.getInt(0));
                    cursorComplete.close();
                }
            } else {
                jsObject.put("totalSize", 0);
            }
            jsObject.put("contents", contents);
        } catch (Exception e) {
            Log.e(logTag, "groupByAlbum failed", e);
        }
        return new MetadataList(jsObject);
    }

    /**
     * Lists the distinct artists among music files, sorted by name, with zero-based pages. Each
     * artist becomes a MediaMetadata carrying the thumbPath of that artist's first track, found by
     * one getFilesByArtist query per artist.
     */
    public static MetadataList groupByArtist(SQLiteDatabase db, int userId, int pageSize, int pageIndex) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT artist FROM changes WHERE");
        sql.append(" userId = ? ");
        sql.append(" AND path LIKE ? ");
        sql.append(" AND isDir = 0 ");
        sql.append(" AND artist IS NOT NULL ");
        sql.append(" GROUP BY artist");
        sql.append(" ORDER BY artist ASC ");
        sql.append(" LIMIT ? OFFSET ?");
        String[] args = {
                String.valueOf(userId),
                PathUtils.getTypeDirectory(MediaType.Music) + "%",
                String.valueOf(pageSize),
                String.valueOf(pageSize * pageIndex)
        };

        JSONObject jsObject = new JSONObject();
        JSONArray contents = new JSONArray();
        try {
            jsObject.put("pageIndex", pageIndex);
            Cursor cursor = db.rawQuery(sql.toString(), args);
            if (cursor != null) {
                int idxArtist = cursor.getColumnIndexOrThrow("artist");
                for (int i = 0; i < cursor.getCount(); ++i) {
                    if (!cursor.moveToPosition(i)) {
                        Log.v(logTag, "Cannot move cursor to next record.");
                        break;
                    }

                    String artist = cursor.getString(idxArtist);

                    MediaMetadata metadata = MediaMetadata.createEmpty();
                    metadata.setArtist(artist);
                    if (!TextUtils.isEmpty(artist)) {
                        // Only the first track in trackNumber then displayName order is fetched;
                        // its thumbPath, when not empty, is used for the artist.
                        MediaItemList list = getFilesByArtist(db, userId, artist, 1, 0);
                        List<MediaItem> items = list.items;
                        if (items.size() > 0) {
                            String thumbPath = items.get(0).metadata.getString("thumbPath");
                            if (!TextUtils.isEmpty(thumbPath)) {
                                metadata.setThumbPath(thumbPath);
                            }
                        }
                    }
                    contents.put(new JSONObject(metadata.json.toString()));
                }
                cursor.close();

                StringBuilder sqlComplete = new StringBuilder();
                sqlComplete.append("SELECT COUNT(*) FROM (SELECT artist FROM changes WHERE");
                sqlComplete.append(" userId = ? ");
                sqlComplete.append(" AND path LIKE ? ");
                sqlComplete.append(" AND isDir = 0 ");
                sqlComplete.append(" AND artist IS NOT NULL ");
                sqlComplete.append(" GROUP BY artist");
                sqlComplete.append(")");

                String[] argsComplete = {
                        String.valueOf(userId),
                        PathUtils.getTypeDirectory(MediaType.Music) + "%"
                };
                Cursor cursorComplete = db.rawQuery(sqlComplete.toString(), argsComplete);
                if (cursorComplete != null) {
                    cursorComplete.moveToFirst();
                    jsObject.put("totalSize", cursorComplete.getInt(0));
                    cursorComplete.close();
                }
            } else {
                jsObject.put("totalSize", 0);
            }
            jsObject.put("contents", contents);
        } catch (Exception e) {
            Log.e(logTag, "groupByArtist failed", e);
        }
        return new MetadataList(jsObject);
    }

    /**
     * Returns music files sorted by name. pageIndex -1 selects every song with no LIMIT, and -1 is
     * then reported as the pageIndex; any other value is a zero-based page with OFFSET pageSize
     * times pageIndex.
     */
    public static MediaItemList getSongs(SQLiteDatabase db, int userId, int pageSize, int pageIndex) {
        String[] projection = new String[]{"metadata"};
        String[] selectionArgs;

        StringBuilder selection = new StringBuilder();
        // The two branches differ only in the LIMIT clause and its two arguments, so the number of
        // placeholders always matches the args array.
        if (pageIndex == -1) {
            selection.append("userId = ? ");
            selection.append(" AND path LIKE ? ");
            selection.append(" AND mediaType = ? ");
            selection.append(" AND isDir = 0 ");
            selection.append(" ORDER BY displayName ASC ");
            String[] originalSelectionArgs = {
                    String.valueOf(userId),
                    PathUtils.getTypeDirectory(MediaType.Music) + "%",
                    MediaType.Music.value,
            };
            selectionArgs = originalSelectionArgs.clone();
        } else {
            selection.append("userId = ? ");
            selection.append(" AND path LIKE ? ");
            selection.append(" AND mediaType = ? ");
            selection.append(" AND isDir = 0 ");
            selection.append(" ORDER BY displayName ASC ");
            selection.append(" LIMIT ? OFFSET ?;");
            String[] originalSelectionArgs = {
                    String.valueOf(userId),
                    PathUtils.getTypeDirectory(MediaType.Music) + "%",
                    MediaType.Music.value,
                    String.valueOf(pageSize),
                    String.valueOf(pageSize * pageIndex),
            };
            selectionArgs = originalSelectionArgs.clone();
        }

        JSONObject jsObject = new JSONObject();
        JSONArray contents = new JSONArray();
        try {
            jsObject.put("pageIndex", pageIndex);

            Cursor cursor = db.query("changes", projection, selection.toString(), selectionArgs, null, null, null);
            if (cursor != null) {
                int idxMetadata = cursor.getColumnIndexOrThrow("metadata");
                for (int i = 0; i < cursor.getCount(); ++i) {
                    if (!cursor.moveToPosition(i)) {
                        Log.v(logTag, "Cannot move cursor to next record.");
                        break;
                    }

                    String metadata = cursor.getString(idxMetadata);
                    JSONObject jsItem = new JSONObject(metadata);
                    contents.put(jsItem);
                }
                cursor.close();

                StringBuilder sqlComplete = new StringBuilder();
                sqlComplete.append("SELECT COUNT(*) FROM changes WHERE");
                sqlComplete.append(" userId = ? ");
                sqlComplete.append(" AND path LIKE ? ");
                sqlComplete.append(" AND mediaType = ? ");
                sqlComplete.append(" AND isDir = 0 ");
                // The count ignores paging, so it is the same in both modes.
                String[] argsComplete = {
                        String.valueOf(userId),
                        PathUtils.getTypeDirectory(MediaType.Music) + "%",
                        MediaType.Music.value
                };
                Cursor cursorComplete = db.rawQuery(sqlComplete.toString(), argsComplete);
                if (cursorComplete != null) {
                    cursorComplete.moveToFirst();
                    jsObject.put("totalSize", cursorComplete.getInt(0));
                    cursorComplete.close();
                }
            } else {
                jsObject.put("totalSize", 0);
            }
            jsObject.put("contents", contents);
        } catch (Exception e) {
            Log.e(logTag, "getSongs failed", e);
        }
        return new MediaItemList(jsObject);
    }

    /**
     * Returns the tracks of one album by matching both title and artist, ordered by trackNumber
     * then displayName, with zero-based pages; groupByAlbum calls it with pageSize 1 to take a
     * cover.
     */
    public static MediaItemList getFilesByAlbum(SQLiteDatabase db, int userId, String albumTitle, String albumArtist, int pageSize, int pageIndex) {
        String[] projection = new String[]{"metadata"};
        StringBuilder selection = new StringBuilder();
        selection.append("userId = ? ");
        selection.append(" AND path LIKE ? ");
        selection.append(" AND albumTitle = ? ");
        selection.append(" AND albumArtist = ? ");
        selection.append(" AND isDir = 0 ");
        selection.append(" ORDER BY trackNumber ASC ");
        selection.append(", displayName ASC ");
        selection.append(" LIMIT ? OFFSET ?;");
        String[] selectionArgs = {
                String.valueOf(userId),
                PathUtils.getTypeDirectory(MediaType.Music) + "%",
                albumTitle,
                albumArtist,
                String.valueOf(pageSize),
                String.valueOf(pageSize * pageIndex),
        };

        JSONObject jsObject = new JSONObject();
        JSONArray contents = new JSONArray();
        try {
            jsObject.put("pageIndex", pageIndex);
            Cursor cursor = db.query("changes", projection, selection.toString(), selectionArgs, null, null, null);
            if (cursor != null) {
                int idxMetadata = cursor.getColumnIndexOrThrow("metadata");
                for (int i = 0; i < cursor.getCount(); ++i) {
                    if (!cursor.moveToPosition(i)) {
                        Log.v(logTag, "Cannot move cursor to next record.");
                        break;
                    }

                    String metadata = cursor.getString(idxMetadata);
                    JSONObject jsItem = new JSONObject(metadata);
                    contents.put(jsItem);
                }
                cursor.close();

                StringBuilder sqlComplete = new StringBuilder();
                sqlComplete.append("SELECT COUNT(*) FROM changes WHERE");
                sqlComplete.append(" userId = ? ");
                sqlComplete.append(" AND path LIKE ? ");
                sqlComplete.append(" AND albumTitle = ? ");
                sqlComplete.append(" AND albumArtist = ? ");
                sqlComplete.append(" AND isDir = 0 ");
                // The count uses the same album filter without paging, so totalSize is the album's
                // track count.
                String[] args = {String.valueOf(userId), PathUtils.getTypeDirectory(MediaType.Music) + "%", albumTitle, albumArtist};
                Cursor cursorComplete = db.rawQuery(sqlComplete.toString(), args);
                if (cursorComplete != null) {
                    cursorComplete.moveToFirst();
                    jsObject.put("totalSize", cursorComplete.getInt(0));
                    cursorComplete.close();
                }
            } else {
                jsObject.put("totalSize", 0);
            }
            jsObject.put("contents", contents);
        } catch (Exception e) {
            Log.e(logTag, "getFiles failed", e);
        }
        return new MediaItemList(jsObject);
    }

    /**
     * Returns the music files of one artist, ordered by trackNumber then displayName, with
     * zero-based pages; groupByArtist calls it with pageSize 1 to take a thumbnail.
     */
    public static MediaItemList getFilesByArtist(SQLiteDatabase db, int userId, String artist, int pageSize, int pageIndex) {
        String[] projection = new String[]{"metadata"};
        StringBuilder selection = new StringBuilder();
        selection.append("userId = ? ");
        selection.append(" AND path LIKE ? ");
        selection.append(" AND artist = ? ");
        selection.append(" AND isDir = 0 ");
        selection.append(" ORDER BY trackNumber ASC ");
        selection.append(", displayName ASC ");
        selection.append(" LIMIT ? OFFSET ?;");
        String[] selectionArgs = {
                String.valueOf(userId),
                PathUtils.getTypeDirectory(MediaType.Music) + "%",
                artist,
                String.valueOf(pageSize),
                String.valueOf(pageSize * pageIndex),
        };

        JSONObject jsObject = new JSONObject();
        JSONArray contents = new JSONArray();
        try {
            jsObject.put("pageIndex", pageIndex);
            Cursor cursor = db.query("changes", projection, selection.toString(), selectionArgs, null, null, null);
            if (cursor != null) {
                int idxMetadata = cursor.getColumnIndexOrThrow("metadata");
                for (int i = 0; i < cursor.getCount(); ++i) {
                    if (!cursor.moveToPosition(i)) {
                        Log.v(logTag, "Cannot move cursor to next record.");
                        break;
                    }

                    String metadata = cursor.getString(idxMetadata);
                    JSONObject jsItem = new JSONObject(metadata);
                    contents.put(jsItem);
                }
                cursor.close();

                StringBuilder sqlComplete = new StringBuilder();
                sqlComplete.append("SELECT COUNT(*) FROM changes WHERE");
                sqlComplete.append(" userId = ? ");
                sqlComplete.append(" AND path LIKE ? ");
                sqlComplete.append(" AND artist = ? ");
                sqlComplete.append(" AND isDir = 0 ");
                // The count uses the same artist filter without paging, so totalSize is the
                // artist's total file count.
                String[] args = {String.valueOf(userId), PathUtils.getTypeDirectory(MediaType.Music) + "%", artist};
                Cursor cursorComplete = db.rawQuery(sqlComplete.toString(), args);
                if (cursorComplete != null) {
                    cursorComplete.moveToFirst();
                    jsObject.put("totalSize", cursorComplete.getInt(0));
                    cursorComplete.close();
                }
            } else {
                jsObject.put("totalSize", 0);
            }
            jsObject.put("contents", contents);
        } catch (Exception e) {
            Log.e(logTag, "getFiles failed", e);
        }
        return new MediaItemList(jsObject);
    }

    /**
     * Writes the item's sync state code into isSync for its user and path, with no revision check
     * and no other columns touched. If no row exists, nothing is written and only a verbose log is
     * left.
     */
    public static void updateSyncState(SQLiteDatabase db, int userId, MediaItem mediaItem) {

        ContentValues values = new ContentValues();
        values.put("isSync", mediaItem.getSyncState().code);

        StringBuilder whereClause = new StringBuilder();
        whereClause.append("userId = ? ");
        whereClause.append(" AND path = ? ");
        String[] whereArgs = {
                String.valueOf(userId),
                mediaItem.getString("path")
        };
        if (db.update("changes", values, whereClause.toString(), whereArgs) <= 0)
            Log.v(logTag, "No record update");

    }
}
