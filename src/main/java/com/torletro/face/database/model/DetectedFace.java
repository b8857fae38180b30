/*
 * A Room entity for one detected face, holding the photo it came from, its cluster, its detection
 * confidence and two float lists.
 */
package com.torletro.face.database.model;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

/**
 * One detected face, table ft. box holds the feature vector (ve) and landmarks the bounding box
 * l,t,r,b (cr); FaceDaoImpl stores both as comma-joined text.
 */
@Entity(tableName = "ft")
public class DetectedFace {
    /**
     * Stays 0 until the row is inserted; autoGenerate lets the database assign the id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public long faceId;

    @ColumnInfo(name = "ve")
    public List<Float> box = new ArrayList<>();

    @ColumnInfo(name = "ci")
    public long clusterId;

    @ColumnInfo(name = "pp")
    public String photoPath;

    @ColumnInfo(name = "cr")
    public List<Float> landmarks = new ArrayList<>();

    @ColumnInfo(name = "cf")
    public float confidence;

    public DetectedFace() {
    }

    @Ignore
    public DetectedFace(List<Float> feature, long clusterId, String photoPath, List<Float> rect, float confidence) {
        // The lists are kept as passed, so a null here replaces the empty-list default.
        this.box = feature;
        this.clusterId = clusterId;
        this.photoPath = photoPath;
        this.landmarks = rect;
        this.confidence = confidence;
    }
}
