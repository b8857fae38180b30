package com.torletro.mediacloud.cache;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

/**
 * Base for per-table schema upgrades; subclasses register one patch per version and upgrade runs
 * them in ascending order.
 */
public abstract class SchemaUpgrader {
    private final static String TAG = "a";

    private final String tableName;
    private final int minVersion;
    private final int maxVersion;
    private SparseArray<SchemaPatch> patches = new SparseArray<>();

    protected SchemaUpgrader(String tableName, int minVersion, int maxVersion) {
        this.tableName = tableName;
        this.minVersion = minVersion;
        this.maxVersion = maxVersion;
    }

    private SchemaUpgrader() {
        this(null, -1, -1);
    }

    protected final void addPatch(SchemaPatch patch) {
        // Only one patch per version is kept; adding a second patch with the same version replaces
        // the first.
        patches.put(patch.version, patch);
    }

    /**
     * Applies the registered patches for every version after oldVersion up to
     * newVersion, limited to the range [minVersion, maxVersion].
     *
     * @param oldVersion the old database version
     * @param newVersion the new database version
     */
    public final void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Example: old 2, new 5, range [4,4] runs only the version 4 patch. If oldVersion >=
        // newVersion, nothing runs.
        for (int i = oldVersion + 1; i <= newVersion; ++i) {
            if (i < minVersion) {
                continue;
            } else if (i > maxVersion) {
                break;
            }

            SchemaPatch patch = patches.get(i);
            if (patch != null) {
                Log.v(TAG, "doPatch: version[" + i + "] on table: " + tableName);
                patch.apply(db);
            }
        }
    }
}
