/*
 * Creates the scan_info table in a single patch numbered 1: an integer key plus one integer column
 * for each progress kind, named as ScanProgress.ProgressType.tableNameFor returns them, with
 * unknown_progress for any other key.
 */
package com.torletro.content;

import android.database.sqlite.SQLiteDatabase;

import com.torletro.mediacloud.cache.SchemaPatch;
import com.torletro.mediacloud.cache.SchemaUpgrader;

public class ScanInfoSchema extends SchemaUpgrader {
	@SuppressWarnings("unused")
	private static final String TAG = "h";
	
	public ScanInfoSchema() {
		super("scan_info", 1, 1);
		addPatch(new SchemaPatch(1) {
			@Override
			public void apply(SQLiteDatabase db) {
				StringBuilder sbSql = new StringBuilder();
				sbSql.append("CREATE TABLE scan_info (");
				// An INTEGER PRIMARY KEY column is SQLite's rowid, so an insert without _id gets
				// the next free value.
				sbSql.append("_id INTEGER PRIMARY KEY,");
				sbSql.append("unknown_progress INTEGER,");
				sbSql.append("image_progress INTEGER,");
				sbSql.append("audio_progress INTEGER,");
				sbSql.append("video_progress INTEGER,");
				sbSql.append("image_ext_progress INTEGER,");
				sbSql.append("audio_ext_progress INTEGER,");
				sbSql.append("video_ext_progress INTEGER );");
				db.execSQL(sbSql.toString());
			}
		});
	}
}
