/*
 * Declares the storage operations for DetectedFace records: insert, delete, update and wipe, plus
 * reads of all faces, faces with a cluster, one face by id, faces by path or cluster, a cluster's
 * distinct paths, and FaceSample rows by tag.
 */
package com.torletro.face.database.dao;

import com.torletro.face.database.model.DetectedFace;
import com.torletro.face.database.model.FaceSample;

import java.util.List;

public interface FaceDao {
    long insert(DetectedFace item);

    void delete(DetectedFace item);

    void update(DetectedFace item);

    void deleteAll();

    List<String> getDistinctPathsByClusterId(long clusterId);

    List<FaceSample> getSummariesByTagId(long tagId);

    List<DetectedFace> getAll();
    List<DetectedFace> getAllClustered();
    DetectedFace getById(long id);

    List<DetectedFace> getByPath(String path);

    List<DetectedFace> getByClusterId(long clusterId);
}
