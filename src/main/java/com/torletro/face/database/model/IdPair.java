/*
 * A Room entity with one row per cluster, mapping that cluster to a tag.
 */
package com.torletro.face.database.model;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;

/**
 * Cluster to tag link, table tm: firstId is the cluster id (cid), secondId the tag id (tid).
 */
@Entity(tableName = "tm")
public class IdPair {
    /**
     * cid alone is the key, so each cluster can link to only one tag.
     */
    @PrimaryKey
    @ColumnInfo(name = "cid")
    public long firstId;

    @ColumnInfo(name = "tid")
    public long secondId;

    public IdPair() {
    }

    @Ignore
    public IdPair(long firstId, long secondId) {
        this.firstId = firstId;
        this.secondId = secondId;
    }
}
