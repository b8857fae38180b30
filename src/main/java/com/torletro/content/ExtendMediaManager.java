/*
 * Keeps a private SQLite copy of MediaStore image, audio and video rows, called the CL database,
 * and answers queries from it once it is synced. Any empty, skipped or unmatched query falls back
 * to the ContentResolver. A lazily built singleton creates the database, a broadcast receiver that
 * tracks mounted storage, and one single-thread executor. Full, single-file and new-file scan
 * tasks run one at a time on that executor. A full scan walks MediaStore rows in ascending _id
 * order through scanMediaStore, addMediaToDB, ColumnIndexes.fillValues and fillMediaData, and
 * saves per-type progress so a later scan resumes after the last committed id. The scanProgress
 * and maxScanId arrays, the stopped flag and scanState (guarded by lock) are shared between the
 * caller threads and the executor thread.
 */
package com.torletro.content;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Video.VideoColumns;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.content.ScanProgress.ProgressType;
import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.media.CLMediaInfo;
import com.torletro.mediacloud.util.PathUtils;
import com.torletro.spark.albumart.MediaStoreMusicHandler;
import com.torletro.spark.albumart.VideoBrowser;
import com.torletro.util.FileNames;
import com.torletro.util.MediaStoreUtils;
import com.torletro.widget.DialogController;
import com.torletro.wonton.AppPreferences;
import com.torletro.wonton.NewContentTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton; getInstance builds it on first use, and when the platform or stored version rules it
 * out it stays disabled and every public method falls back to MediaStore or does nothing.
 */
public class ExtendMediaManager {

	protected ContentResolver contentResolver;
	/**
	 * Used when deciding the new-file tag and when showing the database test dialog after a full
	 * scan; null skips the dialog.
	 */
	public HufHost    hufHost    = null;

	private static final String LOG_TAG = "c";
	/**
	 * Every scan queries this files URI, so each row carries media_type, parent and storage_id
	 * next to the type-specific columns.
	 */
	private static final Uri filesUri = MediaStoreUtils.EXTERNAL_FILES_URI;
	private static ExtendMediaManager instance;

	private Context context;
	private MediaDatabaseHelper database;
	private BroadcastReceiver mediaReceiver = null;
	/**
	 * Filled once in the constructor and then kept current by the receiver; query uses its values
	 * to drop rows of unmounted storage, and fillMediaData uses its keys to derive storage_id from
	 * a path.
	 */
	private Map<String, Integer> storageIdByPath;  // media path in sdcard <-> storage_id
	/**
	 * Reloaded from the CL database after each full scan, so it includes storage ids that the scan
	 * has just added.
	 */
	private Set<Integer> storageIds;  // storage ids present in the CL database
	/**
	 * Null until the first load; fillMediaData reads it to supply a missing ALBUM name from
	 * ALBUM_ID.
	 */
	private Map<Integer, String> albumNames = null;
	private Map<Integer, String> artistNames = null;
	/**
	 * Snapshot of CL rows keyed by path, taken only at a fresh scan or a rescan; addMediaToDB
	 * removes each path it meets, so the rows left over are the paths this scan did not see in
	 * MediaStore.
	 */
	private Map<String, MediaDatabaseHelper.MediaRecord> pendingRecords = null;
	/**
	 * Callbacks that wait for a full scan; FullScanTask runs and removes them when it finishes,
	 * and scanInternalAsync runs them at once when the manager is disabled.
	 */
	public List<Runnable> pendingTasks = new LinkedList<Runnable>();

	/**
	 * Guards scanState, which scanInternalAsync, scanNewFileAsync and the tasks all read and write
	 * from different threads.
	 */
	public final Object lock = new Object();
	/**
	 * Largest progress id ever loaded or saved; query sends single-id lookups above it straight to
	 * MediaStore because such rows cannot be in the CL database yet.
	 */
	private long maxProgressId = 0;
	/**
	 * Last committed MediaStore _id for each slot, indexed by ProgressType.code, with slot 0
	 * unused; isScanDone pairs slot m with slot m + 3.
	 */
	private long[] scanProgress = new long[] { 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Scan target for each slot, set by initMaxScanId; a -1 in any slot makes hasPendingScan true.
	 */
	private long[] maxScanId = new long[] { 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Single thread, so full, single-file and new-file tasks never overlap and run in the order
	 * they were submitted.
	 */
	private ExecutorService executor;

	/**
	 * 0 means no priority; any other value makes isBlockedBy stop scans of the other types until
	 * that type's slots are done.
	 */
	public int currentMediaType = 0;
	public static final class ScanState {
		public static final int STATE_IDLE = 1;
		public static final int STATE_WAITING = 2;
		public static final int STATE_SCANNING = 3;
		public static final int STATE_DONE = 4;

		private static final int[] STATES = new int[] { STATE_IDLE, STATE_WAITING, STATE_SCANNING, STATE_DONE };

	}
	/**
	 * Set to SCANNING when a task is queued and to DONE when it ends; nothing shown here sets IDLE
	 * or WAITING after construction.
	 */
	public int scanState = ScanState.STATE_IDLE;
	/**
	 * Stays false until the first full scan ends, so scanner-finished broadcasts do not start a
	 * rescan before then.
	 */
	private boolean initialScanDone = false;
	/**
	 * When true, query may answer from the CL database; it is derived from saved progress at
	 * startup and set after each full scan.
	 */
	public boolean dbSynced = false;
	private boolean enabled = true;
	private boolean forceClDb = false;
	private boolean forceMediaStore = false;
	/**
	 * Set by scanNewFileAsync so that a running full scan returns at its next check;
	 * NewFileScanTask clears it again.
	 */
	private boolean stopped = false;

	public static final String[] IMAGE_PROJECTION;
	public static final String[] AUDIO_PROJECTION;
	public static final String[] VIDEO_PROJECTION;
	public static final String[] ALL_PROJECTION;
	/**
	 * LIKE patterns matched against _data, used to find audio files that MediaStore stores with
	 * media_type NONE; the constructor replaces the default through getExtraFormats.
	 */
	private static String[] AUDIO_EXT_PATTERNS = MediaStoreMusicHandler.unsupportedExtensions;
	private static String[] VIDEO_EXT_PATTERNS = VideoBrowser.extensionPatterns;

	static {
		// A LinkedHashSet keeps column order stable and drops duplicates, which matters for
		// ALL_PROJECTION, where image, audio and video constants overlap.
		Set<String> keep = new LinkedHashSet<String>();
		keep.add(ImageColumns._ID);
		keep.add(ImageColumns.DATA);
		keep.add(ImageColumns.SIZE);
		keep.add(ImageColumns.MIME_TYPE);
		keep.add(ImageColumns.TITLE);
		keep.add(ImageColumns.DESCRIPTION);
		keep.add(ImageColumns.DISPLAY_NAME);
		keep.add(ImageColumns.ORIENTATION);
		keep.add(ImageColumns.DATE_TAKEN);
		keep.add(ImageColumns.BUCKET_ID);
		keep.add(ImageColumns.BUCKET_DISPLAY_NAME);
		keep.add(ImageColumns.DATE_ADDED);
		keep.add(ImageColumns.DATE_MODIFIED);
		// parent and storage_id are files-table columns given by literal name; they resolve
		// because every scan queries the files URI.
		keep.add("parent");
		keep.add(FileColumns.MEDIA_TYPE);
		keep.add("storage_id");
		// The width and height columns are requested only on API 16 and later, matching the API
		// check in ColumnIndexes.
		if(Build.VERSION.SDK_INT >= 16)
		{
			keep.add("width");
			keep.add("height");
		}
		IMAGE_PROJECTION = keep.toArray(new String[keep.size()]);

		keep = new LinkedHashSet<String>();
		keep.add(AudioColumns._ID);
		keep.add(AudioColumns.DATA);
		keep.add(AudioColumns.SIZE);
		keep.add(AudioColumns.MIME_TYPE);
		keep.add(AudioColumns.TITLE);
		keep.add(AudioColumns.DISPLAY_NAME);
		keep.add(AudioColumns.ARTIST_ID);
		keep.add(AudioColumns.ALBUM_ID);
		keep.add(AudioColumns.TRACK);
		keep.add(AudioColumns.IS_MUSIC);
		keep.add(AudioColumns.DURATION);
		keep.add(AudioColumns.ARTIST);
		keep.add(AudioColumns.ALBUM);
		keep.add(AudioColumns.DATE_ADDED);
		keep.add(AudioColumns.DATE_MODIFIED);
		keep.add(AudioColumns.YEAR);
		keep.add("album_artist");
		keep.add("parent");
		keep.add(ImageColumns.BUCKET_ID);
		keep.add(ImageColumns.BUCKET_DISPLAY_NAME);
		keep.add(FileColumns.MEDIA_TYPE);
		keep.add("storage_id");
		AUDIO_PROJECTION = keep.toArray(new String[keep.size()]);

		keep = new LinkedHashSet<String>();
		keep.add(VideoColumns._ID);
		keep.add(VideoColumns.DATA);
		keep.add(VideoColumns.SIZE);
		keep.add(VideoColumns.DATE_MODIFIED);
		keep.add(VideoColumns.MIME_TYPE);
		keep.add(VideoColumns.TITLE);
		keep.add(VideoColumns.DISPLAY_NAME);
		keep.add(VideoColumns.BUCKET_ID);
		keep.add(VideoColumns.BUCKET_DISPLAY_NAME);
		keep.add(VideoColumns.DESCRIPTION);
		keep.add(VideoColumns.DURATION);
		keep.add(VideoColumns.RESOLUTION);
		keep.add(VideoColumns.DATE_ADDED);
		keep.add("parent");
		keep.add(FileColumns.MEDIA_TYPE);
		keep.add("storage_id");
		if(Build.VERSION.SDK_INT >= 16)
		{
			keep.add("width");
			keep.add("height");
		}
		VIDEO_PROJECTION = keep.toArray(new String[keep.size()]);

		// Union of the three projections, used by the single-file and new-file scans, where a row
		// may be of any media type.
		keep = new LinkedHashSet<String>();
		// MediaStore.Images
		keep.add(ImageColumns._ID);
		keep.add(ImageColumns.DATA);
		keep.add(ImageColumns.SIZE);
		keep.add(ImageColumns.MIME_TYPE);
		keep.add(ImageColumns.TITLE);
		keep.add(ImageColumns.DESCRIPTION);
		keep.add(ImageColumns.DISPLAY_NAME);
		keep.add(ImageColumns.ORIENTATION);
		keep.add(ImageColumns.DATE_TAKEN);
		keep.add(ImageColumns.BUCKET_ID);
		keep.add(ImageColumns.BUCKET_DISPLAY_NAME);
		keep.add(ImageColumns.DATE_ADDED);
		keep.add(ImageColumns.DATE_MODIFIED);
		keep.add("parent");
	    keep.add(FileColumns.MEDIA_TYPE);
	    keep.add("storage_id");
	    if (Build.VERSION.SDK_INT >= 16)
	    {
	    	keep.add("width");
	    	keep.add("height");
	    }
		// MediaStore.Audio
		keep.add(AudioColumns.ARTIST_ID);
		keep.add(AudioColumns.ALBUM_ID);
		keep.add(AudioColumns.TRACK);
		keep.add(AudioColumns.IS_MUSIC);
		keep.add(AudioColumns.DURATION);
		keep.add(AudioColumns.ARTIST);
		keep.add(AudioColumns.ALBUM);
		keep.add(AudioColumns.YEAR);
		keep.add("album_artist");
		// MediaStore.Video
		keep.add(VideoColumns.RESOLUTION);
		ALL_PROJECTION = keep.toArray(new String[keep.size()]);
	}

	/**
	 * The first call does real work: it reads preferences, opens the database, queries MediaStore
	 * and registers a receiver.
	 */
	public static ExtendMediaManager getInstance() {
		if (instance == null) {
			synchronized (ExtendMediaManager.class) {
				if (instance == null) {
					instance = new ExtendMediaManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Returns null when the manager is disabled, because the constructor returns before it creates
	 * the database.
	 */
	public static MediaDatabaseHelper getDatabase() {
		return getInstance().database;
	}

	private ExtendMediaManager() {
		super();
		Log.i(LOG_TAG, "ExtendMediaManager()");
		context = App.getAppContext();
		contentResolver = context.getContentResolver();

		// Enabled only up to SDK 27, and then only when the stored minimum version is neither -1
		// nor above 3; for example 2 enables it, while 4 or -1 disables it.
		enabled = Build.VERSION.SDK_INT <= 27;
		if (enabled) {
			int version = AppPreferences.getInstance(context).getCLDBMinVersion();
			enabled = version != -1 && 3 >= version;
		}
		// The early return leaves executor, database, storageIdByPath and the receiver null, so
		// every later use depends on the enabled checks.
		if (!enabled) {
			Log.d(LOG_TAG, "ExtendMediaManager() Disable");
			return;
		}
		executor = Executors.newSingleThreadExecutor();

		database = new MediaDatabaseHelper(context);

		initScanInfo();
		// The saved progress counts as synced only when slots 1, 2, 3, 5 and 6 are nonzero and all
		// equal; for example all at 5000 is synced, while 5000, 5000, 4800, 5000, 5000 is not.
		boolean finish = scanProgress[1] != 0 && scanProgress[1] == scanProgress[2]
				&& scanProgress[2] == scanProgress[3] && scanProgress[3] == scanProgress[5]
				&& scanProgress[5] == scanProgress[6];
		dbSynced = finish;
		initMaxScanId();

		storageIdByPath = FileNames.getStorageIdMap(context);

		mediaReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Uri uri = intent.getData();
				// With the file scheme filter below, the URI path is the mount point, which is the
				// key used in storageIdByPath.
				String mountPoint = uri.getPath();
				Log.i(LOG_TAG, "BroadcastReceiver.onReceive() Received " + action + " uri: " + uri);

				switch (action) {
				// A MediaStore scan that has finished starts a full rescan, which rebuilds
				// pendingRecords and removes rows that have disappeared.
				case Intent.ACTION_MEDIA_SCANNER_FINISHED:
					if (initialScanDone) {
						scanInternalAsync(true);
					}
					break;
				case Intent.ACTION_MEDIA_MOUNTED: {
					if (!storageIdByPath.containsKey(mountPoint)) {
						Integer id = FileNames.getStorageId(ExtendMediaManager.this.context, mountPoint);
						// Storage id 0 means the lookup failed; the mount point is then not
						// recorded, and its rows stay excluded from CL queries.
						if (id == 0) {
							Log.i(LOG_TAG, "BroadcastReceiver.onReceive() Received " + action + " uri: " + uri + ", getStorageId failed!!");
							return;
						}
						storageIdByPath.put(mountPoint, id);
					}
					break;
				}
				// Eject falls through to unmount; removing the mount point makes query exclude
				// that storage id from then on.
				case Intent.ACTION_MEDIA_EJECT:
				case Intent.ACTION_MEDIA_UNMOUNTED: {
					if (storageIdByPath.containsKey(mountPoint)) {
						storageIdByPath.remove(mountPoint);
					}
				}
				}
			}
		};
		// Scanner-started, scan-file and shared broadcasts are received too, but the switch has no
		// case for them.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		filter.addAction(Intent.ACTION_MEDIA_SHARED);
		// Media broadcasts carry file: URIs, and a filter without a data scheme would not match
		// intents that carry data.
		filter.addDataScheme("file");
		context.registerReceiver(mediaReceiver, filter);

		// Runs after storageIdByPath is filled, because it looks for marker files at each known
		// mount point.
		initDebugSetting();

		storageIds = database.getDistinctIds("storage_id");
		// These replace the static defaults with the defaults plus any extra formats from
		// preferences.
		AUDIO_EXT_PATTERNS = getExtraFormats(FileColumns.MEDIA_TYPE_AUDIO);
		VIDEO_EXT_PATTERNS = getExtraFormats(FileColumns.MEDIA_TYPE_VIDEO);
	}

	/**
	 * A _cl_force_database marker on any mount wins and clears the MediaStore flag, whatever the
	 * mount order; _cl_force_media_store counts only when no database marker is found.
	 */
	private void initDebugSetting() {
		for (String mountPoint : storageIdByPath.keySet()) {
			if (new File(mountPoint + "/_cl_force_database").exists()) {
				forceClDb = true;
				forceMediaStore = false;
				break;
			} else if (new File(mountPoint + "/_cl_force_media_store").exists()) {
				forceMediaStore = true;
			}
		}
		Log.i(LOG_TAG, "initDebugSetting() force MediaStore: " + forceMediaStore + ", force CL DB: " + forceClDb);
	}

	/**
	 * Prefixes a storage exclusion to the selection; for example ids [3, 5] with "_id=?" give
	 * "storage_id not in(3,5)and (_id=?)", an empty list returns SQL unchanged, and an empty SQL
	 * gives just the exclusion.
	 */
	private static String appendRestrictStorage(List<Integer> unknownStorageIds, String SQL) {
		if (unknownStorageIds.size() == 0) {
			return SQL;
		}

		StringBuilder sb = new StringBuilder();
		sb.append("storage_id");
		sb.append(" not in(");
		int i = 0;
		for (Integer id : unknownStorageIds) {
			if (i++ == 0) {
				// do not append for the first one
			} else {
				sb.append(",");
			}
			sb.append(id.toString());
		}
		sb.append(")");
		if (SQL != null && SQL.length() > 0) {
			sb.append("and (");
			sb.append(SQL);
			sb.append(")");
		}
		Log.i(LOG_TAG, "appendRestrictStorage() " + sb.toString());
		return sb.toString();
	}

	/**
	 * Returns null for types other than audio and video; otherwise it returns the default
	 * patterns, plus one "%.ext" pattern per comma-separated preference entry when extra formats
	 * are on.
	 */
	private static String[] getExtraFormats(int type) {
		String[] defaultFormats = null;
		switch (type) {
		case FileColumns.MEDIA_TYPE_AUDIO:
			defaultFormats = MediaStoreMusicHandler.unsupportedExtensions;
			break;
		case FileColumns.MEDIA_TYPE_VIDEO:
			defaultFormats = VideoBrowser.extensionPatterns;
			break;
		default:
			return null;
		}

		String[] extraFormats = null;
		AppPreferences appPreferences = AppPreferences.getInstance(App.getAppContext());
		if (appPreferences != null && appPreferences.getIsSupportExtraFormat()) {
			String extra = null;
			switch (type) {
			case FileColumns.MEDIA_TYPE_AUDIO:
				extra = appPreferences.getMusicExtraFormat();
				break;
			case FileColumns.MEDIA_TYPE_VIDEO:
				extra = appPreferences.getVideoExtraFormat();
				break;
			}
			if (extra != null && extra.length() > 0) {
				// The set keeps the defaults first and drops duplicates; for example video extras
				// "mkv,ts" add "%.mkv" and "%.ts" unless they are already present.
				Set<String> extraFormatSet = new LinkedHashSet<String>(Arrays.asList(defaultFormats));
				String[] elementArray = extra.split(",");
				for (String element : elementArray) {
					extraFormatSet.add("%." + element);
				}
				extraFormats = extraFormatSet.toArray(new String[extraFormatSet.size()]);
			}
		}

		if (extraFormats == null) {
			return defaultFormats;
		} else {
			return extraFormats;
		}
	}

	// Limits the selection to the item id when the URI names a single item; itemIdArgs gives
	// the matching arguments, the id first.
	private static String appendItemId(Uri uri, String selection) {
		if (itemId(uri) == null) {
			return selection;
		}
		// For example a URI ending in /42 with "bucket_id=?" gives "_id=? and (bucket_id=?)", and
		// itemIdArgs then puts "42" before the bucket argument.
		if (selection == null || selection.length() == 0) {
			return "_id=?";
		}
		return "_id=? and (" + selection + ")";
	}

	private static String[] itemIdArgs(Uri uri, String[] selectionArgs) {
		String itemId = itemId(uri);
		if (itemId == null) {
			return selectionArgs;
		}
		// A null argument array gives a one-element array that holds only the id.
		int count = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[count + 1];
		args[0] = itemId;
		if (count > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, count);
		}
		return args;
	}

	/**
	 * Only an all-digit last segment counts as an item id, so collection URIs such as those ending
	 * in "media" return null and are left unchanged.
	 */
	private static String itemId(Uri uri) {
		String itemId = uri.getLastPathSegment();
		if (itemId == null || itemId.length() == 0 || !TextUtils.isDigitsOnly(itemId)) {
			return null;
		}
		return itemId;
	}

	private static boolean appendDataLikeClause(StringBuilder builder, String[] patterns) {
		return appendLikeClause(builder, patterns, "_data");
	}

	// Appends "(column like ? or column like ? ...)", one placeholder per pattern.
	private static boolean appendLikeClause(StringBuilder builder, String[] patterns, String column) {
		// Returns false only for a null builder; null or empty patterns leave the builder
		// untouched and return true.
		if (builder == null) {
			return false;
		}
		if (patterns == null) {
			return true;
		}
		int length = patterns.length;
		if (length <= 0) {
			return true;
		}
		// Joins to an existing selection with " and "; for example two patterns give "(_data like
		// ? or _data like ? )", and the caller must pass the patterns as arguments in the same
		// order.
		if (builder.length() > 0) {
			builder.append(" and ");
		}
		builder.append("(");
		for (int i = 0; i < length - 1; i++) {
			builder.append(column);
			builder.append(" like ? or ");
		}
		builder.append(column);
		builder.append(" like ? ");
		builder.append(")");
		return true;
	}

	/**
	 * Answers from the CL table that matches the URI when allowed; a disabled manager, a non-media
	 * URI, an id newer than the scanned range, or an empty CL result all go to MediaStore with the
	 * caller's unchanged arguments.
	 */
	public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		if (enabled) {
			String cursorTableName = null;
			// Forcing the CL database wins; otherwise the CL database is used only when synced and
			// MediaStore is not forced.
			if (forceClDb || !forceMediaStore && dbSynced) {
				cursorTableName = getMediaTableName(uri);
			}

			String _id = null;
			// Only these two exact selection spellings with one argument are treated as an id
			// lookup; any other form skips the freshness check.
			if (cursorTableName != null && selection != null && selectionArgs != null && selectionArgs.length == 1 && (selection.equals("(_id = ?)") || selection.equals("_id=?"))) {
				_id = selectionArgs[0];

				// For example, if the saved progress reaches 5000, a lookup for id 5001 goes
				// straight to MediaStore.
				if (FileNames.parseLong(_id) > maxProgressId) {
					// skip query cl db, the id is newer than anything scanned into cl db
					// (selection, selectionArgs should not be changed here)
					cursorTableName = null;
				}
			}

			if (cursorTableName != null) {
				SQLiteDatabase db = database.getWritableDatabase();

				// Storage ids present in the CL database but absent from the current mount map are
				// excluded, so rows of removed cards are not returned.
				List<Integer> unknownStorageIds = new LinkedList<Integer>();
				for (Integer id : storageIds) {
					if (!storageIdByPath.containsValue(id)) {
						unknownStorageIds.add(id);
					}
				}

				cursor = db.query(cursorTableName, projection, appendRestrictStorage(unknownStorageIds, appendItemId(uri, selection)), itemIdArgs(uri, selectionArgs), null, null, sortOrder);
			}

			// An empty CL result is closed and dropped, so a row missing from the CL database is
			// still answered by MediaStore.
			if (cursor != null && cursor.getCount() == 0) {
				cursor.close();
				cursor = null;
			}
		}

		// protect by cache at DB, fallback to MediaStore if no any cache info
		if (cursor == null) {
			cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
		}

		return cursor;
	}

	/**
	 * The CL row is removed from the "files" table with the caller's selection, limited to the
	 * item id when the URI names one, whichever
	 * MediaStore table the URI names. The MediaStore delete always runs, and only its count is
	 * returned.
	 */
	public final int delete(Uri uri, String selection, String[] selectionArgs) {
		if (enabled && getMediaTableName(uri) != null) {
			SQLiteDatabase db = database.getWritableDatabase();
			// The CL count is only logged; the caller gets the MediaStore count below.
			int count = db.delete("files", appendItemId(uri, selection), itemIdArgs(uri, selectionArgs));
			Log.i(LOG_TAG, "delete() " + uri + ", result: " + count);
		}
		return contentResolver.delete(uri, selection, selectionArgs);
	}

	/**
	 * Fills oMap in place and returns it; null arguments, a null cursor, missing columns and query
	 * exceptions all return the map with whatever it held, and a repeated key keeps the last value
	 * read.
	 */
	private static Map<Integer, String> queryDistinctKeyMap(Map<Integer, String> oMap, Uri tableUri, String keyColumn, String valueColumn, ContentResolver resolver) {
		if (oMap == null || tableUri == null || resolver == null) {
			Log.d(LOG_TAG, "getDistinctKeyMap() Null argument!" + keyColumn);
			return oMap;
		}

		long startTime = System.nanoTime();

		Cursor cursor = null;
		try {
			// Prefixing the first projected column with "distinct " puts DISTINCT into the SQL
			// that the provider builds from the projection.
			cursor = resolver.query(tableUri, new String[] { "distinct " + keyColumn, valueColumn }, null, null, null);
			if (cursor == null) {
				return oMap;
			}
			int numMedia = cursor.getCount();
			if (numMedia != 0) {
				int colIdx = cursor.getColumnIndex(keyColumn);
				int colValIdx = cursor.getColumnIndex(valueColumn);
				if (colIdx < 0 || colValIdx < 0) {
					return oMap;
				}

				for (int i = 0; i < numMedia; ++i) {
					cursor.moveToPosition(i);
					int key = cursor.getInt(colIdx);
					String value = cursor.getString(colValIdx);
					oMap.put(key, value);
				}
			}
		} catch (SQLiteException e) {
			Log.e(LOG_TAG, "getDistinctKeyMap() query failed!!", e);
		} catch (SecurityException e) {
			Log.d(LOG_TAG, "getDistinctKeyMap() query failed!!");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		long endTime = System.nanoTime();
		Log.i(LOG_TAG, "getDistinctKeyMap() [perf] " + keyColumn + ", total: " + (endTime - startTime) / 1000000000.0f);
		return oMap;
	}

	// Reloads the MediaStore album names and registers their ids in the CL database.
	private void loadAlbumNames() {
		if (albumNames == null) {
			albumNames = new HashMap<Integer, String>();
		} else {
			albumNames.clear();
		}
		queryDistinctKeyMap(albumNames, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AudioColumns.ALBUM_ID, AudioColumns.ALBUM, contentResolver);
		// The returned CL album id is not kept; the call registers each MediaStore album id and
		// name pair in the CL database.
		for (Map.Entry<Integer, String> entry : albumNames.entrySet()) {
			database.getAlbumId(entry.getValue(), entry.getKey().intValue());
		}
	}

	// Reloads the MediaStore artist names and registers their ids in the CL database.
	private void loadArtistNames() {
		if (artistNames == null) {
			artistNames = new HashMap<Integer, String>();
		} else {
			artistNames.clear();
		}
		queryDistinctKeyMap(artistNames, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AudioColumns.ARTIST_ID, AudioColumns.ARTIST, contentResolver);
		for (Map.Entry<Integer, String> entry : artistNames.entrySet()) {
			database.getArtistId(entry.getValue(), entry.getKey().intValue());
		}
	}

	/**
	 * Type 0 checks all six slots, and types 1 to 3 check slot m and slot m + 3; for example type
	 * 2 checks slots 2 and 5, and a type outside 0 to 3 returns false.
	 */
	public final boolean isScanDone(int mediaType) {
		if (mediaType < 0 || mediaType > 3) {
			Log.i(LOG_TAG, "isScanDone() skip!! mediaType " + mediaType);
			return false;
		}

		if (mediaType == 0) {
			return scanProgress[1] >= maxScanId[1] && scanProgress[4] >= maxScanId[4]
					&& scanProgress[2] >= maxScanId[2] && scanProgress[5] >= maxScanId[5]
					&& scanProgress[3] >= maxScanId[3] && scanProgress[6] >= maxScanId[6];
		} else {
			return scanProgress[mediaType] >= maxScanId[mediaType] && scanProgress[mediaType + 3] >= maxScanId[mediaType + 3];
		}
	}

	/**
	 * For example, with currentMediaType 3 whose scan is unfinished, scans of types 1 and 2 are
	 * blocked; type 3 itself is never blocked, and 0 blocks nothing.
	 */
	private boolean isBlockedBy(int mediaType) {
		return currentMediaType != 0 //
				&& currentMediaType != mediaType //
				&& !isScanDone(currentMediaType);
	}

	/**
	 * Runs through AsyncTask.executeOnExecutor, where doInBackground reads the rescan flag; a
	 * direct run() call keeps rescan false.
	 */
	final class FullScanTask extends AsyncTask implements Runnable {

		private boolean rescan = false;

		@Override
		public void run() {
			long startTime = System.nanoTime();
			Log.i(LOG_TAG, "scanTask() begin, rescan: " + rescan);
			// A rescan zeroes slots 1 to 6 in memory only; the saved values change as
			// scanMediaStore stores new progress.
			if (rescan) {
				for (int i = 1; i < scanProgress.length; ++i) {
					scanProgress[i] = 0;
				}
			}

			long queryCLDBTime = startTime;
			// The CL snapshot is loaded only for a rescan or a first scan, so stale rows can be
			// found only in those cases.
			if (rescan || scanProgress[1] == 0 && scanProgress[2] == 0 //
					&& scanProgress[3] == 0 && scanProgress[4] == 0 //
					&& scanProgress[5] == 0 && scanProgress[6] == 0) {
				pendingRecords = database.getAllMedia();
				queryCLDBTime = System.nanoTime();
			}

			// A stop returns without marking the scan done or running pendingTasks; the
			// NewFileScanTask that set the flag later sets DONE and, when asked, starts another
			// full scan.
			if (stopped) {
				return;
			}
			if (!isScanDone(0) && !hasPendingScan()) {
				// Names are loaded before any row is added, because fillMediaData reads these maps
				// for rows that have an id but no name.
				loadAlbumNames();
				loadArtistNames();
				// The loop repeats because a blocked type or a stop can leave a pass unfinished.
				// It ends once every slot reaches its maximum, when a maximum is -1, or when a
				// pass makes no progress.
				while (true) {
					// The copy is compared after the pass; equal arrays mean no slot advanced, and
					// then the loop stops instead of repeating forever.
					long[] progressBefore = scanProgress.clone();
					scanImages();
					if (stopped) {
						return;
					}

					scanAudio();
					if (stopped) {
						return;
					}

					scanVideo();
					if (stopped) {
						return;
					}

					if (isScanDone(0) || hasPendingScan() || Arrays.equals(progressBefore, scanProgress)) {
						break;
					}
				}
			}
			storageIds = database.getDistinctIds("storage_id");

			// While a maximum is -1 the scan loop is skipped, so pendingRecords would still hold
			// every row; the leftover removal therefore waits for a complete pass.
			if (!hasPendingScan()) {
				database.removeMedia2(pendingRecords, storageIdByPath);
			}
			pendingRecords = null;

			// Set even when the loop ended early without progress, so query may answer from the CL
			// database from here on.
			dbSynced = true;

			// ready to use
			if (!initialScanDone) {
				initialScanDone = true;
			}

			// Marking DONE under the lock lets the next scanInternalAsync call start a new scan.
			synchronized (lock) {
				scanState = ScanState.STATE_DONE;

			}

			// Waiting callbacks run here on the executor thread, each removed after it has run.
			for (Iterator<Runnable> iterator = pendingTasks.iterator(); iterator.hasNext();) {
				Runnable runnable = iterator.next();
				runnable.run();
				iterator.remove();
			}

			long scanTime = 0;
			long endTime = System.nanoTime();
			scanTime = endTime - startTime;
			Log.i(LOG_TAG, "scanTask() end [perf] query cl DB: " + (queryCLDBTime - startTime) / 1000000000.0f + ", total: " + scanTime / 1000000000.0f);

			// A test result other than DISABLED is shown only when hufHost is set and its
			// HUFPALWIDGET interface is a DialogController; codes that have no case show an empty
			// message with the scan time.
			final MediaDbChecker.DbTestResult ret = new MediaDbChecker().databaseTest();
			if (ret != MediaDbChecker.DbTestResult.DISABLED) {
				if (hufHost != null) {
					DialogController dc = (DialogController) hufHost.getJavaScriptInterface("HUFPALWIDGET");
					if (dc != null) {
						String msg = "";
						switch (ret.code) {
						case -3:
							msg = "Error!! Need another database to compare.";
							break;
						case -2:
							msg = "Error!! Unknown.";
							break;
						case 0:
							msg = "Pass";
							break;
						case 1:
							msg = "Failed, Different!!";
							break;
						case 2:
							msg = "Failed, Different count!!";
							break;
						}
						dc.showBlockDialog("Database unit test", msg + "\n\n Scan time: " + scanTime / 1000000000.0f);
					}
				}

			}

		}

		@Override
		protected Object doInBackground(Object[] params) {
			// params[0] must be a Boolean, as scanInternalAsync passes it.
			rescan = (Boolean) params[0];
			run();
			return null;
		}

	}

	public final void scanInternalAsync(boolean rescan) {
		if (!enabled) {
			Log.d(LOG_TAG, "scanInternalAsync() skip due to disable CL DB!!, rescan: " + rescan);
			// No scan starts, so the tasks queued to run after it run now.
			while (!pendingTasks.isEmpty()) {
				pendingTasks.remove(0).run();
			}
			return;
		}

		// Maxima are refreshed before each request, so a new scan targets the current largest
		// MediaStore id.
		initMaxScanId();
		synchronized (lock) {
			// A request made during a scan is dropped, not queued; scanner-finished broadcasts
			// repeat the request later.
			if (scanState == ScanState.STATE_SCANNING) {
				Log.i(LOG_TAG, "scanInternalAsync() skip due to scanning, rescan: " + rescan);
				return;
			}

			// While stopped, the task is still submitted but the state is left alone; on the
			// single-thread executor it runs after the queued new-file task, which clears stopped
			// first.
			if (!stopped) {
				scanState = ScanState.STATE_SCANNING;
			}
			new FullScanTask().executeOnExecutor(executor, rescan);
		}
	}

	/**
	 * Rebuilds one CL row from the MediaStore files row with the given id and forces media
	 * parsing; the callback runs after a write or a caught exception, but not after a null cursor,
	 * a missing row or a missing path, which return early.
	 */
	final class SingleFileScanTask extends AsyncTask implements Runnable {

		private long fileId = 0;
		Runnable callback = null;

		@Override
		public void run() {
			long startTime = System.nanoTime();
			Log.i(LOG_TAG, "scanFileTask() begin, id: " + fileId);
			Cursor cursor = null;
			try {
				// The id is a long, so concatenating it yields only a number in the selection.
				cursor = contentResolver.query(filesUri, ALL_PROJECTION, "_id = " + fileId, null, null);
				if (cursor == null) {
					Log.w(LOG_TAG, "scanFileTask() skip!! due to null cursor");
					return;
				}
				if (cursor.getCount() == 0) {
					Log.d(LOG_TAG, "scanFileTask() skip!! due to no data, id " + fileId);
					return;
				}

				cursor.moveToFirst();
				ContentValues fileInfo = new ContentValues();
				ColumnIndexes cols = new ColumnIndexes(cursor);
				cols.fillValues(cursor, fileInfo);
				int mediaType = fileInfo.getAsInteger(FileColumns.MEDIA_TYPE);
				String path = fileInfo.getAsString(ImageColumns.DATA);
				if (path == null) {
					Log.d(LOG_TAG, "scanFileTask() skip!! Cannot get DATA from MediaStore, id " + fileId);
					return;
				}
				// Names load only when never loaded before, unlike the new-file scan, which
				// reloads them each time.
				if (albumNames == null) {
					loadAlbumNames();
				}
				if (artistNames == null) {
					loadArtistNames();
				}
				// isFiles is true, so fillMediaData skips its extra files-table lookup, because
				// the row already came from the files URI.
				fillMediaData(path, fileId, mediaType, true, fileInfo, true);
				// replaceRow returns -1 on failure; any other value counts as written.
				long result = database.replaceRow("files", fileInfo);
				if (result != -1) {
					Log.i(LOG_TAG, "scanFileTask() update DB, path: " + path);
				} else {
					Log.w(LOG_TAG, "scanFileTask() update DB failed!! path: " + path);
				}
			} catch (SQLiteException e) {
				Log.e(LOG_TAG, "scanFileTask() query failed!!", e);
			} catch (SecurityException e) {
				Log.d(LOG_TAG, "scanFileTask() query failed!!");
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			if (callback != null) {
				callback.run();
			}

			long endTime = System.nanoTime();
			Log.i(LOG_TAG, "scanFileTask() end [perf] id: " + fileId + ", total: " + (endTime - startTime) / 1000000000.0f);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// params[0] must be a Long and params[1], when present, a Runnable, as scanFileAsync
			// passes them.
			fileId = (Long) params[0];
			if (params.length >= 2) {
				callback = (Runnable) params[1];
			}
			run();
			return null;
		}

	}

	/**
	 * Returns false, without calling the callback, when disabled or for id 0; otherwise returns
	 * true after running the callback at once on the caller's thread or queuing a single-file
	 * scan.
	 */
	public final boolean scanFileAsync(long fileId, Runnable callback) {
		if (!enabled || database == null) {
			Log.w(LOG_TAG, "scanFileAsync() skip due to disable CL DB!!, id: " + fileId);
			return false;
		}
		if (fileId == 0) {
			Log.w(LOG_TAG, "scanFileAsync() skip due to id = 0!");
			return false;
		}
		long extendCode = database.getExtendCode(fileId);
		// A stored extend_code other than 0 and -1 marks a row that fillMediaData has already
		// parsed, so the callback runs synchronously and no task is queued.
		if (extendCode != 0 && extendCode != -1) {
			Log.v(LOG_TAG, "scanFileAsync() has parsed due to getExtnedCode != 0, id: " + fileId);
			callback.run();
		} else {
			new SingleFileScanTask().executeOnExecutor(executor, fileId, callback);
		}
		return true;
	}

	/**
	 * Writes a batch of already read MediaStore rows into the CL database; its finally block
	 * always resets the stop flag and state, restarts an interrupted full scan when asked, and
	 * runs the callback, even for an empty batch.
	 */
	final class NewFileScanTask extends AsyncTask implements Runnable {

		ArrayList<ContentValues> newFiles;
		Boolean rescan = false;
		Runnable callback = null;

		@Override
		public void run() {
			long startTime = System.nanoTime();
			Log.i(LOG_TAG, "scanNewFileTask() begin, newFiles num: " + newFiles.size());
			try {
				if (newFiles.size() == 0) {
					return;
				}

				loadAlbumNames();
				loadArtistNames();

				for (ContentValues fileInfo : newFiles) {
					// Rows without media_type or without a path are skipped, and the rest of the
					// batch continues.
					int mediaType = fileInfo.getAsInteger(FileColumns.MEDIA_TYPE) == null ? -1 : fileInfo.getAsInteger(FileColumns.MEDIA_TYPE);
					if (mediaType == -1) {
						continue;
					}
					String path = fileInfo.getAsString(ImageColumns.DATA);
					if (path == null) {
						Log.d(LOG_TAG, "scanNewFileTask() skip!! Cannot get DATA from MediaStore.");
						continue;
					}
					// Each row is parsed whatever its type and written with replaceRow, which
					// overwrites any existing row.
					fillMediaData(path, fileInfo.getAsLong(ImageColumns._ID), mediaType, true, fileInfo, true);
					long result = database.replaceRow("files", fileInfo);
					if (result != -1) {
						Log.i(LOG_TAG, "scanNewFileTask() update DB, path: " + path);
					} else {
						Log.w(LOG_TAG, "scanNewFileTask() update DB failed!! path: " + path);
					}
				}
			} catch (SQLiteException e) {
				Log.e(LOG_TAG, "scanNewFileTask() query failed!!", e);
			} catch (SecurityException e) {
				Log.d(LOG_TAG, "scanNewFileTask() query failed!!");
			} finally {
				// Clearing stopped lets full scans run again; the restart uses rescan false, so it
				// resumes from the saved progress instead of starting over.
				stopped = false;
				synchronized (lock) {
					scanState = ScanState.STATE_DONE;
				}
				if (rescan) {
					scanInternalAsync(false);
				}
				if (callback != null) {
					callback.run();
				}
			}

			long endTime = System.nanoTime();
			Log.i(LOG_TAG, "scanNewFileTask() end [perf] " + " total: " + (endTime - startTime) / 1000000000.0f);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// params[0] is the row list, params[1] an optional Boolean rescan and params[2] an
			// optional callback, matching the order used by scanNewFileAsync.
			newFiles = (ArrayList<ContentValues>) params[0];
			if (params.length > 1) {
				rescan = (Boolean) params[1];
			}
			if (params.length >= 3) {
				callback = (Runnable) params[2];
			}
			run();
			return null;
		}

	}

	/**
	 * Runs its MediaStore query on the caller's thread and then queues a NewFileScanTask; every
	 * early exit runs the callback directly, so the callback is always called once.
	 */
	public final void scanNewFileAsync(long lastBrowseTime, Runnable callback) {
		if (!enabled || database == null) {
			Log.w(LOG_TAG, "scanNewFileAsync() skip due to disable CL DB!!, lastBrowseTime: " + lastBrowseTime);
			callback.run();
			return;
		}
		// lastBrowseTime is compared directly with date_added and date_modified, so it must be in
		// the same unit as those columns.
		if (lastBrowseTime == 0) {
			Log.w(LOG_TAG, "scanNewFileAsync() skip due to lastBrowseTime = 0!");
			callback.run();
			return;
		}
		Cursor cursor = null;

		ArrayList<ContentValues> newFiles = new ArrayList<ContentValues>();

		try {
			StringBuilder dataSelection = new StringBuilder();
			// Video patterns come first, then audio patterns not already listed; this list order
			// is the order of the LIKE placeholders.
			List<String> dataSelectionValuesList = new LinkedList<String>(Arrays.asList(VIDEO_EXT_PATTERNS));
			for (String pattern : AUDIO_EXT_PATTERNS) {
				if (!dataSelectionValuesList.contains(pattern)) {
					dataSelectionValuesList.add(pattern);
				}
			}
			String[] dataSelectionValues = dataSelectionValuesList.toArray(new String[] {});
			appendDataLikeClause(dataSelection, dataSelectionValues);

			// The result reads "(date_added >= T or date_modified >= T) and ((media_type in (1, 2,
			// 3)) or (media_type = 0 and (_data like ? or ...)))", with the patterns as arguments.
			StringBuilder selection = new StringBuilder("");
			selection.append("(");
			selection.append("date_added >= " + lastBrowseTime);
			selection.append(" or date_modified >= " + lastBrowseTime);
			selection.append(")");

			selection.append(" and (");
			selection.append("(media_type in (" + FileColumns.MEDIA_TYPE_IMAGE + ", " + FileColumns.MEDIA_TYPE_AUDIO + ", " + FileColumns.MEDIA_TYPE_VIDEO + "))");
			if (dataSelectionValues != null && dataSelectionValues.length > 0) {
				selection.append(" or (media_type = " + FileColumns.MEDIA_TYPE_NONE + " and ");
				selection.append(dataSelection);
				selection.append("))");
			} else {
				selection.append(")");
			}
			cursor = contentResolver.query(filesUri, ALL_PROJECTION, selection.toString(), dataSelectionValues, null);
			if (cursor == null) {
				Log.w(LOG_TAG, "scanNewFileTask() skip!! due to null cursor");
				callback.run();
				return;
			}
			int numMedia = cursor.getCount();
			if (numMedia == 0) {
				Log.d(LOG_TAG, "scanNewFileTask() skip!! due to no data, lastBrowseTime " + lastBrowseTime);
				callback.run();
				return;
			}
			Log.d(LOG_TAG, "scanNewFileTask() new file num: " + numMedia + " , lastBrowseTime " + lastBrowseTime);

			ColumnIndexes cols = new ColumnIndexes(cursor);
			// A fresh cursor starts before the first row, so moveToNext visits every row.
			while (cursor.moveToNext()) {
				ContentValues fileInfo = new ContentValues();
				cols.fillValues(cursor, fileInfo);
				newFiles.add(fileInfo);
			}

		} catch (SQLiteException e) {
			Log.e(LOG_TAG, "scanNewFileTask() query failed!!", e);
		} catch (SecurityException e) {
			Log.d(LOG_TAG, "scanNewFileTask() query failed!!");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// Recording a running full scan lets the new-file task restart it; setting stopped makes
		// that scan return at its next check, and SCANNING makes scanInternalAsync drop requests
		// until the new-file task ends.
		synchronized (lock) {
			Boolean rescan = scanState == ScanState.STATE_SCANNING ? true : false;
			stopped = true;
			scanState = ScanState.STATE_SCANNING;
			new NewFileScanTask().executeOnExecutor(executor, newFiles, rescan, callback);
		}

	}

	public final void scanImages() {
		scanMediaStore(ProgressType.IMAGE, FileColumns.MEDIA_TYPE_IMAGE, filesUri, IMAGE_PROJECTION, null);
	}

	/**
	 * The second pass finds files that MediaStore stores with media_type NONE but whose paths
	 * match the audio patterns, and tracks them in their own progress slot.
	 */
	public final void scanAudio() {
		scanMediaStore(ProgressType.AUDIO, FileColumns.MEDIA_TYPE_AUDIO, filesUri, AUDIO_PROJECTION, null);
		scanMediaStore(ProgressType.AUDIO_EXT, FileColumns.MEDIA_TYPE_NONE, filesUri, AUDIO_PROJECTION, AUDIO_EXT_PATTERNS);
	}

	/**
	 * As with audio, the second pass covers NONE-typed files matched by the video patterns.
	 */
	public final void scanVideo() {
		scanMediaStore(ProgressType.VIDEO, FileColumns.MEDIA_TYPE_VIDEO, filesUri, VIDEO_PROJECTION, null);
		scanMediaStore(ProgressType.VIDEO_EXT, FileColumns.MEDIA_TYPE_NONE, filesUri, VIDEO_PROJECTION, VIDEO_EXT_PATTERNS);
	}

	/**
	 * Maps a media URI to the CL table of the same kind by substring match on the external image,
	 * audio, video and files URIs; any other URI, including non-media ones, gives null and
	 * therefore MediaStore.
	 */
	private static String getMediaTableName(Uri uri) {
		if (!MediaStoreUtils.isMediaContentUri(uri)) {
			return null;
		}
		String s = uri.toString();
		String result = null;
		if (s.contains(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
			result = "image";
		} else if (s.contains(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
			result = "audio";
		} else if (s.contains(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
			result = "video";
		} else if (s.contains(filesUri.toString())) {
			result = "files";
		}
		return result;
	}

	/**
	 * True when any maximum is -1; full scans then skip the scan loop and the removal of leftover
	 * rows.
	 */
	public final boolean hasPendingScan() {
		for (long l : maxScanId) {
			if (l == -1) {
				return true;
			}
		}
		return false;
	}

	private long getMaxScanId(int index) {
		return maxScanId[index];
	}

	private long getScanProgress(int index) {
		return scanProgress[index];
	}

	/**
	 * Loads the saved progress of slots 1 to 6 and raises maxProgressId to the largest of them.
	 */
	private void initScanInfo() {
		for (int i = 1; i < scanProgress.length; ++i) { // index 0 is not used
			scanProgress[i] = database.getScanInfo(i);
			if (scanProgress[i] > maxProgressId) {
				maxProgressId = scanProgress[i];
			}
			Log.i(LOG_TAG, "initScanInfo() mScanProgress[" + i + "] = " + scanProgress[i]);
		}
	}

	private void initMaxScanId() {
		// One maximum serves slots 1, 2, 3, 5 and 6, because every pass queries the same files URI
		// with ids in one range; the loop below only logs.
		long maxId = MediaStoreUtils.getMaxId3(contentResolver);
		maxScanId[6] = maxId;
		maxScanId[5] = maxId;
		maxScanId[3] = maxId;
		maxScanId[2] = maxId;
		maxScanId[1] = maxId;
		for (int i = 1; i < maxScanId.length; ++i) {// index 0 is not used
			Log.i(LOG_TAG, "initMaxScanId() mMaxScanId[" + i + "] = " + maxScanId[i]);
		}
	}

	/**
	 * Update scan across storage state to CL database.
	 *
	 * @param map
	 *            the value-set to insert or update into, if null, a default map
	 *            will be new.
	 * @param progressType
	 *            scan type include Image, Audio...etc
	 * @param newProgress
	 *            the progress hold inner
	 */
	private boolean updateScanId(ContentValues map, ProgressType progressType, long newProgress) {
		if (map == null) {
			map = new ContentValues();
		}

		// Unchanged progress returns true without a database write.
		if (scanProgress[progressType.code] == newProgress) {
			return true;
		}

		// maxProgressId only grows, so the freshness check in query never moves back.
		if (newProgress > maxProgressId) {
			maxProgressId = newProgress;
		}

		scanProgress[progressType.code] = newProgress;
		// The progress is stored under the column named by progressType.tableName, next to
		// whatever the map already holds.
		map.put(progressType.tableName, newProgress);
		return database.updateScanProgress2(map);
	}

	/**
	 * Scans one progress slot from its last saved id up to its maximum and saves the new progress;
	 * a stop, a block by the priority type, or a slot already at its maximum returns without a
	 * query.
	 */
	private void scanMediaStore(ProgressType progressType, int mediaType, Uri uri, String[] projection, String[] selectionArgs) {
		if (stopped) {
			return;
		}

		if (isBlockedBy(progressType.mediaType)) {
			Log.i(LOG_TAG, "scanMediaStore() skip! due to low priority " + MediaStoreUtils.getMediaTypeName(progressType.mediaType));
			return;
		}

		long maxFileId = getMaxScanId(progressType.code);
		long lastScan = getScanProgress(progressType.code);
		// Progress 0 means never scanned, so it never matches here and the query below has no id
		// bound.
		if (lastScan > 0 && lastScan == maxFileId) {
			Log.i(LOG_TAG, "scanMediaStore() skip! due to lastScan == maxFile " + MediaStoreUtils.getMediaTypeName(progressType.mediaType));
			return;
		}

		int index = -1;
		if (stopped) {
			return;
		}

		long startTime = System.nanoTime();
		long queryTime = startTime;
		boolean isFilesUri = MediaStoreUtils.isFilesUri(uri);
		StringBuilder selection = new StringBuilder();
		// For example, IMAGE with lastScan 1200 gives "media_type = 1 and _id>1200", while
		// AUDIO_EXT adds " and (_data like ? ...)" with the patterns as arguments.
		if (isFilesUri) {
			selection.append(MediaStore.Files.FileColumns.MEDIA_TYPE);
			selection.append(" = ");
			selection.append(mediaType);
		}
		if (lastScan > 0) {
			if (selection.length() > 0) {
				selection.append(" and ");
			}
			selection.append("_id>");
			selection.append(lastScan);
		}
		appendDataLikeClause(selection, selectionArgs);
		if (stopped) {
			return;
		}

		Cursor cursor = null;
		int numMedia = 0;
		try {
			// Ascending _id order is what lets a row index stand for progress: every row before it
			// has a smaller id.
			cursor = contentResolver.query(uri, projection, selection.toString(), selectionArgs, "_id ASC");
			if (cursor == null) {
				Log.w(LOG_TAG, "scanMediaStore() skip!! due to null cursor");
				return;
			}
			queryTime = System.nanoTime();
			numMedia = cursor.getCount();
			if (numMedia != 0) {
				index = addMediaToDB(cursor, progressType, isFilesUri);
				// No row handled keeps the old progress; a stop at a middle row saves that row's
				// id; reaching the last row keeps the global maximum, for example 5000 even when
				// the last image is 4990.
				if (index < 0) {
					maxFileId = lastScan;
				} else if (index != numMedia - 1) {
					cursor.moveToPosition(index);
					maxFileId = cursor.getLong(cursor.getColumnIndex(ImageColumns._ID));
				}
			}
			// Progress is saved even with no matching rows, which moves an idle slot up to the
			// maximum.
			updateScanId(null, progressType, maxFileId);
		} catch (SQLiteException e) {
			Log.e(LOG_TAG, "scanMediaStore() query failed!!", e);
		} catch (SecurityException e) {
			Log.d(LOG_TAG, "scanMediaStore() query failed!!");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		long endTime = System.nanoTime();
		Log.i(LOG_TAG, "scanMediaStore() [perf] " + MediaStoreUtils.getMediaTypeName(mediaType) + ", uri: " + uri + ", progress: " + (index + 1) + "/" + numMedia + ", query: "
				+ (queryTime - startTime) / 1000000000.0f + ", addMediaToDB: " + (endTime - queryTime) / 1000000000.0f + ", total: " + (endTime - startTime) / 1000000000.0f);
	}

	// Add entries into database, where a new entry is an unseen record seen in cursor.
	private int addMediaToDB(Cursor cursor, ProgressType progressType, boolean isFiles) {
		// Returns the index of the last row reached, or -1 when none was; rows skipped by continue
		// count as reached, and a full pass returns numMedia - 1.
		if (cursor == null || stopped) {
			return -1;
		}
		ContentValues values = new ContentValues();

		SQLiteDatabase db = database.getWritableDatabase();
		ColumnIndexes cols = new ColumnIndexes(cursor);
		int numMedia = cursor.getCount();
		int mediaType = progressType.mediaType;
		long id = 0;

		int numInsert = 0;
		int numUpdate = 0;
		int i = 0;
		try {
			for (i = 0; i < numMedia; i++) {
				// A stop leaves the loop like a block does, so the rows handled so far are committed
				// with the progress the caller saves.
				if (stopped) {
					break;
				}

				// Checked per row, so setting a priority type during a scan stops this one at the
				// next row.
				if (isBlockedBy(mediaType)) {
					break;
				}

				values.clear();
				cursor.moveToPosition(i);

				if (cursor == null) {
					id = -1;
				} else {
					Long idObject = cursor.getLong(cols.idColumn);
					values.put(ImageColumns._ID, idObject);
					id = idObject;
				}

				String path = null;
				if (cursor == null) {
				} else if (cols.dataColumn >= 0 && !cursor.isNull(cols.dataColumn)) {
					path = cursor.getString(cols.dataColumn);
					values.put(ImageColumns.DATA, path);
				}

				if (path == null) {
					Log.w(LOG_TAG, "addMediaToDB() path is null!!");
					continue;
				}

				// check whether file, which have same path, exists in DB even if id is different
				if (pendingRecords != null && pendingRecords.containsKey(path)) {
					MediaDatabaseHelper.MediaRecord oldRecord = pendingRecords.get(path);
					pendingRecords.remove(path);
					long dateModified = -1;
					if (cursor == null) {
					} else if (cols.dateModifiedColumn >= 0 && !cursor.isNull(cols.dateModifiedColumn)) {
						dateModified = cursor.getLong(cols.dateModifiedColumn);
						values.put(ImageColumns.DATE_MODIFIED, dateModified);
					}
					// Same path and same date_modified count as an unchanged file: only a
					// differing id is rewritten, and nothing is inserted; a changed date falls
					// through to a full insert or update.
					if (dateModified >= 0 && oldRecord.dateModified == dateModified) {
						if (oldRecord.mediaId != id) {
							values.clear();
							values.put(ImageColumns._ID, id);
							// Transactions begin lazily, so this id update joins the current batch
							// and is committed with it.
							if (!db.inTransaction()) {
								db.beginTransaction();
							}
							boolean success = database.updateMediaInfoByPath2(path, values);
							if (success) {
								numUpdate++;
							}
							Log.i(LOG_TAG, (success ? " addMediaToDB() update Id, path: " : "addMediaToDB() update Id, failed!, path: ") + path);
						}
						continue;
					}
				}

				// fillValues keeps the id, path and date already put above and adds the remaining
				// columns; fillMediaData then completes them.
				cols.fillValues(cursor, values);
				fillMediaData(path, id, mediaType, isFiles, values, false);

				if (!values.containsKey("storage_id")) {
					Log.w(LOG_TAG, "addMediaToDB() no storage_id!! " + path);
				}

				if (!db.inTransaction()) {
					db.beginTransaction();
				}
				try {
					// add to DB
					if (db.insertOrThrow("files", null, values) < 0) {
						Log.w(LOG_TAG, "addMediaToDB() insert failed!! " + path);
					} else {
						numInsert++;
					}
				} catch (SQLiteConstraintException e) {
					// a row with the same id or path exists already, update it instead
					boolean success;
					if (path == null) {
						success = database.updateMediaInfoById(id, values);
					} else {
						// Matching by id or by path also updates a row that has this path under an
						// older id.
						success = database.updateRows("files", values, ImageColumns._ID + " = " + id + " or " + ImageColumns.DATA + " = ?", new String[] { path }) > 0;
					}
					if (success) {
						Log.d(LOG_TAG, "addMediaToDB() update DB, path: " + path);
						numUpdate++;
					} else {
						Log.w(LOG_TAG, "addMediaToDB() update DB failed!! path: " + path);
					}
				}
				// A batch commits every 100 rows (for example after index 99) or when the database
				// reports pending writes; progress is then saved as this row's id, so a crash
				// loses at most the open batch.
				if ((i + 1) % 100 == 0 || database.pendingWrites.get() > 0) {
					Log.i(LOG_TAG, "addMediaToDB() endTransaction. index: " + i);
					db.setTransactionSuccessful();
					db.endTransaction();
					values.clear();
					updateScanId(values, progressType, id);
				}
			}
			// Rows after the last commit are marked successful here; after an uncaught exception
			// the finally block ends the open transaction without success, so that batch rolls
			// back.
			if (db.inTransaction()) {
				db.setTransactionSuccessful();
			}

		} finally {
			if (db.inTransaction()) {
				db.endTransaction();
			}
		}
		Log.i(LOG_TAG, "addMediaToDB() final id " + id + ", insert: " + numInsert + ", update: " + numUpdate);
		return i - 1;
	}

	/*
	 * Completes the values of a media entry: storage id, missing file information from MediaStore,
	 * file extension, album and artist names, tags parsed by CLMediaInfo and the new-file tag.
	 */
	private void fillMediaData(String path, long id, int mediaType, boolean isFiles, ContentValues values, boolean forceParseMedia) {
		// The storage id comes from the first mount point in the map's iteration order that the
		// path contains.
		if (!values.containsKey("storage_id")) {
			for (String mountPoint : storageIdByPath.keySet()) {
				if (path.contains(mountPoint)) {
					values.put("storage_id", storageIdByPath.get(mountPoint));
					break;
				}
			}
		}

		// Rows from a type-specific URI lack some files-table columns, so the missing ones are
		// read from the files URI by id.
		if (!isFiles) {
			if (values == null) {
				Log.d(LOG_TAG, "getFileInformation() Null argument!!, id " + id);
			} else {
				Set<String> projectionSet = new LinkedHashSet<String>();
				if (!values.containsKey(FileColumns.MEDIA_TYPE)) {
					projectionSet.add(FileColumns.MEDIA_TYPE);
				}
				if (!values.containsKey("parent")) {
					projectionSet.add("parent");
				}
				if (!values.containsKey("storage_id")) {
					projectionSet.add("storage_id");
				}
				if (!values.containsKey(ImageColumns.BUCKET_ID)) {
					projectionSet.add(ImageColumns.BUCKET_ID);
				}
				if (!values.containsKey(ImageColumns.BUCKET_DISPLAY_NAME)) {
					projectionSet.add(ImageColumns.BUCKET_DISPLAY_NAME);
				}
				if (projectionSet.size() < 0) {
					// skip
				} else {
					String[] projection = projectionSet.toArray(new String[projectionSet.size()]);
					StringBuilder selection = new StringBuilder();
					selection.append(ImageColumns._ID).append("=").append(id);
					Cursor cursor = null;
					boolean skipped = false;
					try {
						cursor = contentResolver.query(filesUri, projection, selection.toString(), null, null);
						if (cursor == null) {
							Log.d(LOG_TAG, "getFileInformation() skip!! due to null cursor, id " + id);
							skipped = true;
						} else if (cursor.getCount() == 0) {
							Log.d(LOG_TAG, "getFileInformation() skip!! due to no data, id " + id);
							skipped = true;
						} else {
							cursor.moveToFirst();
							int index;
							if ((index = cursor.getColumnIndex(FileColumns.MEDIA_TYPE)) >= 0) {
								values.put(FileColumns.MEDIA_TYPE, cursor.getInt(index));
							}
							if ((index = cursor.getColumnIndex("parent")) >= 0) {
								values.put("parent", cursor.getLong(index));
							}
							if ((index = cursor.getColumnIndex("storage_id")) >= 0) {
								values.put("storage_id", cursor.getLong(index));
							}
							if ((index = cursor.getColumnIndex(ImageColumns.BUCKET_ID)) >= 0) {
								values.put(ImageColumns.BUCKET_ID, cursor.getLong(index));
							}
							if ((index = cursor.getColumnIndex(ImageColumns.BUCKET_DISPLAY_NAME)) >= 0) {
								values.put(ImageColumns.BUCKET_DISPLAY_NAME, cursor.getString(index));
							}
						}
					} catch (SQLiteException e) {
						Log.e(LOG_TAG, "getFileInformation() query failed!!, id " + id, e);
					} catch (SecurityException e) {
						Log.d(LOG_TAG, "getFileInformation() query failed!!, id " + id);
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
					if (!skipped) {
						Log.d(LOG_TAG, "getFileInformation() id " + id);
					}
				}
			}
		}

		// fill extension
		String ext = FileNames.getExtension(path);
		// The extension is stored lower-cased, so ".MP3" and ".mp3" give the same file_ext.
		if (ext != null && ext.length() > 0) {
			values.put("file_ext", ext.toLowerCase());
		}

		// Any media type already in the values is used, with NONE when absent; this decides the
		// parser branches below.
		int mediaTypeValue = !values.containsKey(FileColumns.MEDIA_TYPE) ? FileColumns.MEDIA_TYPE_NONE : values.getAsInteger(FileColumns.MEDIA_TYPE);
		// ALBUM_ID has value but ALBUM missing value
		if (values.containsKey(AudioColumns.ALBUM_ID) && !values.containsKey(AudioColumns.ALBUM)) {
			int album_id = (Integer) values.get(AudioColumns.ALBUM_ID);
			// albumNames must already be loaded; every task that reaches this method loads the
			// names first.
			if (albumNames.containsKey(album_id)) {
				values.put(AudioColumns.ALBUM, albumNames.get(album_id));
			} else {
				Log.w(LOG_TAG, "completeMediaData() Can't find album with album_id: " + album_id);
			}
		}

		// ARTIST_ID has value but ARTIST missing value
		if (values.containsKey(AudioColumns.ARTIST_ID) && !values.containsKey(AudioColumns.ARTIST)) {
			int artist_id = (Integer) values.get(AudioColumns.ARTIST_ID);
			if (artistNames.containsKey(artist_id)) {
				values.put(AudioColumns.ARTIST, artistNames.get(artist_id));
			} else {
				Log.w(LOG_TAG, "completeMediaData() Can't find artist with artist_id: " + artist_id);
			}
		}

		// Parsing with CLMediaInfo happens only on API 16 and later; below that no extend_code is
		// written.
		if (Build.VERSION.SDK_INT >= 16) {

			// flags of what is parsed by CLMediaInfo, stored as extend_code
			long extendCodeFlags = 0;
			// Parsing happens when forced or for audio and video scans; for example, a video scan
			// with media_type set, a duration present and no force leaves the flags at 0 and skips
			// parsing.
			if (forceParseMedia || mediaType == FileColumns.MEDIA_TYPE_AUDIO || mediaType == FileColumns.MEDIA_TYPE_VIDEO) {

				if (mediaTypeValue == FileColumns.MEDIA_TYPE_NONE) {
					extendCodeFlags |= 0x2000000000000000L;
				}

				if (!values.containsKey(AudioColumns.DURATION)) {
					extendCodeFlags |= 0x80000000000000L;
				}

				if (forceParseMedia || mediaType == FileColumns.MEDIA_TYPE_AUDIO) {
					extendCodeFlags |= 0x4000000000000000L;
				}

				if (extendCodeFlags != 0) {
					Log.d(LOG_TAG, "completeMediaData() CLMediaInfo.parse path:" + path);
					try {

						ContentValues clMedia = CLMediaInfo.parse(path);
						if (clMedia.containsKey(AudioColumns.YEAR)) {
							int year = clMedia.getAsInteger(AudioColumns.YEAR);
							// A year of 0 is dropped so it cannot overwrite a MediaStore year.
							if (year == 0) {
								clMedia.remove(AudioColumns.YEAR);
							}
						}

						int parseMediaType = FileColumns.MEDIA_TYPE_NONE;
						// When the parser gives no media type, its album and artist are discarded
						// and the stored type is used.
						if (clMedia.containsKey(FileColumns.MEDIA_TYPE)) {
							parseMediaType = clMedia.getAsInteger(FileColumns.MEDIA_TYPE);
						} else {
							clMedia.remove(AudioColumns.ALBUM);
							clMedia.remove(AudioColumns.ARTIST);
							parseMediaType = mediaTypeValue;
						}

						String artist = null;
						if (parseMediaType == FileColumns.MEDIA_TYPE_AUDIO) {
							if (parseMediaType != mediaTypeValue) {
								values.put(AudioColumns.IS_MUSIC, 1);
							}
							// A MediaStore album is preferred; otherwise the trimmed parsed album
							// is registered with getAlbumId, and when none is usable the value
							// from PathUtils.getLastFolderName is used.
							if (values.containsKey(AudioColumns.ALBUM)) { // prefer MediaStore
								clMedia.remove(AudioColumns.ALBUM);
							} else {
								String album = null;
								if (clMedia.containsKey(AudioColumns.ALBUM)) {
									album = clMedia.getAsString(AudioColumns.ALBUM);
									if (album != null) {
										album = album.trim();
										if (album.length() > 0 && (!values.containsKey(AudioColumns.ALBUM) || !values.getAsString(AudioColumns.ALBUM).equals(album))) {
											values.put(AudioColumns.ALBUM_ID, (long) database.getAlbumId(album, 0));

											extendCodeFlags |= 0x4000000L;
										} else {
											clMedia.remove(AudioColumns.ALBUM);
											album = null;
										}
									} else {
										clMedia.remove(AudioColumns.ALBUM);
									}
								}

								if (album == null) {
									String local_album = PathUtils.getLastFolderName(path);
									values.put(AudioColumns.ALBUM, local_album);
									values.put(AudioColumns.ALBUM_ID, database.getAlbumId(local_album, 0));
									Log.d(LOG_TAG, "completeMediaData() Can't find get id:" + values.get(AudioColumns.ALBUM_ID));
								}
							}

							// ARTIST exist and not null
							if (values.containsKey(AudioColumns.ARTIST)) {
								clMedia.remove(AudioColumns.ARTIST);
							} else {
								if (clMedia.containsKey(AudioColumns.ARTIST)) {
									artist = clMedia.getAsString(AudioColumns.ARTIST);
									if (artist != null) {
										artist = artist.trim();
										if (artist.length() > 0 && (!values.containsKey(AudioColumns.ARTIST) || !values.getAsString(AudioColumns.ARTIST).equals(artist))) {
											values.put(AudioColumns.ARTIST_ID, (long) database.getArtistId(artist, 0));
											extendCodeFlags |= 0x20000000L;
										} else {
											clMedia.remove(AudioColumns.ARTIST);
											artist = null;
										}
									} else {
										clMedia.remove(AudioColumns.ARTIST);
									}
								}
								if (artist == null) {
									values.put(AudioColumns.ARTIST, MediaStore.UNKNOWN_STRING);
									values.put(AudioColumns.ARTIST_ID, database.getArtistId(MediaStore.UNKNOWN_STRING, 0));
								}
							}
							// keep the MediaStore values of TITLE, ALBUM and ALBUM_ARTIST
							if (values.containsKey(AudioColumns.TITLE)) {
								clMedia.remove(AudioColumns.TITLE);
							}
							if (values.containsKey(AudioColumns.ALBUM)) {
								clMedia.remove(AudioColumns.ALBUM);
							}
							if (values.containsKey("album_artist")) {
								clMedia.remove("album_artist");
							}
						}

						// remove MIME_TYPE
						if (values.containsKey(ImageColumns.MIME_TYPE)) {
							clMedia.remove(ImageColumns.MIME_TYPE);
						}

						FilesSchema.retainKnownColumns(clMedia);
						// Parser values overwrite any keys still left in values after the removals
						// above.
						values.putAll(clMedia);
						// The missing-duration bit is cleared when parsing also produced no
						// duration.
						if (!values.containsKey(AudioColumns.DURATION)) {
							extendCodeFlags &= ~0x80000000000000L;
						}

						// A successful parse always stores a nonzero extend_code, which
						// scanFileAsync later reads as already parsed.
						values.put("extend_code", extendCodeFlags | 0x4000000000000000L);

					} catch (Exception e) {
						Log.d(LOG_TAG, "completeMediaData() CLMediaInfo.parse failed " + path, e);
					}
				}
			}
		}

		// The scan's media type is the fallback; -1 means no fallback.
		if (mediaType != -1 && !values.containsKey(FileColumns.MEDIA_TYPE)) {
			values.put(FileColumns.MEDIA_TYPE, mediaType);
		}

		// For example, with a last browse time of 1000, date_added 999 and date_modified 1005 set
		// is_new to 1; a value already in the row is left unchanged.
		if (!values.containsKey("is_new")) {
			if (values.containsKey(ImageColumns.DATE_ADDED) && FileNames.parseLong(values.get(ImageColumns.DATE_ADDED).toString()) >= NewContentTracker.loadLastBrowseTime(hufHost) ||
					values.containsKey(ImageColumns.DATE_MODIFIED) && FileNames.parseLong(values.get(ImageColumns.DATE_MODIFIED).toString()) >= NewContentTracker.loadLastBrowseTime(hufHost)) {
				Log.d(LOG_TAG, "Add new file tag in ExtendMediaManager");
				values.put("is_new", 1);
			}
		}
	}

	/**
	 * Holds column indices of cursors.
	 */
	public static final class ColumnIndexes {
		/**
		 * Each index is -1 when the cursor lacks that column, and fillValues skips those columns.
		 */
		int idColumn = -1;
		int titleColumn = -1;
		int bucketNameColumn = -1;
		int descriptionColumn = -1;
		int dataColumn = -1;
		int sizeColumn = -1;
		int mimeTypeColumn = -1;
		int orientationColumn = -1;
		int fmDateTakenColumn = -1;
		int durationColumn = -1;
		int resolutionColumn = -1;
		int artistColumn = -1;
		int albumIdColumn = -1;
		int trackColumn = -1;
		int parentColumn = -1;
		int dateAddedColumn = -1;
		int dateModifiedColumn = -1;
		int displayNameColumn = -1;
		int dateTakenColumn = -1;
		int bucketIdColumn = -1;
		int artistIdColumn = -1;
		int yearColumn = -1;
		int isMusicColumn = -1;
		int albumArtistColumn = -1;
		int albumColumn = -1;
		int mediaTypeColumn = -1;
		int widthColumn = -1;
		int heightColumn = -1;
		int storageIdColumn = -1;

		public ColumnIndexes(Cursor cursor) {
			idColumn = cursor.getColumnIndex(ImageColumns._ID);
			titleColumn = cursor.getColumnIndex(ImageColumns.TITLE);
			dataColumn = cursor.getColumnIndex(ImageColumns.DATA);
			sizeColumn = cursor.getColumnIndex(ImageColumns.SIZE);
			mimeTypeColumn = cursor.getColumnIndex(ImageColumns.MIME_TYPE);
			bucketNameColumn = cursor.getColumnIndex(ImageColumns.BUCKET_DISPLAY_NAME);
			// Without a bucket name column, the album column supplies BUCKET_DISPLAY_NAME.
			if (bucketNameColumn < 0) {
				bucketNameColumn = cursor.getColumnIndex(AudioColumns.ALBUM);
			}
			descriptionColumn = cursor.getColumnIndex(ImageColumns.DESCRIPTION);
			// Without a description column, the display name column supplies DESCRIPTION.
			if (descriptionColumn < 0) {
				descriptionColumn = cursor.getColumnIndex(ImageColumns.DISPLAY_NAME);
			}
			orientationColumn = cursor.getColumnIndex(ImageColumns.ORIENTATION);
			resolutionColumn = cursor.getColumnIndex(VideoColumns.RESOLUTION);
			durationColumn = cursor.getColumnIndex(VideoColumns.DURATION);
			albumIdColumn = cursor.getColumnIndex(AudioColumns.ALBUM_ID);
			artistColumn = cursor.getColumnIndex(AudioColumns.ARTIST);
			fmDateTakenColumn = cursor.getColumnIndex("fmDateTaken");
			trackColumn = cursor.getColumnIndex(AudioColumns.TRACK);
			dateAddedColumn = cursor.getColumnIndex(ImageColumns.DATE_ADDED);
			dateModifiedColumn = cursor.getColumnIndex(ImageColumns.DATE_MODIFIED);
			parentColumn = cursor.getColumnIndex("parent");
			displayNameColumn = cursor.getColumnIndex(ImageColumns.DISPLAY_NAME);
			dateTakenColumn = cursor.getColumnIndex(ImageColumns.DATE_TAKEN);
			bucketIdColumn = cursor.getColumnIndex(ImageColumns.BUCKET_ID);
			artistIdColumn = cursor.getColumnIndex(AudioColumns.ARTIST_ID);
			yearColumn = cursor.getColumnIndex(AudioColumns.YEAR);
			isMusicColumn = cursor.getColumnIndex(AudioColumns.IS_MUSIC);
			albumArtistColumn = cursor.getColumnIndex("album_artist");
			albumColumn = cursor.getColumnIndex(AudioColumns.ALBUM);
			mediaTypeColumn = cursor.getColumnIndex(FileColumns.MEDIA_TYPE);

			if (Build.VERSION.SDK_INT >= 16) {
				widthColumn = cursor.getColumnIndex("width");
				heightColumn = cursor.getColumnIndex("height");
			}

			storageIdColumn = cursor.getColumnIndex("storage_id");
		}

		/**
		 * Copies the columns of the cursor's current row into {@code values}.
		 */
		public void fillValues(Cursor cursor, ContentValues values) {
			if (cursor == null) {
				return;
			}
			// fill by metadata
			if (!values.containsKey(ImageColumns._ID)) {
				values.put(ImageColumns._ID, cursor.getLong(idColumn));
			}
			if (!values.containsKey(ImageColumns.DATA) && dataColumn >= 0 && !cursor.isNull(dataColumn)) {
				values.put(ImageColumns.DATA, cursor.getString(dataColumn));
			}
			if (!values.containsKey(ImageColumns.SIZE) && sizeColumn >= 0 && !cursor.isNull(sizeColumn)) {
				values.put(ImageColumns.SIZE, cursor.getLong(sizeColumn));
			}
			if (parentColumn >= 0 && !cursor.isNull(parentColumn)) {
				values.put("parent", cursor.getLong(parentColumn));
			}
			if (dateAddedColumn >= 0 && !cursor.isNull(dateAddedColumn)) {
				values.put(ImageColumns.DATE_ADDED, cursor.getLong(dateAddedColumn));
			}
			if (!values.containsKey(ImageColumns.DATE_MODIFIED) && dateModifiedColumn >= 0 && !cursor.isNull(dateModifiedColumn)) {
				values.put(ImageColumns.DATE_MODIFIED, cursor.getLong(dateModifiedColumn));
			}

			// fill by mime type
			String mimeType = null;
			if (mimeTypeColumn >= 0 && !cursor.isNull(mimeTypeColumn)) {
				mimeType = cursor.getString(mimeTypeColumn);
				values.put(ImageColumns.MIME_TYPE, mimeType);
			}

			if (titleColumn >= 0) {
				if (!cursor.isNull(titleColumn)) {
					values.put(ImageColumns.TITLE, cursor.getString(titleColumn));
				}
			}
			if (descriptionColumn >= 0) {
				if (!cursor.isNull(descriptionColumn)) {
					values.put(ImageColumns.DESCRIPTION, cursor.getString(descriptionColumn));
				}
			}
			if (displayNameColumn > 0) {
				if (!cursor.isNull(displayNameColumn)) {
					values.put(ImageColumns.DISPLAY_NAME, cursor.getString(displayNameColumn));
				}
			}
			if (orientationColumn >= 0) {
				if (!cursor.isNull(orientationColumn)) {
					values.put(ImageColumns.ORIENTATION, cursor.getInt(orientationColumn));
				}
			}
			if (bucketIdColumn >= 0) {
				if (!cursor.isNull(bucketIdColumn)) {
					values.put(ImageColumns.BUCKET_ID, cursor.getLong(bucketIdColumn));
				}
			}
			if (bucketNameColumn >= 0) {
				if (!cursor.isNull(bucketNameColumn)) {
					values.put(ImageColumns.BUCKET_DISPLAY_NAME, cursor.getString(bucketNameColumn));
				}
			}
			if (dateTakenColumn >= 0) {
				if (!cursor.isNull(dateTakenColumn)) {
					values.put(ImageColumns.DATE_TAKEN, cursor.getLong(dateTakenColumn));
				}
			}
			if (artistIdColumn >= 0) {
				if (!cursor.isNull(artistIdColumn)) {
					values.put(AudioColumns.ARTIST_ID, cursor.getInt(artistIdColumn));
				}
			}
			if (albumArtistColumn >= 0) {
				if (!cursor.isNull(albumArtistColumn)) {
					values.put("album_artist", cursor.getString(albumArtistColumn));
				}
			}
			if (albumColumn >= 0) {
				if (!cursor.isNull(albumColumn)) {
					values.put(AudioColumns.ALBUM, cursor.getString(albumColumn));
				}
			}
			if (yearColumn >= 0) {
				if (!cursor.isNull(yearColumn)) {
					values.put(AudioColumns.YEAR, cursor.getInt(yearColumn));
				}
			}
			if (isMusicColumn >= 0) {
				if (!cursor.isNull(isMusicColumn)) {
					values.put(AudioColumns.IS_MUSIC, cursor.getInt(isMusicColumn));
				}
			}
			boolean mediaTypeExists = false;
			if (mediaTypeColumn >= 0 && !cursor.isNull(mediaTypeColumn)) {
				values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, cursor.getInt(mediaTypeColumn));
				mediaTypeExists = true;
			}
			// Without a media_type value, the type is derived from the MIME type, and a NONE
			// result is not stored.
			if (!mediaTypeExists && mimeType != null) {
				int mediaType = MediaStoreUtils.getMediaTypeFromMime(mimeType);
				if (mediaType != FileColumns.MEDIA_TYPE_NONE) {
					values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType);
				}
			}
			if (albumIdColumn >= 0) {
				if (!cursor.isNull(albumIdColumn)) {
					values.put(AudioColumns.ALBUM_ID, cursor.getInt(albumIdColumn));
				}
			}
			if (trackColumn >= 0) {
				if (!cursor.isNull(trackColumn)) {
					values.put(AudioColumns.TRACK, cursor.getString(trackColumn));
				}
			}

			if (durationColumn >= 0) {
				if (!cursor.isNull(durationColumn)) {
					long mediaDuration = cursor.getLong(durationColumn);
					// A duration of 0 is not stored, so fillMediaData sees no duration and flags
					// the row for parsing.
					if (mediaDuration != 0) {
						values.put(AudioColumns.DURATION, mediaDuration);
					}
				}
			}

			if (artistColumn >= 0) {
				if (!cursor.isNull(artistColumn)) {
					values.put(AudioColumns.ARTIST, cursor.getString(artistColumn));
				}
			}

			boolean fillWithWidthHeight = false;
			if (Build.VERSION.SDK_INT >= 16) {
				if (widthColumn >= 0) {
					if (!cursor.isNull(widthColumn)) {
						values.put("width", cursor.getInt(widthColumn));
						fillWithWidthHeight = true;
					}
				}
				if (heightColumn >= 0) {
					if (!cursor.isNull(heightColumn)) {
						values.put("height", cursor.getInt(heightColumn));
					}
				}
			}

			if (resolutionColumn >= 0) {
				if (!cursor.isNull(resolutionColumn)) {
					String resolution = cursor.getString(resolutionColumn);
					values.put(VideoColumns.RESOLUTION, resolution);

					// When the width column gave nothing, a resolution such as "1920x1080" gives
					// width 1920 and height 1080; a value that does not split into two positive
					// parts is ignored.
					if (!fillWithWidthHeight) {
						String[] splitResolution = resolution.split("x");
						if (splitResolution.length == 2) {
							long width = FileNames.parseLong(splitResolution[0]);
							long height = FileNames.parseLong(splitResolution[1]);

							if (width > 0 && height > 0) {
								values.put("width", width);
								values.put("height", height);
							}
						}
					}
				}
			}

			if (storageIdColumn >= 0) {
				if (!cursor.isNull(storageIdColumn)) {
					values.put("storage_id", cursor.getLong(storageIdColumn));
				}
			}
		}
	}

}
