/*
 * Declares the Room database with its four DAO accessors; Room's builder loads the
 * AppDatabase_Impl subclass, which supplies them.
 */
package com.torletro.face.database;

import android.arch.persistence.room.RoomDatabase;

import com.torletro.face.database.dao.ClusterDao;
import com.torletro.face.database.dao.FaceDao;
import com.torletro.face.database.dao.SceneDao;
import com.torletro.face.database.dao.TagMapDao;

public abstract class AppDatabase extends RoomDatabase {

    public abstract FaceDao faceDao();
    public abstract ClusterDao clusterDao();
    public abstract SceneDao sceneDao();
    public abstract TagMapDao tagMapDao();

    /**
     * The callback overrides nothing, so registering it adds no work on create or open.
     */
    public static final RoomDatabase.Callback CALLBACK = new RoomDatabase.Callback() {};

}
