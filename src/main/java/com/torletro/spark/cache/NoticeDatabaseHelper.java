package com.torletro.spark.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public final class NoticeDatabaseHelper extends SQLiteOpenHelper {

	public NoticeDatabaseHelper(Context context) {
		// calls the super constructor, requesting the default cursor factory.
		super(context, "pmp.notice.sqlite", null, 65538);
	}

	/**
	 * Called after the database connection is being configured and after the
	 * database schema has been created, upgraded or downgraded as necessary. If
	 * the database connection must be configured in some way before the schema
	 * is created or upgraded, the onConfigure method must be overridden.
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		Log.i("database.DatabaseOpenHelper",
		        "Open database");
		super.onOpen(db);
		db.rawQuery("PRAGMA synchronous = OFF;", null).close();
		db.rawQuery("PRAGMA journal_mode = MEMORY;", null).close();
		db.rawQuery("PRAGMA temp_store = MEMORY;", null).close();
		db.rawQuery("PRAGMA cache_size = 20000;", null).close();
	}

	/**
	 * Called when the database is created for the first time. This is where the
	 * creation of tables and the initial population of the tables should
	 * happen.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// All four tables are created in one transaction; if a statement throws, the exception is
		// only logged, setTransactionSuccessful is skipped, and endTransaction rolls every table
		// back.
		db.beginTransaction();
		try {
			Log.i("database.DatabaseOpenHelper",
			        "creating schema");

			db
			        .execSQL("CREATE TABLE TemplateMetadataCache (_id INTEGER PRIMARY KEY AUTOINCREMENT"
			                + ",Tid BIGINT"
			                + ",JsonString TEXT"
			                + ",IsNew INT"
			                + ");");

			db
			        .execSQL("CREATE TABLE NoticeCache (_id INTEGER PRIMARY KEY AUTOINCREMENT"
			                + ",Nindex BIGINT"
			                + ",JsonString TEXT"
			                + ");");

			// The TemplateFileInfo schema comes from CacheContract rather than being written
			// inline; the drop in onDowngrade names that table directly.
			db.execSQL(CacheContract.TemplateFileInfo.createStatement());

			db
			        .execSQL("CREATE TABLE CategoryMetadata (_id INTEGER PRIMARY KEY AUTOINCREMENT"
			                + ",Cid BIGINT"
			                + ",JsonString TEXT"
			                + ");");

			db.setTransactionSuccessful();
		}
		catch (Exception e) {
			Log.e("database.DatabaseOpenHelper",
			        "Exception: " + e.getMessage());
		}
		finally {
			Log.i("database.DatabaseOpenHelper",
			        "end transaction");
			db.endTransaction();
		}
	}

	/**
	 * Called when the database needs to be downgraded. This method executes
	 * within a transaction. If an exception is thrown, all changes will
	 * automatically be rolled back.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.e("database.DatabaseOpenHelper",
		        "Downgrading database from version " + oldVersion + " to "
		                + newVersion + ", which will destroy all old data");
		// IF EXISTS lets the drops run even when some tables are missing, and onCreate then
		// rebuilds all four empty.
		db.execSQL("DROP TABLE IF EXISTS TemplateMetadataCache");
		db.execSQL("DROP TABLE IF EXISTS NoticeCache");
		db.execSQL("DROP TABLE IF EXISTS TemplateFileInfo");
		db.execSQL("DROP TABLE IF EXISTS CategoryMetadata");
		Log.e("database.DatabaseOpenHelper",
		        "Downgrading done.");
		onCreate(db);
	}

	/**
	 * Called when the database needs to be upgraded. The implementation should
	 * use this method to drop tables, add tables, or do anything else it needs
	 * to upgrade to the new schema version. This method executes within a
	 * transaction. If an exception is thrown, all changes will automatically be
	 * rolled back.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("database.DatabaseOpenHelper",
		        "Upgrading database from version " + oldVersion + " to "
		                + newVersion + ", which will destroy all old data");

		// This runs for any older version, and it clears only these two tables.
		db.execSQL("DROP TABLE IF EXISTS NoticeCache");
		db.execSQL("DROP TABLE IF EXISTS CategoryMetadata");
		Log.w("database.DatabaseOpenHelper",
		        "Upgrading done.");

		// create tables
		db
		        .execSQL("CREATE TABLE NoticeCache (_id INTEGER PRIMARY KEY AUTOINCREMENT"
		                + ",Nindex BIGINT"
		                + ",JsonString TEXT"
		                + ");");
		db
		        .execSQL("CREATE TABLE CategoryMetadata (_id INTEGER PRIMARY KEY AUTOINCREMENT"
		                + ",Cid BIGINT"
		                + ",JsonString TEXT"
		                + ");");
	}
}
