/*
 * A Room entity for one cluster, holding its display name, avatar path, photo count and score;
 * refreshPhotoCount recomputes the count from the face table.
 */
package com.torletro.face.database.model;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;

import com.torletro.face.database.DatabaseHolder;

/**
 * One face cluster (a person), table ct. type is the avatar file path and score the face area
 * the avatar was cut from.
 */
@Entity(tableName = "ct")
public class Person {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public long personId;

    @ColumnInfo(name = "tp")
    public String type;

    @ColumnInfo(name = "pn")
    public int photoCount;

    @ColumnInfo(name = "na")
    public String name;

    @ColumnInfo(name = "tbs")
    public float score;

    public Person() {
    }

    @Ignore
    public Person(String name, String avatarPath, long score) {
        this.name = name;
        this.type = avatarPath;
        this.score = score;
    }

    /**
     * Recounts the distinct photos that hold a face of this cluster.
     */
    public void refreshPhotoCount() {
        // Runs a database query and needs personId to be the stored id already; the count is set
        // only on this object and is not written back.
        photoCount = DatabaseHolder.getInstance().faceDao().getDistinctPathsByClusterId(personId).size();
    }
}
