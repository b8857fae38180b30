/*
 * Keeps the upload history in a SQLite table keyed by user id and path, so each path is stored
 * once per user and path matching ignores case.
 */
package com.torletro.spark.upload;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class UploadHistoryDb extends SQLiteOpenHelper {
    
    /**
     * Opened during construction, after the super constructor has set the file name; on the first
     * run this calls onCreate.
     */
    SQLiteDatabase database = getWritableDatabase();
    
    protected UploadHistoryDb(Context context) {
        super(context, "autoupload.db", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase sqlitedatabase) {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("CREATE TABLE history (userId INTEGER NOT NULL, path TEXT NOT NULL COLLATE NOCASE, PRIMARY KEY (userId, path) ); ");
        sqlitedatabase.execSQL(stringbuffer.toString());
    }

    @Override
    public final void onUpgrade(SQLiteDatabase sqlitedatabase, int i, int j) {
    	StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("DROP TABLE IF EXISTS history"); 
        sqlitedatabase.execSQL(stringbuffer.toString());
        onCreate(sqlitedatabase);
    }
    
    @Override
    public final void close() {
    	super.close();
    	database = null;
    }


}
