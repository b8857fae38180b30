/*
 * Connects a JavaScript photo player to a native SurfaceView. JS calls load, draw, enhance, save
 * and release methods by image id, and results go back through host.CallJSFunction callbacks under
 * huf.pal.PhotoPlayer. Decoded images are kept in the images map keyed by id. Full loads run on
 * loadExecutor, thumbnails on thumbExecutor and saves on saveExecutor, each with one thread, so
 * requests of one kind run in the order they arrive. Drawing is a fixed sequence: clearCanvas
 * locks and blackens the canvas, drawImage paints onto it, and endRender posts it, all gated by
 * the surface callbacks. On VR-capable devices, a panoramic current image goes to a panorama view
 * through an AsyncTask instead of the canvas.
 */
package com.torletro.huf4android;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.JavascriptInterface;

import com.torletro.jsbridge.JsBridge;
import com.torletro.callback.ResultCallback;
import com.torletro.layout.PhotoPlayerController;
import com.torletro.mdcore.AdjustTypes.AdjustType;
import com.torletro.mdcore.PhotoFx;
import com.torletro.mediacloud.model.JsonWrapper;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.util.MediaResourceHelper;
import com.torletro.util.VrHelper;
import com.torletro.util.permission.PermissionCallback;
import com.torletro.util.permission.PermissionHelper;
import com.torletro.util.permission.PermissionType;
import com.torletro.widget.CLVrPanoramaView;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements SurfaceHolder.Callback so the surface lifecycle controls whether drawing happens, and
 * JsBridge for release().
 */
public class PhotoPlayerBridge implements SurfaceHolder.Callback, JsBridge {

    /**
     * Receives download progress from http loads, but only while the loading source is the
     * controller's current media path.
     */
    public static interface PhotoListener {
        void onProgress(Integer progress);
    }

    private static final String TAG = "i";
    /**
     * Static, so every constructed bridge overwrites it with the value from
     * ActivityManager.getMemoryClass, which is in megabytes.
     */
    protected static int memoryClass;

    protected Handler handler;
    /**
     * Each pool has a single thread, so loads, saves and thumbnails each run serially and
     * independently of one another; release() shuts them down and sets them to null.
     */
    private ExecutorService loadExecutor, saveExecutor, thumbExecutor;
    protected SurfaceHolder m_holder = null;
    /**
     * Canvas locked by clearCanvas and handed back by endRender; drawImage draws only while this
     * is non-null.
     */
    protected Canvas c = null;
    /**
     * True between surfaceCreated and surfaceDestroyed; clearCanvas and drawImage do nothing while
     * it is false.
     */
    protected boolean m_surfaceReady = false;
    /**
     * Maps JS image ids to decoded images; insertions and removals are made inside synchronized
     * blocks on this bridge.
     */
    protected HashMap<String, PhotoBitmap> images = null;
    /**
     * Translates the enhancement names JS passes to enhanceImage into AdjustType values; any other
     * name makes enhanceImage return without changes.
     */
    protected HashMap<String, AdjustType> m_effects = null;
    protected SurfaceView m_surface = null;
    private Paint paint = new Paint();
    /**
     * Set by setupThreadPool and cleared by releaseAllImage; while false, doLoadImage only tells
     * JS to reset its reload flag.
     */
    private boolean threadPoolReady;
    private PhotoPlayerController mPhotoPlayerController = null;
    protected HufHost host;
    /**
     * Captured once in the constructor; used as the decode target for every PhotoBitmap and,
     * multiplied by four, for panoramas.
     */
    private final int displayWidth, displayHeight;
    private boolean isMediaServer; // Orientation is only read when the device is the media server.
    /**
     * Placeholder drawn when an image has no bitmap; decoded lazily and guarded by the
     * synchronized getter and recycler.
     */
    private Bitmap mDefaultBitmap = null;
    private PhotoListener mPhotoListener = null;

    /**
     * Registers this bridge as the surface callback and fills the effects map, so setup must
     * finish before JS calls arrive.
     */
    public PhotoPlayerBridge(HufHost host, SurfaceView surface) {

        ActivityManager mgr = (ActivityManager) host.getSystemService(Context.ACTIVITY_SERVICE);
        memoryClass = mgr.getMemoryClass();
        Log.d(TAG,"Memory Class = " + memoryClass);

        m_holder = surface.getHolder();
        m_holder.addCallback(this);
        m_surface = surface;

        this.host = host;
        images = new HashMap<String, PhotoBitmap>();
        m_effects = new HashMap<String, AdjustType>();
        m_effects.put("Brightness", AdjustType.eBrightness);
        m_effects.put("Contrast", AdjustType.eContrast);
        m_effects.put("White_Balance", AdjustType.eWhiteBalance);
        m_effects.put("Lighting", AdjustType.eFixLighting);
        m_effects.put("FixAll", AdjustType.eFixAll);

        Point displaySize = this.host.getHufPalCore().getDisplaySize();
        displayWidth = displaySize.x;
        displayHeight = displaySize.y;

        // new Handler() binds to the constructing thread's Looper, so the constructor must run on
        // a thread that has one.
        handler = new Handler();
        loadExecutor = Executors.newFixedThreadPool(1);
        saveExecutor = Executors.newFixedThreadPool(1);
        thumbExecutor = Executors.newFixedThreadPool(1);
    }

    public void setPhotoPlayerController(PhotoPlayerController controller) {
        this.mPhotoPlayerController = controller;
    }

    /**
     * Drops host, the default bitmap, all three executors and any pending panorama task; the
     * bridge cannot load, save or load thumbnails after this, because the executors are null.
     */
    @Override
    public void release() {
        host = null;
        recycleDefaultBitmap();
        if (loadExecutor != null) {
            loadExecutor.shutdownNow();
            loadExecutor = null;
        }
        if (saveExecutor != null) {
            saveExecutor.shutdownNow();
            saveExecutor = null;
        }
        if (thumbExecutor != null) {
            thumbExecutor.shutdownNow();
            thumbExecutor = null;
        }
        if (mBackgroundImageLoaderTask != null) {
            mBackgroundImageLoaderTask.cancel(true);
        }
    }

    /**
     * Only sets the flag; primary loads reach the decode step only after this has been called
     * since the last releaseAllImage.
     */
    @JavascriptInterface
    public void setupThreadPool() {
        threadPoolReady = true;
    }

    /**
     * An exact match with one fixed device name enables EXIF orientation reporting; any other
     * name, including null, disables it, so onImgLoadComplete then always reports rotation "0".
     */
    @JavascriptInterface
    public void setOrientationCheck(String strDeviceName) {
        Log.d(TAG,"Device model name = " + strDeviceName);
        isMediaServer = ("TorleTro Media Server".equals(strDeviceName));
    }

    /**
     * With storage permission the load starts at once. Otherwise a permission request is made: on
     * grant, or on a denial that is not permanent, the load is tried anyway. On permanent denial,
     * the same retry is registered as the activity-result listener and given to the settings
     * dialog, so it runs again when the user comes back from settings.
     */
    @JavascriptInterface
    public void loadImage(final String source, final String id, final String rotation, final boolean primary) {
        if (PermissionHelper.hasPermission(PermissionType.STORAGE, host)) {
            doLoadImage(source, id, rotation, primary);
        } else {
            PermissionHelper.requestPermission(PermissionType.STORAGE, new PermissionCallback() {
                @Override
                public void onGranted() {
                    doLoadImage(source, id, rotation, primary);
                }

                @Override
                public void onDenied(boolean isDenyForever) {
                    if (!isDenyForever) {
                        doLoadImage(source, id, rotation, primary);
                    } else {
                        final Runnable retry = new Runnable() {
                            @Override
                            public void run() {
                                doLoadImage(source, id, rotation, primary);
                            }
                        };
                        host.setOnActivityResultListener(retry);
                        host.showGoToSettingsDialog(PermissionType.STORAGE, retry);
                    }
                }
            }, host);
        }
    }

    private void doLoadImage(final String source, final String id, final String rotation, final boolean primary) {
        // Clearing the listener means a pending settings retry cannot start this load a second
        // time.
        host.setOnActivityResultListener(null);
        loadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Set the name of the thread to track performance in the logs.
                Thread.currentThread().setName("PhotoPlayer loadImage: " + id);
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                // A primary request always creates a fresh PhotoBitmap that replaces the entry for
                // the id; a non-primary request reuses the existing entry and gets null if there
                // is none.
                PhotoBitmap image;
                if (!primary) {
                    image = images.get(id);
                } else {
                    int rotationValue = 0;
                    // A rotation such as "90" parses to 90; a non-numeric or null string throws
                    // NumberFormatException and leaves 0.
                    try {
                        rotationValue = Integer.parseInt(rotation);
                    } catch (NumberFormatException e) {
                    }

                    image = new PhotoBitmap(source, displayWidth, displayHeight, rotationValue);
                    synchronized (PhotoPlayerBridge.this) {
                        images.put(id, image);
                    }
                }

                // With no image to work on, or before setupThreadPool, JS is asked to reset its
                // reload flag for this id and nothing is decoded.
                if (image == null || !threadPoolReady) {
                    Thread.currentThread().setName("PhotoPlayer loadImage: Idle");
                    String[] params = new String[] { id };
                    host.CallJSFunction("huf.pal.PhotoPlayer.resetNeedReload", params);
                } else {
                    Bitmap deprecated;
                    // deprecated being null later tells JS, through params[2], that no earlier
                    // bitmap was replaced.
                    if (!primary && image.state == PhotoBitmap.STATE_LARGE) {
                        // A secondary request for an image that is already large needs no decode.
                        deprecated = null;
                    } else {
                        // The earlier primary bitmap is kept so it can be restored if the new
                        // decode fails, and is recycled only after JS has been told about the new
                        // one.
                        deprecated = image.primaryBitmap; // recycled after the JS callback
                        image.setSource(source);
                        // Sources starting with "http" go through loadPrimaryAsync with progress
                        // forwarding; all others use loadPrimary. Either way the controller is
                        // asked to redraw the photo canvas.
                        if (source.startsWith("http")) {
                            image.loadPrimaryAsync(host, new ResultCallback() {
                                @Override
                                public void onComplete(Object result) {
                                }

                                @Override
                                public void onError(Object result) {
                                }

                                @Override
                                public void onProgress(Object progress) {
                                    if (source.equals(mPhotoPlayerController.getCurrentMediaPath())) {
                                        mPhotoListener.onProgress((Integer) progress);
                                    }
                                }
                            });
                            if (mPhotoPlayerController != null) {
                                mPhotoPlayerController.startDrawPhotoCanvas(false);
                            }
                        } else {
                            image.loadPrimary(host, true);
                            if (mPhotoPlayerController != null) {
                                mPhotoPlayerController.startDrawPhotoCanvas(false);
                            }
                        }

                        // A failed decode has two outcomes. With no earlier bitmap, the
                        // player_def_photo resource becomes the primary and JS gets "true", or
                        // "false" if that decode also fails. With an earlier bitmap, it is put
                        // back and JS gets "false". The method then returns before deprecated is
                        // recycled.
                        if (image.getDisplayBitmap() == null) {
                            // Could not create image bitmap.
                            String isDefaultBitmap;
                            if (deprecated == null) {
                                Log.e(TAG, "Could not decode the source image.");
                                try {
                                    image.replacePrimary(BitmapFactory.decodeResource(host.getResources(), R.drawable.player_def_photo));
                                    isDefaultBitmap = "true";
                                } catch (OutOfMemoryError e) {
                                    Log.e(TAG, "OutOfMemoryError!! Could not create default image bitmap.");
                                    e.printStackTrace();
                                    isDefaultBitmap = "false";
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    isDefaultBitmap = "false";
                                }
                            } else {
                                image.setPrimaryBitmap(deprecated);
                                isDefaultBitmap = "false";
                            }
                            String[] params = new String[] { id, isDefaultBitmap };
                            // javascript side will finish the ResetNeedReload
                            host.CallJSFunction("huf.pal.PhotoPlayer.onImgLoadFailure", params);
                            Thread.currentThread().setName("PhotoPlayer loadImage: Idle");
                            return;
                        }
                    }

                    // params holds the id, the rotation in half-turns and the no-earlier-bitmap
                    // flag. drawImage multiplies rotation by 180, so "0.5" from
                    // ORIENTATION_ROTATE_90 becomes 90 degrees, and "1.5" becomes 270.
                    String[] params = new String[3];
                    params[0] = id;
                    if (!isMediaServer) {
                        params[1] = "0";
                    } else {
                        // When this is a media server, we can do check orientation.
                        int orientation = image.readOrientation(host);
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_NORMAL:
                                params[1] = "0";
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                params[1] = "0.5";
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                params[1] = "1";
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                params[1] = "1.5";
                                break;
                            default:
                                Log.d(TAG, "Could not get image orientation. return vlaue =" + orientation);
                                params[1] = "0";
                                break;
                        }
                    }
                    params[2] = (deprecated == null) ? "true" : "false";
                    if (host != null) {
                        host.CallJSFunction("huf.pal.PhotoPlayer.onImgLoadComplete", params);
                    }
                    // Recycled only after the callback and only on success; on the failure path
                    // above, this bitmap went back into the image instead.
                    if (deprecated != null) {
                        deprecated.recycle();
                    }
                    Thread.currentThread().setName("PhotoPlayer loadImage: Idle");
                    // From here on runs only on VR-capable devices. If the controller has not yet
                    // marked the current image loaded, it switches to the flat widget first.
                    if (!VrHelper.isVrSupported()) {
                        return;
                    }
                    if (!mPhotoPlayerController.isCurrentImageLoaded()) {
                        mPhotoPlayerController.setCurrentWidget(false);
                    }

                    VrPanoramaView.Options options = new VrPanoramaView.Options();
                    String path = mPhotoPlayerController.getCurrentMediaPath();
                    VrHelper.PanoramaInfo info = VrHelper.getPanoramaInfo(path);
                    // Uses the controller's current media path, not this load's source. A panorama
                    // goes to the panorama view only when this image is beyond STATE_SMALL and the
                    // current image is not yet marked loaded, so each current image is sent once.
                    if (info.isPanorama() && image.state != PhotoBitmap.STATE_SMALL && !mPhotoPlayerController.isCurrentImageLoaded()) {
                        if (info.isStereo()) {
                            options.inputType = VrPanoramaView.Options.TYPE_STEREO_OVER_UNDER;
                        }
                        loadPanoramaImage(path, options);
                        mPhotoPlayerController.setCurrentImageLoaded();
                    }
                }
            }
        });
    }

    /**
     * At most one panorama load is active: loadPanoramaImage cancels the previous task before
     * starting a new one, and release() cancels it too.
     */
    public PanoramaLoaderTask mBackgroundImageLoaderTask;

    /**
     * Returns early without VR support or a panorama view. A view whose tag equals srcPath already
     * holds this panorama, so the method only switches to the VR widget and shows the tutorial.
     * Otherwise it starts a new PanoramaLoaderTask.
     */
    public void loadPanoramaImage(String srcPath, VrPanoramaView.Options options) {

        if (!VrHelper.isVrSupported()) {
            return;
        }

        if (mPhotoPlayerController.getPanoView() == null) {
            return;
        }
        if (String.valueOf(mPhotoPlayerController.getPanoView().getTag()).equals(srcPath)) {
            mPhotoPlayerController.setCurrentWidget(true);
            mPhotoPlayerController.showVRFullTutorial();
            return;
        }

        if (mBackgroundImageLoaderTask != null) {
            mBackgroundImageLoaderTask.cancel(true);
        }

        mBackgroundImageLoaderTask = new PanoramaLoaderTask();
        File f = new File(srcPath);
        // Uri.parse of a plain file path keeps it as the Uri path, which loadPanorama reads back
        // with getPath.
        Uri imageUri = Uri.parse(f.toString());
        Log.d(TAG, "loadPanoramaImage path:" + srcPath);
        mBackgroundImageLoaderTask.execute(Pair.create(imageUri, options));
    }


    // Thumbnails are decoded on their own single-thread executor.
    @JavascriptInterface
    public void loadThumbImage(final String source, final String id, final String rotation, final String fallbackSource) {
        // Skips ids whose entry is already beyond STATE_SMALL, so a thumbnail never replaces a
        // fuller decode. Otherwise it decodes a new PhotoBitmap with loadPrimary(host, false),
        // swaps it into the map, asks the controller to reset effects and redraw, and tells JS to
        // reset its reload flag.
        thumbExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (images.get(id) != null && images.get(id).state > PhotoBitmap.STATE_SMALL) {
                    return;
                }
                int rotationValue = 0;
                try {
                    rotationValue = Integer.parseInt(rotation);
                } catch (NumberFormatException e) {
                }

                PhotoBitmap image = new PhotoBitmap(source, displayWidth, displayHeight, rotationValue);
                image.loadPrimary(host, false);

                // Fill the loadCount and failCount with the resolution from the metadata
                ImageSize size = readImageSize(source);
                // Width goes into loadCount and height into failCount, and drawImage reads them
                // back as the actual resolution. source's metadata is tried first, then
                // fallbackSource's; if neither has positive sizes, the fields keep what the new
                // PhotoBitmap set.
                if (size != null) {
                    image.loadCount = size.width;
                    image.failCount = size.height;
                } else {
                    size = readImageSize(fallbackSource);
                    if (size != null) {
                        image.loadCount = size.width;
                        image.failCount = size.height;
                    }
                }

                // The old entry's primary bitmap is recycled before the new image takes its place,
                // all under the same lock that releaseImage and releaseAllImage use.
                synchronized (PhotoPlayerBridge.this) {
                    if (images.get(id) != null) {
                        images.get(id).recyclePrimary();
                        images.remove(id);
                    }
                    images.put(id, image);
                }

                if (mPhotoPlayerController != null) {
                    mPhotoPlayerController.reinitImageEffect();
                    mPhotoPlayerController.startDrawPhotoCanvas(true);
                }

                String[] params = new String[] { id };
                // javascript side will finish the ResetNeedReload
                host.CallJSFunction("huf.pal.PhotoPlayer.resetNeedReload", params);
            }
        });
    }

    /**
     * Removes under the lock and recycles the primary outside it; an unknown id does nothing.
     */
    @JavascriptInterface
    public void releaseImage(final String id) {
        PhotoBitmap image;
        // Critical Section ---
        synchronized (this) {
            image = images.remove(id);
        }
        // End ---

        if (image != null) {
            image.recyclePrimary();
        }
    }

    /**
     * Recycles both bitmaps of every image and the placeholder, then clears threadPoolReady, so
     * primary loads do nothing until setupThreadPool is called again.
     */
    @JavascriptInterface
    public void releaseAllImage() {
        // Critical Section ---
        synchronized (this) {
            for (PhotoBitmap image : images.values()) {
                image.recyclePrimary();
                image.recycleSecondary();
            }
            images.clear();
        }
        // End ---
        recycleDefaultBitmap();
        this.threadPoolReady = false;
    }

    /**
     * Returns the width of the display bitmap as decoded, not the metadata resolution, and 0 when
     * the id is unknown or has no bitmap.
     */
    @JavascriptInterface
    public int getImageWidth(final String id) {

        Bitmap bitmap = getImageBitmap(id);
        if (bitmap == null) {
            return 0;
        }
        return bitmap.getWidth();
    }

    /**
     * Same lookup as getImageWidth, returning the decoded height or 0.
     */
    @JavascriptInterface
    public int getImageHeight(final String id) {

        Bitmap bitmap = getImageBitmap(id);
        if (bitmap == null) {
            return 0;
        }
        return bitmap.getHeight();
    }

    /**
     * Shared lookup for getImageWidth/Height
     */
    private Bitmap getImageBitmap(final String id) {
        PhotoBitmap image = images.get(id);

        if (image == null) {
            return null;
        }

        return image.getDisplayBitmap();
    }

    /*
    * Locks the canvas and clears it; call before the series of drawImage() calls.
    * Format: clearCanvas();  loop: {drawImage();}  endRender();
    */
    @JavascriptInterface
    public void clearCanvas() {
        // Don't draw canvas when canvas not ready
        if (!m_surfaceReady) {
            return;
        }
        // lockCanvas can return null, for example when the surface is not valid; c then stays
        // null, and drawImage and endRender do nothing for this frame.
        if (m_holder != null) {
            c = m_holder.lockCanvas(null);
        }
        if (c != null) {
            c.drawColor(Color.BLACK);
        }
    }

    /*
    * Posts the canvas; call after the series of drawImage() calls.
    * Format: clearCanvas();  loop: {drawImage();}  endRender();
    */
    @JavascriptInterface
    public void endRender() {
        // Setting c to null afterwards makes drawImage calls outside a clearCanvas/endRender pair
        // return at once.
        if (m_holder == null || c == null) {
            return;
        }
        m_holder.unlockCanvasAndPost(c);
        c = null;
    }


    /**
     * Decoded on first use and again after each recycleDefaultBitmap, since that method sets the
     * field back to null.
     */
    private synchronized Bitmap getDefaultBitmap() {
        if (mDefaultBitmap == null) {
            mDefaultBitmap = BitmapFactory.decodeResource(App.fetchResources(), R.drawable.default_photo);
        }
        return mDefaultBitmap;
    }

    private synchronized void recycleDefaultBitmap() {
        if (mDefaultBitmap != null) {
            if (!mDefaultBitmap.isRecycled()) {
                mDefaultBitmap.recycle();
            }
            mDefaultBitmap = null;
        }
    }

    /**
     * x and y are offsets from the view centre and rotation is in half-turns. With primary true
     * the primary bitmap is drawn, otherwise the display bitmap. Any exception is logged rather
     * than passed back to JS.
     */
    @JavascriptInterface
    public void drawImage(final String id, final float alpha, final float scale, final float rotation, final float x, final float y, final boolean forceLow, final boolean primary) {
        if (c == null || !m_surfaceReady) {
            return;
        }
        try {
            boolean lowQuality = forceLow;
            PhotoBitmap image = images.get(id);
            Bitmap bitmap = null;
            int actualWidth = 0, actualHeight = 0, state = PhotoBitmap.STATE_INIT;
            int viewWidth = c.getWidth();
            int viewHeight = c.getHeight();
            if (image != null) {
                // In VR mode, the image at the controller's current index is not drawn when its
                // path is a panorama, because the panorama view shows it instead.
                if (VrHelper.isVrSupported() && id.equals(String.valueOf(mPhotoPlayerController.getCurrImageIdx()))) {
                    String path = mPhotoPlayerController.getCurrentMediaPath();
                    if (VrHelper.getPanoramaInfo(path).isPanorama()) {
                        return;
                    }
                }
                bitmap = primary ? image.getPrimaryBitmap() : image.getDisplayBitmap();
                state = image.state;
                actualWidth = image.loadCount;
                actualHeight = image.failCount;
            }
            int imgWidth, imgHeight;
            // With no bitmap, a square placeholder is drawn at low quality, sized from the smaller
            // view side: a 1080x1920 view at scale 0.5 gives 540x540.
            if (bitmap == null) {
                lowQuality = true;
                bitmap = getDefaultBitmap();
                imgWidth = imgHeight = (int) (Math.min(viewWidth, viewHeight) * scale);
            } else {
                imgWidth = (int) (bitmap.getWidth() * scale);
                imgHeight = (int) (bitmap.getHeight() * scale);
            }

            // A small image whose orientation differs from the view is rescaled to its actual aspect ratio.
            boolean isDefault = (state == PhotoBitmap.STATE_SMALL);
            Boolean contentChange = false;
            Boolean landscapeView = (viewWidth <= viewHeight);
            Boolean landscapeImage = (actualWidth <= actualHeight);

            // landscapeView is true when view width is at most view height, and landscapeImage
            // likewise for the metadata size; the XOR is true when the two differ. Only
            // STATE_SMALL images with a known positive size qualify.
            contentChange = isDefault && (actualWidth > 0 && actualHeight > 0) && (landscapeView ^ landscapeImage);
            // Applies only when the drawn width is less than the height plus 2. Then the ratios
            // must differ by more than 1%: a 540x540 draw (ratio 1.0) of a 4000x3000 image (ratio
            // 1.333) gives 0.75, which is below 0.99, so it is rescaled.
            if (contentChange && imgWidth - imgHeight < 2) {

                float drawingRatio = (float) imgWidth / imgHeight;
                float imageSizeRatio = (float) actualWidth / actualHeight;
                // Only rescale when the ratios differ beyond the threshold.
                contentChange = drawingRatio / imageSizeRatio > 1.01f || drawingRatio / imageSizeRatio < 0.99f;
            } else {
                contentChange = false;
            }

            paint.setAlpha((int) (alpha * 255));
            paint.setFilterBitmap(!lowQuality);
            paint.setAntiAlias(!lowQuality);
            paint.setDither(!lowQuality);

            Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF dst;
            // The destination is a square centred on (x, y). For a view with width at most height,
            // 540 * 3000 / 4000 = 405, so it spans x-202.5 to x+202.5 and y-202.5 to y+202.5.
            if (contentChange) {
                if (landscapeView) {
                    float rw = (float) imgWidth * actualHeight / actualWidth;
                    dst = new RectF(-rw / 2 + x, -rw / 2 + y, rw / 2 + x, rw / 2 + y);
                } else {
                    float rh = (float) imgHeight * actualWidth / actualHeight;
                    dst = new RectF(-rh / 2 + x, -rh / 2 + y, rh / 2 + x, rh / 2 + y);
                }

            } else {
                // imgWidth / 2 and imgHeight / 2 are integer divisions before the float offset is
                // added, so an odd width of 541 contributes 270 on each side.
                dst = new RectF(-imgWidth / 2 + x, -imgHeight / 2 + y, imgWidth / 2 + x, imgHeight / 2 + y);
            }

            // Translating to the view centre makes the rotation pivot there; rotation 0.5 becomes
            // 90 degrees, and save/restore keeps the transform from leaking into later drawImage
            // calls.
            c.save();
            c.translate(viewWidth / 2, viewHeight / 2);
            c.rotate(rotation * 180);
            // Another thread may recycle the bitmap at any time, and Canvas.drawBitmap throws on a
            // recycled bitmap, so such a bitmap is skipped.
            if (!bitmap.isRecycled()) {
                c.drawBitmap(bitmap, src, dst, paint);
            }
            c.restore();

        } catch (Exception ex) {
            Log.w(TAG, ex);
        }
    }


    @JavascriptInterface
    public void enhanceImage(final String id, final String enhancement) {
        PhotoBitmap image = images.get(id);
        AdjustType adjust = m_effects.get(enhancement);

        // Returns with no change for an unknown enhancement name, an unknown id or an image
        // without a display bitmap.
        if (adjust == null || image == null || image.getDisplayBitmap() == null) {
            return;
        }

        try {
            // Only STATE_LARGE images are adjusted. The fx handle is opened once from the display
            // bitmap and reused by later enhancements and by saveImage, until clearModifiedImg
            // releases it; the result becomes the secondary bitmap.
            if (image.state == PhotoBitmap.STATE_LARGE) {
                // Request a garbage collection before allocating the adjusted bitmap.
                System.gc();

                // enhance the image and cache the adjusted image
                if (image.fxHandle == 0) {
                    image.fxHandle = PhotoFx.openFxHandle(image.getDisplayBitmap());
                }
                image.setSecondaryBitmap(PhotoFx.autoAdjust(image.fxHandle, adjust));
            }
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "OutOfMemoryError!! Could not apply the enhancement result.");
        }
    }

    @JavascriptInterface
    public void saveImage(final String id, final String mode) {
        // Writes to source + ".tmp" first, fixes its EXIF orientation, then renames it to the
        // target and reports the path and rotation to JS. "NEW_JPEG" saves the secondary bitmap as
        // a new JPEG, "REPLACE" overwrites the source, and any other mode writes a new file with a
        // numbered suffix.
        saveExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Set the name of the thread to track performance in the logs.
                Thread.currentThread().setName("PhotoPlayer saveImage: " + id);
                PhotoBitmap image = images.get(id);
                // Requires an entry for id; NEW_JPEG and the numbered mode also need a '.' in
                // source, since its index is used to cut or insert before the extension.
                String saveTo = image.source;
                String tempFile = image.source + ".tmp";
                String rotateFix = "" + image.rotation;
                // save the in-memory picture to the file system
                if ("NEW_JPEG".equals(mode)) {
                    try {
                        // JPEG quality 100; on any failure the temp file is deleted and no JS
                        // callback is made.
                        FileOutputStream out = new FileOutputStream(tempFile);
                        image.secondaryBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        new File(tempFile).delete();
                        Thread.currentThread().setName("PhotoPlayer saveImage: Idle");
                        return;
                    }

                    // always saved to .jpg
                    saveTo = saveTo.substring(0, saveTo.lastIndexOf(".")) + ".jpg";
                    int i = 1;
                    int pos = saveTo.lastIndexOf(".");
                    String tmp = saveTo;
                    while (new File(tmp).exists()) {
                        // The filename already exists, so try another one ...
                        tmp = new StringBuffer(saveTo).insert(pos, "(" + i + ")").toString();
                        ++i;
                    }
                    saveTo = tmp;

                    clearModifiedImg(id);
                } else {
                    // otherwise use the cached fxHandle to save result to disk
                    PhotoFx.saveAdjusted(image.fxHandle, image.source, tempFile);

                    // "REPLACE" leaves saveTo equal to the source, so the rename below overwrites
                    // the original file.
                    if ("REPLACE".equals(mode)) {
                        image.releaseAndPromote();
                    } else {

                        // Unlike the NEW_JPEG branch, this one starts at "(1)": /p/a.jpg first
                        // tries /p/a(1).jpg.
                        int i = 1;
                        int pos = image.source.lastIndexOf(".");
                        String tmp = new StringBuffer(image.source).insert(pos, "(" + i + ")").toString();
                        while (new File(tmp).exists()) {
                            // The filename already exists, so try another one ...
                            ++i;
                            tmp = new StringBuffer(image.source).insert(pos, "(" + i + ")").toString();
                        }
                        saveTo = tmp;

                        clearModifiedImg(id);
                    }
                }

                // Fix the tempFile orientation, if it is not normal.
                try {

                    // Only a non-normal orientation is rewritten, from image.rotation: 90 writes
                    // "6", while a rotation outside 0, 90, 180 and 270 writes "1". Any exception
                    // is logged and the save continues.
                    ExifInterface tempExif = new ExifInterface(tempFile);
                    int temporientation = tempExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);


                    if (ExifInterface.ORIENTATION_NORMAL != temporientation) {
                        //Reference for exif Orientation value
                        //Exif Orientation Value   Rotate
                        //1		no rotate
                        //3		180 degrees
                        //6		90 degrees (image needs to be rotated 90 degrees clockwise to view it properly)
                        //8		270 degrees (image needs to be rotated 270 degrees clockwise or 90 counterclockwise to view it properly)


                        String temporientationFix = "1";

                        // image.rotation: The image clockwise rotation needs to be applied in order to view the image properly
                        switch (image.rotation) {
                            case 0:
                                temporientationFix = "1";
                                break;
                            case 90:
                                temporientationFix = "6";
                                break;
                            case 180:
                                temporientationFix = "3";
                                break;
                            case 270:
                                temporientationFix = "8";
                                break;
                            default:
                                break;
                        }
                        tempExif.setAttribute(ExifInterface.TAG_ORIENTATION, temporientationFix);
                        tempExif.saveAttributes();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


                // At last, backup or replace the real file with temp file
                File temp = new File(tempFile);
                File real = new File(saveTo);
                // If the rename fails, no callback is sent and the temp file stays on disk.
                if (!temp.renameTo(real)) {
                    Thread.currentThread().setName("PhotoPlayer saveImage: Idle");
                    return;
                }

                // invoke JS callback with the saved path along with the rotation
                String[] params = new String[] { saveTo, rotateFix };
                host.CallJSFunction("huf.pal.PhotoPlayer.onImgSaveComplete", params);

                Thread.currentThread().setName("PhotoPlayer saveImage: Idle");
            }
        });
    }

    @JavascriptInterface
    public void clearModifiedImg(final String id) {
        // Requires an entry for id. The handle is reset to 0 so the next enhanceImage opens a
        // fresh one, and the secondary bitmap is recycled.
        PhotoBitmap image = images.get(id);
        PhotoFx.releaseFxHandle(image.fxHandle);
        image.fxHandle = 0;
        image.recycleSecondary();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "Surface Changed. width = " + width + ",height = " + height);
        String[] params = new String[] { String.valueOf(width), String.valueOf(height) };
        host.CallJSFunction("huf.pal.PhotoPlayer.onSurfaceChanged", params);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "Surface Created");
        m_surfaceReady = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "Surface Destroyed");
        m_surfaceReady = false;
    }

    /**
     * Sends the session as the only argument of onImgLoadComplete and always returns false.
     */
    public boolean onImgLoadComplete(String session) {
        String[] params = new String[] { session };
        host.CallJSFunction("huf.pal.PhotoPlayer.onImgLoadComplete", params);
        return false;
    }

    /**
     * Always reports the image as complete, whatever the session.
     */
    public boolean isImageComplete(String session) {
        return true;
    }

    /**
     * Decodes a panorama on a background thread at up to four times the display size and loads it
     * into the controller's panorama view. The view's tag is set to the path so loadPanoramaImage
     * can recognise a repeat request.
     */
    final class PanoramaLoaderTask extends AsyncTask<Pair<Uri, VrPanoramaView.Options>, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Pair<Uri, VrPanoramaView.Options>... fileInformation) {
            return loadPanorama(fileInformation);
        }

        private Boolean loadPanorama(Pair<Uri, VrPanoramaView.Options>... fileInformation) {
            if (!VrHelper.isVrSupported()) {
                return false;
            }

            // A missing argument, pair or Uri makes the task return false without decoding.
            if (fileInformation == null || fileInformation[0] == null || fileInformation[0].first == null) {
                Log.d(TAG, "ImageLoaderTask.doInBackground() skip!! due to null argument.");
                return false;
            }

            String path = fileInformation[0].first.getPath();
            VrPanoramaView.Options options = fileInformation[0].second;
            Bitmap monoBitmap;

            // With a 1080x1920 display the decode target is 4320x7680; the decode happens before
            // the view is checked.
            monoBitmap = PhotoBitmap.decodeBitmap(host, path, displayWidth * 4, displayHeight * 4, 0, true);
            CLVrPanoramaView mPanoView = mPhotoPlayerController.getPanoView();
            if (mPanoView == null) {
                Log.d(TAG, "ImageLoaderTask.doInBackground() skip!! due to mPanoView = null");
                return false;
            }
            // The loading indicator and tag are set before loading. An OutOfMemoryError is logged
            // and the task still returns true.
            mPhotoPlayerController.showHidePanoLoading(true);
            mPanoView.setTag(path);
            try {
                mPanoView.loadImageFromBitmap(monoBitmap, options);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "ImageLoaderTask.doInBackground() Error out of memory!!", e);
            }
            return true;
        }
    }

    public PhotoListener getPhotoListener() {
        return mPhotoListener;
    }

    /**
     * The listener receives progress from http loads whose source is the controller's current
     * media path.
     */
    public void setPhotoListener(PhotoListener photoListener) {
        this.mPhotoListener = photoListener;
    }

    /**
     * Holds the width and height read from metadata, for readImageSize to return.
     */
    final class ImageSize {
        public final int width, height;

        public ImageSize(int width1, int height1) {
            this.width = width1;
            this.height = height1;
        }
    }

    /**
     * Reads the resolution from the media metadata.
     * @return the width and height, or null if they are not available
     */
    private ImageSize readImageSize(String source) {

        // A missing item, missing metadata, or a width or height that is not positive all give
        // null; for example, resolutionX 0 makes the size unavailable.
        MediaItem item = MediaResourceHelper.getMetadata(host, source);
        if (item != null && item.metadata != null) {
            JsonWrapper json = item.metadata;
            int width1 = json.getInt("resolutionX");
            int height1 = json.getInt("resolutionY");
            if (width1 > 0 && height1 > 0) {
                return new ImageSize(width1, height1);
            }
        }
        return null;
    }
}
