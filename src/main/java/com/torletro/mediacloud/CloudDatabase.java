/*
 * Opens the local "cloud.db" SQLite database at schema version 5 and wraps the queries on it.
 * Schema work goes through two helpers, the change store and the user store, both on one upgrade
 * path. The other methods pass the shared writable database to static helpers on the changes table
 * and the users table.
 */
package com.torletro.mediacloud;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.torletro.mediacloud.cache.ChangesDbHelper;
import com.torletro.mediacloud.cache.UsersSchema;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.model.MediaItemList;

public class CloudDatabase extends SQLiteOpenHelper {
    private static final String tag = "b";

    protected CloudDatabase(Context context) {
        super(context, "cloud.db", null, 5);
    }

    @Override
    public void onCreate(android.database.sqlite.SQLiteDatabase db) {
        // A fresh install runs every migration step from 0 to 5 through onUpgrade, so creation and
        // upgrade share one code path.
        onUpgrade(db, 0, 5);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.v(tag, "onUpgrade: from " + oldVersion + " to " + newVersion);
        // The changes schema is upgraded before the users schema on each version change.
        migrator.upgrade(db, oldVersion, newVersion);
        tokenStore.upgrade(db, oldVersion, newVersion);
    }

    @Override
    public void close() {
        super.close();
        // After close the field is null, so none of the query methods below may be called again.
        database = null;
    }

    protected final void storeChange(int userId, com.torletro.mediacloud.model.MediaItem file) {
        ChangesDbHelper.upsertChange(database, "changes", userId, file);
    }

    protected final void deleteChange(int userId, String path) {
        SQLiteStatement stmt = database
                .compileStatement("DELETE FROM changes WHERE userId = ? AND path = ? ");
        ChangesDbHelper.bindUserIdAndNullableString(stmt, userId, path);
        // The statement is closed as soon as the helper returns, so the helper must finish its
        // work with it before returning.
        stmt.close();
    }

    protected final MediaItemList queryChanges(int userId, String path, SortOrder sortOrder,
            int limit, int offset) {
        return ChangesDbHelper.getFiles(database, userId, path, sortOrder, limit, offset);
    }

    protected final MediaItem loadMetadata(int userId, String path) {
        return ChangesDbHelper.getChange(database, userId, path);
    }

    protected final MediaItemList queryFolders(int userId, String path, int limit, int offset) {
        return ChangesDbHelper.getFilesByArtist(database, userId, path, limit, offset);
    }

    protected final void saveMetadata(int userId, com.torletro.mediacloud.model.MediaItem file) {
        ChangesDbHelper.updateSyncState(database, userId, file);
    }

    protected final String getAccessToken() {
        ContentValues user = UsersSchema.getSignInUser(database);
        // Null means no signed-in user row was found; a row without the column also yields null.
        if (user == null) {
            return null;
        }
        String accessToken = user.getAsString("accessToken");
        return accessToken;
    }

    /**
     * Field initializers run in textual order. These two must stay above database, because
     * getWritableDatabase may call onCreate or onUpgrade, which use them.
     */
    ChangesDbHelper migrator = new ChangesDbHelper();
    UsersSchema     tokenStore = new UsersSchema();
    public SQLiteDatabase database = getWritableDatabase();

    public enum SortOrder {ASC, DESC}
}
