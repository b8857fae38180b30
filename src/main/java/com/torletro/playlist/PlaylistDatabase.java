/*
 * Defines the SQLite file for playlists: one table of named, categorized playlists and one of
 * ordered rows linking media item ids to a playlist. Any version change drops both tables and
 * recreates them, so all stored playlists are lost on upgrade.
 */
package com.torletro.playlist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class PlaylistDatabase extends SQLiteOpenHelper {
    public PlaylistDatabase(final Context context) {
        super(context, "playlists.db", null, 2);
    }

    @Override
    public final void onCreate(final SQLiteDatabase db) {
        // COLLATE NOCASE makes comparisons on name case-insensitive, so "Mix" and "mix" match in
        // lookups.
        db.execSQL("CREATE TABLE " +
                   "playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, date_added INTEGER, date_modified INTEGER, "+
                   "Category INTEGER, " +
                   "name TEXT NOT NULL COLLATE NOCASE);");
        // playlist_id refers to playlists._id only through the code that inserts it; no foreign
        // key is declared.
        db.execSQL("CREATE TABLE " +
                   "media_playlists_map " +
                   "(_id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER NOT NULL, " +
                   "playlist_id INTEGER NOT NULL, type INTEGER, play_order INTEGER NOT NULL);");
    }

    @Override
    public final void onUpgrade(final SQLiteDatabase db, int oldV, final int newV) {
        db.execSQL("DROP TABLE IF EXISTS playlists");
        db.execSQL("DROP TABLE IF EXISTS media_playlists_map");
        onCreate(db);
    }
}
