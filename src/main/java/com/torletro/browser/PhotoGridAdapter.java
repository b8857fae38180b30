/*
 * Backs a photo grid in which each cell's size and margins come from the screen width, the column
 * count and per-mode style ratios, and each thumbnail comes from a shared bitmap cache or, on a
 * miss, from a background pipeline. On a miss, getView hands an EnqueueTask to decodeExecutor.
 * That task pushes a URL-keyed request into DecodeThread's queue under decodeMonitor. DecodeThread
 * sends local paths to a one-thread decode pool and http URLs to a download pool, whose task
 * decodes an already cached thumbnail file. Decoded bitmaps are cached and reach their cell
 * through submitExecutor and the UI thread. Scrolling pauses network work, and going idle rebuilds
 * both pools and prefetches.
 */
package com.torletro.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.cache.AlbumArtCache;
import com.torletro.data.MediaItem;
import com.torletro.huf4android.App;
import com.torletro.huf4android.DisplayUtils;
import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.spark.download.DownloadTypes;
import com.torletro.util.BitmapUtil;
import com.torletro.util.MediaResourceHelper;
import com.torletro.util.StackMap;
import com.torletro.wonton.AppPreferences;
import com.torletro.wonton.NewContentTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @brief Adapter for NativeGridView for photo only
 */

class PhotoGridAdapter extends BaseAdapter {

    /** TAG */
    static final String TAG = "o";

    /** Browse photo only */
    private final String fileType = "photo_file";
    /**
     * Mode strings that browseMode is compared against to pick style ratios, background drawables
     * and border frames in getView.
     */
    private final String folderType = "photo_folder";
    /**
     * In this mode a checked item is drawn with the file background and a single-file layout,
     * while an unchecked one uses the folder layout and counts as dimmed.
     */
    private final String browseByFolderType = "photo_browseByFolder";

    /**
     * Placeholders built by setCount and replaced in place by updateItem at index item.id.
     * DecodeTask and PreloadThread read this list from other threads without a lock.
     */
    ArrayList<MediaItem> items = new ArrayList<MediaItem>();

    final GridView gridView;
    /**
     * getCount reports this, not items.size(). After reset clears items, getView still sees
     * itemCount positions and takes the null-item branch for each.
     */
    private int itemCount;

    /** host for photo only adapter */
    final HufHost host;

    /** private members */
    private boolean rebindEnabled = false;
    boolean resetFlag = false;
    private boolean refreshPending = false;
    private int lastRequestId = 0;

    /** image related members */
    AlbumArtCache imageCache = null;
    /**
     * Only reset takes this lock, around clearing checkedPositions.
     */
    Object listLock = new Object();
    /**
     * Both locks are held by DecodeThread around its isShutdown check and submit, and by the
     * scroll listener and interrupt while shutting down or replacing the matching pool.
     */
    private Object localLock = new Object();
    private Object networkLock = new Object();
    /**
     * Single thread that runs EnqueueTasks, so getView on the UI thread submits work instead of
     * waiting for decodeMonitor itself. reset replaces it; shutdown does not.
     */
    private ExecutorService decodeExecutor;
    /**
     * Single thread that turns non-preload showBitmap calls into UI-thread posts.
     */
    private ExecutorService submitExecutor;
    DecodeThread decodeThread = new DecodeThread();

    /** edit-mode related members */
    boolean editMode;
    /**
     * Edit-mode selection by position, searched with indexOf on every bind. updateItem adds
     * positions whose file path the host reports as checked.
     */
    ArrayList<Integer> checkedPositions = new ArrayList<Integer>();
    boolean folderMode = false;
    String browseMode;
    BrowserPresenter.Mode viewMode = BrowserPresenter.Mode.Normal;

    int currentPosition = 0;

    /** listener */
    BrowserView.ItemClickListener itemListener;
    /**
     * Receives click and long-click positions. It is called without a null check, so it must be
     * set before the first click.
     */
    private ItemClickListener clickListener = null;
    private ItemLongClickListener longClickListener = null;

    /**
     * Written by the scroll listener. While true, DecodeThread discards popped http requests and
     * DecodeTask sleeps 170 ms before decoding.
     */
    public boolean scrolling = false;
    /**
     * Highest position bound since construction or the last reset.
     */
    private int maxPosition = -1;
    boolean hideDescription;

    /**
     * Attached as the tag of each recycled cell. Its position is used to drop stale bitmaps in
     * BitmapDisplayTask and to resolve clicks.
     */
    final static class ViewHolder {

        public String imagePath = null;
        public Bitmap thumbnail = null;
        public ImageView defaultImage = null;
        public ImageViewEx thumbnailView = null;
        public ImageView checkBox = null;
        public ImageView unCheckBox = null;
        public ImageView selectedBorder = null;
        public TextView description = null;
        public boolean hideDescription = false;
        public boolean folderMode = false;
        public int position = -1;
        public View rootView = null;
        public RelativeLayout newTagLayout = null;

        public String browseMode;
        int orientation;
    }

    /**
     * Guards requestQueue and the decode thread's wait/notify. enqueue calls notify, so every
     * caller must already hold this monitor.
     */
    final Object decodeMonitor = new Object();

    /**
     * Consumer loop that sleeps while the request queue is empty, then dispatches each request to
     * the local or network pool. It does no decoding itself.
     */
    final class DecodeThread extends Thread {

        /** private members */
        private String threadName = "DecodeThread";

        /**
         * Cleared only by interrupt. Both the loop and DecodeTask check it before doing more work.
         */
        private boolean running = true;

        final class DecodeRequest {

            public String url;
            public int position;
            public boolean forceReload;
        }

        // decode request queue
        StackMap<String, DecodeRequest> requestQueue = new StackMap<String, DecodeRequest>();

        /**
         * http URLs whose download task is submitted. A URL is removed once its cached file is
         * handed to DecodeTask; otherwise it stays until interrupt or scroll-idle clears the set,
         * and later requests for it are skipped.
         */
        public Set<String> loadingUrls = Collections.synchronizedSet(new HashSet<String>());

        /**
         * The one-thread local pool makes decodes run one after another. The network pool starts
         * with 10 threads and is replaced with a 5-thread pool each time scrolling stops.
         */
        ExecutorService localPool = Executors.newFixedThreadPool(1);
        ExecutorService networkPool = Executors.newFixedThreadPool(10);

        /**
         * Also synchronizes on decodeMonitor, so a pop cannot interleave with enqueue's
         * contains/remove/push sequence.
         */
        private synchronized DecodeRequest takeRequest() {
            synchronized (decodeMonitor) {
                return requestQueue.pop();
            }
        }

        @Override
        public final void run() {
            Thread.currentThread().setName("DecodeThread for NativeGridView");
            while (running) {
                // check for waiting
                synchronized (decodeMonitor) {
                    // The size check is repeated after each wake-up. interrupt clears running and
                    // calls notifyAll, so this wait also ends on shutdown with an empty queue.
                    while (requestQueue.size() <= 0 && running) {
                        try {
                            Log.d(threadName, "waiting...");
                            decodeMonitor.wait();
                        } catch (final InterruptedException e) {
                        }
                    }
                }

                if (!running) {
                    break;
                }

                // The pop happens after the wait block has released the monitor, so the queue may
                // be empty again by now; a null result just restarts the loop.
                final DecodeRequest request = takeRequest();
                if (request == null) {
                    continue;
                }

                // indexOf == 0 means the URL starts with "http"; anything else is treated as a
                // local file path.
                if (request.url.indexOf("http") == 0) {
                    // The request was already popped, so it is dropped rather than deferred. After
                    // scrolling stops, prefetch(true) enqueues the visible range again.
                    if (scrolling) {
                        continue;
                    }
                    synchronized (networkLock) {
                        if (networkPool.isShutdown()) {
                            continue;
                        }
                        if (loadingUrls.contains(request.url)) {
                            continue;
                        }
                        loadingUrls.add(request.url);
                        networkPool.submit(new ThumbnailDownloadTask(request.url, request.position));
                    }
                } else {
                    synchronized (localLock) {
                        if (!localPool.isShutdown()) {
                            // An empty cacheKey makes DecodeTask cache the bitmap under the path
                            // itself.
                            localPool.submit(new DecodeTask(request.url, request.position, request.forceReload, ""));
                        }
                    }
                }
                if (!running) {
                    break;
                }
            }
        }

        /**
         * Resolves an http thumbnail URL to a file through MediaResourceHelper.getCacheFile and
         * queues a local decode of it.
         */
        final class ThumbnailDownloadTask implements Runnable {

            /**
             * private members
             */
            private String url = "";
            private int position;
            private boolean showInView;

            /**
             * @brief Constructor
             * @param url url of the image to download
             * @param position
             */
            public ThumbnailDownloadTask(final String url, final int position) {
                this.url = url;
                this.position = position;
                showInView = true;
            }

            @Override
            public final void run() {
                if (TextUtils.isEmpty(url)) {
                    return;
                }

                // Only a file that already exists is used. If it is missing, the task ends and the
                // URL stays in loadingUrls.
                final File file = MediaResourceHelper.getCacheFile(host,
                        url, DownloadTypes.DownloadType.THUMBNAIL, null);
                if (file != null && file.exists()) {
                    final String originalUrl = url;
                    url = file.getPath();
                    // The original URL is passed as cacheKey, so the bitmap is cached under the
                    // same string as item.thumbnailPath and later cache lookups find it. This
                    // submits to whatever localPool is current, without localLock.
                    localPool.submit(new DecodeTask(url, position, showInView, originalUrl));

                    loadingUrls.remove(originalUrl);
                } else {
                    return;
                }
            }
        }

        /**
         * Decodes one image file, applies the item's rotation, stores the result in imageCache
         * and, if showInView is set, pushes it toward the on-screen cell for its position.
         */
        final class DecodeTask implements Runnable {

            /** Private members */
            private String path;
            private boolean showInView;
            private int position;
            private String cacheKey;

            public DecodeTask(final String path, final int position, final boolean showInView, final String cacheKey) {
                this.path = path;
                this.position = position;
                this.showInView = showInView;
                this.cacheKey = cacheKey;
            }

            @Override
            public final void run() {
                if (TextUtils.isEmpty(path)) {
                    return;
                }

                // The sleep runs on the pool thread, which slows decodes during a fling.
                // shutdownNow interrupts it, which is logged and then ignored.
                if (scrolling) {
                    try {
                        sleep(170);
                    } catch (final InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Both target dimensions come from the same integer resource, so the sampled
                // decode aims at a square bound.
                final int size = host.getResources().getInteger(R.integer.browser_music_list_decode_size);
                Bitmap bitmap = null;

                bitmap = BitmapUtil.decodeSampledBitmapFromUri(
                        path, size, size, -1);
                if (bitmap == null) {
                    return;
                }

                // Drops results whose position no longer exists, for example after reset or
                // setCount shrank the list while the decode was running.
                if (items.size() <= position) {
                    return;
                }

                final MediaItem item = items.get(position);
                if (item == null) {
                    bitmap.recycle();
                    bitmap = null;
                    return;
                }

                // Any non-zero rotation produces a new bitmap and frees the unrotated one.
                if (item.rotation != 0) {
                    final Bitmap rotatedBitmap = BitmapUtil.rotateBitmap(bitmap,
                            item.rotation);
                    bitmap.recycle();
                    bitmap = rotatedBitmap;
                }

                if (!running) {
                    bitmap.recycle();
                    return;
                }

                if (bitmap == null) {
                    return;
                }

                if (!running) {
                    bitmap.recycle();
                    return;
                }

                // Network images are keyed by their URL and local ones by their path, both
                // matching item.thumbnailPath.
                imageCache.put(cacheKey.length() > 0 ? cacheKey : path, bitmap);

                if (showInView) {
                    final int viewPosition = position;
                    // getChildAt indexes only the attached children. For position 12 with first
                    // visible 8, it uses child 4. An off-screen position returns null, and
                    // showBitmap ignores a null view.
                    final int index = viewPosition - gridView.getFirstVisiblePosition();
                    final View view = gridView.getChildAt(index);

                    // preload is false here, so showBitmap routes through submitExecutor and the
                    // UI thread rather than touching the view from this pool thread.
                    showBitmap(view, bitmap, cacheKey.length() > 0 ? cacheKey : path, viewPosition, false);
                }
            }
        }

        /**
         * @brief enqueue decode request
         * @param url
         */
        final void enqueue(final String url, final int position, final boolean preload) {
            // Null and empty URLs are ignored before anything is queued.
            if (url == null) {
                return;
            }

            if (url.length() <= 0) {
                return;
            }

            final DecodeRequest request = this.new DecodeRequest();
            request.url = url;
            request.position = position;
            request.forceReload = preload;

            // Re-requesting a URL that is still queued replaces the old entry and forces
            // forceReload to true, whatever preload was.
            if (requestQueue.contains(url)) {
                requestQueue.remove(url);
                request.forceReload = true;
            }

            requestQueue.push(url, request);
            // notify needs the caller to own decodeMonitor. EnqueueTask and PreloadThread call
            // enqueue inside synchronized (decodeMonitor); any other call would throw
            // IllegalMonitorStateException.
            decodeMonitor.notify();
        }

        @Override
        public final void interrupt() {
            // running is cleared first so the loop and any in-flight DecodeTask stop. Next the
            // pools are shut down under their locks, then the queue is emptied and the waiting
            // loop is woken with notifyAll.
            running = false;
            synchronized (localLock) {
                localPool.shutdownNow();
            }

            synchronized (networkLock) {
                networkPool.shutdownNow();
            }
            loadingUrls.clear();

            synchronized (decodeMonitor) {
                requestQueue.clear();
                decodeMonitor.notifyAll();
            }

            super.interrupt();
        }
    }

    /**
     * @brief Constructor
     */
    public PhotoGridAdapter(final HufHost _host, final GridView view) {
        // Starts the decode thread, attaches the shared cache and click listeners, hooks scroll
        // state, and creates the two single-thread executors that getView and showBitmap depend
        // on.
        gridView = view;
        host = _host;
        decodeThread.start();
        decodeThread.setPriority(Thread.NORM_PRIORITY);
        imageCache = AlbumArtCache.getInstance(host);
        clickListener = new ItemClickListener();
        longClickListener = new ItemLongClickListener();
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public final void onScrollStateChanged(final AbsListView absListView, final int scrollState) {
                // Any non-idle state, touch scroll or fling, counts as scrolling.
                if (scrollState != SCROLL_STATE_IDLE) {
                    scrolling = true;
                    return;
                }

                if (scrollState == SCROLL_STATE_IDLE) {
                    scrolling = false;

                    // Reset networkPool
                    final DecodeThread decodethread = decodeThread;
                    // shutdownNow cancels queued downloads and interrupts running ones for rows
                    // that have scrolled away. Swapping the pool under networkLock keeps
                    // DecodeThread from submitting into the old pool at the same moment.
                    synchronized (networkLock) {
                        decodethread.networkPool.shutdownNow();
                        decodethread.networkPool = Executors.newFixedThreadPool(5);
                    }
                    decodethread.loadingUrls.clear();

                    // Reset localPool
                    synchronized (localLock) {
                        // Queued decodes for old positions are dropped the same way, and a fresh
                        // one-thread pool takes their place.
                        decodethread.localPool.shutdownNow();
                        decodethread.localPool = Executors.newFixedThreadPool(1);
                    }
                    // Rebuilds work for the settled view: cells around the visible range and the
                    // visible cells themselves.
                    prefetch(true);
                }
            }

            @Override
            public final void onScroll(final AbsListView absListView, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
            }
        });
        decodeExecutor = Executors.newFixedThreadPool(1);
        submitExecutor = Executors.newFixedThreadPool(1);
    }

    /**
     * @brief Show bitmap
     */
    final void showBitmap(final View view, final Bitmap bitmap, final String imagePath, final int position, final boolean preload) {
        // A null view means the position is not currently attached, so the bitmap stays only in
        // the cache.
        if (view == null) {
            return;
        }

        // With preload set, the view is updated directly on the calling thread; getView uses this
        // path on the UI thread for cache hits. Other calls are queued through submitExecutor.
        if (preload) {
            final ViewHolder viewHolder = (ViewHolder) view.getTag();
            viewHolder.thumbnailView.setImageBitmapNoRequestLayout(bitmap);
            viewHolder.thumbnailView.setVisibility(View.VISIBLE);
        } else {
            submitExecutor.submit(new BitmapDisplayTask(view, bitmap, imagePath, position));
        }
    }

    /**
     * Carries a bitmap to its cell by posting to the UI thread, where the holder's current
     * position is checked first.
     */
    final class BitmapDisplayTask implements Runnable {

        View view = null;
        Bitmap bitmap = null;
        private String imagePath = "";
        int position;

        public BitmapDisplayTask(final View view, final Bitmap bitmap, final String imagePath, final int position) {
            this.view = view;
            this.bitmap = bitmap;
            this.imagePath = imagePath;
            this.position = position;
        }

        @Override
        public final void run() {
            host.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    final ViewHolder viewHolder = (ViewHolder) view.getTag();
                    // The cell may have been recycled for another position while the decode ran.
                    // For example, a bitmap for position 3 arriving at a holder now bound to 19 is
                    // dropped.
                    if (viewHolder.position != position) {
                        return;
                    }

                    viewHolder.thumbnailView.setImageBitmapNoRequestLayout(bitmap);
                    viewHolder.thumbnailView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Binds one cell. It sizes the cell from the screen, lays out the background, thumbnail,
     * checkbox, border and caption by mode ratios, then shows a cached thumbnail or queues a
     * decode, and finally sets edit-mode visibility and the dimmed look.
     */
    @Override
    public View getView(final int position, final View convertView,
                        final ViewGroup viewgroup) {

        View retview = convertView;
        ViewHolder viewHolder;

        MediaItem item = null;
        if (items.size() > position) {
            item = items.get(position);
        }

        // A new cell is inflated and its holder captures browseMode, editMode and orientation at
        // this moment. A recycled cell keeps those captured values.
        if (retview == null) {
            final LayoutInflater inflater =
                    (LayoutInflater) host
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            retview =
                    inflater.inflate(R.layout.gridview_item, viewgroup,
                            false);
            retview.setDrawingCacheEnabled(false);

            viewHolder = new ViewHolder();
            viewHolder.defaultImage =
                    (ImageView) retview.findViewById(R.id.defaultImage);
            viewHolder.thumbnailView =
                    (ImageViewEx) retview.findViewById(R.id.thumbnail);
            viewHolder.unCheckBox =
                    (ImageView) retview.findViewById(R.id.unCheckBox);
            viewHolder.checkBox =
                    (ImageView) retview.findViewById(R.id.checkBox);
            viewHolder.selectedBorder =
                    (ImageView) retview.findViewById(R.id.selectedBorder);
            viewHolder.description =
                    (TextView) retview.findViewById(R.id.description);
            viewHolder.rootView = retview;
            viewHolder.position = position;
            viewHolder.browseMode = this.browseMode;
            viewHolder.hideDescription = this.editMode;
            viewHolder.folderMode = checkedPositions.indexOf(position) != -1;
            viewHolder.orientation =
                    host.getResources()
                            .getConfiguration()
                            .orientation;
            viewHolder.newTagLayout = (RelativeLayout) retview.findViewById(R.id.photoGridViewNew);
            retview.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        boolean itemChecked = false;
        if (item != null) {
            itemChecked = item.checked;
        }

        // set item layout prop
        final ViewGroup.LayoutParams params = retview.getLayoutParams();
        // The column count is recalculated and applied on every bind, from the current display
        // width and orientation.
        final WindowManager wm =
                (WindowManager) host.getWindowManager();
        final Display display = wm.getDefaultDisplay();
        final Point point = new Point();
        display.getSize(point);
        int screenWidth = point.x;
        final int orientation =
                host.getResources()
                        .getConfiguration()
                        .orientation;

        final int screenWidthDiv = DisplayUtils.dpFromPixal(host, screenWidth);
        final int columnNumChange = BrowserItemStyle.getSpanCount(host.getResources().getConfiguration().orientation);

        // For example, if screenWidthDiv is 600 and the max width is 150, the quotient is 4. With
        // a span count of 4, exactly 4 columns are used; a larger quotient switches the grid to
        // AUTO_FIT with that max width as the column width.
        if ((int) (screenWidthDiv / BrowserItemStyle.getMaxWidth(browseMode)) <= columnNumChange) {
            gridView.setNumColumns(columnNumChange);
        } else {
            gridView.setNumColumns(GridView.AUTO_FIT);
            gridView.setColumnWidth(DisplayUtils.pixalFromDp(host, BrowserItemStyle.getMaxWidth(browseMode)));

        }

        // From here on, screenWidth is one column's share of the display in pixels.
        screenWidth = screenWidth / gridView.getNumColumns();

        // File modes use photoGap, photo_folder uses photoTopRatio, and every other mode gets no
        // gap.
        final float gap = (browseMode.compareTo(fileType) == 0 ? BrowserItemStyle.PhotoStyle.photoGap :
                (browseMode.compareTo("photo_dms_file") == 0 ? BrowserItemStyle.PhotoStyle.photoGap :
                        (browseMode.compareTo(folderType) == 0 ? BrowserItemStyle.PhotoStyle.photoTopRatio : 0)));
        // The cell is square. For example, 1080 px over 4 columns is 270 px, and with a gap of 0.1
        // the cell is (int)(270 * 0.9) = 243 px on each side.
        params.width = (int) (screenWidth * (1 - gap));
        params.height = params.width;
        final int photoWidth = params.width;
        final int photoHeight = params.height;

        ViewGroup.LayoutParams layoutParams = null;
        ViewGroup.MarginLayoutParams margins = null;
        RelativeLayout.LayoutParams layoutParms = null;
        RelativeLayout.LayoutParams newLayoutParams = null;
        // set background's layout prop
        layoutParams = viewHolder.defaultImage.getLayoutParams();
        // The background insets are chosen from the folder ratios for unchecked browse-by-folder
        // items, from the file ratios for checked items outside folderMode, and otherwise from the
        // current mode. Each branch also shifts the new-tag layout down by 15, 0 or 10 dp.
        if (browseByFolderType.equals(browseMode) && !itemChecked) {
            layoutParams.width =
                    (int) (photoWidth * (1 - BrowserItemStyle.getMarginTop(folderType) - BrowserItemStyle.getMarginRight(folderType)));
            layoutParams.height =
                    (int) (photoHeight * (1 - BrowserItemStyle.getMarginLeft(folderType) - BrowserItemStyle.getMarginBottom(folderType)));
            margins =
                    new ViewGroup.MarginLayoutParams(viewHolder.defaultImage.getLayoutParams());
            margins.setMargins(
                    (int) (photoWidth * BrowserItemStyle.getMarginTop(folderType)), // left
                    (int) (photoHeight * BrowserItemStyle.getMarginRight(folderType)), // top
                    (int) (photoWidth * BrowserItemStyle.getMarginLeft(folderType)), // right
                    (int) (photoHeight * BrowserItemStyle.getMarginBottom(folderType))); // bottom

            layoutParms = new RelativeLayout.LayoutParams(margins);
            viewHolder.defaultImage.setLayoutParams(layoutParms);

            newLayoutParams = new RelativeLayout.LayoutParams(viewHolder.newTagLayout.getLayoutParams());

            newLayoutParams.setMargins(0, DisplayUtils.pixalFromDp(host, 15), 0, 0);
            viewHolder.newTagLayout.setLayoutParams(newLayoutParams);
        } else if (itemChecked && !folderMode) {
            layoutParams.width =
                    (int) (photoWidth * (1 - BrowserItemStyle.getMarginTop(fileType) - BrowserItemStyle.getMarginRight(fileType)));
            layoutParams.height =
                    (int) (photoHeight * (1 - BrowserItemStyle.getMarginLeft(fileType) - BrowserItemStyle.getMarginBottom(fileType)));
            margins =
                    new ViewGroup.MarginLayoutParams(viewHolder.defaultImage.getLayoutParams());
            margins.setMargins(
                    (int) (photoWidth * BrowserItemStyle.getMarginTop(fileType)), // left
                    (int) (photoHeight * BrowserItemStyle.getMarginRight(fileType)), // top
                    (int) (photoWidth * BrowserItemStyle.getMarginLeft(fileType)), // right
                    (int) (photoHeight * BrowserItemStyle.getMarginBottom(fileType))); // bottom

            layoutParms = new RelativeLayout.LayoutParams(margins);
            viewHolder.defaultImage.setLayoutParams(layoutParms);

            newLayoutParams = new RelativeLayout.LayoutParams(viewHolder.newTagLayout.getLayoutParams());

            newLayoutParams.topMargin = 0;
            viewHolder.newTagLayout.setLayoutParams(newLayoutParams);

        } else {
            layoutParams.width =
                    (int) (photoWidth * (1 - BrowserItemStyle.getMarginTop(browseMode) - BrowserItemStyle.getMarginRight(browseMode)));
            layoutParams.height =
                    (int) (photoHeight * (1 - BrowserItemStyle.getMarginLeft(browseMode) - BrowserItemStyle.getMarginBottom(browseMode)));
            margins =
                    new ViewGroup.MarginLayoutParams(viewHolder.defaultImage.getLayoutParams());
            margins.setMargins(
                    (int) (photoWidth * BrowserItemStyle.getMarginTop(browseMode)), // left
                    (int) (photoHeight * BrowserItemStyle.getMarginRight(browseMode)), // top
                    (int) (photoWidth * BrowserItemStyle.getMarginLeft(browseMode)), // right
                    (int) (photoHeight * BrowserItemStyle.getMarginBottom(browseMode))); // bottom

            layoutParms = new RelativeLayout.LayoutParams(margins);
            viewHolder.defaultImage.setLayoutParams(layoutParms);

            newLayoutParams = new RelativeLayout.LayoutParams(viewHolder.newTagLayout.getLayoutParams());
            newLayoutParams.setMargins(0, DisplayUtils.pixalFromDp(host, 10), 0, 0);
            viewHolder.newTagLayout.setLayoutParams(newLayoutParams);

        }

        // File-mode cells and checked items stretch the background to the cell. Folder-style cells
        // keep its aspect ratio.
        if (((browseMode.compareTo(fileType) == 0) || itemChecked) && !folderMode) {
            viewHolder.defaultImage.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            viewHolder.defaultImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        // set thumbnailView's layout prop
        layoutParams = viewHolder.thumbnailView.getLayoutParams();

        // The thumbnail is inset by mode ratios. The bottom margin is scaled by photoWidth rather
        // than photoHeight, which gives the same result because the cell is square.
        layoutParams.width = (int) (photoWidth * (1 - BrowserItemStyle.getLabelOffsetY(browseMode) - BrowserItemStyle.getDetailOffsetX(browseMode)));
        layoutParams.height = (int) (photoHeight * (1 - BrowserItemStyle.getIconScale(browseMode) - BrowserItemStyle.getLabelOffsetX(browseMode)));
        margins = new ViewGroup.MarginLayoutParams(viewHolder.thumbnailView.getLayoutParams());
        margins.setMargins(
                (int) (photoWidth * BrowserItemStyle.getLabelOffsetY(browseMode)), // left
                (int) (photoHeight * BrowserItemStyle.getIconScale(browseMode)), // top
                (int) (photoWidth * BrowserItemStyle.getDetailOffsetX(browseMode)), // right
                (int) (photoWidth * BrowserItemStyle.getLabelOffsetX(browseMode))); // bottom

        layoutParms = new RelativeLayout.LayoutParams(margins);
        viewHolder.thumbnailView.setLayoutParams(layoutParms);

        // set prop by editmode or not
        if (editMode) {
            final boolean checked =
                    checkedPositions
                            .indexOf(position) != -1;

            if (checked) {
                // set checkbox's layout prop
                layoutParams = viewHolder.checkBox.getLayoutParams();
                layoutParams.height = photoHeight / 3;
                layoutParams.width = photoWidth / 3;
                margins =
                        new ViewGroup.MarginLayoutParams(viewHolder.checkBox.getLayoutParams());
                margins.setMargins(
                        (int) (photoWidth * BrowserItemStyle.getCaptionScale(browseMode)), // left
                        (int) (photoHeight * BrowserItemStyle.getNameScale(browseMode)), // top
                        0, // right
                        0); // bottom

                layoutParms = new RelativeLayout.LayoutParams(margins);
                viewHolder.checkBox.setLayoutParams(layoutParms);

                // set selectedBorder's layout prop
                layoutParams = viewHolder.selectedBorder.getLayoutParams();
                layoutParams.width =
                        (int) (photoWidth * (1 - BrowserItemStyle.getDetailScale(browseMode) - BrowserItemStyle.getDetailOffsetY(browseMode)));
                layoutParams.height =
                        (int) (photoHeight * (1 - BrowserItemStyle.getThumbOffsetX(browseMode) - BrowserItemStyle.getThumbOffsetY(browseMode)));
                margins =
                        new ViewGroup.MarginLayoutParams(viewHolder.selectedBorder.getLayoutParams());
                margins.setMargins(
                        (int) (photoWidth * BrowserItemStyle.getDetailScale(browseMode)), // left
                        (int) (photoHeight * BrowserItemStyle.getThumbOffsetX(browseMode)), // top
                        (int) (photoWidth * BrowserItemStyle.getDetailOffsetY(browseMode)), // right
                        (int) (photoHeight * BrowserItemStyle.getThumbOffsetY(browseMode))); // bottom

                layoutParms = new RelativeLayout.LayoutParams(margins);
                viewHolder.selectedBorder.setLayoutParams(layoutParms);
            } else {
                // set checkbox's layout prop
                layoutParams = viewHolder.unCheckBox.getLayoutParams();
                layoutParams.height = photoHeight / 3;
                layoutParams.width = photoWidth / 3;
                margins =
                        new ViewGroup.MarginLayoutParams(viewHolder.unCheckBox.getLayoutParams());
                margins.setMargins(
                        (int) (photoWidth * BrowserItemStyle.getCaptionScale(browseMode)), // left
                        (int) (photoHeight * BrowserItemStyle.getNameScale(browseMode)), // top
                        0, // right
                        0); // bottom
                layoutParms = new RelativeLayout.LayoutParams(margins);
                viewHolder.unCheckBox.setLayoutParams(layoutParms);
            }
        }

        // set description's layout prop
        layoutParams = viewHolder.description.getLayoutParams();
        margins =
                new ViewGroup.MarginLayoutParams(viewHolder.description.getLayoutParams());
        margins.setMargins(
                (int) (photoWidth * BrowserItemStyle.PhotoStyle.photoLeftRatio), // left
                (int) (photoHeight * BrowserItemStyle.PhotoStyle.photoWidthRatio), // top
                (int) (photoWidth * BrowserItemStyle.PhotoStyle.photoLeftRatio), // right
                0); // bottom
        layoutParms = new RelativeLayout.LayoutParams(margins);
        viewHolder.description.setLayoutParams(layoutParms);

        // A cell is dimmed in photo_folder mode, and in browse-by-folder mode when its item is
        // unchecked.
        boolean dimmed = browseByFolderType.equals(browseMode);
        dimmed = "photo_folder".equals(browseMode) || (dimmed && item != null && !item.checked);
        if (item != null) {
            retview.setOnClickListener(clickListener);
            // Dimmed cells get no long-click handler unless folderMode is on.
            retview.setOnLongClickListener(dimmed && !folderMode ? null : longClickListener);
            // In browse-by-folder mode the caption of an unchecked item is written even when
            // descriptions are hidden.
            if (!hideDescription || (browseByFolderType.equals(browseMode) && !item.checked)) {
                viewHolder.description.setText(item.caption);
            }

            // While rebindEnabled is false this block runs on every bind, so a recycled cell is
            // always rebound to the current item's thumbnail.
            if (!rebindEnabled || viewHolder.position != position) {
                viewHolder.position = position;
                final Bitmap bitmap = imageCache.get(item.thumbnailPath);

                // On a miss or a recycled bitmap, the cell is cleared and the holder's own
                // thumbnail is released before the decode is requested.
                if (bitmap == null || bitmap.isRecycled()) {
                    viewHolder.thumbnailView.setImageDrawable(null);
                    if (viewHolder.thumbnail != null) {
                        viewHolder.thumbnail.recycle();
                        viewHolder.thumbnail = null;
                    }
                    viewHolder.imagePath = item.thumbnailPath;

                    // Decode it in decode thread
                    decodeExecutor.submit(new EnqueueTask(viewHolder.imagePath, viewHolder.position));
                } else {
                    viewHolder.thumbnailView.setImageDrawable(null);

                    // Display the cached bitmap directly
                    showBitmap(retview, bitmap, viewHolder.imagePath, viewHolder.position, true);
                }
            }
        } else if (!hideDescription) {
            viewHolder.description.setText("");
            retview.setOnClickListener(null);
            retview.setOnLongClickListener(null);
            viewHolder.thumbnailView.setImageDrawable(null);
        }

        // Checkbox state is shown only in edit mode, and only on cells that are not dimmed unless
        // folderMode is on.
        if (editMode && (!dimmed || folderMode)) {
            final boolean checked =
                    checkedPositions
                            .indexOf(position) != -1;
            viewHolder.unCheckBox.setVisibility(checked ? View.GONE
                    : View.VISIBLE);
            viewHolder.checkBox.setVisibility(checked ? View.VISIBLE
                    : View.GONE);
            viewHolder.selectedBorder
                    .setVisibility(checked ? View.VISIBLE : View.GONE);

        } else {
            viewHolder.unCheckBox.setVisibility(View.GONE);
            viewHolder.checkBox.setVisibility(View.GONE);
            viewHolder.selectedBorder.setVisibility(View.GONE);
        }

        // In browse-by-folder mode, the caption hides for checked items and shows for unchecked
        // ones regardless of hideDescription.
        if (browseByFolderType.equals(browseMode)) {
            viewHolder.description.setVisibility(item != null && item.checked ? View.GONE
                    : View.VISIBLE);
        } else {
            viewHolder.description.setVisibility((hideDescription ? View.GONE
                    : View.VISIBLE));
        }

        // A checked item in browse-by-folder mode takes the file background, folderMode forces the
        // folder background, and every other case uses the current mode's background.
        if (browseByFolderType.equals(browseMode) && item != null && item.checked) {
            viewHolder.defaultImage.setImageResource(BrowserItemStyle.getBackgroundResId(fileType));
        } else if (folderMode) {
            viewHolder.defaultImage.setImageResource(BrowserItemStyle.getBackgroundResId(folderType));
        } else {
            viewHolder.defaultImage.setImageResource(BrowserItemStyle.getBackgroundResId(browseMode));
        }

        viewHolder.checkBox.setImageResource(R.drawable.checkbox_check);
        viewHolder.unCheckBox.setImageResource(R.drawable.checkbox_bg);
        // Every photo mode uses photoCheckboxFrame and video_file uses videoCheckboxFrame. Any
        // other mode passes 0 to setImageResource.
        viewHolder.selectedBorder.setImageResource(browseMode.compareTo(fileType) == 0 ? BrowserItemStyle.PhotoStyle.photoCheckboxFrame :
                (browseMode.compareTo("photo_dms_file") == 0 ? BrowserItemStyle.PhotoStyle.photoCheckboxFrame :
                        (browseMode.compareTo(folderType) == 0 ? BrowserItemStyle.PhotoStyle.photoCheckboxFrame :
                                (browseMode.compareTo(browseByFolderType) == 0 ? BrowserItemStyle.PhotoStyle.photoCheckboxFrame :
                                        (browseMode.compareTo("video_file") == 0 ? BrowserItemStyle.VideoStyle.videoCheckboxFrame : 0)))));

        if (position > maxPosition) {
            maxPosition = position;
        }

        // item.hidden is set by updateItem from NewContentTracker, and the tag also needs the
        // show-new-tag preference.
        if (item != null && item.hidden && AppPreferences.getInstance(App.getAppContext()).getIsShowNewTag()) {
            viewHolder.newTagLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.newTagLayout.setVisibility(View.GONE);
        }

        // In edit mode, dimmed cells are faded, given the disabled background and stripped of both
        // listeners, so they cannot be selected.
        if (editMode && dimmed && viewMode == BrowserPresenter.Mode.Edit && !folderMode) {
            retview.setAlpha(0.7f);
            retview.setBackgroundResource(R.color.color_folder_disable);
            retview.setOnClickListener(null);
            retview.setOnLongClickListener(null);
        } else {
            retview.setAlpha(1.0f);
            retview.setBackgroundColor(Color.TRANSPARENT);
        }

        return retview;
    }

    /**
     * Reset
     */
    synchronized final void reset() {
        // Restarts the pipeline. interrupt stops the old thread and its pools, then fresh ones are
        // created. decodeThread is replaced before the new decodeExecutor exists, so any later
        // EnqueueTask reaches the new queue.
        Log.i(TAG, "reset: true");
        decodeThread.interrupt();
        decodeExecutor.shutdownNow();
        // itemCount is left unchanged, so getCount still reports the old size until setCount is
        // called.
        items.clear();
        maxPosition = -1;
        currentPosition = 0;

        synchronized (listLock) {
            checkedPositions.clear();
        }

        decodeThread = new DecodeThread();
        decodeThread.start();
        resetFlag = true;
        decodeExecutor = Executors.newFixedThreadPool(1);
    }

    /**
     * Update item
     */
    synchronized final void updateItem(final MediaItem item) {
        // item.id is used as the list index. An id at or past the end is ignored, so items must
        // already exist through setCount.
        if (items.size() <= item.id) {
            return;
        }

        items.remove(item.id);
        items.add(item.id, item);

        NativeGridView.isDialogShowing = NativeGridView.isLastItem(item.id);
        if (NativeGridView.isDialogShowing && NativeGridView.shouldRefresh) {
            NativeGridView.launchReorderActivity();
        }
        // A position whose file path the host reports as checked is added to the selection once;
        // an already present position is not added again.
        if (host.getIndexOfCheckedFilePath(item.filePath) != -1)
            if (checkedPositions.indexOf(item.id) == -1) {
                checkedPositions.add(item.id);
            }

        // Records whether the tracker reports new content for this item, which getView shows as
        // the new tag.
        item.hidden = NewContentTracker.getInstance(host).hasNewContent(item.bucket, item.id, item.filePath, 1, browseByFolderType.equals(browseMode));
    }


    /**
     * @brief Set refreshing
     * @param refreshing
     */
    synchronized final void setRefreshing(final boolean refreshing) {
        // When refreshing starts, only the surrounding rows are queued (loadVisible false);
        // visible cells are not redrawn.
        refreshPending = refreshing;
        if (refreshPending) {
            prefetch(false);
        }
    }

    /**
     * Moves one enqueue off the UI thread onto decodeExecutor, with preload always true so the
     * decoded bitmap is displayed.
     */
    final class EnqueueTask implements Runnable {

        private String path = "";
        private int position;
        private boolean preload;

        public EnqueueTask(final String path, final int position) {
            this.path = path;
            this.position = position;
            this.preload = true;
        }

        @Override
        public final void run() {
            // The monitor is held here because enqueue calls decodeMonitor.notify. decodeThread is
            // read when the task runs, so after reset it targets the new thread.
            synchronized (decodeMonitor) {
                decodeThread.enqueue(path, position, this.preload);
            }
        }
    }

    /**
     * @brief pre-load album art when the list is smooth
     */
    final void prefetch(final boolean loadVisible) {
        (new PreloadThread(this, loadVisible)).start();
    }

    /**
     * @brief Replace album art
     * @param position
     * @param path
     */
    synchronized final void replaceAlbumArt(final int position, final String path) {
        // Out-of-range positions and null items are ignored.
        if (items.size() <= position) {
            return;
        }

        final MediaItem item = items.get(position);
        if (item == null) {
            return;
        }

        Log.i(TAG, "replaceAlbumArt: " + path);
        // The item now points at the new path, so later binds look up the new key; a bitmap cached
        // under the old path is left in the cache.
        item.thumbnailPath = path;
        decodeExecutor.submit(new EnqueueTask(path, position));
    }

    @Override
    public int getCount() {
        // This can differ from items.size(), for example right after reset.
        return itemCount;
    }

    @Override
    public Object getItem(final int position) {
        // Out-of-range positions yield a fresh empty MediaItem, never null.
        if (items.size() <= position) {
            return new MediaItem();
        }

        return items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    /**
     * @brief set count
     * @param count
     */
    public final void setCount(final int count) {
        // Setting the count discards all loaded items and replaces them with numbered
        // placeholders, which updateItem later fills in.
        itemCount = count;
        rebuildItems();
    }

    /**
     * @brief rebuild items
     */
    private void rebuildItems() {
        items.clear();
        for (int i = 0; i < itemCount; ++i) {
            final MediaItem item = new MediaItem(i);
            items.add(item);
        }
    }

    /**
     * @brief shut down the decode and display executors
     */
    public final void shutdown() {
        // Stops the decode thread, its pools and both executors. Nothing is recreated here, so the
        // adapter cannot decode or display afterwards; only reset restarts the thread and
        // decodeExecutor.
        decodeThread.interrupt();
        decodeExecutor.shutdownNow();
        submitExecutor.shutdownNow();
    }

    /* Inner classes */

    /**
     * @brief item long click listener
     */
    final class ItemLongClickListener implements View.OnLongClickListener {

        @Override
        public final boolean onLongClick(final View view) {
            final ViewHolder holder = (ViewHolder) view.getTag();

            // The holder's position is the one last bound to this cell, so the click reports the
            // position currently shown.
            final int position = holder.position;

            itemListener.onLongClick(position);
            return true;
        }

    }

    /**
     * @brief item click listener
     */
    final class ItemClickListener implements View.OnClickListener {

        @Override
        public final void onClick(final View view) {
            final ViewHolder holder = (ViewHolder) view.getTag();

            final int position = holder.position;
            // The fade-in plays on the thumbnail only outside edit mode; the position is reported
            // either way.
            if (!editMode) {
                // photo animation
                final Animation anim = new AlphaAnimation(0.5f, 1.0f);
                anim.setDuration(300);
                holder.thumbnailView.startAnimation(anim);
            }
            itemListener.onClick(position);
        }
    }


}
