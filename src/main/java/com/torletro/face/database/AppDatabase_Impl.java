/*
 * Implements the Room database over four tables: ft, ct, sc and tm. createOpenHelper wires a
 * RoomOpenHelper delegate. The delegate creates or drops the tables and forwards create and open
 * events to registered callbacks. It also starts the invalidation tracker on open, and after a
 * migration checks each table's real schema against the expected columns. Each DAO accessor builds
 * its implementation once and returns that same object afterwards, and clearAllTables empties
 * every table in one transaction. The tracker's table list, the CREATE statements and the
 * validation maps describe the same schema and must be changed together.
 */
package com.torletro.face.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;
import android.content.Context;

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
    /**
     * Volatile so the unsynchronized first check in each accessor sees a DAO that was fully built
     * inside the synchronized block.
     */
    private volatile ClusterDao categoryDaoInstance;
    private volatile FaceDao faceDaoInstance;
    private volatile SceneDao scannedDaoInstance;
    private volatile TagMapDao teamDaoInstance;

    /**
     * Room calls this while setting the database up; the configured factory builds the returned
     * helper, which routes SQLite create, open and upgrade events through the delegate below.
     */
    @Override
    public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The two hash strings passed below must match the one written into room_master_table,
        // otherwise the stored schema is seen as changed.
        // Schema version 1: the first and only schema of this database.
        RoomOpenHelper openHelperCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            // Runs when the file is first created; IF NOT EXISTS keeps a second run from failing
            // on tables that already exist.
            @Override
            public final void createAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `ft` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ve` TEXT, `ci` INTEGER NOT NULL, `pp` TEXT, `cr` TEXT, `cf` REAL NOT NULL)");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `ct` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tp` TEXT, `pn` INTEGER NOT NULL, `na` TEXT, `tbs` REAL NOT NULL)");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `sc` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ps` TEXT)");
                // The key of tm is cid alone, so each cid holds at most one tid and a second plain
                // insert for the same cid conflicts.
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `tm` (`cid` INTEGER NOT NULL, `tid` INTEGER NOT NULL, PRIMARY KEY(`cid`))");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The fixed id 42 with INSERT OR REPLACE keeps exactly one master row, overwritten
                // rather than duplicated when tables are recreated.
                supportSQLiteDatabase.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"0898d898f3207288153c2f61504bcf3f\")");
            }

            // Leaves room_master_table in place; a following createAllTables replaces its row.
            @Override
            public final void dropAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `ft`");
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `ct`");
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `sc`");
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `tm`");
            }

            // Calls each registered callback's onCreate in list order; mCallbacks is null when
            // none were added.
            @Override
            public final void onCreate(SupportSQLiteDatabase supportSQLiteDatabase) {
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        AppDatabase_Impl.this.mCallbacks.get(i).onCreate(supportSQLiteDatabase);
                    }
                }
            }

            @Override
            public final void onOpen(SupportSQLiteDatabase supportSQLiteDatabase) {
                // mDatabase is set first so the database object and the callbacks below work
                // against this connection.
                AppDatabase_Impl.this.mDatabase = supportSQLiteDatabase;
                // Prepares the tracker on this connection before any open callback runs.
                initInvalidationTracker(AppDatabase_Impl.this, supportSQLiteDatabase);
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        AppDatabase_Impl.this.mCallbacks.get(i).onOpen(supportSQLiteDatabase);
                    }
                }
            }

            // Runs after migrations. For each table it builds the expected TableInfo, reads the
            // real one from the database and throws IllegalStateException with both on the first
            // mismatch, so a migration that leaves a column wrong stops the open.
            @Override
            public final void validateMigration(SupportSQLiteDatabase supportSQLiteDatabase) {
                HashMap hashMap = new HashMap(6);
                // Column arguments are name, declared type, NOT NULL flag and primary-key
                // position, where 1 marks the key column and 0 any other.
                hashMap.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                hashMap.put("ve", new TableInfo.Column("ve", "TEXT", false, 0));
                hashMap.put("ci", new TableInfo.Column("ci", "INTEGER", true, 0));
                hashMap.put("pp", new TableInfo.Column("pp", "TEXT", false, 0));
                hashMap.put("cr", new TableInfo.Column("cr", "TEXT", false, 0));
                hashMap.put("cf", new TableInfo.Column("cf", "REAL", true, 0));
                // The two empty sets mean no foreign keys and no indices are expected, so a
                // migration that adds either also fails the check.
                TableInfo tableInfo = new TableInfo("ft", hashMap, new HashSet(0), new HashSet(0));
                TableInfo existing = TableInfo.read(supportSQLiteDatabase, "ft");
                // A differing column name, type, nullability or key position, or a missing table,
                // makes equals false.
                if (!tableInfo.equals(existing)) {
                    throw new IllegalStateException("Migration didn't properly handle ft(com.torletro.face.database.entity.FaceEntity).\n Expected:\n" + tableInfo + "\n Found:\n" + existing);
                }
                HashMap hashMap2 = new HashMap(5);
                hashMap2.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                hashMap2.put("tp", new TableInfo.Column("tp", "TEXT", false, 0));
                hashMap2.put("pn", new TableInfo.Column("pn", "INTEGER", true, 0));
                hashMap2.put("na", new TableInfo.Column("na", "TEXT", false, 0));
                hashMap2.put("tbs", new TableInfo.Column("tbs", "REAL", true, 0));
                TableInfo tableInfo2 = new TableInfo("ct", hashMap2, new HashSet(0), new HashSet(0));
                TableInfo existing2 = TableInfo.read(supportSQLiteDatabase, "ct");
                if (!tableInfo2.equals(existing2)) {
                    throw new IllegalStateException("Migration didn't properly handle ct(com.torletro.face.database.entity.Category).\n Expected:\n" + tableInfo2 + "\n Found:\n" + existing2);
                }
                HashMap hashMap3 = new HashMap(2);
                hashMap3.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                hashMap3.put("ps", new TableInfo.Column("ps", "TEXT", false, 0));
                TableInfo tableInfo3 = new TableInfo("sc", hashMap3, new HashSet(0), new HashSet(0));
                TableInfo existing3 = TableInfo.read(supportSQLiteDatabase, "sc");
                if (!tableInfo3.equals(existing3)) {
                    throw new IllegalStateException("Migration didn't properly handle sc(com.torletro.face.database.entity.Scanned).\n Expected:\n" + tableInfo3 + "\n Found:\n" + existing3);
                }
                HashMap hashMap4 = new HashMap(2);
                // Key position 1 on cid mirrors PRIMARY KEY(`cid`) in createAllTables.
                hashMap4.put("cid", new TableInfo.Column("cid", "INTEGER", true, 1));
                hashMap4.put("tid", new TableInfo.Column("tid", "INTEGER", true, 0));
                TableInfo tableInfo4 = new TableInfo("tm", hashMap4, new HashSet(0), new HashSet(0));
                TableInfo existing4 = TableInfo.read(supportSQLiteDatabase, "tm");
                if (!tableInfo4.equals(existing4)) {
                    throw new IllegalStateException("Migration didn't properly handle tm(com.torletro.face.database.entity.Team).\n Expected:\n" + tableInfo4 + "\n Found:\n" + existing4);
                }
            }
        }, "0898d898f3207288153c2f61504bcf3f", "dd3b1cb9ce3c0fbc4e66db9e5e673681");
        Context context = configuration.context;
        // build() fails at once on a missing callback or context.
        SupportSQLiteOpenHelper.Configuration openHelperConfig = SupportSQLiteOpenHelper.Configuration.builder(context)
                .name(configuration.name)
                .callback(openHelperCallback)
                .build();
        // The configured factory builds the actual helper around this callback and the file name.
        return configuration.sqliteOpenHelperFactory.create(openHelperConfig);
    }

    /**
     * These names must match the created tables, since the tracker reports changes only for tables
     * it lists.
     */
    @Override
    public final InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, new String[]{"ft", "ct", "sc", "tm"});
    }

    @Override
    public final void clearAllTables() {
        // Throws when called on the main thread unless the configuration allows it, because the
        // deletes below block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        // The four deletes share one transaction: setTransactionSuccessful is reached only if all
        // succeed, so a failure rolls every table back.
        super.beginTransaction();
        try {
            // DELETE keeps the schema, and SQLite keeps AUTOINCREMENT counters, so new ids
            // continue after the largest old one.
            db.execSQL("DELETE FROM `ft`");
            db.execSQL("DELETE FROM `ct`");
            db.execSQL("DELETE FROM `sc`");
            db.execSQL("DELETE FROM `tm`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    /**
     * Double-checked lazy creation: the volatile read skips the lock once the DAO exists. The
     * second check inside the lock stops two threads that both saw null from each building one.
     */
    @Override
    public final FaceDao faceDao() {
        FaceDao dao;
        if (this.faceDaoInstance != null) {
            return this.faceDaoInstance;
        }
        synchronized (this) {
            if (this.faceDaoInstance == null) {
                this.faceDaoInstance = new FaceDaoImpl(this);
            }
            // dao is read inside the lock so the method returns the instance seen there.
            dao = this.faceDaoInstance;
        }
        return dao;
    }

    /**
     * Same one-time creation as faceDao, stored in categoryDaoInstance.
     */
    @Override
    public final ClusterDao clusterDao() {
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

    /**
     * Same pattern, stored in scannedDaoInstance.
     */
    @Override
    public final SceneDao sceneDao() {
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

    /**
     * Same pattern, stored in teamDaoInstance.
     */
    @Override
    public final TagMapDao tagMapDao() {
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
    static void initInvalidationTracker(AppDatabase_Impl impl, SupportSQLiteDatabase database) {
        // Room's tracker creates the in-memory change log, its triggers and the cleanup statement
        // once; a second call is logged and ignored.
        impl.internalInitInvalidationTracker(database);
    }
}
