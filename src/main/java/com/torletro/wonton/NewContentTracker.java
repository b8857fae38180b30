/*
 * Keeps a process-wide record of which media rows are flagged is_new in the media database,
 * rescans for new files when the audio, video or image observers report a change, and answers
 * whether a UI key or a folder path still holds new content. An observer change sets
 * rebrowsePending and starts a periodic timer whose task calls requestBrowse. requestBrowse queues
 * browseTask on a single-thread executor when idle. browseTask stamps the start time and starts an
 * asynchronous scan from the previous browse time, and its completion callback persists that time
 * and then either scans again or drops the cached path maps. Queries either prefix-match paths
 * against those lazily loaded maps or parse a key into an id and a group value and run SQL against
 * the files table or the playlist map.
 */
package com.torletro.wonton;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.torletro.huf4android.HufHost;
import com.torletro.content.ExtendMediaManager;
import com.torletro.content.MediaDatabaseHelper;
import com.torletro.playlist.PlaylistDatabase;
import com.torletro.spark.bucket.ChangeListener;
import com.torletro.spark.bucket.MediaObserverRegistry;
import com.torletro.util.FileNames;
import com.torletro.util.MediaStoreUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewContentTracker {
    private static final String TAG = "l";

    /**
     * Invoked once by the completion runnable passed to each asynchronous scan.
     */
    interface BrowseDoneCallback {
        void onBrowseDone();
    }

    /**
     * Values for browseState: IDLE lets requestBrowse submit a scan directly, BROWSING makes it
     * only mark a rescan as pending.
     */
    final static class BrowseState {
        public static final int IDLE = 1;
        public static final int BROWSING = 2;
        protected BrowseState() {}

        private static final int[] STATES = {
                IDLE, BROWSING,
        };
    }

    /**
     * Lazily created by getInstance; several methods reach state through this reference rather
     * than through this.
     */
    private static NewContentTracker instance;

    private HufHost host = null;
    /**
     * Set by the observers and by requestBrowse during a scan, and cleared at the start of
     * browseTask; both ObserverTask and the completion callback read it to decide whether another
     * scan is needed.
     */
    private boolean rebrowsePending = false;
    private int browseState = BrowseState.IDLE;
    /**
     * Both times are seconds since the epoch and are static, so they are shared by every caller;
     * lastBrowseTime 0 means it has not yet been loaded from preferences.
     */
    private static Long currentBrowseTime = 0L;
    private static Long lastBrowseTime = 0L;

    private BrowseDoneCallback browseCallback = new BrowseDoneCallback() {

        @Override
        public void onBrowseDone() {
            Log.d(TAG, "BrowseNewTask Done :" + String.valueOf(currentBrowseTime));
            // Promoting the start time of the finished scan means the next scan only asks for
            // files newer than when this one began; it is also persisted so the value survives a
            // restart.
            lastBrowseTime = currentBrowseTime;
            AppPreferences.getInstance(host).setLastBrowseTime(currentBrowseTime);
            browseState = BrowseState.IDLE;
            // A change reported during the scan triggers another scan right here on the calling
            // thread instead of going through the executor.
            if (rebrowsePending) {
                browseTask.run();
            } else {
                // With no rescan pending, the cached maps are dropped so the next containsNewPath
                // reloads them and sees the rows this scan flagged.
                synchronized (lock) {
                    if (videoPaths != null) {
                        videoPaths.clear();
                        videoPaths = null;
                    }
                    if (audioPaths != null) {
                        audioPaths.clear();
                        audioPaths = null;
                    }
                    if (imagePaths != null) {
                        imagePaths.clear();
                        imagePaths = null;
                    }
                }
            }
        }
    };

    private Runnable browseTask = new Runnable() {

        @Override
        public void run() {
            // The state is set before the scan starts so that requests arriving meanwhile only set
            // the pending flag; clearing the flag here means only changes after this point cause a
            // rerun.
            browseState = BrowseState.BROWSING;
            rebrowsePending = false;
            Calendar calendar = Calendar.getInstance();
            // Milliseconds are truncated to whole seconds, e.g. 5432 ms gives 5.
            currentBrowseTime = calendar.getTimeInMillis() / 1000;
            // The scan starts from the previous browse time, and completion is routed through
            // browseCallback.
            ExtendMediaManager.getInstance().scanNewFileAsync(lastBrowseTime, new Runnable() {
                public void run() {
                    if (browseCallback != null) {
                        browseCallback.onBrowseDone();
                    }
                }
            });
        }
    };

    /**
     * Period of ObserverTask; its first run happens immediately (delay 0).
     */
    private int observerIntervalMs = 3000;
    private Timer observerTimer = null;
    /**
     * A TimerTask can be scheduled only once, so each listener creates a fresh instance before
     * scheduling a new timer.
     */
    private ObserverTask observerTask = new ObserverTask();

    /**
     * Caches of new-file id to path for each media type. They are null until containsNewPath first
     * needs that type, are guarded by lock, and are cleared after a scan that has no rescan
     * pending.
     */
    HashMap<Long, String> imagePaths;
    HashMap<Long, String> audioPaths;
    HashMap<Long, String> videoPaths;

    Object lock = new Object();

    /**
     * A single worker thread, so queued browse tasks run one at a time in submission order.
     */
    private ExecutorService executor;
    /**
     * Result of the last queryNewFileIds call; hasNewContentForKey reuses it whenever its
     * mediaType argument is not 0.
     */
    private ArrayList<String> newFileIds = new ArrayList<String>();

    /**
     * Markers and prefixes that hasNewContentForKey and queryNewFileIds search keys for.
     */
    private final String dateMarker = "_date_";
    private final String searchMarker = "_search_";
    private final String playlistMarker = "_playlist_";
    private final String imageLocalPrefix = "id_medialibrary_image_localmedia_";
    private final String imagePlaylistPrefix = "id_medialibrary_image_playlist_";
    private final String videoLocalPrefix = "id_medialibrary_video_localmedia_";
    private final String videoPlaylistPrefix = "id_medialibrary_video_playlist_";
    private final String musicArtistPrefix = "id_medialibrary_music_localmedia_artist_";
    private final String musicAlbumPrefix = "id_medialibrary_music_localmedia_album_";
    private final String musicPlaylistPrefix = "id_medialibrary_music_playlist_";
    private final String musicAllPrefix = "id_medialibrary_music_localmedia_all_";
    /**
     * 86400 seconds; dividing Unix seconds by it gives a day number.
     */
    private final long secondsPerDay = 60 * 60 * 24;

    /**
     * Runs once through getInstance: it loads the last browse time, creates the executor, then
     * registers the three media observers.
     */
    private NewContentTracker(HufHost host) {
        this.host = host;
        lastBrowseTime = loadLastBrowseTime(this.host);
        executor = Executors.newSingleThreadExecutor();

        MediaObserverRegistry.init(this.host.getApplicationContext());
        MediaObserverRegistry registry = MediaObserverRegistry.getInstance();
        // If no timer is running, this starts one that fires now and every 3000 ms; otherwise it
        // only marks a rescan, which the running timer's next tick picks up, so a burst of changes
        // collapses into requests at the timer's pace.
        registry.registerAudioObserver(new ChangeListener() {
            @Override
            public void onChange() {
                Log.d(TAG, "ContentObserver change audio");
                if(observerTimer == null) {
                    observerTimer = new Timer();
                    observerTask = new ObserverTask();
                    rebrowsePending = true;
                    observerTimer.schedule(observerTask, 0, observerIntervalMs);
                } else {
                    rebrowsePending = true;
                }
            }
        });

        registry.registerVideoObserver(new ChangeListener() {
            @Override
            public void onChange() {
                Log.d(TAG, "ContentObserver change video");
                if(observerTimer == null) {
                    observerTimer = new Timer();
                    observerTask = new ObserverTask();
                    rebrowsePending = true;
                    observerTimer.schedule(observerTask, 0, observerIntervalMs);
                } else {
                    rebrowsePending = true;
                }
            }
        });

        registry.registerImageObserver(new ChangeListener() {
            @Override
            public void onChange() {
                Log.d(TAG, "ContentObserver change image");
                if(observerTimer == null) {
                    observerTimer = new Timer();
                    observerTask = new ObserverTask();
                    rebrowsePending = true;
                    observerTimer.schedule(observerTask, 0, observerIntervalMs);
                } else {
                    rebrowsePending = true;
                }
            }
        });
    }

    /**
     * Each tick requests a browse while a change is pending. The first tick that finds nothing
     * pending cancels and nulls the timer, so the next change starts a new one. Because
     * requestBrowse re-sets the flag while a scan runs, the timer keeps ticking until a scan has
     * started with no newer change.
     */
    final class ObserverTask extends TimerTask implements Runnable {
        public void run() {
            if (!rebrowsePending) {
                if(observerTimer != null) {
                    observerTimer.cancel();
                    observerTimer = null;
                }
                return;
            }

            Log.d(TAG, "ObserverTask start");
            NewContentTracker.getInstance(host).requestBrowse();
        }
    };

    /**
     * Synchronized lazy creation; only the host from the first call is kept, and hosts passed
     * later are ignored.
     */
    public static synchronized NewContentTracker getInstance(HufHost host) {
        if (instance == null) {
            instance = new NewContentTracker(host);
        }
        return instance;
    }

    /**
     * While a scan is running only the flag is set, and the completion callback reruns the task;
     * otherwise the task is queued on the executor.
     */
    public final void requestBrowse() {
       if (browseState != BrowseState.IDLE) {
            rebrowsePending = true;
       } else {
            executor.execute(browseTask);
       }
    }

    /**
     * Maps _id to _data for files rows with is_new = 1 and the given media_type. It returns an
     * empty map when the database helper is null or the query throws an SQLiteException or
     * SecurityException.
     */
    private static HashMap<Long, String> getNewFilePaths(int mediaType) {
        Log.d(TAG, "getNewFilePath start");
        HashMap<Long, String> result = new HashMap<Long, String>();
        Cursor cursor3 = null;
        try {
            MediaDatabaseHelper databaseHelper = ExtendMediaManager.getDatabase();
            if (databaseHelper == null) {
                return result;
            }
            SQLiteDatabase db3 = databaseHelper.getReadableDatabase();
            cursor3 = db3.query("files", new String[]{"_id", "_data"}, " is_new = 1 and media_type = " + String.valueOf(mediaType), null, null, null, null);
            if (cursor3 != null && cursor3.getCount() > 0) {
                int idIndex = cursor3.getColumnIndex("_id");
                int pathIndex = cursor3.getColumnIndex("_data");
                if (idIndex >= 0 && pathIndex >= 0) {
                    while (cursor3.moveToNext()) {
                        // Rows whose _id does not parse as a non-negative long (the parse default
                        // is -1) are skipped; for example a text id becomes -1 and is dropped.
                        if(FileNames.parseLongOrDefault(cursor3.getString(idIndex), -1) >= 0) {
                            result.put(cursor3.getLong(idIndex), cursor3.getString(pathIndex));
                        }
                    }
                }
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "getNewFileIds() query failed!! ", e);
        } catch (SecurityException se) {
            String msg = se.getMessage();
            Log.e(TAG, "getNewFileIds() query content failed!! " + ((msg != null) ? ", " + msg : ""));
        } finally {
            if (cursor3 != null) {
                cursor3.close();
            }
        }

        Log.d(TAG, "getNewFilePath end num:" + result.size());
        return result;
    }

    /**
     * Returns the columnId value of each new row of mediaType. tables is the projection, and
     * columnId must be the column name or alias as it appears in the cursor. A non-empty inSQL is
     * joined with " and ", so "bucket_id = 'x'" becomes "bucket_id = 'x' and  is_new = 1 and
     * media_type = 3". Results may repeat unless the projection uses distinct.
     */
    private static ArrayList<String> getNewFileIds2(String[] tables, String columnId, String inSQL, int mediaType) {
        Log.d(TAG, "getNewFileIds start");
        ArrayList<String> result = new ArrayList<String>();
        Cursor cursor = null;
        try {
            // A null filter is treated as empty so no dangling conjunction is added.
            if(inSQL == null) {
                inSQL = "";
            }
            if(!(inSQL.trim().equals(""))) {
                inSQL += " and ";
            }
            MediaDatabaseHelper databaseHelper = ExtendMediaManager.getDatabase();
            if (databaseHelper == null) {
                return result;
            }
            SQLiteDatabase db = databaseHelper.getReadableDatabase();
            // Query the new files of the given media type
            cursor = db.query("files", tables, inSQL + " is_new = 1 and media_type = " + mediaType, null, null, null, null);
            if(cursor != null && cursor.getCount() > 0) {
                int columnIdIndex = cursor.getColumnIndex(columnId);
                if(columnIdIndex >= 0) {
                    while (cursor.moveToNext()) {
                        result.add(cursor.getString(columnIdIndex));
                    }
                }
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "getNewFileIds() query failed!! ", e);
        } catch (SecurityException se) {
            String msg = se.getMessage();
            Log.e(TAG, "getNewFileIds() query content failed!! " + ((msg != null) ? ", " + msg : ""));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.d(TAG, "getNewFileIds end num:" + result.size());
        return result;
    }

    /**
     * Returns the map row _id values (not media ids) of entries in the playlist whose item_id is a
     * new file of mediaType. It returns an empty list when the playlist id is null or empty or the
     * playlist has no rows.
     */
    private ArrayList<String> getNewFileIdsInPlaylist(String playlistId, int mediaType) {
        Log.d(TAG, "getNewFileInPlayList start");
        ArrayList<String> newVids = new ArrayList<String>();
        ArrayList<String> allItemIds = new ArrayList<String>();
        Cursor cursor2 = null;
        PlaylistDatabase mDatabase = null;
        if(playlistId == null || playlistId.equals("")) {
            return allItemIds;
        }

        // Ids of the new files of this media type
        newVids = instance.getNewFileIds2(new String[]{"distinct _id"}, "_id", "", mediaType);
        try {
            mDatabase = new PlaylistDatabase(host);
            SQLiteDatabase db2 = mDatabase.getReadableDatabase();
            // The playlist database is opened per call and closed in finally.
            cursor2 = db2.query("media_playlists_map", new String[]{"item_id", "_id"}, "playlist_id = ?", new String[]{String.valueOf(playlistId)}, null, null, null);
            if (cursor2 != null && cursor2.getCount() > 0) {
                int itemIndex = cursor2.getColumnIndex("item_id");
                int mId = cursor2.getColumnIndex("_id");
                if (mId >= 0 && itemIndex >= 0) {
                    while (cursor2.moveToNext()) {
                        if(newVids.contains(cursor2.getString(itemIndex))) {
                            allItemIds.add(cursor2.getString(mId));
                        }
                    }
                }
            } else {
                return allItemIds;
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "getNewFileInPlayList() query failed!! ", e);
        } catch (SecurityException se) {
            String msg = se.getMessage();
            Log.e(TAG, "getNewFileInPlayList() query content failed!! " + ((msg != null) ? ", " + msg : ""));
        } finally {
            if (cursor2 != null) {
                cursor2.close();
            }
            if (mDatabase != null) {
                mDatabase.close();
            }
        }
        Log.d(TAG, "getNewFileInPlayList end num:" + allItemIds.size());
        return allItemIds;
    }

    /**
     * Collects every item_id in the playlist and intersects it with the new file ids. It returns
     * false when the playlist has no rows; after a query exception the item list stays empty, so
     * the result is also false.
     */
    private boolean hasNewContentInPlaylist(String playlistId, int mediaType) {
        Log.d(TAG, "hasNewContentInPlayList start");
        ArrayList<String> newVids = new ArrayList<String>();
        ArrayList<String> allItemIds = new ArrayList<String>();
        Cursor cursor2 = null;
        PlaylistDatabase mDatabase = null;
        try {
            mDatabase = new PlaylistDatabase(host);
            SQLiteDatabase db2 = mDatabase.getReadableDatabase();
            cursor2 = db2.query("media_playlists_map", new String[]{"item_id"}, "playlist_id = ?", new String[]{String.valueOf(playlistId)}, null, null, null);
            if (cursor2 != null && cursor2.getCount() > 0) {
                int itemIndex = cursor2.getColumnIndex("item_id");
                if (itemIndex >= 0) {
                    while (cursor2.moveToNext()) {
                        allItemIds.add(cursor2.getString(itemIndex));
                    }
                }
            } else {
                return false;
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "hasNewContentInPlayList() query failed!! ", e);
        } catch (SecurityException se) {
            String msg = se.getMessage();
            Log.e(TAG, "hasNewContentInPlayList() query content failed!! " + ((msg != null) ? ", " + msg : ""));
        } finally {
            if (cursor2 != null) {
                cursor2.close();
            }
            if (mDatabase != null) {
                mDatabase.close();
            }
        }
        // Ids of the new files of this media type
        newVids = instance.getNewFileIds2(new String[]{"distinct _id"}, "_id", "", mediaType);
        // retainAll keeps only new ids that are in the playlist; e.g. new ids [5, 7] and items [7,
        // 9] leave [7], so the result is true.
        newVids.retainAll(allItemIds);
        Log.d(TAG, "hasNewContentInPlayList end num:" + newVids.size());
        return newVids.size() > 0;
    }

    /**
     * On a new thread, this resolves the id (falling back to a lookup by path when it is null or
     * negative), removes it from the cache for its type (1 image, 2 audio, 3 video), then writes
     * is_new = 0 for that row.
     */
    public final void removeNewTag(final Long mediaId, final String path, final int mediaType) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    Long tmpId = mediaId;
                    if(tmpId == null || tmpId < 0) {
                        tmpId = MediaStoreUtils.getMediaId2(host.getContentResolver(), path);
                    }
                    switch(mediaType) {
                        case 3: // video
                            synchronized (lock) {
                            // The size check skips removal on an empty map; the removal happens
                            // under lock because containsNewPath iterates the same maps.
                            if (instance.videoPaths != null && instance.videoPaths.size() > 0) {
                                instance.videoPaths.remove(tmpId);
                            }
                        }
                        break;
                    case 2: // audio
                        synchronized (lock) {
                            if (instance.audioPaths != null && instance.audioPaths.size() > 0) {
                                    instance.audioPaths.remove(tmpId);
                                }
                            }
                            break;
                        case 1: // image
                            synchronized (lock) {
                                if (instance.imagePaths != null && instance.imagePaths.size() > 0) {
                                    instance.imagePaths.remove(tmpId);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // This update runs for any mediaType, including values the switch ignores.
                    ContentValues value = new ContentValues();
                    value.put("is_new", 0);
                    MediaDatabaseHelper databaseHelper = ExtendMediaManager.getDatabase();
                    if (databaseHelper == null) {
                        Log.d(TAG, "removeNewTagAsync fail. Cannot access database." );
                    } else {
                        boolean ret = databaseHelper.updateMediaInfoById(tmpId, value);
                        Log.d(TAG, "removeNewTagAsync result:" + String.valueOf(ret));
                    }
                } catch (SQLiteException e) {
                    Log.e(TAG, "removeNewTagAsync() query failed!! ", e);
                } catch (SecurityException se) {
                    String msg = se.getMessage();
                    Log.e(TAG, "removeNewTagAsync() query content failed!! " + ((msg != null) ? ", " + msg : ""));
                }
            }
        });
        t.start();
    }

    /**
     * Preferences are read only while the static value is 0, so once a scan has finished the
     * in-memory value wins.
     */
    public static Long loadLastBrowseTime(HufHost host) {
        if (lastBrowseTime == 0) {
            lastBrowseTime = AppPreferences.getInstance(host).getLastBrowseTime();
        }
        return lastBrowseTime;
    }

    /**
     * Returns true when any new file path of the type starts with path, so a folder path matches
     * the files beneath it, e.g. "/sdcard/DCIM" matches "/sdcard/DCIM/a.jpg". The map loads lazily
     * under lock, and unknown types return false.
     */
    private boolean containsNewPath(String path, int mediaType) {
        if (path == null || path.equals("")) {
            return false;
        } else {
            switch(mediaType) {
                case 3: // video
                    synchronized (lock) {
                        if (instance.videoPaths == null) {
                            instance.videoPaths = instance.getNewFilePaths(mediaType);
                        }
                        for (Map.Entry<Long, String> kv : instance.videoPaths.entrySet()) {
                            if (kv.getValue().startsWith(path)) {
                                return true;
                            }
                        }
                    }
                    break;
                case 2: // audio
                    synchronized (lock) {
                        if (instance.audioPaths == null) {
                            instance.audioPaths = instance.getNewFilePaths(mediaType);
                        }
                        for (Map.Entry<Long, String> kv : instance.audioPaths.entrySet()) {
                            if (kv.getValue().startsWith(path)) {
                                return true;
                            }
                        }
                    }
                    break;
                case 1: // image
                    synchronized (lock) {
                        if (instance.imagePaths == null) {
                            instance.imagePaths = instance.getNewFilePaths(mediaType);
                        }
                        for (Map.Entry<Long, String> kv : instance.imagePaths.entrySet()) {
                            if (kv.getValue().startsWith(path)) {
                                return true;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    }

    /**
     * fromPath selects the path prefix test, with files as the media type; otherwise the key is
     * parsed with ableType.
     */
    public final boolean hasNewContent(String key, int ableType, String path, int files, boolean fromPath) {
        if (fromPath) {
            return containsNewPath(path, files);
        } else {
            return hasNewContentForKey(key, ableType);
        }
    }

    /**
     * Splits the key into latestDate (the segment after the marker or prefix, up to the first "_")
     * and latestId (the next segment). For example, "id_medialibrary_video_localmedia_12_34"
     * yields latestDate "12" and latestId "34".
     */
    public final boolean hasNewContentForKey(String key, int mediaType) {
        String latestId = "", latestDate = "";
        if (key == null || key.equals("")) {
            return false;
        } else {
            // Date keys are tested first. For "..._image_localmedia_7_date_19000", splitting on
            // "_date_" and then "_" gives ["19000"] (split drops trailing empty strings), so
            // latestDate is "19000" and latestId is "".
            if(key.contains(dateMarker) && (key.contains(imageLocalPrefix) || key.contains(videoLocalPrefix))) {
                String month = "";
                String tmp[] = key.split(dateMarker);
                if(tmp.length > 1) {
                    tmp = tmp[1].split("_");
                }
                if(tmp.length > 1) {
                    month = tmp[1];
                }
                if(tmp.length>0) {
                    latestDate = tmp[0];
                }
                latestId = month;
            } else if(key.contains(searchMarker)) {
                String tmp[] = key.split(searchMarker);
                if(tmp.length > 1)
                    latestId = tmp[1];
            } else if(key.contains(videoLocalPrefix)) {
                String bucket = "", folder = "";
                String tmp[] = key.split(videoLocalPrefix);
                if(tmp.length>1) {
                    tmp = tmp[1].split("_");
                }
                if(tmp.length > 1) {
                    folder = tmp[1];
                }
                if(tmp.length>0) {
                    bucket = tmp[0];
                }
                latestDate = bucket;
                latestId = folder;
            } else if(key.contains(imageLocalPrefix)) {
                String bucket = "", folder = "";
                String tmp[] = key.split(imageLocalPrefix);
                if(tmp.length>1) {
                    tmp = tmp[1].split("_");
                }
                if(tmp.length > 1) {
                    folder = tmp[1];
                }
                if(tmp.length>0) {
                    bucket = tmp[0];
                }
                latestDate = bucket;
                latestId = folder;
            } else if(key.contains(musicAlbumPrefix)) {
                String album = "", id = "";
                String tmp[] = key.split(musicAlbumPrefix);
                if(tmp.length>1) {
                    tmp = tmp[1].split("_");
                }
                if(tmp.length > 1) {
                    id = tmp[1];
                }
                if(tmp.length>0) {
                    album = tmp[0];
                }
                latestDate = album;
                latestId = id;
            } else if(key.contains(musicArtistPrefix)) {
                String artist = "", id = "";
                String tmp[] = key.split(musicArtistPrefix);
                if(tmp.length>1) {
                    tmp = tmp[1].split("_");
                }
                if(tmp.length > 1) {
                    id = tmp[1];
                }
                if(tmp.length>0) {
                    artist = tmp[0];
                }
                latestDate = artist;
                latestId = id;
            } else if(key.contains(musicAllPrefix)) {
                // The id is the whole key with the prefix removed.
                latestId = key.replace(musicAllPrefix, "");
            } else if(key.contains(playlistMarker)) {
                String playlistId = "", id = "";
                String tmp[] = key.split(playlistMarker);
                if(tmp.length>1) {
                    tmp = tmp[1].split("_");
                }
                if(tmp.length > 1) {
                    id = tmp[1];
                }
                if(tmp.length>0) {
                    playlistId = tmp[0];
                }
                latestDate = playlistId;
                latestId = id;
                if(latestId.equals("")) {
                    if(key.contains(imagePlaylistPrefix)) {
                        return NewContentTracker.getInstance(this.host).hasNewContentInPlaylist(latestDate, 1);
                    } else if(key.contains(videoPlaylistPrefix)) {
                        return NewContentTracker.getInstance(this.host).hasNewContentInPlaylist(latestDate, 3);
                    } else if(key.contains(musicPlaylistPrefix)) {
                        return NewContentTracker.getInstance(this.host).hasNewContentInPlaylist(latestDate, 2);
                    }
                }
            } else {
                return false;
            }
            // Only mediaType 0 refreshes newFileIds from the database; any other value reuses the
            // list from the last refresh.
            if(mediaType == 0) {
                newFileIds = queryNewFileIds(key, latestId, latestDate);
            }
            // The group value counts only when no id was parsed; e.g. latestId "" with latestDate
            // "12" and newFileIds ["12"] gives true.
            if(newFileIds.contains(latestId)) {
                return true;
            } else {
                return latestId.equals("") && newFileIds.contains(latestDate);
            }
        }
    }

    /**
     * Picks the projection, the column to read back, an extra filter and a media type for the key.
     * With an id present it returns the _id values of new rows in that group; without one it
     * returns the group values (bucket, artist, album or day number) of all new rows. Playlist
     * keys return map row ids instead.
     */
    private ArrayList<String> queryNewFileIds(String key, String latestId, String latestDate) {
        String[] tables = new String[] {""};
        String columnId = "";
        String inSQL = "";
        // Audio unless a branch below says otherwise
        int mediaType = 2;
        if(latestDate.equals("") && latestId.equals("")) {
            return new ArrayList<String>();
        }

        if(key.contains(dateMarker) && (key.contains(videoLocalPrefix))) {
            // strftime with 'unixepoch' and 'localtime' yields local-time seconds, and dividing by
            // 86400 gives a local day index, e.g. 172800 becomes 2. Rows with a null or negative
            // date give -1, and the alias lets columnId read the value back.
            columnId = latestId.equals("") ? ("CASE WHEN date_modified IS NOT NULL AND date_modified >= 0 THEN (strftime('%s', date_modified, 'unixepoch', 'localtime') / " + secondsPerDay + ")" + "ELSE -1 END AS `date_id`") : "_id";
            tables = new String[]{columnId};
            columnId = latestId.equals("") ? "date_id" : "_id";
            String tmpBucket = "";
            // The bucket is the part of the key before "_date_" with the prefix removed, e.g. "55"
            // from "..._video_localmedia_55_date_3"; sqlEscapeString turns it into a quoted SQL
            // literal.
            if(key.split(dateMarker).length > 0) {
                tmpBucket = key.split(dateMarker)[0].replace(videoLocalPrefix,"");
            }
            inSQL = tmpBucket.equals("") ? "" : "bucket_id = " + DatabaseUtils.sqlEscapeString(tmpBucket);
            mediaType = 3;
        } else if(key.contains(dateMarker) && (key.contains(imageLocalPrefix))) {
            // datetaken is divided by 1000 before formatting, so it is treated as milliseconds,
            // unlike date_modified.
            columnId = latestId.equals("") ? ("CASE WHEN datetaken IS NOT NULL AND datetaken >= 0 THEN (strftime('%s', datetaken / 1000 , 'unixepoch', 'localtime') / " + secondsPerDay + ")" + "ELSE -1 END AS `date_taken`") : "_id";
            tables = new String[]{columnId};
            columnId = latestId.equals("") ? "date_taken" : "_id";
            String tmpBucket = "";
            if(key.split(dateMarker).length > 0) {
                tmpBucket = key.split(dateMarker)[0].replace(imageLocalPrefix,"");
            }
            inSQL = tmpBucket.equals("") ? "" : "bucket_id = " + DatabaseUtils.sqlEscapeString(tmpBucket);
            mediaType = 1;
        } else if(key.contains(imageLocalPrefix)) {
            columnId = latestId.equals("") ? "bucket_id" : "_id";
            tables = new String[]{columnId};
            // Without both id and bucket there is no bucket filter, so every bucket holding new
            // images is returned and the caller looks for latestDate among them.
            inSQL = latestId.equals("") || latestDate.equals("") ? "" : "bucket_id = " + DatabaseUtils.sqlEscapeString(latestDate);
            mediaType = 1;
        } else if(key.contains(videoLocalPrefix)) {
            columnId = latestId.equals("") ? "bucket_id" : "_id";
            tables = new String[]{columnId};
            inSQL = latestId.equals("") || latestDate.equals("") ? "" : "bucket_id = " + DatabaseUtils.sqlEscapeString(latestDate);
            mediaType = 3;
        } else if(key.contains(musicArtistPrefix)) {
            columnId = latestId.equals("") ? "artist_id" : "_id";
            tables = new String[]{columnId};
            inSQL = latestId.equals("") || latestDate.equals("") ? "" : "artist_id = " + DatabaseUtils.sqlEscapeString(latestDate);
        } else if(key.contains(musicAlbumPrefix)) {
            columnId = latestId.equals("") ? "album_id" : "_id";
            tables = new String[]{columnId};
            inSQL = latestId.equals("") || latestDate.equals("") ? "" : "album_id = " + DatabaseUtils.sqlEscapeString(latestDate);
        } else if(key.contains(imagePlaylistPrefix)) {
            return NewContentTracker.getInstance(this.host).getNewFileIdsInPlaylist(latestDate, 1);
        } else if(key.contains(videoPlaylistPrefix)) {
            return NewContentTracker.getInstance(this.host).getNewFileIdsInPlaylist(latestDate, 3);
        } else if(key.contains(musicPlaylistPrefix)) {
            return NewContentTracker.getInstance(this.host).getNewFileIdsInPlaylist(latestDate, 2);
        } else if(key.contains(musicAllPrefix)) {
            tables = new String[]{"_id"};
            columnId = "_id";
        } else {
            // Unrecognised keys query rows with media_type 0.
            mediaType = 0;
        }
        // "distinct" is prepended to the single projected column so each id or group value appears
        // once.
        return NewContentTracker.getInstance(this.host).getNewFileIds2(new String[]{"distinct " + tables[0]}, columnId, inSQL, mediaType);
    }
}
