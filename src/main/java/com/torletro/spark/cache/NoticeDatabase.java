/*
 * Reads and writes notices as JSON text in the NoticeCache table, one row per list index, through
 * the writable database that NoticeDatabases hands out when the object is built. A put deletes
 * before it inserts, so these methods leave at most one row per index. A get turns the stored JSON
 * back into a NoticeItem.
 */
package com.torletro.spark.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONObject;

/**
 * The notice cache: each notice's JSON kept in table NoticeCache under its list index (Nindex).
 */
public final class NoticeDatabase {
	private static final String TAG = "NoticeDatabase";

	public final SQLiteDatabase database = NoticeDatabases.getWritableDb();

	/**
	 * The cached notice at the index, or null when none is cached or it cannot be read.
	 */
	public final NoticeItem getNoticeItem(int index) {
		Cursor c = database.query("NoticeCache", new String[]{"JsonString"}, "Nindex = ?",
				new String[]{String.valueOf(index)}, null, null, null);
		try {
			if (c.moveToFirst()) {
				return new NoticeItem(new JSONObject(c.getString(0)));
			}
		} catch (Exception e) {
			Log.w(TAG, "getNoticeItem " + index, e);
		} finally {
			// The cursor is closed on every path, including the early return and a JSON parse
			// failure.
			c.close();
		}
		return null;
	}

	/**
	 * Stores the notice at the index, replacing what was there; a null item only clears the index.
	 */
	public final void putNoticeItem(int index, NoticeItem item) {
		String[] args = new String[]{String.valueOf(index)};
		database.delete("NoticeCache", "Nindex = ?", args);
		if (item == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("Nindex", index);
		values.put("JsonString", item.json.toString());
		database.insert("NoticeCache", null, values);
	}
}
