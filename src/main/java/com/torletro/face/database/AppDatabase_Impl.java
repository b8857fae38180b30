package com.torletro.face.database;

import android.arch.b.b.d;
import android.content.Context;
import android.util.Log;

import com.torletro.face.database.dao.ClusterDao;
import com.torletro.face.database.dao.ClusterDaoImpl;
import com.torletro.face.database.dao.FaceDao;
import com.torletro.face.database.dao.FaceDaoImpl;
import com.torletro.face.database.dao.SceneDao;
import com.torletro.face.database.dao.SceneDaoImpl;
import com.torletro.face.database.dao.TagMapDao;
import com.torletro.face.database.dao.TagMapDaoImpl;

import java.util.HashMap;
import java.util.HashSet;

public class AppDatabase_Impl extends AppDatabase {
    private volatile ClusterDao categoryDaoInstance;
    private volatile FaceDao faceDaoInstance;
    private volatile SceneDao scannedDaoInstance;
    private volatile TagMapDao teamDaoInstance;

    @Override
    public final android.arch.b.a.c_2 b(android.arch.b.b.a_2 configuration) {
        // The two hash strings passed below must match the one written into room_master_table,
        // otherwise the stored schema is seen as changed.
        android.arch.b.b.h openHelperCallback = new android.arch.b.b.h(configuration, new android.arch.b.b.h.a_2() {
            @Override
            public final void b(android.arch.b.a.b_2 supportSQLiteDatabase) {
                // Creates every table on first open; IF NOT EXISTS keeps a rerun from failing on
                // tables that already exist.
                supportSQLiteDatabase.c("CREATE TABLE IF NOT EXISTS `ft` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ve` TEXT, `ci` INTEGER NOT NULL, `pp` TEXT, `cr` TEXT, `cf` REAL NOT NULL)");
                supportSQLiteDatabase.c("CREATE TABLE IF NOT EXISTS `ct` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tp` TEXT, `pn` INTEGER NOT NULL, `na` TEXT, `tbs` REAL NOT NULL)");
                supportSQLiteDatabase.c("CREATE TABLE IF NOT EXISTS `sc` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ps` TEXT)");
                supportSQLiteDatabase.c("CREATE TABLE IF NOT EXISTS `tm` (`cid` INTEGER NOT NULL, `tid` INTEGER NOT NULL, PRIMARY KEY(`cid`))");
                supportSQLiteDatabase.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 records the schema identity hash that later opens compare against.
                supportSQLiteDatabase.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"0898d898f3207288153c2f61504bcf3f\")");
            }

            @Override
            public final void a(android.arch.b.a.b_2 supportSQLiteDatabase) {
                // Drops every table so a destructive rebuild can recreate them through the create
                // step.
                supportSQLiteDatabase.c("DROP TABLE IF EXISTS `ft`");
                supportSQLiteDatabase.c("DROP TABLE IF EXISTS `ct`");
                supportSQLiteDatabase.c("DROP TABLE IF EXISTS `sc`");
                supportSQLiteDatabase.c("DROP TABLE IF EXISTS `tm`");
            }

            @Override
            public final void a() {
                if (AppDatabase_Impl.this.e_3 != null) {
                    int size = AppDatabase_Impl.this.e_3.size();
                    for (int i = 0; i < size; i++) {
                        AppDatabase_Impl.this.e_3.get(i);
                    }
                }
            }

            @Override
            public final void c(android.arch.b.a.b_2 supportSQLiteDatabase) {
                // The opened handle must be stored before the tracker is set up, since later work
                // reads it.
                AppDatabase_Impl.this.a = supportSQLiteDatabase;
                initInvalidationTracker(AppDatabase_Impl.this, supportSQLiteDatabase);
                if (AppDatabase_Impl.this.e_3 != null) {
                    int size = AppDatabase_Impl.this.e_3.size();
                    for (int i = 0; i < size; i++) {
                        AppDatabase_Impl.this.e_3.get(i);
                    }
                }
            }

            @Override
            public final void d(android.arch.b.a.b_2 supportSQLiteDatabase) {
                // Checks each table after open against the expected columns, types, NOT NULL flags
                // and key positions; any difference throws instead of running on a mismatched
                // schema.
                HashMap hashMap = new HashMap(6);
                // In these entries the boolean is NOT NULL and the last number is the primary key
                // position, with 0 meaning not part of the key.
                hashMap.put("id", new android.arch.b.b.b.a_2.a_3("id", "INTEGER", true, 1));
                hashMap.put("ve", new android.arch.b.b.b.a_2.a_3("ve", "TEXT", false, 0));
                hashMap.put("ci", new android.arch.b.b.b.a_2.a_3("ci", "INTEGER", true, 0));
                hashMap.put("pp", new android.arch.b.b.b.a_2.a_3("pp", "TEXT", false, 0));
                hashMap.put("cr", new android.arch.b.b.b.a_2.a_3("cr", "TEXT", false, 0));
                hashMap.put("cf", new android.arch.b.b.b.a_2.a_3("cf", "REAL", true, 0));
                android.arch.b.b.b.a_2 tableInfo = new android.arch.b.b.b.a_2("ft", hashMap, new HashSet(0), new HashSet(0));
                android.arch.b.b.b.a_2 existing = android.arch.b.b.b.a_2.a(supportSQLiteDatabase, "ft");
                if (!tableInfo.equals(existing)) {
                    throw new IllegalStateException("Migration didn't properly handle ft(com.torletro.face.database.entity.FaceEntity).\n Expected:\n" + tableInfo + "\n Found:\n" + existing);
                }
                HashMap hashMap2 = new HashMap(5);
                hashMap2.put("id", new android.arch.b.b.b.a_2.a_3("id", "INTEGER", true, 1));
                hashMap2.put("tp", new android.arch.b.b.b.a_2.a_3("tp", "TEXT", false, 0));
                hashMap2.put("pn", new android.arch.b.b.b.a_2.a_3("pn", "INTEGER", true, 0));
                hashMap2.put("na", new android.arch.b.b.b.a_2.a_3("na", "TEXT", false, 0));
                hashMap2.put("tbs", new android.arch.b.b.b.a_2.a_3("tbs", "REAL", true, 0));
                android.arch.b.b.b.a_2 tableInfo2 = new android.arch.b.b.b.a_2("ct", hashMap2, new HashSet(0), new HashSet(0));
                android.arch.b.b.b.a_2 existing2 = android.arch.b.b.b.a_2.a(supportSQLiteDatabase, "ct");
                if (!tableInfo2.equals(existing2)) {
                    throw new IllegalStateException("Migration didn't properly handle ct(com.torletro.face.database.entity.Category).\n Expected:\n" + tableInfo2 + "\n Found:\n" + existing2);
                }
                HashMap hashMap3 = new HashMap(2);
                hashMap3.put("id", new android.arch.b.b.b.a_2.a_3("id", "INTEGER", true, 1));
                hashMap3.put("ps", new android.arch.b.b.b.a_2.a_3("ps", "TEXT", false, 0));
                android.arch.b.b.b.a_2 tableInfo3 = new android.arch.b.b.b.a_2("sc", hashMap3, new HashSet(0), new HashSet(0));
                android.arch.b.b.b.a_2 existing3 = android.arch.b.b.b.a_2.a(supportSQLiteDatabase, "sc");
                if (!tableInfo3.equals(existing3)) {
                    throw new IllegalStateException("Migration didn't properly handle sc(com.torletro.face.database.entity.Scanned).\n Expected:\n" + tableInfo3 + "\n Found:\n" + existing3);
                }
                HashMap hashMap4 = new HashMap(2);
                // Here cid alone is the key, so each cid maps to at most one tid.
                hashMap4.put("cid", new android.arch.b.b.b.a_2.a_3("cid", "INTEGER", true, 1));
                hashMap4.put("tid", new android.arch.b.b.b.a_2.a_3("tid", "INTEGER", true, 0));
                android.arch.b.b.b.a_2 tableInfo4 = new android.arch.b.b.b.a_2("tm", hashMap4, new HashSet(0), new HashSet(0));
                android.arch.b.b.b.a_2 existing4 = android.arch.b.b.b.a_2.a(supportSQLiteDatabase, "tm");
                if (!tableInfo4.equals(existing4)) {
                    throw new IllegalStateException("Migration didn't properly handle tm(com.torletro.face.database.entity.Team).\n Expected:\n" + tableInfo4 + "\n Found:\n" + existing4);
                }
            }
        }, "0898d898f3207288153c2f61504bcf3f", "dd3b1cb9ce3c0fbc4e66db9e5e673681");
        Context context = configuration.b;
        android.arch.b.a.c_2.b_2.a_2 configBuilder = new android.arch.b.a.c_2.b_2.a_2(context);
        configBuilder.b = configuration.c;
        configBuilder.c = openHelperCallback;
        // Both checks come before the config is built, so a missing callback or context fails here
        // rather than later.
        if (configBuilder.c == null) {
            throw new IllegalArgumentException("Must set a callback to create the configuration.");
        }
        if (configBuilder.a == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        android.arch.b.a.c_2.b_2 openHelperConfig = new android.arch.b.a.c_2.b_2(configBuilder.a, configBuilder.b, configBuilder.c);
        return configuration.a.a(openHelperConfig);
    }

    @Override
    public final d a() {
        // Tables watched for changes; the order must match the table ids the tracker records.
        return new d(this, new String[]{"ft", "ct", "sc", "tm"});
    }

    @Override
    public final FaceDao faceDao() {
        FaceDao dao;
        // Double-checked lazy creation: the volatile field allows a lock-free fast path, and the
        // lock ensures only one DAO instance per database.
        if (this.faceDaoInstance != null) {
            return this.faceDaoInstance;
        }
        synchronized (this) {
            if (this.faceDaoInstance == null) {
                this.faceDaoInstance = new FaceDaoImpl(this);
            }
            dao = this.faceDaoInstance;
        }
        return dao;
    }

    @Override
    public final ClusterDao categoryDao() {
        ClusterDao dao;
        if (this.categoryDaoInstance != null) {
            return this.categoryDaoInstance;
        }
        synchronized (this) {
            if (this.categoryDaoInstance == null) {
                this.categoryDaoInstance = new ClusterDaoImpl(this);
            }
            dao = this.categoryDaoInstance;
        }
        return dao;
    }

    @Override
    public final SceneDao scannedDao() {
        SceneDao dao;
        if (this.scannedDaoInstance != null) {
            return this.scannedDaoInstance;
        }
        synchronized (this) {
            if (this.scannedDaoInstance == null) {
                this.scannedDaoInstance = new SceneDaoImpl(this);
            }
            dao = this.scannedDaoInstance;
        }
        return dao;
    }

    @Override
    public final TagMapDao teamDao() {
        TagMapDao dao;
        if (this.teamDaoInstance != null) {
            return this.teamDaoInstance;
        }
        synchronized (this) {
            if (this.teamDaoInstance == null) {
                this.teamDaoInstance = new TagMapDaoImpl(this);
            }
            dao = this.teamDaoInstance;
        }
        return dao;
    }

    // 初始化 invalidation tracker 所需的暫存表, 每個 tracker 只做一次
    static void initInvalidationTracker(AppDatabase_Impl impl, android.arch.b.a.b_2 database) {
        d tracker = impl.c;
        synchronized (tracker) {
            // A second call logs and returns, so the temp table is never created twice.
            if (tracker.d_3) {
                Log.e("ROOM", "Invalidation tracker is initialized twice :/.");
                return;
            }
            // The setup statements run inside one transaction and the finally always ends it;
            // without the success mark the transaction is rolled back.
            database.a();
            try {
                database.c("PRAGMA temp_store = MEMORY;");
                database.c("PRAGMA recursive_triggers='ON';");
                // In-memory temp log of changes per table; AUTOINCREMENT version gives each change
                // an increasing order.
                database.c("CREATE TEMP TABLE room_table_modification_log(version INTEGER PRIMARY KEY AUTOINCREMENT, table_id INTEGER)");
                database.c();
            } finally {
                database.b();
            }
            tracker.a(database);
            // Cleanup keeps only the newest version for each table_id, so the log does not keep
            // growing.
            tracker.e = database.a("DELETE FROM room_table_modification_log WHERE version NOT IN( SELECT MAX(version) FROM room_table_modification_log GROUP BY table_id)");
            // Marked only after setup completes; an exception above leaves it unset and a later
            // call can try again.
            tracker.d_3 = true;
            return;
        }
    }
}
