/*
 * Caches video and image thumbnails as JPEG files under the app's external cache directory and
 * hands their paths to callers through named request queues. init2 must run first: it creates the
 * two cache directories, sizes the in-memory id sets from MediaStore row counts, starts a
 * two-thread pool used only for timeout timers, and chooses how video frames are decoded on this
 * device; release undoes it. Callers enqueue requests under a key and call fetchAlbumArt, which
 * resolves the queue head by checking the id sets, then the cache file on disk, then generating a
 * bitmap, and wraps the resulting path in an ItemEntry. All state is static and shared; each id
 * set has its own lock object, and a queue's own monitor is held whenever its head is peeked.
 */
package com.torletro.spark.bucket;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.torletro.spark.albumart.ThumbnailItem;
import com.torletro.spark.browse.ItemEntry;
import com.torletro.spark.browse.ItemMetadata;
import com.torletro.util.BitmapUtil;
import com.torletro.util.FileNames;
import com.torletro.util.ReflectiveLog;
import com.torletro.wonton.DeviceProfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;

public class ThumbnailCache {
   private static final String TAG = "e";
   /**
    * Set by init2 to the cache directory plus "/video_thumbnails/" and cleared by release;
    * buildThumbnailPath appends file names directly, so the value keeps its trailing slash.
    */
   private static String videoThumbnailDir = null;
   private static String imageThumbnailDir = null;
   /**
    * Media ids of video thumbnails known to exist in the cache, letting repeat lookups skip the
    * disk check; null until init2 runs.
    */
   private static HashSet<Long> videoIds = null;
   private static HashSet<Long> imageIds = null;
   // Ids whose thumbnail generation did not succeed
   private static HashSet<Long> processedIds = null;
   /**
    * Runs only the timeout timers started by generateThumbnail; created with two threads in init2
    * and shut down in release.
    */
   private static ExecutorService threadPool = null;
   /**
    * Maps each caller's key to its own FIFO of pending requests, so callers can cancel or drain
    * their work without touching other queues.
    */
   private static ConcurrentHashMap<String, ConcurrentLinkedQueue<ThumbnailRequest>> requestQueues = new ConcurrentHashMap<>();
   private static final Object videoIdsLock = new Object();
   private static final Object imageIdsLock = new Object();
   private static final Object processedIdsLock = new Object();
   /**
    * True while the cache is not set up; init2 clears it and release sets it again, and the mount
    * receiver reads it to tell whether release ran meanwhile.
    */
   private static final AtomicBoolean uninitialized = new AtomicBoolean(true);
   /**
    * Non-null only while init2 is waiting for external storage to be mounted.
    */
   private static BroadcastReceiver mountReceiver = null;
   /**
    * Devices on which video thumbnails come from ThumbnailUtils instead of the MediaStore
    * thumbnail call; filled in by the static block.
    */
   private static final DeviceProfile[] videoThumbnailDevices;
   /**
    * Set by detectSpecialDevice; when true, generateThumbnail also skips the MediaStore
    * thumbnail-path lookup for both media types.
    */
   private static boolean useVideoThumbnailUtils = false;

   /**
    * Installs an empty queue under the key, replacing any queue already stored there together with
    * its pending requests; a null key is ignored.
    */
   public static void createQueue(String queueKey) {
      if (queueKey == null) {
         return;
      }
      ConcurrentLinkedQueue<ThumbnailRequest> queue = new ConcurrentLinkedQueue<>();
      requestQueues.put(queueKey, queue);
   }

   public static void removeQueue(String queueKey) {
      requestQueues.remove(queueKey);
   }

   /**
    * Queues a request with no URI override, so fetchAlbumArt will label the result with the media
    * id.
    */
   public static void addRequest(String queueKey, long id, String filePath, int type) {
      addRequestWithKey(queueKey, id, filePath, null, type);
   }

   /**
    * Creates the queue on first use if createQueue was not called; uriOverride, when set, becomes
    * the item id of the entry fetchAlbumArt returns for this request.
    */
   public static void addRequestWithKey(String queueKey, long id, String filePath, String uriOverride, int type) {
      if (queueKey == null) {
         return;
      }
      ConcurrentLinkedQueue<ThumbnailRequest> queue = requestQueues.get(queueKey);
      if (queue == null) {
         queue = new ConcurrentLinkedQueue<>();
         requestQueues.put(queueKey, queue);
      }
      queue.add(new ThumbnailRequest(id, type, filePath, uriOverride));
   }

   /**
    * The item is kept on the request, so fetchAlbumArt can write the resulting path back into
    * item.name.
    */
   public static void addRequestFrom(String queueKey, ThumbnailItem item) {
      if (queueKey == null) {
         return;
      }
      ConcurrentLinkedQueue<ThumbnailRequest> queue = requestQueues.get(queueKey);
      if (queue == null) {
         queue = new ConcurrentLinkedQueue<>();
         requestQueues.put(queueKey, queue);
      }
      queue.add(new ThumbnailRequest(item.id, item.mediaType, item.path, item));
   }

   /**
    * Number of batches needed to drain the queue, rounded up: 25 queued requests with a batch size
    * of 10 give 2 full batches plus 1 for the remainder, so 3. An unknown key, an empty queue or a
    * non-positive batch size gives 0.
    */
   public static int getBatchCount(String queueKey, int batchSize) {
      if (batchSize <= 0) {
         return 0;
      }
      ConcurrentLinkedQueue<ThumbnailRequest> queue = requestQueues.get(queueKey);
      int size;
      if (queue != null) {
         size = queue.size();
      } else {
         size = 0;
      }
      if (size <= 0) {
         return 0;
      }
      int count = size / batchSize;
      return size % batchSize > 0 ? count + 1 : count;
   }

   /**
    * Only the head of the queue can be mid-generation, because fetchAlbumArt peeks a request and
    * removes it only after resolving. So only the head gets its system thumbnail request cancelled;
    * the rest are simply dropped.
    */
   public static void cancelRequests(ContentResolver resolver, String queueKey) {
      ReflectiveLog.logWithLevel("d", TAG, "cancelThumbnailGenerationTask: " + queueKey);
      ConcurrentLinkedQueue<ThumbnailRequest> queue = requestQueues.get(queueKey);
      if (queue != null && queue.size() != 0) {
         ThumbnailRequest request;
         // Peeking and clearing under the queue's monitor matches the peek in fetchAlbumArt, so
         // the request taken as the head is the one that may be in progress.
         synchronized (queue) {
            request = queue.peek();
            queue.clear();
         }
         if (request != null) {
            // Marking the request cancelled stops fetchAlbumArt from re-queueing it after a
            // timeout and makes generateThumbnail report status 3.
            request.cancel();
            request.cancelSystemRequest(resolver);
         }
         ReflectiveLog.logWithLevel("d", TAG, "cancelThumbnailGenerationTask: " + queueKey + " (done)");
      }
   }

   /**
    * Resolves queued requests from the head and returns an entry for the first one that does not
    * time out, or null when the queue is missing, empty or emptied by cancelled retries. Each call
    * yields at most one entry, so callers poll repeatedly to drain a queue.
    */
   public static ItemEntry fetchAlbumArt(ContentResolver resolver, String queueKey) {
      ConcurrentLinkedQueue<ThumbnailRequest> queue = requestQueues.get(queueKey);
      if (queue == null || queue.size() == 0) {
         return null;
      }
      ItemEntry entry = null;
      while (!queue.isEmpty()) {
         ThumbnailRequest request;
         synchronized (queue) {
            request = queue.peek();
         }
         if (request == null) {
            break;
         }
         // The request stays at the head while it is resolved, which is what lets cancelRequests
         // reach it; it is removed only afterwards.
         ThumbnailResult result = resolveThumbnail(resolver, request);
         queue.remove(request);
         if (result.path == null || result.path.length() == 0) {
            if (result.status == 1) {
               // Timed out: retry later with a doubled timeout
               request.timeoutMs *= 2L;
               if (!request.isCancelled()) {
                  queue.add(request);
               }
               continue;
            }
            // Failed and cancelled requests still produce an entry, with an empty album art path.
            result.path = "";
         }
         String itemId;
         // The entry id is the URI override if one was given, otherwise the source item's
         // position, otherwise the media id.
         if (request.uriOverride != null) {
            itemId = request.uriOverride;
         } else if (request.source != null) {
            itemId = String.valueOf(request.source.position);
            request.source.name = result.path;
         } else {
            itemId = String.valueOf(request.id);
         }
         ItemMetadata metadata = new ItemMetadata();
         metadata.setProperty("albumArtURI", result.path);
         entry = new ItemEntry(itemId, "", metadata);
         break;
      }
      return entry;
   }

   // Builds the cache file name from the media id and a CRC of the media path and modification time
   private static String buildThumbnailPath(long id, String mediaPath, int type) throws FileNotFoundException {
      // Type 2 is video and 3 is image; other types give null, and a path to a file that does not
      // exist throws. For id 42 the name is the video or image directory plus "42_" and the hex
      // CRC, so editing the media file changes its modification time, and with it the name, so an
      // older cached thumbnail is no longer matched.
      String thumbnailPath = null;
      if (mediaPath == null) {
         return null;
      }
      if (type != 2 && type != 3) {
         ReflectiveLog.logWithLevel("e", TAG, "Requested type is not supported");
         return null;
      }
      File file = new File(mediaPath);
      if (!file.exists()) {
         throw new FileNotFoundException();
      }
      String lastModified = Long.toHexString(file.lastModified());
      String absolutePath = file.getAbsolutePath();
      CRC32 crc = new CRC32();
      crc.reset();
      try {
         crc.update((absolutePath + lastModified).getBytes("UTF8"));
      } catch (UnsupportedEncodingException ex) {
         ex.printStackTrace();
         return null;
      }
      String checksum = Long.toHexString(crc.getValue());
      if (type == 2) {
         thumbnailPath = videoThumbnailDir + String.valueOf(id) + "_" + checksum;
      } else if (type == 3) {
         thumbnailPath = imageThumbnailDir + String.valueOf(id) + "_" + checksum;
      }
      return thumbnailPath;
   }

   private static boolean containsThumbnailId(long id, int type) {
      if (type == 2) {
         synchronized (videoIdsLock) {
            if (videoIds != null && videoIds.contains(id)) {
               return true;
            }
         }
      } else if (type == 3) {
         synchronized (imageIdsLock) {
            if (imageIds != null && imageIds.contains(id)) {
               return true;
            }
         }
      }
      return false;
   }

   private static boolean containsProcessedId(long id) {
      synchronized (processedIdsLock) {
         return processedIds != null && processedIds.contains(id);
      }
   }

   private static void addThumbnailId(long id, int type) {
      if (type == 2) {
         synchronized (videoIdsLock) {
            if (videoIds != null) {
               videoIds.add(id);
            }
         }
      } else if (type == 3) {
         synchronized (imageIdsLock) {
            if (imageIds != null) {
               imageIds.add(id);
            }
         }
      }
   }

   /**
    * Looks up a thumbnail without generating one: a path when it is known or found on disk, an
    * empty string when generation for this id was already tried without success, and null when it
    * has not been attempted.
    */
   public static String getThumbnailPath(long id, String mediaPath, int type) throws FileNotFoundException {
      String thumbnailPath = buildThumbnailPath(id, mediaPath, type);
      if (thumbnailPath == null) {
         return null;
      }
      if (containsThumbnailId(id, type)) {
         return thumbnailPath;
      }
      // Found on disk but not yet in memory, for example after a restart; the id is recorded so
      // the next lookup skips the file check.
      if (FileNames.fileExists(thumbnailPath)) {
         addThumbnailId(id, type);
         return thumbnailPath;
      }
      if (containsProcessedId(id)) {
         return "";
      }
      return null;
   }

   /**
    * Resolves synchronously on the calling thread, generating the thumbnail if needed, and maps a
    * null path to an empty string.
    */
   public static String getThumbnail(ContentResolver resolver, long id, String mediaPath, int type) {
      ThumbnailResult result = resolveThumbnail(resolver, new ThumbnailRequest(id, type, mediaPath));
      if (result.path == null) {
         result.path = "";
      }
      return result.path;
   }

   /**
    * Checks in order: the in-memory id set, the cache file on disk, then generation. A missing
    * media file or an unsupported type returns an empty path with status 0, which fetchAlbumArt
    * treats as done rather than retrying.
    */
   private static ThumbnailResult resolveThumbnail(ContentResolver resolver, ThumbnailRequest request) {
      ThumbnailResult result = new ThumbnailResult();
      result.path = "";
      result.status = 0;
      String thumbnailPath;
      try {
         if (request.filePath == null) {
            // The looked-up path is stored on the request, so a retried request skips this
            // MediaStore query.
            request.filePath = queryMediaPath(resolver, request.id, request.type);
         }
         thumbnailPath = buildThumbnailPath(request.id, request.filePath, request.type);
      } catch (FileNotFoundException ex) {
         ReflectiveLog.logError(TAG, ex);
         result.path = "";
         return result;
      }
      if (thumbnailPath == null) {
         result.path = "";
         return result;
      }
      if (containsThumbnailId(request.id, request.type)) {
         result.path = thumbnailPath;
         return result;
      }
      if (FileNames.fileExists(thumbnailPath)) {
         addThumbnailId(request.id, request.type);
         result.path = thumbnailPath;
         return result;
      }
      return generateThumbnail(resolver, request, thumbnailPath);
   }

   /**
    * Returns true when the cache is ready, or false when storage is not mounted or a directory
    * cannot be created. The flag is cleared before any check, so later calls return true at the
    * top until release or the mount receiver sets it again.
    */
   public static synchronized boolean init2(Context context) {
      if (!uninitialized.get()) {
         return true;
      }
      uninitialized.set(false);
      if (!Environment.getExternalStorageState().equals("mounted")) {
         ReflectiveLog.logWithLevel("e", TAG, "External media is not mounted");
         IntentFilter filter = new IntentFilter();
         filter.addAction("android.intent.action.MEDIA_MOUNTED");
         filter.addDataScheme("file");
         // Registering at most one receiver keeps repeated calls while storage is unmounted from
         // stacking receivers.
         if (mountReceiver == null) {
            // Retries the initialization once external media gets mounted
            mountReceiver = new BroadcastReceiver() {
               @Override
               public final void onReceive(Context receiverContext, Intent intent) {
                  try {
                     receiverContext.unregisterReceiver(this);
                     mountReceiver = null;
                  } catch (Exception ex) {
                     ReflectiveLog.logWithLevel("e", TAG, ex.getMessage());
                  }
                  // A set flag here means release ran after this receiver was registered, so
                  // initialization is not retried.
                  if (uninitialized.get()) {
                     ReflectiveLog.logWithLevel("e", TAG, "init(): has already been uninitialized");
                     return;
                  }
                  // the flag was cleared when this receiver was set up; set it again so init2 runs
                  uninitialized.set(true);
                  init2(receiverContext);
               }
            };
            context.registerReceiver(mountReceiver, filter);
         }
         return false;
      }
      String cacheDir = FileNames.getCacheDir(context);
      if (cacheDir == null) {
         ReflectiveLog.logWithLevel("e", TAG, "Cannot obtain external cache dir");
         return false;
      }
      videoThumbnailDir = cacheDir + "/video_thumbnails/";
      imageThumbnailDir = cacheDir + "/image_thumbnails/";
      File cacheDirFile = new File(cacheDir);
      // mkdirs returns false when the directory already exists, so the exists check separates that
      // case from a real failure.
      if (!cacheDirFile.mkdirs() && !cacheDirFile.exists()) {
         ReflectiveLog.logWithLevel("e", TAG, "Failed to create " + cacheDir);
         return false;
      }
      File videoDirFile = new File(videoThumbnailDir);
      if (!videoDirFile.mkdirs() && !videoDirFile.exists()) {
         ReflectiveLog.logWithLevel("e", TAG, "Failed to create " + videoThumbnailDir);
         return false;
      }
      File imageDirFile = new File(imageThumbnailDir);
      if (!imageDirFile.mkdirs() && !imageDirFile.exists()) {
         ReflectiveLog.logWithLevel("e", TAG, "Failed to create " + imageThumbnailDir);
         return false;
      }
      ContentResolver videoResolver = context.getContentResolver();
      synchronized (videoIdsLock) {
         // Sizes the id set to the number of video rows so it rarely rehashes; a missing
         // permission, a null cursor or a zero count falls back to a capacity of 101.
         String[] projection = {"COUNT(*)"};
         Cursor cursor;
         try {
            cursor = videoResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
         } catch (SecurityException ex) {
            ReflectiveLog.logWithLevel("w", TAG, "initVideoThumbnailSet() " + ex.getMessage());
            cursor = null;
         }
         int count;
         if (cursor != null && cursor.moveToFirst()) {
            count = cursor.getInt(0);
         } else {
            count = 101;
         }
         if (cursor != null) {
            cursor.close();
         }
         videoIds = new HashSet<>(count <= 0 ? 101 : count);
      }
      synchronized (processedIdsLock) {
         processedIds = new HashSet<>();
      }
      ContentResolver imageResolver = context.getContentResolver();
      synchronized (imageIdsLock) {
         String[] projection = {"COUNT(*)"};
         Cursor cursor;
         try {
            cursor = imageResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
         } catch (SecurityException ex) {
            ReflectiveLog.logWithLevel("w", TAG, "initImageThumbnailSet() " + ex.getMessage());
            cursor = null;
         }
         int count;
         if (cursor != null && cursor.moveToFirst()) {
            count = cursor.getInt(0);
         } else {
            count = 101;
         }
         if (cursor != null) {
            cursor.close();
         }
         imageIds = new HashSet<>(count <= 0 ? 101 : count);
      }
      synchronized (processedIdsLock) {
         if (processedIds == null) {
            processedIds = new HashSet<>();
         }
      }
      // Each generation starts one timer task, so at most two timers run at once and further ones
      // wait in the executor queue.
      threadPool = Executors.newFixedThreadPool(2);
      detectSpecialDevice();
      return true;
   }

   /**
    * Unregisters a receiver still waiting for a mount, stops the timer pool and empties the id
    * sets, then sets the flag so the next init2 starts over and a pending receiver gives up.
    */
   public static synchronized void release(Context context) {
      videoThumbnailDir = null;
      imageThumbnailDir = null;
      if (!uninitialized.get() && mountReceiver != null) {
         try {
            context.unregisterReceiver(mountReceiver);
         } catch (Exception ex) {
            ReflectiveLog.logWithLevel("e", TAG, ex.getMessage());
         }
         mountReceiver = null;
      }
      if (threadPool != null) {
         threadPool.shutdown();
         threadPool = null;
      }
      synchronized (videoIdsLock) {
         if (videoIds != null) {
            videoIds.clear();
         }
      }
      synchronized (processedIdsLock) {
         if (processedIds != null) {
            processedIds.clear();
         }
      }
      synchronized (imageIdsLock) {
         if (imageIds != null) {
            imageIds.clear();
         }
      }
      uninitialized.set(true);
   }

   /**
    * Reads the "_data" column of the MediaStore row with this _id; any type other than 3 is looked
    * up as video. Returns null when there is no row or the query throws IllegalStateException.
    */
   private static String queryMediaPath(ContentResolver resolver, long id, int type) {
      String[] projection = {"_data"};
      String[] selectionArgs = {String.valueOf(id)};
      Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
      if (type == 3) {
         uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
      }
      Cursor cursor;
      try {
         cursor = resolver.query(uri, projection, "_id=?", selectionArgs, null);
      } catch (IllegalStateException ex) {
         ex.printStackTrace();
         cursor = null;
      }
      String mediaPath = null;
      if (cursor != null && cursor.moveToFirst()) {
         mediaPath = cursor.getString(0);
      }
      if (cursor != null) {
         cursor.close();
      }
      return mediaPath;
   }

   // Generates the thumbnail while a timer cancels the system request after request.timeoutMs
   private static ThumbnailResult generateThumbnail(final ContentResolver resolver, final ThumbnailRequest request, String thumbnailPath) {
      final ThumbnailResult result = new ThumbnailResult();
      // Setting RUNNING under the request's lock means a cancel either lands first and skips
      // generation, or overwrites RUNNING, and then the timer's RUNNING check no longer matches.
      synchronized (request) {
         if (!request.isCancelled()) {
            request.setState(ThumbnailRequest.RequestState.RUNNING);
         }
      }
      FileOutputStream stream = null;
      Bitmap bitmap = null;
      try {
         if (request.isCancelled()) {
            result.status = 3;
         } else {
            Thread.sleep(1L);
            // The timer is not stopped when generation ends; after sleeping it acts only if the
            // state is still RUNNING, so a request already finished, failed or cancelled is left
            // alone.
            Runnable timer = new Runnable() {
               @Override
               public final void run() {
                  Thread.currentThread().setName("Thumbnail Generating Timer: " + request.filePath);
                  try {
                     Thread.sleep(request.timeoutMs);
                  } catch (InterruptedException ex) {
                     ReflectiveLog.logWithLevel("d", TAG, "Timer is interrupted");
                     return;
                  }
                  try {
                     if (request.getState() == ThumbnailRequest.RequestState.RUNNING) {
                        result.status = 1;
                        ReflectiveLog.logWithLevel("e", TAG,
                              "Timeout: " + request.toString() + " (" + request.timeoutMs + " ms)");
                        // Cancelling the MediaStore request makes the blocked thumbnail call
                        // return, and status 1 tells fetchAlbumArt to retry with a doubled
                        // timeout.
                        request.cancelSystemRequest(resolver);
                        request.setState(ThumbnailRequest.RequestState.TIMED_OUT);
                     }
                  } catch (Exception ex) {
                     ex.printStackTrace();
                  }
                  Thread.currentThread().setName("Thumbnail Generating Timer: idle");
               }
            };
            threadPool.execute(timer);
            ReflectiveLog.logWithLevel("d", TAG, "Generating thumbnail for " + request.toString());
            if (request.type == 2) {
               if (useVideoThumbnailUtils) {
                  bitmap = ThumbnailUtils.createVideoThumbnail(request.filePath, 1);
               } else {
                  // Kind 1 asks MediaStore for its mini thumbnail, generating it if it does not
                  // exist yet.
                  bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver, request.id, 1, null);
               }
            } else if (request.type == 3) {
               bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, request.id, 1, null);
               // When MediaStore has no thumbnail, the image is decoded directly: the first pass
               // reads only its bounds, and BitmapUtil picks a sample size for a 512 by 384 target
               // so the second pass decodes a reduced bitmap.
               if (bitmap == null) {
                  BitmapFactory.Options options = new BitmapFactory.Options();
                  options.inJustDecodeBounds = true;
                  BitmapFactory.decodeFile(request.filePath, options);
                  int sampleSize = BitmapUtil.calculateInSampleSize(options, 512, 384);
                  options.inJustDecodeBounds = false;
                  options.inSampleSize = sampleSize;
                  bitmap = BitmapFactory.decodeFile(request.filePath, options);
               }
            }
         }

         if (bitmap != null) {
            ReflectiveLog.logWithLevel("d", TAG, "Finished generating thumbnail for " + request.toString());
            request.setState(ThumbnailRequest.RequestState.FINISHED);
            // MediaStore's own thumbnail file is preferred; the bitmap is written as JPEG at
            // quality 80 to the cache path only when that lookup finds nothing or is skipped.
            if (!useVideoThumbnailUtils) {
               result.path = queryThumbnailPath(resolver, request.id, request.type);
            }
            if (result.path == null && thumbnailPath != null && thumbnailPath.length() > 0) {
               stream = new FileOutputStream(thumbnailPath);
               bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
               addThumbnailId(request.id, request.type);
               result.path = thumbnailPath;
               result.status = 0;
            }
         } else {
            // Status 1 here was set by the timer; a cancel without a timeout becomes 3, and
            // anything else counts as a failure with status 2.
            if (result.status == 0 && request.isCancelled()) {
               result.status = 3;
            }
            int status = result.status;
            if (status == 1) {
               ReflectiveLog.logWithLevel("e", TAG,
                     "Timeout to generate thumbnail for " + request.toString() + " (" + request.timeoutMs + " ms)");
            } else if (status == 3) {
               ReflectiveLog.logWithLevel("e", TAG, "Cancel generating thumbnail for " + request.toString());
            } else {
               ReflectiveLog.logWithLevel("e", TAG, "Error to generate thumbnail for " + request.toString());
               result.status = 2;
               request.setState(ThumbnailRequest.RequestState.FAILED);
            }
            result.path = null;
            long id = request.id;
            // Timeouts, cancels and failures all record the id, so getThumbnailPath returns an
            // empty string for it until removeThumbnailId clears it.
            synchronized (processedIdsLock) {
               if (processedIds != null) {
                  processedIds.add(id);
               }
            }
         }
      } catch (InterruptedException ex) {
         ex.printStackTrace();
         result.path = null;
         result.status = 2;
      } catch (FileNotFoundException ex) {
         ex.printStackTrace();
         result.path = null;
         result.status = 2;
      } catch (Exception ex) {
         ex.printStackTrace();
         result.path = null;
         result.status = 2;
      } finally {
         FileNames.closeQuietly(stream);
         if (bitmap != null) {
            bitmap.recycle();
         }
      }
      return result;
   }

   /**
    * Returns MediaStore's stored thumbnail path for the media id only if that file exists; a
    * missing row, a missing _data column or a missing file all give null.
    */
   private static String queryThumbnailPath(ContentResolver resolver, long id, int type) {
      String idColumn;
      Uri uri;
      if (type == 2) {
         idColumn = "video_id";
         uri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
      } else if (type == 3) {
         idColumn = "image_id";
         uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
      } else {
         return null;
      }
      String[] projection = {"_id", idColumn, "_data"};
      String selection = idColumn + "=?";
      String[] selectionArgs = {String.valueOf(id)};
      Cursor cursor;
      try {
         cursor = resolver.query(uri, projection, selection, selectionArgs, null);
      } catch (IllegalStateException ex) {
         ex.printStackTrace();
         cursor = null;
      }
      if (cursor == null) {
         ReflectiveLog.logWithLevel("e", TAG, "Unexpected null cursor for id=" + id);
         return null;
      }
      if (!cursor.moveToFirst()) {
         ReflectiveLog.logWithLevel("e", TAG, "queryThumbnailFromMediaStore: No thumbnail for id=" + id);
         cursor.close();
         return null;
      }
      int columnIndex = cursor.getColumnIndex("_data");
      if (columnIndex < 0) {
         cursor.close();
         return null;
      }
      String thumbnailPath = cursor.getString(columnIndex);
      cursor.close();
      if (!FileNames.fileExists(thumbnailPath)) {
         ReflectiveLog.logWithLevel("e", TAG,
               "queryThumbnailFromMediaStore: thumbnail does not exist, id=" + id + " file=" + thumbnailPath);
         return null;
      }
      return thumbnailPath;
   }

   /**
    * Works on images only: deletes the cache file and the MediaStore thumbnail file, then forgets
    * the id so the next request generates again. If the media file is gone, getThumbnailPath
    * throws before anything is deleted and the ids stay recorded.
    */
   public static void removeThumbnail(ContentResolver resolver, long id) {
      String mediaPath = queryMediaPath(resolver, id, 3);
      try {
         deleteFile(getThumbnailPath(id, mediaPath, 3));
         deleteFile(queryThumbnailPath(resolver, id, 3));
         removeThumbnailId(id);
      } catch (FileNotFoundException ex) {
         ReflectiveLog.logWithLevel("e", TAG, "Path to media is not accessible: " + mediaPath);
      }
   }

   private static void removeThumbnailId(long id) {
      synchronized (imageIdsLock) {
         if (imageIds != null) {
            imageIds.remove(id);
         }
      }
      synchronized (processedIdsLock) {
         if (processedIds != null && processedIds.contains(id)) {
            processedIds.remove(id);
         }
      }
   }

   private static void deleteFile(String path) {
      if (path != null) {
         File file = new File(path);
         if (file.exists()) {
            ReflectiveLog.logWithLevel("d", TAG, "Remove thumbnail: " + path);
            file.delete();
         }
      }
   }

   /**
    * Compares by identity against the listed profiles; an unknown device clears the flag, and a
    * known device outside the list leaves it unchanged.
    */
   private static void detectSpecialDevice() {
      DeviceProfile current = DeviceProfile.getCurrent();
      if (current == null) {
         useVideoThumbnailUtils = false;
         return;
      }
      for (DeviceProfile device : videoThumbnailDevices) {
         if (current == device) {
            useVideoThumbnailUtils = true;
            return;
         }
      }
   }

   public static boolean isVideoThumbnailUtilsEnabled() {
      return useVideoThumbnailUtils;
   }

   static {
      videoThumbnailDevices = new DeviceProfile[]{DeviceProfile.HTC_FLYER_P510E, DeviceProfile.HTC_FLYER_P512, DeviceProfile.HTC_SENSATION_Z710E, DeviceProfile.HTC_DESIRE_HD, DeviceProfile.HTC_SENSATION_XE};
   }

   /**
    * One thumbnail job. Its state is read and written under the request's own monitor because the
    * generating thread, the timer and cancelRequests all touch it; the other fields are set on the
    * thread that resolves the request.
    */
   static final class ThumbnailRequest {
      long id = 0L;
      int type = 0;
      String filePath = null;
      ThumbnailItem source = null;
      /**
       * Starting timeout in milliseconds; fetchAlbumArt doubles it each time the request times
       * out.
       */
      long timeoutMs = 2000L;
      String uriOverride = null;
      private int state = RequestState.PENDING;
      private String description = null;

      ThumbnailRequest(long id, int type, String filePath) {
         this.id = id;
         this.type = type;
         this.filePath = filePath;
      }

      ThumbnailRequest(long id, int type, String filePath, ThumbnailItem source) {
         this(id, type, filePath);
         this.source = source;
      }

      ThumbnailRequest(long id, int type, String filePath, String uriOverride) {
         this(id, type, filePath);
         this.uriOverride = uriOverride;
      }

      final synchronized boolean isCancelled() {
         return this.state == RequestState.CANCELLED;
      }

      final synchronized void cancel() {
         this.setState(RequestState.CANCELLED);
      }

      /**
       * Cancels the pending MediaStore thumbnail request for this id, choosing the video or image
       * call by type; other types do nothing.
       */
      final void cancelSystemRequest(ContentResolver resolver) {
         ReflectiveLog.logWithLevel("w", TAG, "Cancel " + this.toString());
         if (this.type == 2) {
            MediaStore.Video.Thumbnails.cancelThumbnailRequest(resolver, this.id);
            return;
         }
         if (this.type == 3) {
            MediaStore.Images.Thumbnails.cancelThumbnailRequest(resolver, this.id);
         }
      }

      @Override
      public final String toString() {
         // Built on first use and reused, so it reflects the file path at the time of the first
         // call.
         if (this.description == null) {
            this.description = this.id + ": " + this.filePath;
         }
         return this.description;
      }

      public final synchronized void setState(int state) {
         this.state = state;
      }

      public final synchronized int getState() {
         return this.state;
      }

      /**
       * Values stored in ThumbnailRequest.state; generateThumbnail moves a request from PENDING to
       * RUNNING and then to FINISHED, FAILED or TIMED_OUT, and cancel can set CANCELLED at any
       * point.
       */
      static final class RequestState {
         public static final int PENDING = 1;
         public static final int RUNNING = 2;
         public static final int FINISHED = 3;
         public static final int CANCELLED = 4;
         public static final int FAILED = 5;
         public static final int TIMED_OUT = 6;
         private static final int[] VALUES = {PENDING, RUNNING, FINISHED, CANCELLED, FAILED, TIMED_OUT};

         protected RequestState() {
         }
      }
   }

   static final class ThumbnailResult {
      /**
       * Cache or MediaStore path of the thumbnail; null or empty when none was produced.
       */
      public String path = null;
      // 0 = done, 1 = timed out, 2 = failed, 3 = cancelled
      public int status = 0;

      private ThumbnailResult() {
      }
   }
}
