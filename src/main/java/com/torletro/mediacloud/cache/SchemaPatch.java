/*
 * Pairs a schema version number with an apply step that changes the database.
 */
package com.torletro.mediacloud.cache;

import android.database.sqlite.SQLiteDatabase;

public abstract class SchemaPatch {

    final int version;

    public SchemaPatch(int version) {
        this.version = version;
    }

    protected abstract void apply(SQLiteDatabase db);
}
