/*
 * Provides lazily created, process-wide singletons, each built under the class lock on first
 * request. They are the open helper on the App instance, separately cached readable and writable
 * database handles from that helper, and one NoticeDatabase. Later calls return the same objects.
 */
package com.torletro.spark.cache;

import android.database.sqlite.SQLiteDatabase;

import com.torletro.huf4android.App;

public final class NoticeDatabases {

	private static NoticeDatabaseHelper helper = null;
	private static SQLiteDatabase readDb = null;
	private static SQLiteDatabase writeDb = null;
	private static NoticeDatabase noticeData = null;
	final public static String VERSION = "1";

	private static synchronized NoticeDatabaseHelper getHelper() {
		if (helper == null) {
			App app = App.getInstance();
			helper = new NoticeDatabaseHelper(app);
		}
		return helper;
	}

	public static synchronized SQLiteDatabase getReadableDb() {
		if (readDb == null) {
			readDb = getHelper().getReadableDatabase();
		}
		return readDb;
	}

	public static synchronized SQLiteDatabase getWritableDb() {
		if (writeDb == null) {
			writeDb = getHelper().getWritableDatabase();
		}
		return writeDb;
	}

	public static synchronized NoticeDatabase getNoticeData() {
		if (noticeData == null) {
			noticeData = new NoticeDatabase();
		}
		return noticeData;
	}
}
