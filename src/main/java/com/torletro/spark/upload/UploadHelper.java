/*
 * Static helpers for the upload flow. Four of them turn CloudManager's callback-based calls
 * (request, list, complete, abort) into blocking calls. The calling thread waits on its own Thread
 * object until the callback stores a result or error, releases the CloudManager and notifies it.
 * Other helpers build MediaMetadata from MediaStore rows or image bounds, write a JPEG thumbnail
 * and sort exceptions into retriable and not.
 */
package com.torletro.spark.upload;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.Video.Thumbnails;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.callback.Callback;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.MetadataLoader;
import com.torletro.mediacloud.model.ConfigModel;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.model.MediaMetadata;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.playlist.PlaylistStore;
import com.torletro.spark.bucket.ThumbnailCache;
import com.torletro.util.BitmapUtil;
import com.torletro.util.FileNames;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;

public class UploadHelper {
   
  private static final String LOG_TAG = "f";
  
  /**
   * Request CLDrive upload
   */
  protected static ConfigModel requestUpload(final Context context,
      String filename, long partSize, MediaType mediaType, MediaMetadata meta, int contentHasCode, long op)
      throws CloudException, InterruptedException {
    
    // The caller's Thread object is the monitor shared by this method's wait and the callback's
    // finish, which synchronizes on the same object.
    final Thread caller = Thread.currentThread();
    // Stays true until a callback finishes; the caller checks it under the lock, so a callback
    // that ran before the wait is not missed.
    final AtomicBoolean waiting = new AtomicBoolean(true);
    final AtomicReference<ConfigModel> result = new AtomicReference<ConfigModel>();
    final AtomicReference<CloudException> error = new AtomicReference<CloudException>();

    final CloudManager cloudManager = CloudManager.getInstance(context);
    try {
      Callback callback = new Callback() {

        @Override
        public final void onSuccess(Object firstArgument) {
          ConfigModel cm = (ConfigModel)firstArgument;
          result.set(cm);
          finish();
        }

        @Override
        public final void onError(Object firstArgument) {
          final CloudException ex = (CloudException)firstArgument;
          error.set(ex);
          finish();
        }

        // Both onSuccess and onError end here, so either outcome releases the CloudManager and
        // wakes the waiting caller.
        private void finish() {
          cloudManager.release();
          synchronized (caller) {
            waiting.set(false);
            caller.notify();
          }
        }
      };
      
      cloudManager.getUploadRequest(filename, partSize, mediaType, meta, contentHasCode, op, callback);
      // If the callback already ran inside getUploadRequest, waiting is false and the wait is
      // skipped; otherwise wait releases the lock so finish can take it.
      synchronized (caller) {
        if (waiting.get()) {
          // Waits once; an interrupt surfaces as the declared InterruptedException.
          caller.wait();
        }
      }

      // A stored result wins over a stored error; with neither set the method logs and returns
      // null.
      ConfigModel cm = result.get();
      if (cm != null) {
        return cm;
      }
      
      CloudException ex = error.get();
      if (ex != null) {
        throw ex;
      }
      
      Log.d(LOG_TAG, "requestCLDriveUploadRequest but nothing returned. It should not go here!");
      return null;

    } catch (Exception ex) {
      Log.e(LOG_TAG, "requestCLDriveUploadRequest failed: " + ex.getMessage());
      throw ex;
    }
  }
  
  /**
   * List pending upload
   */
  protected static Set<Integer> listUploads(final Context context, String mediaType)
      throws CloudException, InterruptedException {

    // Same blocking pattern as requestUpload, with a set of upload ids as the success value.
    final Thread caller = Thread.currentThread();
    final AtomicBoolean waiting = new AtomicBoolean(true);
    final AtomicReference<Set<Integer>> result = new AtomicReference<Set<Integer>>();
    final AtomicReference<CloudException> error = new AtomicReference<CloudException>();

    final CloudManager cloudManager = CloudManager.getInstance(context);
    try {
      Callback callback = new Callback() {

        @Override
        public final void onSuccess(Object firstArgument) {
          // The cast is unchecked, so the element type of the set is not verified here.
          Set<Integer> uploadIds = (Set<Integer>)firstArgument;
          result.set(uploadIds);
          finish();
        }

        @Override
        public final void onError(Object firstArgument) {
          final CloudException ex = (CloudException)firstArgument;
          error.set(ex);
          finish();
        }

        private void finish() {
          cloudManager.release();
          synchronized (caller) {
            waiting.set(false);
            caller.notify();
          }
        }
      };
      
      cloudManager.listUpload(mediaType, callback);
      synchronized (caller) {
        if (waiting.get()) {
          caller.wait();
        }
      }

      Set<Integer> uploadIds = result.get();
      // An empty set is non-null and is returned as a success; only a null result falls through to
      // the error check.
      if (uploadIds != null) {
        return uploadIds;
      }
      
      CloudException ex = error.get();
      if (ex != null) {
        throw ex;
      }
      
      Log.d(LOG_TAG, "listCLDriveUploadRequest but nothing returned. It should not go here!");
      return null;

    } catch (Exception ex) {
      Log.e(LOG_TAG, "listCLDriveUploadRequest failed: " + ex.getMessage());
      throw ex;
    }
  }

  protected static boolean completeUpload(final Context context, String uploadId, int partCount)
      throws CloudException, InterruptedException {

    // Same blocking pattern, but the success value is a flag instead of an object.
    final Thread caller = Thread.currentThread();
    final AtomicBoolean waiting = new AtomicBoolean(true);
    // Starts false, so a success callback carrying false looks the same as no answer and falls
    // through to the error check.
    final AtomicBoolean result = new AtomicBoolean(false);
    final AtomicReference<CloudException> error = new AtomicReference<CloudException>();

    final CloudManager cloudManager = CloudManager.getInstance(context);
    try {
      Callback callback = new Callback() {

        @Override
        public final void onSuccess(Object firstArgument) {
          Boolean success = (Boolean)firstArgument;
          result.set(success);
          finish();
        }

        @Override
        public final void onError(Object firstArgument) {
          final CloudException ex = (CloudException)firstArgument;
          error.set(ex);
          finish();
        }

        private void finish() {
          cloudManager.release();
          synchronized (caller) {
            waiting.set(false);
            caller.notify();
          }
        }
      };
      
      cloudManager.completeUpload(uploadId, partCount, callback);
      synchronized (caller) {
        if (waiting.get()) {
          caller.wait();
        }
      }

      // If false comes back with no stored error, the method logs and returns false instead of
      // throwing.
      boolean success = result.get();
      if (success) {
        return success;
      }
      
      CloudException ex = error.get();
      if (ex != null) {
        throw ex;
      }
      
      Log.d(LOG_TAG, "completeCLDriveUploadRequest but nothing returned. It should not go here!");
      return false;

    } catch (Exception ex) {
      Log.e(LOG_TAG, "completeCLDriveUploadRequest failed: " + ex.getMessage());
      throw ex;
    }
  }

  /**
   * Unlike the other wrappers, this one throws nothing. Callback errors are dropped, and any
   * exception during the call or the wait, including an interrupt, is logged and turned into
   * false.
   */
  protected static boolean abortUpload(final Context context, String uploadId) {

    final Thread caller = Thread.currentThread();
    final AtomicBoolean waiting = new AtomicBoolean(true);
    final AtomicBoolean result = new AtomicBoolean(false);

    final CloudManager cloudManager = CloudManager.getInstance(context);
    try {
      Callback callback = new Callback() {

        @Override
        public final void onSuccess(Object firstArgument) {
          Boolean success = (Boolean)firstArgument;
          result.set(success);
          finish();
        }

        @Override
        public final void onError(Object firstArgument) {
          // The CloudException is ignored; only the caller is woken, and result stays false.
          finish();
        }

        private void finish() {
          cloudManager.release();
          synchronized (caller) {
            waiting.set(false);
            caller.notify();
          }
        }
      };
      
      cloudManager.abortUrl(uploadId, callback);
      synchronized (caller) {
        if (waiting.get()) {
          caller.wait();
        }
      }

      return result.get();

    } catch (Exception ex) {
      Log.e(LOG_TAG, "abortCLDriveUploadRequest failed", ex);
      return false;
    }
  }

  /**
   * True only when MetadataLoader returns metadata for the given md5 string; a null result or any
   * exception gives false.
   */
  protected static boolean existsUpload(Context context, String md5) {
    try {
      MediaItem toFind = MetadataLoader.getMetadata(context, md5, true);
      if (toFind != null) {
        return true;
      }
    } catch (Exception ex) {
      return false;
    }
    return false;
  }

  /**
   * Maps the MIME type's prefix: "image/" to Photo, "video/" to Video, "audio/" to Music, and a
   * null, empty or other type to Undefined. For example, "video/mp4" yields Video.
   */
  protected static MediaType getMediaType(Context context, File upload) {
    MediaType mediaType = null;
    String mtype = FileNames.getMimeType(upload.getPath());
    if (TextUtils.isEmpty(mtype)) {
      mediaType = MediaType.Undefined;
    } else if (mtype.startsWith("image/")) {
      mediaType = MediaType.Photo;
    } else if (mtype.startsWith("video/")) {
      mediaType = MediaType.Video;
    } else if (mtype.startsWith("audio/")) {
      mediaType = MediaType.Music;
    } else {
      mediaType = MediaType.Undefined;
    }
    return mediaType;
  }
  
  /**
   * Only Photo and Video are handled; Music falls to the default branch, so it throws
   * UnsupportedOperationException just like Undefined.
   */
  protected static MediaMetadata createMediaInfo(Context appContext, File uploadFile) {
    MediaType mediaType = getMediaType(appContext, uploadFile); 
    MediaMetadata meta = MediaMetadata.createEmpty(); 

    Cursor cursor = null;
    switch(mediaType) {
      case Photo:
        // The WIDTH and HEIGHT columns are queried only from API 16; on older levels the size is
        // read from the image file's header.
        if (Build.VERSION.SDK_INT >= 16) {
          meta.setName(uploadFile.getName());
          meta.setFilePath(uploadFile.getAbsolutePath());
          String []  projection = new String[] {MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.ORIENTATION};
          // Matches the MediaStore row whose DATA column equals the file's path; if no row
          // matches, only the name and path are set.
          cursor = appContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
              projection, MediaStore.Images.ImageColumns.DATA + "=? ", new String[] {uploadFile.getPath()}, null);

          if (cursor != null) {
            int indexDateTaken = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            int indexWidth = cursor.getColumnIndex(MediaStore.Images.Media.WIDTH);
            int indexHeight = cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT);
            int indexOrientation = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
            if (cursor.moveToFirst()) {
              meta.setTakenDate(cursor.getLong(indexDateTaken));
              meta.setResolutionX(cursor.getInt(indexWidth));
              meta.setResolutionY(cursor.getInt(indexHeight));
              // The stored orientation value is converted by FileNames.toRotationAngle before it
              // is saved.
              meta.setOrientation(FileNames.toRotationAngle(cursor.getInt(indexOrientation)));
            }
            cursor.close();
          }
        } else {
          meta.setName(uploadFile.getName());
          meta.setFilePath(uploadFile.getAbsolutePath());
          String [] projection = new String[] {MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.ORIENTATION};
          cursor = appContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
              projection, MediaStore.Images.ImageColumns.DATA + "=? ", new String[] {uploadFile.getPath()}, null);
          if(cursor != null) {
            int indexDateTaken = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            int indexOrientation = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);

            // With inJustDecodeBounds only the header is read, so no pixel memory is allocated;
            // outWidth and outHeight are -1 if the file cannot be decoded.
            BitmapFactory.Options bo = new BitmapFactory.Options();
            bo.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(uploadFile.getPath(), bo); 
            int width = bo.outWidth;
            int height = bo.outHeight;
            
            // The decoded size is stored only when the cursor has a row, alongside the taken date
            // and orientation.
            if (cursor.moveToFirst()) {
              meta.setTakenDate(cursor.getLong(indexDateTaken));
              meta.setResolutionX(width);
              meta.setResolutionY(height);
              meta.setOrientation(FileNames.toRotationAngle(cursor.getInt(indexOrientation)));
            }   
            cursor.close();
          }
        }
        break;
      case Video:
        meta.setName(uploadFile.getName());
        meta.setFilePath(uploadFile.getAbsolutePath());
        String[] videoProjection = new String[]{MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.RESOLUTION};
        cursor = appContext.getContentResolver().query( MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            videoProjection, MediaStore.Video.VideoColumns.DATA + "=? ", new String[]{uploadFile.getPath()}, null);
        if (cursor != null) {
          // Unlike the photo branch, a missing column here throws IllegalArgumentException instead
          // of giving index -1.
          int indexDateTaken = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN);
          int indexDuration = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
          int indexResolution = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION);

          if (cursor.moveToFirst()) {
            meta.setTakenDate(cursor.getLong(indexDateTaken));
            meta.setDuration(cursor.getLong(indexDuration));
            // RESOLUTION is split at its last 'x'. For "1920x1080" the index is 4, so the width is
            // 1920 and the height is 1080. Index 0 or -1 leaves the size unset, and a non-numeric
            // part throws NumberFormatException.
            String resoltuion = cursor.getString(indexResolution);
            if (resoltuion != null) {
              int index = resoltuion.lastIndexOf('x');
              if (index > 0) {
                int width = Integer.parseInt(resoltuion.substring(0, index));
                int height = Integer.parseInt(resoltuion.substring(index + 1));
                // A zero or negative dimension leaves the resolution unset.
                if (Math.min(width, height) > 0) {
                  meta.setResolutionX(width);
                  meta.setResolutionY(height);
                }
              }
            }
          }
          cursor.close();
        }
        break;
      case Undefined:
      default:
        throw new UnsupportedOperationException("Unsupport mediaType for uploading: " + mediaType);
    }
    return meta;
  }

  /**
   * Sets refPath only when it is non-empty and takes the resolution from the file's header alone.
   * A file that cannot be decoded is stored as -1 by -1.
   */
  protected static MediaMetadata createImageInfo(File uploadFile, String refPath) {
    MediaMetadata meta = MediaMetadata.createEmpty();
    if (!TextUtils.isEmpty(refPath))
      meta.setRefPath(refPath);

    BitmapFactory.Options bo = new BitmapFactory.Options();
    bo.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(uploadFile.getPath(), bo); 
    int width = bo.outWidth;
    int height = bo.outHeight;
    meta.setResolutionX(width);
    meta.setResolutionY(height);
    return meta;
  }
  
  protected static File createThumbnail(Context context, File thumbnailFile, File uploadFile) {

    MediaType mediaType = UploadHelper.getMediaType(context, uploadFile);
    // A non-negative id enables the cached-thumbnail lookup; a negative id goes straight to
    // decoding the file itself.
    int id = PlaylistStore.findMediaId(context, mediaType, uploadFile.getPath());

    Bitmap bmp = null;
    String imagePath = null;
    if (id >= 0) {
      // Videos ask the cache for FULL_SCREEN_KIND and all other types for MICRO_KIND.
      int kind = mediaType == MediaType.Video ? Thumbnails.FULL_SCREEN_KIND : Thumbnails.MICRO_KIND;
      ThumbnailCache.init2(context);
      imagePath = ThumbnailCache.getThumbnail(context.getContentResolver(), id, uploadFile.getPath(), kind);
    }

    if (imagePath != null) {
      // 256 is the same size bound that the video branch scales to below.
      bmp = BitmapUtil.decodeScaledThumbnail(imagePath, 256);
    } else {
      String path = uploadFile.getPath();
      // Music and Undefined files with no cached image get no bitmap, so nothing is written.
      if (MediaType.Photo == mediaType) {
        bmp = BitmapUtil.decodeScaledThumbnail(path, 256);
      }
      else if (MediaType.Video == mediaType) {
        bmp = ThumbnailUtils.createVideoThumbnail(path, Thumbnails.MINI_KIND);
        if (bmp != null) {
          int w = bmp.getWidth();
          int h = bmp.getHeight();
          int maxSize = Math.max(w, h);
          
          // Scales the longer side down to 256 and keeps the aspect ratio. For 640x480 the ratio
          // is 256/640 = 0.4, giving 256x192. OPTIONS_RECYCLE_INPUT recycles the original bitmap.
          if (maxSize > 256) {
            float ratio = 256/((float)maxSize);
            bmp = ThumbnailUtils.extractThumbnail(bmp, (int)Math.round(ratio*w), (int)Math.round(ratio*h), ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
          }
        }
      }
    }

    if (bmp != null) {
      try {
        // Creates any missing parent directories before the JPEG is written at quality 85.
        thumbnailFile.getParentFile().mkdirs();
        FileOutputStream fos = new FileOutputStream(thumbnailFile);
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, fos);
        fos.close();
        bmp.recycle();
      } catch (FileNotFoundException e) {
        Log.w(LOG_TAG, "Cannot compress Bitmap to thumbnail file");
      } catch (IOException e) {
        Log.w(LOG_TAG, "Cannot close output stream");
      }
    }
    // Returned whether or not a bitmap was written, so callers cannot tell success from this
    // value.
    return thumbnailFile;
  }
  
  /**
   * CloudException codes are checked first; codes the switch does not list fall through to the
   * exception type checks below.
   */
  protected static boolean isRetriable(Exception exception) {
    if (exception instanceof CloudException) {
      CloudException ex = (CloudException)exception;
      switch (ex.code){
        // A part-count mismatch or a missed part is retried; an expired id, storage or license
        // failure, exceeded quota or invalid token is not.
        case UPLOAD_FAIL_TOTAL_PART_NOT_MATCH:
        case UPLOAD_FAIL_PART_MISSED:
          return true;
                
        case UPLOAD_FAIL_ID_EXPIRED:
        case UPLOAD_FAIL_STORAGE:
        case UPLOAD_FAIL_LICENSE_EXPIRED:
        case STORAGE_EXCEEDED:
        case INVALID_ACCESS_TOKEN:
          return false;
        
        case UNKNOWN_HOST:
        case CONNECTION_TIME_OUT:
        case SOCKET_TIME_OUT:
        case SERVICE_TEMPORARILY_UNAVAILABLE:
          return true;

        default:
          break;
      }
    }
    if (exception instanceof UnknownHostException) {
      return true;
    }
    if (exception instanceof ConnectTimeoutException) {
      return true;
    }
    if (exception instanceof  SocketException) {
      // Connection reset
      return true;
    }
    if (exception instanceof SocketTimeoutException) {
      return true;
    }
    if (exception instanceof SSLException) {
      return true;
    }
    // A plain IOException is retried only when its message is exactly this text; any other
    // IOException that none of the checks above match is not.
    if (exception instanceof IOException && "unexpected end of stream".equals(exception.getMessage())) {
      return true;
    }
    // Any exception that matches no rule is logged at info level and treated as not retriable.
    Log.i(LOG_TAG, "isRetriableException with unexpected exception: ", exception);
    return false;
  }
  
}
