/*
 * A Room entity that lists scanned photos by path, one row each.
 */
package com.torletro.face.database.model;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * A scanned photo, table sc: label is the photo path.
 */
@Entity(tableName = "sc")
public class NamedId {
    /**
     * Stays 0 until the row is inserted; the database assigns it.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public long id;

    @ColumnInfo(name = "ps")
    public String label;
}
