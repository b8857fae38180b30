/*
 * Builds the files table of media metadata through two patches. Patch 1 creates the table, four
 * indexes and three views that split the rows by media_type, and patch 3 adds the is_new column.
 * retainKnownColumns trims a ContentValues down to a fixed set of column names, in place, before
 * its values are written.
 */
package com.torletro.content;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.torletro.mediacloud.cache.SchemaPatch;
import com.torletro.mediacloud.cache.SchemaUpgrader;

import java.util.Iterator;

public class FilesSchema extends SchemaUpgrader {
	@SuppressWarnings("unused")
	private static final String TAG = "d";

	public FilesSchema() {
		super("files", 1, 3);
		addPatch(new SchemaPatch(1) {
			@Override
			public void apply(SQLiteDatabase db) {
				StringBuilder sbSql = new StringBuilder();
				sbSql.append("CREATE TABLE files (");
				sbSql.append("_id INTEGER PRIMARY KEY,");
				// Paths are unique regardless of case, so a second row whose path differs from an
				// existing one only by letter case violates the constraint.
				sbSql.append("_data TEXT UNIQUE COLLATE NOCASE,");
				sbSql.append("_size INTEGER,");
				sbSql.append("parent INTEGER,");
				sbSql.append("date_added INTEGER,");
				sbSql.append("date_modified INTEGER,");
				sbSql.append("mime_type TEXT,");
				sbSql.append("title TEXT,");
				sbSql.append("description TEXT,");
				sbSql.append("_display_name TEXT,");
				sbSql.append("orientation INTEGER,");
				sbSql.append("datetaken INTEGER,");
				sbSql.append("bucket_id INTEGER,");
				sbSql.append("bucket_display_name TEXT,");
				sbSql.append("artist_id");
				sbSql.append(" INTEGER,");
				sbSql.append("album_id album_id,");
				sbSql.append("track INTEGER,");
				// Inserting a year of 0 fails this constraint; a NULL year passes, because a CHECK
				// that evaluates to NULL does not fail.
				sbSql.append("year INTEGER CHECK(year!=0),");
				sbSql.append("is_music INTEGER,");
				sbSql.append("album_artist TEXT,");
				sbSql.append("duration INTEGER,");
				sbSql.append("artist TEXT,");
				sbSql.append("album TEXT,");
				sbSql.append("resolution TEXT,");
				sbSql.append("media_type INTEGER,");
				sbSql.append("storage_id INTEGER,");
				sbSql.append("width INTEGER,");
				sbSql.append("height INTEGER,");
				sbSql.append("extend_code INTEGER,");
				sbSql.append("file_ext");
				sbSql.append(" TEXT,");
				sbSql.append("previous_play INTEGER,");
				sbSql.append("play_position INTEGER,");
				sbSql.append("codec_mime TEXT,");
				sbSql.append("spherical_type INTEGER,");
				sbSql.append("audio_codec TEXT,");
				sbSql.append("bit_rate INTEGER,");
				sbSql.append("channels INTEGER,");
				sbSql.append("sample_format TEXT,");
				sbSql.append("sample_rate INTEGER,");
				sbSql.append("streams INTEGER,");
				sbSql.append("subtitle_codec TEXT,");
				sbSql.append("video_codec TEXT );");
				db.execSQL(sbSql.toString());

				db.execSQL("CREATE INDEX media_type_index ON files(media_type);");
				db.execSQL("CREATE INDEX parent_index ON files(parent);");
				db.execSQL("CREATE INDEX path_index ON files(_data);");
				db.execSQL("CREATE INDEX ext_index ON files(file_ext);");

				StringBuilder sbSql_audio = new StringBuilder();
				// media_type 1 rows make up the image view, 2 the audio view and 3 the video view;
				// ScanProgress uses the same three codes, and MediaDbChecker treats 2 as audio.
				sbSql_audio.append("CREATE VIEW image AS SELECT * FROM files WHERE media_type=1;");
				db.execSQL(sbSql_audio.toString());

				StringBuilder sbSql_video = new StringBuilder();
				sbSql_video.append("CREATE VIEW audio AS SELECT * FROM files WHERE media_type=2;");
				db.execSQL(sbSql_video.toString());

				StringBuilder sbSql_playlist = new StringBuilder();
				sbSql_playlist.append("CREATE VIEW video AS SELECT * FROM files WHERE media_type=3;");
				db.execSQL(sbSql_playlist.toString());
			}
		});

		// version 3 adds the is_new column
		addPatch(new SchemaPatch(3) {
			@Override
			public void apply(SQLiteDatabase db) {
				StringBuilder sbSql = new StringBuilder();
				// Rows already present get is_new 0; running this statement on a table that
				// already has is_new raises an SQLiteException.
				sbSql.append("ALTER TABLE files ADD COLUMN is_new Integer DEFAULT 0 ");
				db.execSQL(sbSql.toString());
			}
		});
	}

	/**
	 * A null argument returns false; otherwise the result is true and the map is edited in place,
	 * each key outside the list being removed through the key-set iterator: {title, foo} keeps
	 * only title. Matching is case-sensitive, so "Title" is removed.
	 */
	public static boolean retainKnownColumns(ContentValues v) {
		boolean isOk = true;

		if (v == null) {
			return false;
		}

		for (Iterator<String> iter = v.keySet().iterator(); iter.hasNext();) {
			boolean skip = false;
			switch (iter.next()) {
			case "_id":
			case "_count":
			case "_data":
			case "storage_id":
			case "parent":
			case "media_type":
			case "title":
			case "_size":
			case "_display_name":
			case "date_added":
			case "date_modified":
			case "mime_type":
			case "width":
			case "height":
			case "bucket_id":
			case "bucket_display_name":
			case "datetaken":
			case "orientation":
			case "description":
			case "duration":
			case "artist_id":
			case "artist":
			case "album_artist":
			case "album_id":
			case "album":
			case "track":
			case "year":
			case "is_music":
			case "resolution":
			case "extend_code":
			case "file_ext":
			case "previous_play":
			case "play_position":
			case "codec_mime":
			case "spherical_type":
			case "is_new":
			case "audio_codec":
			case "bit_rate":
			case "channels":
			case "sample_format":
			case "sample_rate":
			case "streams":
			case "subtitle_codec":
			case "video_codec":
				// Here skip being true means keep the key; only a key that matches no case reaches
				// the removal below.
				skip = true;
				break;
			}
			if (!skip) {
				iter.remove();
			}
		}
		return isOk;
	}
}
