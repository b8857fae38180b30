/*
 * A plain result holder with no table of its own; not a Room entity.
 */
package com.torletro.face.database.model;

import java.util.List;

/**
 * Id, photo path and bounding box (feature = l,t,r,b) of one face, from FaceDao.getSummariesByTagId.
 */
public class FaceSample {
    public long faceId;
    public String path;
    public List<Float> feature;
}
