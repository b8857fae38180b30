/*
 * Creates the artists table in a single patch numbered 1, and seeds its sqlite_sequence entry so
 * that automatically assigned artist_id values start above 1048576.
 */
package com.torletro.content;

import android.database.sqlite.SQLiteDatabase;

import com.torletro.mediacloud.cache.SchemaPatch;
import com.torletro.mediacloud.cache.SchemaUpgrader;

public class ArtistsSchema extends SchemaUpgrader {
	@SuppressWarnings("unused")
	private static final String TAG = "b";
	
	public ArtistsSchema() {
		super("artists", 1, 1);
		addPatch(new SchemaPatch(1) {
			@Override
			public void apply(SQLiteDatabase db) {
				StringBuilder sbSql = new StringBuilder();
				sbSql.append("CREATE TABLE artists (");
				sbSql.append("artist_id INTEGER PRIMARY KEY AUTOINCREMENT,");
				sbSql.append("artist TEXT );");
				db.execSQL(sbSql.toString());
				
				sbSql = new StringBuilder();
				// With AUTOINCREMENT the next id is seq plus one, so the first artist gets
				// 1048577; the insert has to follow CREATE TABLE, which brings sqlite_sequence
				// into being.
				sbSql.append("INSERT INTO sqlite_sequence (name, seq) values ('artists', ");
				sbSql.append(1048576);
				sbSql.append(");");
				db.execSQL(sbSql.toString());
			}
		});
	}
}
