package com.torletro.cache;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.torletro.callback.Callback;
import com.torletro.jsbridge.JsBridge;
import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.MetadataLoader;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.util.PathUtils;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.download.DownloadTask;
import com.torletro.spark.download.DownloadTypes;
import com.torletro.util.FileNames;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Class for precache requests and local cache.
 * If the file already exists locally, returns the file. Otherwise downloads.
 * Clients should obtain the shared instance through get() and release it when done.
 * Precache will cache content sequentially.
 */

public class CacheManager implements JsBridge {
	/**
	 * Log tag shared by the cache classes in this package; the precache callbacks log under it
	 * too.
	 */
	final static String TAG = "b";
	/**
	 * Shared instance, created by get() and cleared by release() once every get() call has been
	 * matched.
	 */
	private static CacheManager instance = null;
	private static int refCount = 0;
	Context context = null;
	private PrecacheQueue photoQueue = null;
	private PrecacheQueue musicQueue = null;
	private ExecutorService executor;
	private ArrayList<Object> pendingItems;
	
	/**
	 * Create an instance if it doesn't exists.
	 * Reference count will increase one when obtain an instance.
	 */
	public synchronized static CacheManager get(Context context) {
		if (instance == null) {
			instance = new CacheManager(context);
		}
		// Every get() must be paired with one release(), or the queues and executor are never torn
		// down.
		refCount++;
		return instance;
	}

	private CacheManager(Context appContext) {
		Log.v(TAG, "Construct instance");
		photoQueue = new PrecacheQueue(appContext);
		musicQueue = new PrecacheQueue(appContext);
		executor = Executors.newCachedThreadPool();
		context = appContext.getApplicationContext();
		pendingItems = new ArrayList<Object>();
	}

	/**
	 * Decrease reference count and destroy the instance if the call is out number of obtaining.
	 */
	@Override
	public void release() {
		// The instance will be destroyed only when it is out number for obtaining.
		if (--refCount > 0) {
			// Other holders still use the instance, so nothing is torn down yet.
			return;
		}
		// More release() calls than get() calls; the count is clamped so the next get() starts
		// from zero.
		if (refCount < 0) {
			Log.w(TAG, "Warning, reference count is less than zero.");
			refCount = 0;
		}
		// Clearing the static first means a later get() builds a new instance instead of reusing
		// this torn-down one.
		instance = null;
		Log.v(TAG, "Destroy instance");

		if (musicQueue != null) {
			// clear() cancels the queue's pending downloads before the reference is dropped.
			musicQueue.clear();
			musicQueue = null;
		}
		if (photoQueue != null) {
			photoQueue.clear();
			photoQueue = null;
		}
		if (executor != null) {
			// Interrupts any enqueue still running; the precache setters return early once the
			// executor is null.
			executor.shutdownNow();
			executor = null;
		}
	}

	/**
	 * Queue of paths that are precached one after another.
	 */
	static final class PrecacheQueue {
		/**
		 * Context is stored as the application context, so the queue never holds an activity.
		 */
		Context context = null;
		/**
		 * A null entry marks the item whose metadata request is in flight, so trimCache() does not
		 * start it twice.
		 */
		private ArrayList<String> urls = new ArrayList<String>();
		/**
		 * Position of the next item to precache; callbacks advance it by one after each item is
		 * finished.
		 */
		int index = 0;
		/**
		 * Time of the latest enqueue. Callbacks compare it with the time they captured, so results
		 * from a replaced list do not advance the new one.
		 */
		long requestTime = 0;

		private PrecacheQueue(Context appContext) {
			context = appContext.getApplicationContext();
			index = 0;
		}

		/**
		 * Trims the precache folder, then starts the item at index. Callbacks call it again after
		 * each item, so the list is cached one item at a time.
		 */
		final synchronized void trimCache() {
			// check cache folder size, delete old files.
			File cacheDir = new File(getPrecacheFolder(context));
			File[] cachedFiles = cacheDir.listFiles();
			if (cachedFiles != null) {
				Log.v(TAG, "File order : checkCacheFolderSize begin");
				// Sorted newest first, so the newest files fill the 500 MB budget and every older
				// file past that point is deleted.
				Arrays.sort(cachedFiles, byModifiedTime);
				long folderSize = 0;
				for (File file : cachedFiles) {
					if (file.isFile()) {
						try {
							// 500 * 1024 * 1024 = 524,288,000 bytes; once the kept files reach
							// this, each later file is deleted.
							if (folderSize >= 500 * 1024 * 1024) {
								Log.v(TAG, "delete cache: " + file.lastModified() + ", " + file.getPath());
								file.delete();
							} else
								folderSize += file.length();
						} catch (Exception exl) {
							Log.d(TAG, "[checkCacheFolderSize] delete file exceptoin : " + exl);
						}
					}
				}
				Log.v(TAG, "File order : checkCacheFolderSize end");
			}

			// Nothing starts when the list is empty or every item has been handled.
			if (urls.size() > 0 && index < urls.size()) {
				String url = urls.get(index);
				if (url == null)
					return; // already downloading this item.
				final int currentIndex = index;
				// This time goes to the callback, so it can tell whether this list has since been
				// replaced.
				final long requestedAt = requestTime;
				// Marks the item as started before the asynchronous metadata request is sent.
				urls.set(currentIndex, null);

				final CloudManager cloudManager = CloudManager.getInstance(context);
				cloudManager.getMetadata(url, false, new PrecachePhotoCallback(this, cloudManager, requestedAt));
			}
		}

		/**
		 * Replaces any earlier list; its downloads are cancelled and its index resets to zero.
		 */
		final synchronized void enqueue(String[] urls) {
			clear();
			// A null or empty array just clears the queue.
			if (urls == null || urls.length <= 0)
				return;
			for (String url : urls) {
				this.urls.add(url);
			}
			// A new request time makes callbacks from the old list stop advancing the index.
			requestTime = System.currentTimeMillis();
			trimCache();
		}

		/**
		 * Cancels downloads for every url still held, including ones already nulled out, and
		 * resets the index.
		 */
		final synchronized void clear() {
			index = 0;
			if (urls.size() > 0) {
				final DownloadManager downlaodMer = DownloadManager.getInstance();
				for (String url : urls) {
					downlaodMer.cancelDownloads(url);
				}
				// Frees the manager reference taken by getInstance() just above.
				downlaodMer.release();
				urls.clear();
			}
		}

		private Comparator<? super File> byModifiedTime = new Comparator<Object>() {
			public int compare(Object arg0, Object arg1) {
				File file1 = (File) arg0;
				File file2 = (File) arg1;

				// Newest first. The difference is reduced to its sign, so two long timestamps are
				// never cast to an int.
				long diff = file2.lastModified() - file1.lastModified();
				if (diff > 0)
					return 1;
				else if (diff < 0)
					return -1;
				return 0;
			}
		};
	}

	/**
	 * Searches both the target MediaItem and the parent directory for the file.
	 * Does not attempt to download anything.
	 * @param item The target MediaItem object.
	 * @return An existing file, or else the cache file of the item.
	 */
	static File resolveCloudFile(Context context, MediaItem item) {
		// Cached file from a previous download
		String filePath = item.metadata.getString("filePath"); // cache file path
		// A recorded download path only counts when the file has the expected size and its unique
		// name matches the item's file name.
		if (!TextUtils.isEmpty(filePath)) {
			File file = new File(filePath);
			if (file.exists() && file.length() == item.getLong("size"))
				if (TextUtils.equals(PathUtils.buildUniqueName(context, file), PathUtils.getFileName(item.getString("path"))))
					return file;
		}
		// The lookup of a local copy through the parent directory may throw; any failure falls
		// through to the cache-key file.
		try {
			// Copy of a locally stored file
			MediaItem parent = MetadataLoader.getMetadata(context, PathUtils.getParentDirectory(item.getString("path")));
			File file = PathUtils.resolveLocalFile(item, parent);
			if (file.exists() && file.length() == item.getLong("size"))
				return file;
		} catch (Exception e) {}
		// Cache Key file
		return getItemCacheFile(context, item);
	}

	/**
	 * Given the MediaItem metadata(path, revision), return the cache file path.
	 * Note that it does not guarantee the existence of the file.
	 * 
	 * @param context  The context.
	 * @param item   MediaItem object.
	 * @return Item cache file path.
	 */
	private static File getItemCacheFile(Context context, MediaItem item) {
		return getCacheFile(context, item.getString("path"), item.getInt("revision"));
	}

	/**
	 * Given the path and revision, return the cache file path.
	 * Note that it does not guarantee the existence of the file.
	 * @param context The context.
	 * @param path File path.
	 * @param revision Revision number.
	 * @return Cache file, or null if there is no cache folder.
	 */
	public static File getCacheFile(Context context, String path, int revision) {
		// The name is built from the path and revision, so a new revision maps to a new file. It
		// starts with a dot, so the file is hidden.
		path = "." + FileNames.toFileName(new String[] { path + "*" + revision });
		String cacheFolder = getPrecacheFolder(context);
		// Returns null when no cache folder is available.
		if (cacheFolder == null)
			return null;
		return new File(cacheFolder, path);
	}

	public static void deleteCacheFile(Context context, MediaItem item) {
		File file = null;
		// Thumbnails are named from the path only, while other items are named from the path and
		// revision.
		if (PathUtils.isThumbPath(item.getString("path"))) {
			file = getCacheThumbnailFile(context, item.getString("path"));
		} else {
			file = getItemCacheFile(context, item);
		}
		if (file != null && file.exists() && file.isFile()) {
			file.delete();
		}
	}

	/**
	 * Given file path, return cache file path.
	 * @param path File path.
	 * @return Cache file path.
	 */
	public File getCacheFile(Context context, String path) {
		// Keyed on the path only, with no revision, unlike the static overload.
		path = "." + FileNames.toFileName(new String[] { path });
		String cacheFolder = getPrecacheFolder(context);
		if (cacheFolder == null)
			return null;
		return new File(cacheFolder, path);
	}

	/**
	 * Precache the given list of paths.
	 * @param paths Source paths.
	 */
	@JavascriptInterface
	public void setPrecacheMusicItems(final String[] paths) {
		// Calls made after release() are ignored.
		if (executor == null)
			return;
		// Enqueue runs on the executor because clear() cancels downloads and trimCache() scans the
		// folder, and JavaScript bridge calls should not wait on that.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (musicQueue != null)
					musicQueue.enqueue(paths);
			}
		});
	}

	/**
	 * Precache the given list of paths.
	 * @param paths Source paths.
	 */
	@JavascriptInterface
	public void setPrecachePhotoItems(final String[] paths) {
		if (executor == null)
			return;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (photoQueue != null)
					photoQueue.enqueue(paths);
			}
		});
	}

	/**
	 * Returns the cache folder of the app.
	 * @param context
	 * @return The cache folder path, or null if not available.
	 */
	public static String getCacheFolder(Context context) {
		return FileNames.getCacheDir(context);
	}

	public static File getCacheThumbnailFile(Context context, String path) {
		String cacheFolder = getCacheFolder(context);
		if (cacheFolder == null)
			return null;
		return new File(cacheFolder + "/media_thumbnails", "." + FileNames.toFileName(new String[] { path }));
	}

	public static File getPlaylistCacheThumbnailFile(Context context, String path) {
		String cacheFolder = getCacheFolder(context);
		if (cacheFolder == null)
			return null;
		File cacheFolderFile = new File(cacheFolder + "/media_playlists");
		// mkdirs() returns false when the folder already exists, so exists() tells an existing
		// folder apart from a failure.
		if (!cacheFolderFile.mkdirs() && !cacheFolderFile.exists())
			return null;
		return new File(cacheFolder + "/media_playlists", "." + FileNames.toFileName(new String[] { path }));
	}

	public static File getAlbumArtCacheFile(Context context, String album) {
		String cacheFolder = getCacheFolder(context);
		if (cacheFolder == null)
			return null;
		File cacheFolderFile = new File(cacheFolder + "/media_albumArt");
		// Same rule as above: an existing folder is accepted, and a folder that cannot be created
		// gives null.
		if (!cacheFolderFile.mkdirs() && !cacheFolderFile.exists())
			return null;
		return new File(cacheFolder + "/media_albumArt", "." + FileNames.toFileName(new String[] { album }));
	}

	public static void deleteAlbumArtCacheFolder(Context context) {
		String cacheFolder = getCacheFolder(context);
		if (cacheFolder == null)
			return;
		File cacheFolderFile = new File(cacheFolder + "/media_albumArt");
		// Deletes only the files directly in the folder; the folder itself is kept.
		if (cacheFolderFile.exists() && cacheFolderFile.isDirectory()) {
			String[] list = cacheFolderFile.list();
			for (int i = 0; i < list.length; i++) {
				File file = new File(cacheFolderFile, list[i]);
				file.delete();
			}
		}
	}

	private static String getPrecacheFolder(Context context) {
		String cacheFolder = getCacheFolder(context);
		if (cacheFolder == null)
			return null;
		final String precacheFolder = cacheFolder + "/media_precaches";
		return precacheFolder;
	}

	/**
	 * Given file path and revision, return cache file path. 
	 * @param path File path.
	 * @param revision Revision number.
	 * @return Cache file path or null if file doesn't exist.
	 */
	@JavascriptInterface
	public String getUrl(String path, String revision) {
		return getUrl(context, path, revision);
	}

	/**
	 * Given file path and revision, return cache file path.
	 * @param context The context.
	 * @param path File path.
	 * @param revision Revision number.
	 * @return Cache file path or null if file doesn't exist.
	 */
	public static String getUrl(Context context, String path, String revision) {
		File file = null;
		try {
			MediaItem item = MetadataLoader.getMetadata(context, path);
			file = resolveCloudFile(context, item);
		} catch (Exception e) {
			// If the metadata cannot be loaded, the path and revision name the cache file. The
			// revision must parse as an integer.
			file = getCacheFile(context, path, Integer.valueOf(revision));
		}
		if (file.exists())
			return file.getPath();
		return null;
	}

	/**
	 * Get the cache file given the file url. If the file doesn't exitst, download the file.
	 */
	public void getCacheFile(String url, DownloadTypes.DownloadType downloadType, final Callback<File, Exception> callback, final ResultCallback<File, Exception, Integer> progressCallback) {
		if (TextUtils.isEmpty(url))
			throw new IllegalArgumentException("url is empty");
		File file = null;
		if (url.indexOf("http-cld://") == 0) {
			final String path = url.substring("http-cld://".length());
			if (PathUtils.isThumbPath(path)) {
				file = getCacheThumbnailFile(context, path);
				if (file == null) {
					callback.error(null);
					return;
				}
				// A thumbnail already in the cache is returned without a metadata request.
				if (file.exists()) {
					callback.complete(file);
					return;
				}
			}
			final CloudManager cloudManager = CloudManager.getInstance(context);
			// Resolution goes on in CloudFileCallback after the metadata arrives.
			cloudManager.getMetadata(path, false, new CloudFileCallback(this, cloudManager, callback, progressCallback));
		} else if (url.indexOf("http") == 0) {
			if (DownloadTypes.DownloadType.THUMBNAIL == downloadType) {
				// Thumbnail downloads go to the thumbnail folder, and everything else goes to the
				// precache folder.
				file = getCacheThumbnailFile(context, url);
			} else {
				file = getCacheFile(context, url);
			}
			final DownloadManager downloadManager = DownloadManager.getInstance();
			downloadManager.enqueueFile(url, file, downloadType, DownloadTask.DownloadMode.THUMBNAIL, new UrlDownloadListener(this, downloadManager, callback, progressCallback));
		} else {
			throw new UnsupportedOperationException("Cannot recognize protocol: " + url);
		}
	}

	/**
	 * Get the cache file given the MediaItem. If the file doesn't exitst, download the file.
	 */
	public void getCloudCacheFile(final MediaItem item, Callback<File, Exception> callback, final ResultCallback<File, Exception, Integer> progressCallback) {
		final boolean isThumbPath = PathUtils.isThumbPath(item.getString("path"));
		final File cacheFile = isThumbPath ? getCacheThumbnailFile(context, item.getString("path")) : getCacheFile(context, item.getString("path"),
				item.getInt("revision"));
		final DownloadManager downloadManager = DownloadManager.getInstance();
		downloadManager.downloadItem(item, cacheFile, DownloadTask.DownloadMode.THUMBNAIL, null, new CloudDownloadListener(this, downloadManager, isThumbPath, callback, cacheFile, item, progressCallback));
	}

	/**
	 * Get the cached video file given the MediaItem. If the file doesn't exitst, download the file.
	 * Other files in the playback cache folder are deleted.
	 */
	public void getCloudVideoCacheFile(final MediaItem item, final ResultCallback<File, Exception, Integer> callback) {
		// Check if exists.
		File targetFile = resolveCloudFile(context, item);
		// A complete local copy of the right size is returned without touching the playback
		// folder.
		if (targetFile.exists() && targetFile.length() == item.getLong("size")) {
			callback.complete(targetFile);
			return;
		}
		
		// Delete unused cache.
		String cacheFolder = getCacheFolder(context);
		if (cacheFolder == null) {
			callback.error(null);
			return;
		}
		final File cacheFolderFile = new File(cacheFolder + "/media_playback");
		String itemPath = item.getString("path");
		String text = item.getString("path") + "*" + item.getInt("revision");
		// The cached name keeps the item's extension, for example ".<key>.mp4". The path must
		// contain a '.', or substring throws.
		final String fileName = "." + FileNames.toFileName(new String[] { text }) + itemPath.substring(itemPath.lastIndexOf('.'), itemPath.length());
		File[] filesToBeRemoved = cacheFolderFile.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				// Keeps only files for this item, so the playback folder holds at most one video.
				return !file.getName().startsWith(fileName);
			}
		});
		if (filesToBeRemoved != null && filesToBeRemoved.length > 0) {
			for (File fileToBeRemoved : filesToBeRemoved) {
				fileToBeRemoved.delete();
			}
		}
		
		// Start the download.
		final File file = new File(cacheFolderFile, fileName);
		
		final DownloadManager downloadManager = DownloadManager.getInstance();
		downloadManager.downloadItem(item, file, DownloadTask.DownloadMode.THUMBNAIL, null, new ResultCallback() {
			@Override
			public void onError(Object errObj) {
				Exception exception = (Exception) errObj;
				// Both outcomes release the manager reference from getInstance().
				downloadManager.release();
				callback.error(exception);
			}

			@Override
			public void onProgress(Object progress) {
				Integer progressValue = (Integer) progress;
				callback.progress(progressValue);
			}

			@Override
			public void onComplete(Object pathVistor) {
				downloadManager.release();
				callback.complete(file);
			}
		});
	}

}
