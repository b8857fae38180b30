/*
 * Keeps one shared, reference-counted download coordinator that binds to DownloadService and turns
 * media lists into queued downloads. getInstance and release count users, and the constructor
 * binds the service after a short delay. Until the service connects, the service field is null and
 * the queueing, pause and resume calls do nothing. downloadMediaFiles submits two executor tasks
 * per batch, one for the files and one for album art, and stores each Future in a per-mode map
 * under a random cloud-prefixed key. downloadItem queues an item only while its batch key is still
 * registered, so clearing or cancelling that map stops the rest of a batch; cancel, pause and
 * resume act on these maps and on the service's own task maps.
 */
package com.torletro.spark.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.callback.Callback;
import com.torletro.callback.ResultCallback;
import com.torletro.huf4android.App;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.ErrorCode;
import com.torletro.mediacloud.MetadataLoader;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.mediacloud.util.PathUtils;
import com.torletro.spark.browse2.DeviceType;
import com.torletro.spark.download.DownloadTypes.DownloadType;
import com.torletro.spark.download.DownloadTask.DownloadMode;
import com.torletro.util.FileNames;
import com.torletro.wonton.MusicPreferences;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Extends Observable so listeners receive DownloadEvent objects built in notifyDownloadEvent.
 */
@SuppressWarnings("unused")
public class DownloadManager extends Observable 
{
	private static final String TAG = DownloadManager.class.getSimpleName();
	
	/**
	 * Immutable record of one download: key holds the url argument, file is derived from path and
	 * stays null when path is null, and lastModified takes the quantifiedSince argument.
	 */
	public static final class DownloadItem {
		private final String key;
		final File file;
		public final String path;
		public final int priority;
		public final String title;
		
		private final long lastModified;
		
		public DownloadItem(String url, String path, int priority, String title, long quantifiedSince) {
			this.key = url;
			this.file = path == null ? null : new File(path);
			this.path = path;
			this.priority = priority;
			this.title = title;
			this.lastModified = quantifiedSince;
		}
	}

	/**
	 * Progress snapshot handed to observers; as a non-static inner class it can only be created
	 * through a DownloadManager instance, as notifyDownloadEvent does.
	 */
	public final class DownloadEvent {
		public DownloadMode category;
	    public boolean finished;
	    public int current;
	    public int total;
	    public int failures;
	    public float speed;
	    public Exception error;
	    
	    DownloadEvent(DownloadMode category, boolean finished, int current,
	    		int total, int failures, float speed, Exception error) {
	        this.category = category;
	        this.finished = finished;
	        this.current = current;
	        this.total = total;
	        this.failures = failures;
	        this.speed = speed;
	        this.error = error;
	    }
	}

	/**
	 * Set by serviceConnection when the bind completes and cleared on disconnect; methods copy it
	 * into a local so the null check and the calls that follow use the same object.
	 */
	public DownloadService service = null;
	
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			Log.v(TAG, "[Service]: onServiceConnected");
			
			// The cast relies on the service returning its LocalBinder; that binder is how the
			// concrete service reference reaches this manager.
			DownloadManager.this.service = ((DownloadService.LocalBinder)iBinder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the field makes later calls skip the service instead of using a
			// disconnected one.
			DownloadManager.this.service = null;
		}
	};

	/**
	 * Private so instances come only from getInstance.
	 */
	private DownloadManager() {
		Log.v(TAG, "Construct instance");
		
		// executor is already set here because field initializers run before the constructor body;
		// the bind runs on a pool thread about half a second later, so service stays null for at
		// least that long.
		executor.execute(new Runnable() {
			public void run() {
				try {
					Thread.sleep(500L);
				} catch(Exception ex) {
					// Interruption is ignored; the service is bound regardless.
				} finally {
					// BIND_AUTO_CREATE creates the service if needed; onServiceConnected later
					// fills in the service field.
					App.getAppContext().bindService(
							new Intent(App.getAppContext(), DownloadService.class), 
							serviceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		});
	}

	/**
	 * Counts getInstance calls not yet matched by release; release tears the instance down when it
	 * reaches zero.
	 */
	private static AtomicInteger refCount = new AtomicInteger(0);

	private static DownloadManager instance = null;

	/**
	 * Every call, including one that returns an existing instance, adds a reference, so each
	 * caller must call release exactly once.
	 */
	public static synchronized DownloadManager getInstance() {
		if (null == instance) 
			instance = new DownloadManager();
		
		refCount.incrementAndGet();
		
		return instance;
	}
	
	/**
	 * Cached pool that runs the delayed bind, the downloadMediaFiles and DMS batch tasks, and the
	 * cancel jobs; release shuts it down and nulls it, after which those methods return early.
	 */
	public ExecutorService executor = Executors.newCachedThreadPool();
	
	/**
	 * Number of downloadMediaFiles tasks currently running; notifyDownloadEvent holds back
	 * observer notifications while it is above zero.
	 */
	private AtomicInteger pendingCount = new AtomicInteger(0);
		
	/**
	 * Seeded from the current time; supplies the numeric suffix of batch keys.
	 */
	public Random random = new Random(new Date().getTime());

	/**
	 * Each map holds the batch Futures of one DownloadMode by key: downloadItem and the thumbnail
	 * task check their key here before queueing, and the cancel methods and notifyDownloadEvent
	 * remove entries.
	 */
	private ConcurrentHashMap<String, Future<Void>> manualDownloads = new ConcurrentHashMap<String, Future<Void>>();
	private ConcurrentHashMap<String, Future<Void>> autoDownloads = new ConcurrentHashMap<String, Future<Void>>();
	private ConcurrentHashMap<String, Future<Void>> thumbnailDownloads = new ConcurrentHashMap<String, Future<Void>>();
	
	/**
	 * Any mode other than the three listed gets null, and downloadItem then skips its registration
	 * check; a null mode throws NullPointerException from the switch.
	 */
	public final ConcurrentHashMap<String, Future<Void>> getTaskMap(DownloadMode mode)
    {
    	switch (mode) {
    	case MANUAL:
    		return manualDownloads;
		case AUTO:
			return autoDownloads;			
		case THUMBNAIL:
			return thumbnailDownloads;			
    	}
    	
    	return null;
    }
	
	/**
	 * Queues a file download on the bound service; does nothing while the service is not connected.
	 * @param url the location of the target (source) file.
	 * @param destination the {@link File} instance that points to the target (dest) file.
	 */
	public final void enqueueFile(String url, File destination, DownloadType type, DownloadMode mode, ResultCallback<File, Exception, Integer> onComplete) {
		if (null == service)
			return;

		service.enqueueFile(url, destination, type, mode, onComplete);
	}
	
	/**
	 * Downloads a batch of cloud items in two executor tasks: the first resolves each item's local
	 * file and queues it, and the second queues album art for the first item only. The art task's
	 * Future always goes in the THUMBNAIL map, while the file task's goes in the map of the given
	 * mode.
	 */
	public final void downloadMediaFiles(final List<com.torletro.data.MediaItem> items, final DownloadMode mode, final Callback<Void, Void> callback) {
		if (null == executor)
			return;
		
		final ConcurrentHashMap<String, Future<Void>> taskMap = getTaskMap(mode);
		// Keys start with the cloud label, which cancelMatchingDownloads uses to find them; if two
		// batches draw the same number, the later put replaces the earlier Future under that key.
		final String key = DeviceType.CL_ClOUD.label + String.valueOf(random.nextInt());
		// Starts at 2, one count per task: the first task to end takes it to 1, and the second
		// takes it to 0 and fires the callback.
		final AtomicInteger remainingTasks = new AtomicInteger(2);

		final Future<Void> future = executor.submit(
			new Callable<Void>() {
			@Override
			public Void call() {
				// Counted while running so progress events stay suppressed until the batch has
				// queued every item.
				pendingCount.incrementAndGet();

	    		String artistAlbumKey = null;
	    		
	    		// Album-to-folder choices made within this batch only; they are discarded when the
	    		// task ends.
	    		ConcurrentHashMap<String, String> batchMusicFolderPathMap = new ConcurrentHashMap<String, String>();

				// An error on one item is logged by the catch below, and the loop moves on to the
				// next item.
				for (final com.torletro.data.MediaItem item : items) {
					String url = item.filePath;
					MediaItem sparkItem = null;
					MediaItem cloudItemFolder = null;
					
					if(!TextUtils.isEmpty(url) && url.startsWith("http-cld://")){
	                    try {
	                        sparkItem = MetadataLoader.getMetadata(App.getAppContext(), url.substring("http-cld://".length()));
	                        
	                        try{
	                        	cloudItemFolder = MetadataLoader.getMetadata(App.getAppContext(), PathUtils.getParentDirectory(sparkItem.getString("path")));
	                        } catch(Exception e){
	                        	// A missing parent folder is tolerated; anything else is rethrown.
	                    		if ((e instanceof CloudException) &&
	                    			((CloudException)e).code == ErrorCode.PATH_NOT_EXISTED) {
	                    		} else {
	                    			throw e;
	                    		}
	                        }
	                        
	                        // artistAlbumKey lives outside the loop, but it is only read for music
	                        // items, and each of those sets it first.
	                        boolean isMusic = sparkItem.getMediaType() == MediaType.Music;
	                        
	                        if(isMusic){
	                        	// Album title and artist are joined with no separator; string
	                        	// concatenation turns a null part into the text null, so the key
	                        	// itself is never null.
	                        	artistAlbumKey = sparkItem.metadata.getString("albumTitle") + 
                        			sparkItem.metadata.getString("artist");
	                        }
	                        
	                        // Music tries the saved mapping from preferences first, then a mapping
	                        // made earlier in this batch, then resolveLocalFile. resolveLocalFile
	                        // is the only route for any other media type.
	                        final File targetFile;
	                        if(isMusic && musicFolderPathMap.containsKey(artistAlbumKey)){
	                        	targetFile = PathUtils.getFileInFolder(sparkItem, musicFolderPathMap.get(artistAlbumKey));
	                        	Log.d(TAG, "downloadMediaCloudFiles music, get path mapping from preference " 
	                        		+ artistAlbumKey);
	                        }else if(isMusic && batchMusicFolderPathMap.containsKey(artistAlbumKey)){
	                        	targetFile = PathUtils.getFileInFolder(sparkItem, batchMusicFolderPathMap.get(artistAlbumKey));
	                        	Log.d(TAG, "downloadMediaCloudFiles music, get path mapping from the same batch downloading" 
	                        			+ artistAlbumKey);
	                        }else{
	                        	targetFile = PathUtils.resolveLocalFile(sparkItem, cloudItemFolder);
	                        	Log.d(TAG, "downloadMediaCloudFiles music, photo/video or no path mapping");
	                        }
	                        
	                        // For music, compute the album folder and remember it for this batch.
	                        // Later tracks with the same key and no saved mapping are then placed
	                        // in that folder by getFileInFolder.
	                        if(isMusic){
	                        	String folderPath = null;
	                        	String parentFolder = null;
	                        	String folderName = null;
	                        	
	                        	switch(sparkItem.getMediaType()){
	                        		case Music:									
										folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
										break;
									case Video:
										folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath();	
	                        			break;
	                        		case Photo:
	                        			folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();	
	                        			break;
	                        		default:									
										folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();	
	                        	}
	                        	
	                        	// The mapped folder is built as the public media directory plus
	                        	// "/TorleTro Cloud", the joined cloud parent path, and the folder
	                        	// title.
	                        	folderPath += "/TorleTro Cloud";
	                        		
	                        	// The parent folder's path and title come from its metadata when
	                        	// it was found; after PATH_NOT_EXISTED they are derived from the
	                        	// item's own path instead.
	                        	if(cloudItemFolder!=null){
		                        	parentFolder = cloudItemFolder.getString("path");
		                        	folderName = cloudItemFolder.getTitle();
	                        	}else{
		                        	parentFolder = PathUtils.getParentDirectory(sparkItem.getString("path"));
		                        	folderName = PathUtils.getLastFolderName(parentFolder);
	                        	}
	                        	
	                        	// Example: with a Music directory of /sdcard/Music this gives
	                        	// /sdcard/Music/TorleTro Cloud/<parent path as file name>/<folder
	                        	// name>/, ending in a slash.
	                        	folderPath += '/' + FileNames.toFileName(new String[] {parentFolder}) + '/' + folderName + '/';
	                        	
	                        	if(!batchMusicFolderPathMap.containsKey(artistAlbumKey) 
	                        			&& artistAlbumKey!=null && folderPath!=null){
	                        		Log.d(TAG, "downloadMediaCloudFiles music, put mapping" + artistAlbumKey);
	                        		batchMusicFolderPathMap.put(artistAlbumKey, folderPath);
	                        	}
	                        	
	                        }
	                        
		                    DownloadMode dMode = mode;
		                            
		                    // The batch task key is passed as dirKey, and downloadItem drops the
		                    // item unless a task of this mode is registered under that exact key.
		                    downloadItem(sparkItem, targetFile, dMode, key, null);
	                        
	                    } catch (Exception e) {
	                        // A failure here drops only this item; callers are not told which
	                        // items failed.
	                        Log.e(TAG, "downloadMediaCloudFiles failed: " + e.getMessage());
	                    }
	                }
				}

				// Reached after the loop even when items failed, because each failure is caught
				// inside it.
				pendingCount.decrementAndGet();

				if (callback != null && remainingTasks.decrementAndGet() == 0) {
					callback.onDone(null);
				}
				
				return null;
			}});

		// Registering the Future under key lets the cancel methods interrupt this task and lets
		// downloadItem accept items tagged with key.
		if (taskMap != null && future != null)
			taskMap.put(key, future);
		
		{
			// The art task is tracked in the THUMBNAIL map whatever mode the batch uses.
			final ConcurrentHashMap<String, Future<Void>> taskMapThumb = getTaskMap(DownloadMode.THUMBNAIL);
			final String keyThumb = DeviceType.CL_ClOUD.label + String.valueOf(random.nextInt());

			final Future<Void> futureThumb = executor.submit(
				new Callable<Void>() {
				@Override
				public Void call() {
					pendingCount.incrementAndGet();

					// Only the first item is considered; an empty list queues nothing but still
					// counts down remainingTasks.
					if (items.size() > 0) {
						final com.torletro.data.MediaItem item = items.get(0);

						String url = item.filePath;
						
				        if(!TextUtils.isEmpty(url) && url.startsWith("http-cld://")){
		                    try {
		                        MediaItem sparkItem = MetadataLoader.getMetadata(App.getAppContext(), url.substring("http-cld://".length()));
		                        
		                        MediaItem cloudItemFolder = null;

		                        try{
		                        	cloudItemFolder = MetadataLoader.getMetadata(App.getAppContext(), PathUtils.getParentDirectory(sparkItem.getString("path")));
		                        } catch(Exception e){
		                        	// A missing parent folder is tolerated; anything else is rethrown.
		                    		if ((e instanceof CloudException) &&
		                    			((CloudException)e).code == ErrorCode.PATH_NOT_EXISTED) {
		                    		} else {
		                    			throw e;
		                    		}
		                        }
		                        
		                        File artFile = null;
		                        
		                        // Only music gets album art; for other types artFile stays null
		                        // and nothing is queued.
		                        switch(sparkItem.getMediaType()){
									case Music:
										String artPath = null;
		                        	
		                        		switch(sparkItem.getMediaType()){
		                        			case Music:									
												artPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
												break;
		                        		}
		                        	
		                        		if(artPath != null){
		                        			artPath += "/TorleTro Cloud";
		                        		
		                        			String parentFolder = "/";
		                        			if(cloudItemFolder!=null){
		                        				parentFolder = cloudItemFolder.getString("path");
		                        			}else{
		                        				parentFolder = PathUtils.getParentDirectory(sparkItem.getString("path"));
		                        			}
		                        	
		                        			artPath += '/' + FileNames.toFileName(new String[] {parentFolder});
		                        			
		                        			String folderName = null;
		                        			if(cloudItemFolder!=null){
		                        				folderName = cloudItemFolder.getTitle();
		                        			}else{
		                        				folderName = PathUtils.getLastFolderName(parentFolder);
		                        			}
		                        		
		                        			// The art path matches the tracks' computed album
		                        			// folder plus AlbumArt.jpg, for example
		                        			// /sdcard/Music/TorleTro
		                        			// Cloud/<parent>/<folder>/AlbumArt.jpg.
		                        			artPath += '/' + folderName + "/AlbumArt.jpg";
		                        	
		                        			artFile = new File(artPath);
		                        		}
										
										break;
		                        		
		                        	default:
		                        		break;
		                        }
		                        
		                        if (artFile != null) {
		                            final ConcurrentHashMap<String, Future<Void>> taskMap = getTaskMap(DownloadMode.THUMBNAIL);
		                            
		                            DownloadService boundService = service;
		                            // Skip when this task is no longer registered in the thumbnail map.
		                    		if (!(taskMap != null && keyThumb != null && taskMap.get(keyThumb) == null) && boundService != null) {          
		                    			switch (sparkItem.getMediaType()) {
		                    			case Music: {
		                    				DownloadType type = DownloadType.MUSIC;
		                    				
		                    				// Built here rather than through downloadItem, so the
		                    				// batch-key check is done just above instead of there;
		                    				// the item's thumbPath metadata value is passed to the
		                    				// downloader.
		                    				MediaDownloader downloader = new MediaDownloader(
		                    					boundService.getApplicationContext(), sparkItem, artFile, DownloadMode.THUMBNAIL, sparkItem.metadata.getString("thumbPath"));
		                    				downloader.setDownloadType(type);
		                    				downloader.setListener(boundService.new CallbackListener(null));
		                    				boundService.enqueueTask(downloader, null);
		                    				break;
		                    			}
		                    			default:
		                    				break;
		                    			}
		                    		}
		                        }
		                        
		                    } catch (Exception e) {
		                        Log.e(TAG, "downloadMediaCloudCoverFiles failed: " + e.getMessage());
		                    }
		                }
					}

					pendingCount.decrementAndGet();

					if (callback != null && remainingTasks.decrementAndGet() == 0) {
						// The caller's callback runs once per batch, when the later of the
						// two tasks ends.
						callback.onDone(null);
					}
					
					return null;
				}});

			// As with the file task, the Future is kept so cancelling THUMBNAIL downloads
			// interrupts this task.
			if (taskMapThumb != null && futureThumb != null)
				taskMapThumb.put(keyThumb, futureThumb);			
		}
	}
	
	/**
	 * Queues the DLNA items on the executor; MediaFileDownloadTask saves each to the type's folder.
	 */
	public final void downloadDmsFiles(DownloadType type, List<com.torletro.data.MediaItem> items, DownloadMode mode, Callback<Void, Void> callback) {
		// After release the executor is null and the request is dropped.
		if (null == executor)
			return;
		executor.submit(new MediaFileDownloadTask(this, type, items, mode, callback));
	}

	/**
	 * With a non-null dirKey, the item is dropped when the mode has a map but nothing is
	 * registered under dirKey, for example after a cancel or a finished event cleared the map. A
	 * null dirKey skips this check. Without a bound service nothing is queued and callback is
	 * never called.
	 */
	public final void downloadItem(MediaItem item, File file, DownloadMode mode, String dirKey, ResultCallback<DownloadItem, Exception, Integer> callback) {
		final ConcurrentHashMap<String, Future<Void>> taskMap = getTaskMap(mode);
		if (taskMap != null && dirKey != null && taskMap.get(dirKey) == null)
			return;
		
		if (service != null) {
			service.enqueueMedia(item, file, mode, callback);
		}
	}

	/**
	 * Only the last release clears the singleton and interrupts running executor tasks with
	 * shutdownNow. Example: two getInstance calls followed by one release leave the count at 1 and
	 * change nothing.
	 */
	public final synchronized void release() {
		int count = refCount.decrementAndGet();
		
		if (count > 0)
			return;
		else if (count < 0) {
			Log.w(TAG, "Warning, reference count is less than zero.");
			refCount.set(0);
		}
		
		instance = null;
		
		Log.v(TAG, "Destroy instance");
		
		if (executor != null) {
			executor.shutdownNow();
			// Setting executor to null is what makes later downloadMediaFiles, downloadDmsFiles
			// and cancel-all calls return early.
			executor = null;
		}
	}
	
	/**
	 * Cancels by name in all three modes through the service only; the futures maps here are left
	 * as they are, and nothing happens when no service is bound.
	 */
	public final void cancelDownloads(String dirName) {
		if (TextUtils.isEmpty(dirName))
			return;
		
		cancelDownloadsByCategory(dirName, DownloadMode.MANUAL);
		cancelDownloadsByCategory(dirName, DownloadMode.AUTO);		
		cancelDownloadsByCategory(dirName, DownloadMode.THUMBNAIL);		
	}
	
	private void cancelDownloadsByCategory(String dirName, DownloadMode mode) {
		DownloadService boundService = service;
		if (boundService != null) {
			boundService.cancelTask(dirName, mode);
		}
	}

	/**
	 * Runs on the executor, so it returns before anything is cancelled. It first interrupts and
	 * forgets every batch Future of the mode, which also makes downloadItem drop items still being
	 * queued. It then cancels and clears the service's tasks for that mode, resets its counter and
	 * reports an InterruptedException through reportError.
	 */
	public final void cancelAllDownloads(final DownloadMode mode) {
		if (executor == null)
			return;
		else
			executor.execute(new Runnable() {
				public void run() {
					ConcurrentHashMap<String, Future<Void>> taskMap = getTaskMap(mode);
					
					synchronized (taskMap) {
						if (null != taskMap) {
							for (Map.Entry<String, Future<Void>> entry : taskMap.entrySet()) {
								Future<Void> task = entry.getValue();
								task.cancel(true);
							}
							
							taskMap.clear();
						}
					}
					
					DownloadService boundService = service;
					if (boundService != null) {
						Log.d(DownloadService.logTag, "Cancel all downloads...");
						ConcurrentHashMap<String, DownloadTask> downloaders = boundService.getTaskMap(mode);
						if (downloaders != null) {
							synchronized (downloaders) {
								try {
									for (Map.Entry<String, DownloadTask> entry : downloaders.entrySet()) {
										DownloadTask downloader = entry.getValue();
										if (downloader != null) {
											downloader.cancel();
											Log.d(DownloadService.logTag, "Cancel " + entry.getKey() + " done");
										}
									}
									downloaders.clear();
									DownloadService.TaskCounter tracker = boundService.getCounter(mode);
									if (tracker != null) {
										tracker.reset();
									}
									boundService.reportError(mode, new InterruptedException());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			});
	}

	/**
	 * Like cancelAllDownloads, but it acts only on batch Futures whose key has the cloud prefix
	 * and on service tasks that DownloadService.isCustomTask accepts; all other entries keep
	 * running.
	 */
	public final void cancelMatchingDownloads(final DownloadMode mode) {
		if (executor == null)
			return;
		else
			executor.execute(new Runnable() {
				public void run() {
					ConcurrentHashMap<String, Future<Void>> taskMap = getTaskMap(mode);
					
					if (null != taskMap) {
						synchronized (taskMap) {
							for (Map.Entry<String, Future<Void>> entry : taskMap.entrySet()) {
								String key = entry.getKey();
								
								if (key.startsWith(DeviceType.CL_ClOUD.label)) {
									Future<Void> task = entry.getValue();
									task.cancel(true);
									
									// Removing while iterating is allowed on ConcurrentHashMap,
									// whose iterators do not throw
									// ConcurrentModificationException.
									taskMap.remove(key);
								}
							}
						}
					}

					DownloadService boundService = service;
					if (boundService != null) {
						ConcurrentHashMap<String, DownloadTask> downloaders = boundService.getTaskMap(mode);
						if (downloaders != null) {
							synchronized (downloaders) {
								try {
									Iterator<Map.Entry<String, DownloadTask>> iterator = downloaders.entrySet().iterator();
									DownloadService.TaskCounter tracker = boundService.getCounter(mode);
									// The issued count is read before any cancellation and used
									// below to detect when the last outstanding task is gone.
									int total = tracker.getIssued();
									int cancelled = 0;
									while (iterator.hasNext()) {
										Map.Entry<String, DownloadTask> entry = iterator.next();
										DownloadTask downloader = entry.getValue();
										if (downloader != null && DownloadService.isCustomTask(downloader)) {
											downloader.cancel();
											downloaders.remove(entry.getKey());
											if (tracker != null) {
												// Each cancelled task counts as failed, so
												// cancellations move the completed-plus-failed sum
												// toward the issued total.
												tracker.fail();
											}
											cancelled++;
											Log.d(DownloadService.logTag, "Cancel " + entry.getKey() + " done");
										}
									}
									// Every queued download is now completed, failed or cancelled.
									if (total != 0 && tracker.getCompleted() + tracker.getFailed() == total) {
										boundService.reportError(mode, new InterruptedException());
										tracker.reset();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			});
	}

	/**
	 * A null mode pauses all three modes; without a bound service the call does nothing.
	 */
	public final void pauseDownloads(DownloadMode mode) {
		DownloadService boundService = service;
		if (boundService == null) {
			return;
		}
		
		if (mode == null) {
		    boundService.pauseDownloads(DownloadMode.MANUAL);
		    boundService.pauseDownloads(DownloadMode.AUTO);
		    boundService.pauseDownloads(DownloadMode.THUMBNAIL);
		}else{
			boundService.pauseDownloads(mode);
		}
	}
	
	/**
	 * Mirrors pauseDownloads: a null mode resumes all three modes.
	 */
	public final void resumeDownloads(DownloadMode mode) {
        DownloadService boundService = service;
        if (boundService == null) {
            return;
        }
        
        if (mode == null) {
            boundService.resumeDownloads(DownloadMode.MANUAL);
            boundService.resumeDownloads(DownloadMode.AUTO);
            boundService.resumeDownloads(DownloadMode.THUMBNAIL);
        }else{
        	boundService.resumeDownloads(mode);
        }
    }


	/**
	 * setChanged runs on every call, but observers are notified only when no downloadMediaFiles
	 * task is running, so events sent during batch setup are dropped rather than delayed. A
	 * finished event also clears the category's futures map, after which downloadItem drops items
	 * carrying those batch keys.
	 */
	final protected void notifyDownloadEvent(DownloadMode category, boolean finished,
	        int current, int total, int failures, float speed, Exception error) {
    
		setChanged();
		if (pendingCount.get() == 0)
			notifyObservers(new DownloadEvent(category, finished, current, total, failures, speed, error));
	
		if (finished) {
	    	final ConcurrentHashMap<String, Future<Void>> taskMap = getTaskMap(category);
			if (taskMap != null)
				taskMap.clear();
	    }
	}
	
	/**
	 * Saved album-to-folder mappings shared by all instances; loadMusicFolderPaths replaces the
	 * map object, and downloadMediaFiles reads whichever map is current.
	 */
	private static ConcurrentHashMap<String, String> musicFolderPathMap = new ConcurrentHashMap<String, String>();
    
    public static void saveMusicFolderPaths(){
        MusicPreferences.getInstance(App.getAppContext()).setMusicFolderPathMap(musicFolderPathMap);
    }
    
    public static void loadMusicFolderPaths(){
        musicFolderPathMap = MusicPreferences.getInstance(App.getAppContext()).getMusicFolderPathMap();
    }
    
    /**
     * Returns the live map itself, so the caller's changes are seen by downloadMediaFiles and
     * passed on by the next saveMusicFolderPaths.
     */
    public static ConcurrentHashMap<String, String> getMusicFolderPathMap2(){
        return musicFolderPathMap;
    }
}
