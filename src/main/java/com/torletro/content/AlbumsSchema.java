/*
 * Creates the albums table in a single patch numbered 1, and seeds its sqlite_sequence entry so
 * that automatically assigned album_id values start above 1048576.
 */
package com.torletro.content;

import android.database.sqlite.SQLiteDatabase;

import com.torletro.mediacloud.cache.SchemaPatch;
import com.torletro.mediacloud.cache.SchemaUpgrader;

public class AlbumsSchema extends SchemaUpgrader {
	@SuppressWarnings("unused")
	private static final String TAG = "a";
	
	public AlbumsSchema() {
		super("albums", 1, 1);
		addPatch(new SchemaPatch(1) {
			@Override
			public void apply(SQLiteDatabase db) {
				StringBuilder sbSql = new StringBuilder();
				sbSql.append("CREATE TABLE albums (");
				sbSql.append("album_id INTEGER PRIMARY KEY AUTOINCREMENT,");
				sbSql.append("album TEXT );");
				db.execSQL(sbSql.toString());
				
				sbSql = new StringBuilder();
				// With AUTOINCREMENT the next id is seq plus one, so the first album gets 1048577;
				// sqlite_sequence exists only after an AUTOINCREMENT table such as this one has
				// been created.
				sbSql.append("INSERT INTO sqlite_sequence (name, seq) values ('albums', ");
				sbSql.append(1048576);
				sbSql.append(");");
				db.execSQL(sbSql.toString());
			}
		});
	}
}
