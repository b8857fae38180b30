package com.torletro.face.database;

import android.arch.b.b.f;

import com.torletro.face.database.dao.ClusterDao;
import com.torletro.face.database.dao.FaceDao;
import com.torletro.face.database.dao.SceneDao;
import com.torletro.face.database.dao.TagMapDao;

/**
 * Room database base class; the four abstract accessors are generated in AppDatabase_Impl.
 */
public abstract class AppDatabase extends f {

    public abstract FaceDao faceDao();
    public abstract ClusterDao categoryDao();
    public abstract SceneDao scannedDao();
    public abstract TagMapDao teamDao();

    /**
     * Empty callback passed to the builder, so no extra open or create hooks run.
     */
    public static final android.arch.b.b.a.a_2 CALLBACK = new android.arch.b.b.a.a_2() {};

}
