/*
 * Persists cloud upload settings and sync revision numbers in a private shared-preferences file
 * through the PrefsStore helpers, with one lazily created instance per process. Per-server flags
 * and revisions are stored under a fixed prefix joined to the numeric id, so each server or
 * account keeps its own value. Scan times are keyed by the given guid string alone. Reads of keys
 * never written return false for flags and 0 for revisions.
 */
package com.torletro.wonton;

import android.content.Context;
import android.util.Log;

public class CloudPreferences extends PrefsStore {
    private static final String TAG = "g";

    private final String photosKey = "AUTO_UPLOAD_PHOTOS";
    private final String videosKey = "AUTO_UPLOAD_VIDEOS";
    private final String dataPlanKey = "USE_3G_DATA_PLAN";

    private static CloudPreferences instance = null;

    private CloudPreferences(Context context) {
        super(context, "CLCloudPreferences");
    }

    /**
     * Synchronized so two first calls cannot build two instances; the context of the first call is
     * the one kept, and later contexts are ignored.
     */
    public synchronized static CloudPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new CloudPreferences(context);
        }
        return instance;
    }

    /**
     * The guid is used as the key with no prefix; removeAutoUploadLastScanTime deletes the same
     * entry.
     */
    public void setAutoUploadLastScantime(String guid, long value) {
        putLong(guid, value);
    }

    public long getAutoUploadLastScantime(String guid, long defaultValue) {
        return getLong(guid, defaultValue);
    }

    public void removeAutoUploadLastScanTime(String guid) {
        remove(guid);
    }

    /**
     * Key is the prefix, an underscore and the id, e.g. fileServerId 7 gives AUTO_UPLOAD_PHOTOS_7;
     * the matching getter builds the same string.
     */
    public void setAutoUploadPhotos(int fileServerId, boolean value) {
        putBoolean(photosKey + "_" + String.valueOf(fileServerId), value);
    }

    public void setAutoUploadVideos(int fileServerId, boolean value) {
        putBoolean(videosKey + "_" + String.valueOf(fileServerId), value);
    }

    public void setUse3GDataPlan(int fileServerId, boolean value) {
        putBoolean(dataPlanKey + "_" + String.valueOf(fileServerId), value);
    }

    public boolean isAutoUploadPhotos(int fileServerId) {
        return getBoolean(photosKey + "_" + String.valueOf(fileServerId));
    }

    public boolean isAutoUploadVideos(int fileServerId) {
        return getBoolean(videosKey + "_" + String.valueOf(fileServerId));
    }

    public boolean isUse3GDataPlan(int fileServerId) {
        return getBoolean(dataPlanKey + "_" + String.valueOf(fileServerId));
    }

    public int getCloudRevision(int accountServerId) {
        return getInt("CLOUD_REVISION_" + String.valueOf(accountServerId));
    }

    public void setCloudRevision(int accountServerId, int revision) {
        Log.v(TAG, "setCloudRevision: " + accountServerId + ", " + revision);
        putInt("CLOUD_REVISION_" + String.valueOf(accountServerId), revision);
    }

    public int getCloudStartRevision(int accountServerId) {
        return getInt("CLOUD_START_REVISION_" + String.valueOf(accountServerId));
    }

    /**
     * Also overwrites the current revision with the start value, so getCloudRevision returns the
     * start revision until setCloudRevision moves it.
     */
    public void setCloudStartRevision(int accountServerId, int revision) {
        Log.v(TAG, "setCloudStartRevision: " + accountServerId + ", " + revision);
        setCloudRevision(accountServerId, revision);
        putInt("CLOUD_START_REVISION_" + String.valueOf(accountServerId), revision);
    }

    public boolean getIsRemindedAutoUpload(int accountServerId) {
        return getBoolean("IS_REMINDED_AUTO_UPLOAD_" + String.valueOf(accountServerId));
    }

    public void setIsRemindedAutoUpload(int accountServerId, boolean value) {
        putBoolean("IS_REMINDED_AUTO_UPLOAD_" + String.valueOf(accountServerId), value);
    }
}
