/*
 * Drives page navigation for one host activity: it owns one Page controller per LayoutPage, a
 * cache of inflated page views, and a ViewPager whose adapter is refilled with the views of the
 * current page list, which is the page itself, optionally preceded by Home. JavaScript calls to
 * pushView, popView and replaceView keep a stack of page labels. Each of them goes through
 * switchView, which swaps currentPage and currentController at once; on the UI thread it then
 * deactivates the old pages, activates the new ones, rebuilds the adapter and reports the change
 * back to JavaScript. setup must run before any navigation because it creates the pager and
 * registers the controllers; it also fills the shared MediaLayout.LayoutRegistry with grid cell
 * specs. Configuration changes, side panel events, cloud sign-in follow-up and the upload,
 * download and delete progress dialogs all work through the same currentPage, currentController
 * and currentIndex state.
 */
package com.torletro.layout;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.base.Component;
import com.torletro.browser.BrowserPresenter;
import com.torletro.browser.ContentBrowserView;
import com.torletro.callback.Callback;
import com.torletro.mediasource.MediaSource;
import com.torletro.data.MediaLayout;
import com.torletro.huf4android.App;
import com.torletro.huf4android.DisplayUtils;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.PhotoPlayerBridge;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.ErrorCode;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.spark.browse.SearchCriteria;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.download.DownloadObserver;
import com.torletro.spark.download.DownloadTask;
import com.torletro.spark.upload.AutoUploader;
import com.torletro.spark.upload.UploadJob;
import com.torletro.spark.upload.UploadManager;
import com.torletro.util.FlurryAnalytics;
import com.torletro.viewpager.CustomViewPager;
import com.torletro.viewpager.ViewListPagerAdapter;
import com.torletro.widget.DialogController;
import com.torletro.widget.MediaKeyRelay;
import com.torletro.widget.TopBarController;
import com.torletro.wonton.CloudPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

public class LayoutManager implements MediaKeyRelay.ControllerProvider, Component {

    static final String LOG_TAG = "k";

    // fraction of the page width used by the side panel
    private static final float SIDE_PANEL_WIDTH_LAND_MODE = 0.65f;
    /**
     * Chosen by the orientation field in setRelatedViewsToAdapter, onConfigurationChanged and
     * PageTransformer. The transformer divides by the chosen width, so a value of 0 would make it
     * divide by zero.
     */
    private static final float SIDE_PANEL_WIDTH_PORT_MODE = 0.85f;

    /**
     * Implemented by page controllers that can switch media source. The side panel and selection
     * handlers cast currentController to it only after an instanceof test, so pages that do not
     * implement it ignore those events.
     */
    public interface ContentController {
        void gotoLocalDevice();

        void gotoCLCloud();

        void gotoHomeMedia();

        void doRefresh();

        boolean cancelSearchMode();

        void doSearch(SearchCriteria criteria);
    }

    // lifecycle
    HufHost host = null;
    /**
     * Set synchronously by switchView from the label given to push, pop or replace. It can be null
     * before the first navigation or after an unknown label.
     */
    LayoutPage currentPage = null;
    /**
     * The Page registered for currentPage in controllerMap, or null when none is registered. Many
     * handlers cast it to ContentBrowserView or ContentController after an instanceof test.
     */
    Page currentController = null;
    /**
     * Position of currentPage inside the adapter's page list, recomputed by each
     * setRelatedViewsToAdapter. For a browser page preceded by Home it is 1, otherwise 0. Side
     * panel actions scroll back to it.
     */
    int currentIndex = 0;
    /**
     * Pager position saved just before a configuration change rebuilds the pager. The rebuilt
     * adapter uses it to reopen the page the user was on, which may be Home or the side panel
     * rather than currentIndex.
     */
    private int pendingIndex = 0;

    /**
     * When true, Home's controller is neither activated nor deactivated during navigation or
     * activateControllers.
     */
    public boolean mIsEnterFromMainPage = false;

    /**
     * One inflated view per page, reused across navigation. It is cleared on a configuration
     * change so that views are inflated again for the new orientation, and Home's entry is dropped
     * when leaving several pages.
     */
    private ConcurrentHashMap<LayoutPage, View> viewCache = new ConcurrentHashMap<LayoutPage, View>();
    /**
     * Filled in setup and emptied in release; getController looks pages up here.
     */
    private ConcurrentHashMap<LayoutPage, Page> controllerMap = new ConcurrentHashMap<LayoutPage, Page>();

    // views
    CustomViewPager pager = null;
    /**
     * Recreated together with pager and pageListener by setupViewPager. Its view list is rebuilt
     * from scratch by setRelatedViewsToAdapter.
     */
    private ViewListPagerAdapter pagerAdapter = null;
    /**
     * Tracks the selected pager position. It is replaced on every setupViewPager call, so its
     * position must be read before the pager is rebuilt.
     */
    private PageChangeListener pageListener = null;
    /**
     * True only while onConfigurationChanged runs. It makes activateControllers pass true to
     * loadBackground and makes setRelatedViewsToAdapter restore pendingIndex.
     */
    private boolean inConfigChange = false;
    /**
     * Read at construction and updated on each configuration change; it picks the side panel
     * width.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * True while the upload progress dialog is open. Progress listeners refresh or dismiss the
     * dialog only while it is set, and either dialog button clears it.
     */
    private boolean uploadDialogShowing = false;
    /**
     * Same role as uploadDialogShowing, for the download progress dialog.
     */
    private boolean downloadDialogShowing = false;
    /**
     * Set by popDeleteProgressDialog. dismissDeleteProgressDialog acts only while it is true, so a
     * second dismiss call does nothing.
     */
    private boolean deleteDialogShowing = false;

    // Browser index cache
    private int lastPhotoPlaybackIndex;
    private int lastPhotoFolderIndex;
    private int lastSongPlaybackIndex;
    private int lastSongPlayedIndexByAlbumOrArtist;
    private int lastMusicFolderIndex;
    private int lastVideoPlaybackIndex;
    private int lastVideoFolderIndex;
    /**
     * Set from JavaScript through setAddMode and passed to each setDomVisibility call on the
     * current controller.
     */
    private boolean addMode = false;

    // bridge
    private Runnable postSignInWorker;
    /**
     * Labels of pushed pages, with the shown page on top. pushView and replaceView push onto it;
     * popView and replaceView pop from it.
     */
    private Stack<String> viewStack;
    /**
     * Obtained in the constructor; release releases it and sets it to null.
     */
    CloudManager cloudManager;
    /**
     * Set true on every onConfigurationChanged call; this class never resets it.
     */
    public boolean needClickFace = false;

    /**
     * True only when the current page's label equals the enum constant name of VideoBrowser, so it
     * depends on label matching name() for that constant.
     */
    public boolean isCurrentVideoBrowser() {
        return currentPage != null && LayoutPage.VideoBrowser.name().equals(currentPage.label) ? true : false;
    }

    /**
     * Same label-to-name comparison as isCurrentVideoBrowser, for PhotoBrowser.
     */
    public boolean isCurrentPhotoBrowser() {
        return currentPage != null && LayoutPage.PhotoBrowser.name().equals(currentPage.label) ? true : false;
    }

    /**
     * Decided by the current controller's media source, not by the page. Any controller that is
     * not a ContentBrowserView gives false.
     */
    public boolean isCurrentLocalMedia() {
        if (currentController instanceof ContentBrowserView) {
            return ((ContentBrowserView) currentController).getMediaSource() == MediaSource.Local;
        } else {
            return false;
        }
    }

    // methods
    public LayoutManager(HufHost host) { // Activity
        // The stack starts empty, so the first pushView reports no pending name. The orientation
        // is captured here because onConfigurationChanged only records later changes.
        this.viewStack = new Stack<>();
        this.host = host;
        this.cloudManager = CloudManager.getInstance(host);
        this.orientation = host.getResources().getConfiguration().orientation;
    }

    /**
     * Returns currentController cast to ContentBrowserView only for the three browser pages. For
     * other pages or a failing cast it returns null, so callers need only a null check.
     */
    public ContentBrowserView getCurrentContentBrowserController() {
        try {
            if (currentPage != null && (LayoutPage.PhotoBrowser.equals(currentPage) || LayoutPage.MusicBrowser.equals(currentPage) || LayoutPage.VideoBrowser.equals(currentPage))) {
                return (ContentBrowserView) currentController;
            } else {
                return null;
            }
        } catch (Throwable t) {
            Log.e(LOG_TAG, "getCurrentContentBrowserController: Error, may ClassCastException");
        }
        return null;
    }

    /**
     * The target is SidePanel's position in getPageList(currentPage). Hiding returns to
     * currentIndex, the current page's position. Both moves animate.
     */
    public void showSidePanel(boolean needShow) {
        int newIndex = getPageList(currentPage).indexOf(LayoutPage.SidePanel); // show side panel
        if (!needShow) {
            newIndex = currentIndex; // hide side panel
        }
        pager.setCurrentItem(newIndex, true);
    }

    /**
     * Detaches drawable callbacks across the whole tree, depth-first, so drawables stop holding
     * references to their views. AdapterView children are not visited because AdapterView does not
     * support removeAllViews. When detach is true, every other group is emptied after its children
     * are processed.
     */
    private void releaseViewTree(View theView, boolean detach) {
        if (theView == null) {
            return;
        }

        if (theView.getBackground() != null) {
            theView.getBackground().setCallback(null);
        }

        if (theView instanceof ImageView) {
            ImageView imageView = (ImageView) theView;
            if (imageView.getDrawable() != null) {
                imageView.getDrawable().setCallback(null);
            }
        }

        if (theView instanceof ViewGroup && (theView instanceof AdapterView<?>) == false) {
            for (int i = 0; i < ((ViewGroup) theView).getChildCount(); i++) {
                releaseViewTree(((ViewGroup) theView).getChildAt(i), detach);
            }

            // Removal comes after the loop; removing first would leave getChildCount at zero and
            // skip the children.
            if (detach) {
                ((ViewGroup) theView).removeAllViews();
            }
        }
    }

    @Override
    public Page getCurrentController() {
        return currentController;
    }

    /**
     * PhotoPlayer and the setting pages are not counted here, although switchView treats
     * PhotoPlayer like the listed pages when it drops Home's cached view.
     */
    public boolean isAtHome() {
        if (currentPage == null) {
            return false;
        }

        switch (currentPage) {
            case Home:
            case PhotoBrowser:
            case MusicBrowser:
            case VideoBrowser:
            case MusicPlayer:
            case About:
                return true;
            default:
                return false;
        }
    }

    /**
     * An empty string, not null, stands for no current page.
     */
    public String getCurrentControllerName() {
        if (currentPage == null) {
            return "";
        }

        return currentPage.label;
    }

    /**
     * Delegates to inflateView, so it returns the cached view when one exists.
     */
    public View getViwByNameByActivity(LayoutPage ctrlName) {
        return inflateView(ctrlName);
    }

    /**
     * Returns the cached view, or inflates and caches a new one. A null page or a layoutId of zero
     * or less gives null. A failed inflation is logged and not cached, so the next call tries
     * again. The view is inflated with a null parent and stays unattached until the adapter adds
     * it.
     */
    protected final View inflateView(LayoutPage ctrlName) {
        if (ctrlName == null || ctrlName.layoutId <= 0) {
            return null;
        }

        View theView = viewCache.get(ctrlName);
        if (theView == null) {
            try {
                theView = host.getLayoutInflater().inflate(ctrlName.layoutId, null);
                if (theView != null) {
                    viewCache.put(ctrlName, theView);
                }
            } catch (Throwable t) {
                Log.e(LOG_TAG, "getViewByName: Error: No view for name: " + ctrlName.label);
            }
        }
        Log.v(LOG_TAG, "Robin getViewByName: " + ctrlName.label);
        return theView;
    }

    /**
     * Dropping the entry forces the next inflateView for this page to inflate a fresh view.
     */
    public void removeViewMap(LayoutPage layoutPage) {
        logE("Robin removeViewMap %s", layoutPage);
        viewCache.remove(layoutPage);
    }

    /**
     * Logs a warning and returns null when no controller is registered. pushView relies on that
     * null to reject unknown pages.
     */
    public Page getController(LayoutPage ctrlResId) {
        // An unknown label gives a null page; ConcurrentHashMap takes no null key.
        Page theController = (ctrlResId != null) ? controllerMap.get(ctrlResId) : null;
        if (theController == null) {
            Log.w(LOG_TAG, "getControllerById: Error: No controller for name: " + (ctrlResId != null ? ctrlResId.label : null));
        }

        return theController;
    }

    /**
     * Controllers are released before the map is cleared. The current page's tree is then unbound
     * through inflateView, which reuses the cached view or inflates one if none is cached. Finally
     * cloudManager is released and set to null.
     */
    @Override
    public void release() {
        BrowserPresenter.removeGLTempView();
        for (Page theController : controllerMap.values()) {
            theController.release();
        }
        this.controllerMap.clear();

        Log.w(LOG_TAG, "start unbinddrawables...");
        releaseViewTree(inflateView(currentPage), true);

        if (this.cloudManager != null) {
            this.cloudManager.release();
            this.cloudManager = null;
        }

        System.gc();
    }

    /**
     * Creates a fresh adapter and listener on the pagesLayer view each call, and
     * onConfigurationChanged calls it again, so anything held by the old pageListener must be read
     * first. The page transformer is set only on API level 11 and above, where view alpha and
     * translation exist.
     */
    private void setupViewPager() {
        // setup ViewPager
        this.pagerAdapter = new ViewListPagerAdapter();
        this.pager = (CustomViewPager) host.findViewById(R.id.pagesLayer);
        this.pager.setAdapter(this.pagerAdapter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) this.pager.setPageTransformer(false, new PageTransformer());
        this.pageListener = new PageChangeListener(this);
        this.pager.setOnPageChangeListener(this.pageListener);
    }

    /**
     * Must run before any navigation, once the host's layout holds pagesLayer and gl_temp. Nine
     * controllers are also exposed to JavaScript under fixed names, each looked up through
     * getController right after it is inserted. CloudSetting, VideoSetting, SidePanel and
     * BackgroundSetting are reachable only from Java.
     */
    public void setup(PhotoPlayerBridge proxy, SurfaceView theView) {
        Log.v(LOG_TAG, "setupPhotoPlayer");

        setupViewPager();

        // setup controllers
        this.controllerMap.put(LayoutPage.Home, new HomeController(host));
        host.addJavascriptInterface(getController(LayoutPage.Home), "HUFHOMECONTROLLER");
        this.controllerMap.put(LayoutPage.About, new AboutController(host));
        host.addJavascriptInterface(getController(LayoutPage.About), "HUFABOUTCONTROLLER");
        this.controllerMap.put(LayoutPage.DMSSetting, new DmsSettingController(host));
        host.addJavascriptInterface(getController(LayoutPage.DMSSetting), "HUFDMSSETTINGCONTROLLER");
        this.controllerMap.put(LayoutPage.PhotoBrowser, new PhotoBrowserController(host));
        host.addJavascriptInterface(getController(LayoutPage.PhotoBrowser), "HUFPHOTOBROWSERCONTROLLER");
        this.controllerMap.put(LayoutPage.MusicBrowser, new MusicBrowserController(host));
        host.addJavascriptInterface(getController(LayoutPage.MusicBrowser), "HUFMUSICBROWSERCONTROLLER");
        this.controllerMap.put(LayoutPage.VideoBrowser, new VideoBrowserPage(host));
        host.addJavascriptInterface(getController(LayoutPage.VideoBrowser), "HUFVIDEOBROWSERCONTROLLER");
        this.controllerMap.put(LayoutPage.PhotoPlayer, new PhotoPlayerController(host, proxy, theView));
        host.addJavascriptInterface(getController(LayoutPage.PhotoPlayer), "HUFPHOTOPLAYERCONTROLLER");
        this.controllerMap.put(LayoutPage.VideoPlayerDMR, new VideoPlayerPage(host));
        host.addJavascriptInterface(getController(LayoutPage.VideoPlayerDMR), "HUFVIDEOPLAYERDMRCONTROLLER");
        this.controllerMap.put(LayoutPage.MusicPlayer, new MusicPlayerLayout(host));
        host.addJavascriptInterface(getController(LayoutPage.MusicPlayer), "HUFMUSICPLAYERCONTROLLER");
        this.controllerMap.put(LayoutPage.CloudSetting, new CloudSettingLayout(host));
        this.controllerMap.put(LayoutPage.VideoSetting, new VideoSettingPage(host));
        this.controllerMap.put(LayoutPage.SidePanel, new SidePanelLayout(host));
        this.controllerMap.put(LayoutPage.BackgroundSetting, new BackgroundSettingPage(host));

        // setup LayoutRegistry
        Resources res = App.fetchResources();
        // The rest of setup fills the shared LayoutRegistry singleton with cell specs.
        // defaultLayout is filled first because the other specs are constructed with it as their
        // base.
        MediaLayout.LayoutRegistry layoutRegistry = MediaLayout.LayoutRegistry.getInstance();

        layoutRegistry.defaultLayout = new MediaLayout.LayoutSpec("baseSlotViewSpec");
        // cellEnd takes the portrait row size and cellIndex the landscape one, here and in the
        // photo, music and DMS specs.
        layoutRegistry.defaultLayout.cellEnd = res.getInteger(R.integer.browser_row_size_port);
        layoutRegistry.defaultLayout.cellIndex = res.getInteger(R.integer.browser_row_size_land);
        layoutRegistry.defaultLayout.spanCount = 0;
        layoutRegistry.defaultLayout.alignment = R.drawable.browser_photo_file_bg;
        {
            float[] border = MediaLayout.LayoutRegistry.loadFloatArray(res, R.array.browser_file_base_bordercontentpos);
            // loadFloatArray has to return at least four values, read as the left, top, right and
            // bottom of the RectF. The same pattern repeats for each bordered spec.
            layoutRegistry.defaultLayout.bounds = new RectF(border[0], border[1], border[2], border[3]);
        }
        layoutRegistry.defaultLayout.offsetX = layoutRegistry.defaultLayout.offsetY = 0.05f;
        layoutRegistry.defaultLayout.padX = 0.6f;
        layoutRegistry.defaultLayout.padY = 0.65f;
        layoutRegistry.defaultLayout.targetId = R.drawable.checkbox_bg;
        layoutRegistry.defaultLayout.anchorId = R.drawable.checkbox_check;
        layoutRegistry.defaultLayout.flags = res.getDimensionPixelSize(R.dimen.tab_bar_height);
        layoutRegistry.defaultLayout.maxCount = res.getInteger(R.integer.browser_data_cache_size);

        // photoFile starts from defaultLayout and overrides its fields. photoDmsFile is created
        // from photoFile only after all of these assignments.
        layoutRegistry.photoFile = new MediaLayout.LayoutSpec(layoutRegistry.defaultLayout, "photoSlotViewSpec");
        {
            float[] border = MediaLayout.LayoutRegistry.loadFloatArray(res, R.array.browser_photo_file_bordercontentpos);
            layoutRegistry.photoFile.bounds = new RectF(border[0], border[1], border[2], border[3]);
        }
        layoutRegistry.photoFile.alignment = R.drawable.browser_photo_file_bg;
        layoutRegistry.photoFile.cellEnd = res.getInteger(R.integer.browser_photofile_row_size_port);
        layoutRegistry.photoFile.cellIndex = res.getInteger(R.integer.browser_photofile_row_size_land);
        layoutRegistry.photoFile.padX = 1;
        layoutRegistry.photoFile.padY = 0;
        layoutRegistry.photoFile.offsetX = layoutRegistry.photoFile.offsetY = 0.015f;
        // Twice the tab bar height, where defaultLayout uses the height once.
        layoutRegistry.photoFile.flags = res.getDimensionPixelSize(R.dimen.tab_bar_height) * 2;
        layoutRegistry.photoFile.paddingRight = 0.4f;
        layoutRegistry.photoFile.paddingBottom = 0.4f;
        // Derived from paddingRight, so it must be assigned after it: 0.975 - 0.4 gives 0.575.
        layoutRegistry.photoFile.paddingLeft = 0.975f - layoutRegistry.photoFile.paddingRight;
        layoutRegistry.photoFile.paddingTop = 0.0195f;
        layoutRegistry.photoFile.priority = R.drawable.framecheckbox_photo;
        layoutRegistry.photoFile.marginLeft = 0.010f;
        layoutRegistry.photoFile.marginTop = 0.010f;
        layoutRegistry.photoFile.marginRight = 0.980f;
        layoutRegistry.photoFile.marginBottom = 0.980f;
        layoutRegistry.photoFile.maxCount = res.getInteger(R.integer.browser_photo_data_cache_size);

        layoutRegistry.photoFolder = new MediaLayout.LayoutSpec(layoutRegistry.defaultLayout, "photoFolderSlotViewSpec");
        {
            float[] border = MediaLayout.LayoutRegistry.loadFloatArray(res, R.array.browser_photo_folder_bordercontentpos);
            layoutRegistry.photoFolder.bounds = new RectF(border[0], border[1], border[2], border[3]);
        }
        layoutRegistry.photoFolder.alignment = R.drawable.browser_photo_folder_bg;
        layoutRegistry.photoFolder.zoom = 0.95f;
        layoutRegistry.photoFolder.padY = 0.75f;
        layoutRegistry.photoFolder.offsetX = 0.025f;
        layoutRegistry.photoFolder.paddingRight = 0.30f;
        layoutRegistry.photoFolder.paddingBottom = 0.30f;
        // Derived from the line above: 0.95 - 0.30 gives 0.65.
        layoutRegistry.photoFolder.paddingLeft = 0.95f - layoutRegistry.photoFolder.paddingRight;
        layoutRegistry.photoFolder.paddingTop = 0.054f;
        layoutRegistry.photoFolder.priority = R.drawable.framecheckbox_video;
        layoutRegistry.photoFolder.marginLeft = 0.053f;
        layoutRegistry.photoFolder.marginTop = 0.054f;
        layoutRegistry.photoFolder.marginRight = 0.897f;
        layoutRegistry.photoFolder.marginBottom = 0.680f;
        // Uses the photo data cache size read above for photoFile, not the default browser size.
        layoutRegistry.photoFolder.maxCount = layoutRegistry.photoFile.maxCount;

        layoutRegistry.photoDmsFile = new MediaLayout.LayoutSpec(layoutRegistry.photoFile, "photoDmsFileSlotViewSpec");

        layoutRegistry.videoFile = new MediaLayout.LayoutSpec(layoutRegistry.defaultLayout, "videoSlotViewSpec");
        {
            float[] border = MediaLayout.LayoutRegistry.loadFloatArray(res, R.array.browser_video_file_bordercontentpos);
            layoutRegistry.videoFile.bounds = new RectF(border[0], border[1], border[2], border[3]);
        }
        layoutRegistry.videoFile.alignment = R.drawable.browser_video_file_bg;
        layoutRegistry.videoFile.flags = res.getDimensionPixelSize(R.dimen.tab_bar_height) * 2;
        layoutRegistry.videoFile.zoom = 0.95f;
        layoutRegistry.videoFile.padY = 0.75f;
        layoutRegistry.videoFile.offsetX = 0;
        layoutRegistry.videoFile.paddingRight = 0.30f;
        layoutRegistry.videoFile.paddingBottom = 0.30f;
        // Derived from the line above: 0.94 - 0.30 gives 0.64.
        layoutRegistry.videoFile.paddingLeft = 0.94f - layoutRegistry.videoFile.paddingRight;
        layoutRegistry.videoFile.paddingTop = 0.057f;
        layoutRegistry.videoFile.priority = R.drawable.framecheckbox_video;
        layoutRegistry.videoFile.marginLeft = 0.057f;
        layoutRegistry.videoFile.marginTop = 0.057f;
        layoutRegistry.videoFile.marginRight = 0.890f;
        layoutRegistry.videoFile.marginBottom = 0.710f;

        // videoFolder copies its padding, priority and margins from videoFile, so videoFile must
        // be filled first. Changing those videoFile values moves both specs.
        layoutRegistry.videoFolder = new MediaLayout.LayoutSpec(layoutRegistry.defaultLayout, "videoFolderSlotViewSpec");
        {
            float[] border = MediaLayout.LayoutRegistry.loadFloatArray(res, R.array.browser_video_folder_bordercontentpos);
            layoutRegistry.videoFolder.bounds = new RectF(border[0], border[1], border[2], border[3]);
        }
        layoutRegistry.videoFolder.alignment = R.drawable.browser_video_folder_bg;
        layoutRegistry.videoFolder.zoom = 0.95f;
        layoutRegistry.videoFolder.padY = 0.75f;
        layoutRegistry.videoFolder.offsetX = 0;
        layoutRegistry.videoFolder.paddingRight = layoutRegistry.videoFile.paddingRight;
        layoutRegistry.videoFolder.paddingBottom = layoutRegistry.videoFile.paddingBottom;
        layoutRegistry.videoFolder.paddingLeft = layoutRegistry.videoFile.paddingLeft;
        layoutRegistry.videoFolder.paddingTop = layoutRegistry.videoFile.paddingTop;
        layoutRegistry.videoFolder.priority = layoutRegistry.videoFile.priority;
        layoutRegistry.videoFolder.marginLeft = layoutRegistry.videoFile.marginLeft;
        layoutRegistry.videoFolder.marginTop = layoutRegistry.videoFile.marginTop;
        layoutRegistry.videoFolder.marginRight = layoutRegistry.videoFile.marginRight;
        layoutRegistry.videoFolder.marginBottom = layoutRegistry.videoFile.marginBottom;

        // Built from videoFile after all of videoFile's fields are set.
        layoutRegistry.videoDmsFile = new MediaLayout.LayoutSpec(layoutRegistry.videoFile, "videoDmsFileSlotViewSpec");

        layoutRegistry.musicFolder = new MediaLayout.LayoutSpec(layoutRegistry.defaultLayout, "musicFolderSlotViewSpec");
        // shared by the music folder, music file and DMS layouts
        float[] musicGridBorder = MediaLayout.LayoutRegistry.loadFloatArray(res, R.array.browser_music_grid_bordercontentpos);
        layoutRegistry.musicFolder.bounds = new RectF(musicGridBorder[0], musicGridBorder[1], musicGridBorder[2], musicGridBorder[3]);
        layoutRegistry.musicFolder.alignment = R.drawable.browser_music_grid;
        layoutRegistry.musicFolder.padX = 0.6f;
        layoutRegistry.musicFolder.offsetX = 0;
        layoutRegistry.musicFolder.padY = 0.77f;
        layoutRegistry.musicFolder.cellIndex = res.getInteger(R.integer.browser_music_row_size_land);
        layoutRegistry.musicFolder.cellEnd = res.getInteger(R.integer.browser_music_row_size_port);
        layoutRegistry.musicFolder.zoom = 1.05f;
        layoutRegistry.musicFolder.paddingRight = 0.3f;
        layoutRegistry.musicFolder.paddingBottom = 0.3f;
        // Subtracts videoFile.paddingRight (0.30), which equals musicFolder's own value: 0.89 -
        // 0.30 gives 0.59. Changing videoFile.paddingRight would also shift this value.
        layoutRegistry.musicFolder.paddingLeft = 0.89f - layoutRegistry.videoFile.paddingRight;
        layoutRegistry.musicFolder.paddingTop = 0.085f;
        layoutRegistry.musicFolder.priority = R.drawable.framecheckbox_video;
        layoutRegistry.musicFolder.marginLeft = 0.060f;
        layoutRegistry.musicFolder.marginTop = 0.085f;
        layoutRegistry.musicFolder.marginRight = 0.84f;
        layoutRegistry.musicFolder.marginBottom = 0.74f;

        // musicFile keeps the default padding and margins; it only swaps in the grid drawable and
        // the song-list checkbox drawables.
        layoutRegistry.musicFile = new MediaLayout.LayoutSpec(layoutRegistry.defaultLayout, "musicFileSlotViewSpec");
        layoutRegistry.musicFile.bounds = new RectF(musicGridBorder[0], musicGridBorder[1], musicGridBorder[2], musicGridBorder[3]);
        layoutRegistry.musicFile.alignment = R.drawable.browser_music_grid;
        layoutRegistry.musicFile.targetId = R.drawable.checbox_songlist_bg;
        layoutRegistry.musicFile.anchorId = R.drawable.checbox_songlist_check;

        layoutRegistry.musicDmsFile = new MediaLayout.LayoutSpec(layoutRegistry.defaultLayout, "musicDmsFileSlotViewSpec");
        {
            float[] border = MediaLayout.LayoutRegistry.loadFloatArray(res, R.array.browser_music_file_bordercontentpos);
            layoutRegistry.musicDmsFile.bounds = new RectF(border[0], border[1], border[2], border[3]);
        }
        layoutRegistry.musicDmsFile.alignment = R.drawable.browser_music_file_bg;
        layoutRegistry.musicDmsFile.paddingRight = 0.30f;
        layoutRegistry.musicDmsFile.paddingBottom = 0.30f;
        // Derived from the line above: 0.835 - 0.30 gives 0.535.
        layoutRegistry.musicDmsFile.paddingLeft = 0.835f - layoutRegistry.musicDmsFile.paddingRight;
        layoutRegistry.musicDmsFile.paddingTop = 0.035f;
        layoutRegistry.musicDmsFile.priority = R.drawable.framecheckbox_photo;
        layoutRegistry.musicDmsFile.marginLeft = 0.155f;
        layoutRegistry.musicDmsFile.marginTop = 0.035f;
        layoutRegistry.musicDmsFile.marginRight = 0.690f;
        layoutRegistry.musicDmsFile.marginBottom = 0.635f;

        // dmsLayout reuses the music grid border and sets both offsets to 0.20.
        layoutRegistry.dmsLayout = new MediaLayout.LayoutSpec(layoutRegistry.defaultLayout, "dmsSlotViewSpec");
        layoutRegistry.dmsLayout.alignment = R.drawable.browser_dms;
        layoutRegistry.dmsLayout.parentId = R.drawable.browser_dms_p;
        layoutRegistry.dmsLayout.bounds = new RectF(musicGridBorder[0], musicGridBorder[1], musicGridBorder[2], musicGridBorder[3]);
        layoutRegistry.dmsLayout.cellEnd = res.getInteger(R.integer.browser_dms_row_size_port);
        layoutRegistry.dmsLayout.cellIndex = res.getInteger(R.integer.browser_dms_row_size_land);
        layoutRegistry.dmsLayout.offsetX = 0.20f;
        layoutRegistry.dmsLayout.offsetY = 0.20f;

        layoutRegistry.dmsFolder = new MediaLayout.LayoutSpec(layoutRegistry.defaultLayout, "dmsFolderSlotViewSpec");
        layoutRegistry.dmsFolder.alignment = R.drawable.browser_folder;

        // The three transforms share every value except orientation, which is Color.BLACK for
        // photo and video and Color.BLUE for music. flags holds the label font size in pixels.
        layoutRegistry.photoTransform = new MediaLayout.Transform();
        layoutRegistry.photoTransform.offsetX = 0.25f;
        layoutRegistry.photoTransform.flags = res.getDimensionPixelSize(R.dimen.browser_label_fontsize);
        layoutRegistry.photoTransform.offsetY = 0.05f;
        layoutRegistry.photoTransform.scaleX = 0.05f;
        layoutRegistry.photoTransform.mode = 0;
        layoutRegistry.photoTransform.orientation = Color.BLACK;
        layoutRegistry.photoTransform.scaleY = 0.1f;
        layoutRegistry.photoTransform.alpha = 0.1f;
        layoutRegistry.photoTransform.visible = true;

        layoutRegistry.videoTransform = new MediaLayout.Transform();
        layoutRegistry.videoTransform.offsetX = 0.25f;
        layoutRegistry.videoTransform.flags = res.getDimensionPixelSize(R.dimen.browser_label_fontsize);
        layoutRegistry.videoTransform.offsetY = 0.05f;
        layoutRegistry.videoTransform.scaleX = 0.05f;
        layoutRegistry.videoTransform.mode = 0;
        layoutRegistry.videoTransform.orientation = Color.BLACK;
        layoutRegistry.videoTransform.scaleY = 0.1f;
        layoutRegistry.videoTransform.alpha = 0.1f;
        layoutRegistry.videoTransform.visible = true;

        layoutRegistry.musicTransform = new MediaLayout.Transform();
        layoutRegistry.musicTransform.offsetX = 0.25f;
        layoutRegistry.musicTransform.flags = res.getDimensionPixelSize(R.dimen.browser_label_fontsize);
        layoutRegistry.musicTransform.offsetY = 0.05f;
        layoutRegistry.musicTransform.scaleX = 0.05f;
        layoutRegistry.musicTransform.mode = 0;
        layoutRegistry.musicTransform.orientation = Color.BLUE;
        layoutRegistry.musicTransform.scaleY = 0.1f;
        layoutRegistry.musicTransform.alpha = 0.1f;
        layoutRegistry.musicTransform.visible = true;

        // photoSpacing is built from a name; the others are built from the integer arrays read
        // here, each passed as getIntArray returns it.
        layoutRegistry.photoSpacing = new MediaLayout.Spacing("baseGridViewSpec");
        layoutRegistry.musicSpacing = new MediaLayout.Spacing(res.getIntArray(R.array.browser_photo_folder_gridpaddings));
        layoutRegistry.videoSpacing = new MediaLayout.Spacing(res.getIntArray(R.array.browser_photo_file_gridpaddings));
        layoutRegistry.thumbSpacing = new MediaLayout.Spacing(res.getIntArray(R.array.browser_video_folder_gridpaddings));
        layoutRegistry.dmsSpacing = new MediaLayout.Spacing(res.getIntArray(R.array.browser_video_file_gridpaddings));
        layoutRegistry.folderSpacing = new MediaLayout.Spacing(res.getIntArray(R.array.browser_music_grid_gridpaddings));

        // Registered last, once the gl_temp container exists in the host layout; release removes
        // it again.
        BrowserPresenter.addGLTempView(this.host, (ViewGroup) host.findViewById(R.id.gl_temp));
    }

    /**
     * Takes one of two paths. If the current browser shows the music add-new-song bottom bar, the
     * cached views and adapter are kept and postConfigChanged is skipped. Otherwise every page in
     * the list gets preConfigChanged, the current tree is unbound, the pager position is saved to
     * pendingIndex, and the view cache and adapter are emptied. Both paths then rebuild the pager,
     * refill it and reactivate the pages while inConfigChange is true.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        Log.v(LOG_TAG, "onConfigurationChanged");
        needClickFace = true;

        Log.v(LOG_TAG, "preConfigChanged: do all views");
        this.inConfigChange = true;

        if (this.getCurrentContentBrowserController() != null && this.getCurrentContentBrowserController().getBottomBarStyle().contains("BottomBarMusicAddNewSong")) {
            collectGarbageOldAndroid();
        } else {
            for (LayoutPage ctrlName : this.getPageList(this.currentPage)) {
                Page p = this.controllerMap.get(ctrlName);
                if (p != null) {
                    p.preConfigChanged();
                }
            }
            Log.i(LOG_TAG, "preConfigChanged: do all views - END");

            Log.w(LOG_TAG, "start unbinddrawables...");
            releaseViewTree(this.inflateView(currentPage), true);
            collectGarbageOldAndroid();

            // Must be read before setupViewPager below replaces pageListener, whose new instance
            // starts at -1.
            this.pendingIndex = this.pageListener.currentPosition;

            // Clearing the cache forces inflation with the new configuration's resources.
            this.viewCache.clear();
            this.pagerAdapter.clear();
            this.pagerAdapter.notifyDataSetChanged();
        }

        // Updated before the adapter is refilled, so the side panel width matches the new
        // orientation.
        this.orientation = newConfig.orientation;

        this.setupViewPager();
        this.setRelatedViewsToAdapter();

        this.activateControllers();
        Log.v(LOG_TAG, "postConfigChanged: do all views -> " + currentPage);
        // Same test as above. On this path the flag is cleared before returning, so later
        // navigation is not treated as a configuration change.
        if (this.getCurrentContentBrowserController() != null && this.getCurrentContentBrowserController().getBottomBarStyle().contains("BottomBarMusicAddNewSong")) {
            this.inConfigChange = false;
            return;
        }
        ArrayList<LayoutPage> pageList = this.getPageList(this.currentPage);
        for (LayoutPage ctrlName : pageList) {
            Page p = this.controllerMap.get(ctrlName);
            if (p != null) {
                p.postConfigChanged();
            }
            if (ctrlName == LayoutPage.SidePanel) {
                // Reapplied after postConfigChanged, with the width for the new orientation.
                this.pagerAdapter.setPageWidth(pageList.indexOf(ctrlName), this.orientation == Configuration.ORIENTATION_LANDSCAPE?SIDE_PANEL_WIDTH_LAND_MODE:SIDE_PANEL_WIDTH_PORT_MODE);
            }
        }
        Log.v(LOG_TAG, "postConfigChanged: do all views - END");
        this.inConfigChange = false;
    }

    /**
     * Drops the page's cached view and rebuilds the adapter, which inflates the view again if the
     * page is in the current list.
     */
    public void reloadViewMap( LayoutPage layoutPage ) {
        this.removeViewMap(layoutPage);
        this.setRelatedViewsToAdapter();
    }

    /**
     * Called by the page listener when a page's background is missing. It activates the page and
     * loads its background with false for the configuration-change flag.
     */
    public void activateLoadBg(LayoutPage layoutPage){
        Page p = this.controllerMap.get(layoutPage);
        if (p != null) {
            p.activate();
            p.loadBackground(false);
        }
    }

    /**
     * Requests garbage collection only below API level 14; on newer releases it returns at once.
     */
    @SuppressWarnings("deprecation")
    private static void collectGarbageOldAndroid() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { // 14
            return;
        }
        System.gc();
    }

    // ------------------------------------------------------------------------------------------------------
    // internal
    // ------------------------------------------------------------------------------------------------------

    private void activateControllers() {
        // Activates each page in the current list, skipping Home when mIsEnterFromMainPage is set.
        // loadBackground receives inConfigChange.
        for (LayoutPage ctrlName : this.getPageList(this.currentPage)) {
            Page p = this.controllerMap.get(ctrlName);
            if (p != null && !(ctrlName.equals(LayoutPage.Home) && mIsEnterFromMainPage)) {
                p.activate();
                p.loadBackground(this.inConfigChange);
            }
        }
    }

    // ------------------------------------------------------------------------------------------------------
    // bridge
    // ------------------------------------------------------------------------------------------------------

    public void setPostSignInWorker(Runnable worker) {
        // Replaces any earlier worker; doPostSignInProcess runs the worker and then clears it.
        this.postSignInWorker = worker;
    }

    /**
     * Starts an asynchronous sign-in check whose success refreshes the cloud settings page and may
     * show the auto-upload reminder. The stored worker runs right away on the calling thread,
     * without waiting for that check, and is then cleared so it runs at most once.
     */
    public void doPostSignInProcess() {
        Log.v(LOG_TAG, "doPostSignInProcess");
        if (this.host == null) {
            return;
        }

        if (this.cloudManager != null) {
            this.cloudManager.checkSignedIn(true, new Callback() {
                @Override
                public final void onFailure(Object cloudException) {
                    // The failure argument is cast to CloudException; an object of another type
                    // would throw here.
                    Log.e(LOG_TAG, "doCloudOperations failed", (CloudException) cloudException);
                }
                @Override
                public final void onSuccess(Object result) {
                    CloudSettingLayout csp = (CloudSettingLayout) getController(LayoutPage.CloudSetting);
                    if (csp != null) {
                        csp.refresh();
                    }
                    remindAutoUpload(host);
                }
            });
        }

        if (this.postSignInWorker != null) {
            this.postSignInWorker.run();
            this.postSignInWorker = null;
        }
    }

    /** Remind user to turn on auto upload */
    private synchronized void remindAutoUpload(final Context context) {
        // Synchronized, so two sign-in callbacks cannot both read the flag before it is set. The
        // reminder is offered only while the preferences hold no reminded flag for this user ID.
        final int userId = cloudManager.getUserId();

        // Check the flag
        CloudPreferences prefs = CloudPreferences.getInstance(context);
        boolean isDisabledRemind = prefs.getIsRemindedAutoUpload(userId);
        // Written before the dialog is shown, so a dismissed or ignored dialog still counts as
        // reminded.
        prefs.setIsRemindedAutoUpload(userId, true);
        prefs.release();

        if (isDisabledRemind) {
            return;
        }

        // Show dialog
        Resources res = this.host.getResources();
        final DialogController dialog = new DialogController(this.host);
        // 'No thanks' turns off photo and video auto upload for this user and stops the uploader.
        // 'Enable' turns both on, starts both uploads and reactivates the current page.
        dialog.showBlockDialog(res.getString(R.string.Camera_Upload),
                res.getString(R.string.remind_for_auto_upload),
                res.getString(R.string.no_thanks),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Disable auto upload
                        CloudPreferences prefs = CloudPreferences.getInstance(context);
                        prefs.setAutoUploadPhotos(userId, false);
                        prefs.setAutoUploadVideos(userId, false);
                        AutoUploader autoUploader = AutoUploader.getInstance(host);
                        if (autoUploader != null) {
                            autoUploader.stopPhotoUpload();
                            autoUploader.stopVideoUpload();
                        }
                        dialog.hideDialog();
                    }
                },
                res.getString(R.string.Enable),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Enable auto upload
                        CloudPreferences prefs = CloudPreferences.getInstance(context);
                        prefs.setAutoUploadPhotos(userId, true);
                        prefs.setAutoUploadVideos(userId, true);
                        AutoUploader autoUploader = AutoUploader.getInstance(host);
                        if (autoUploader != null) {
                            autoUploader.startPhotoUpload();
                            autoUploader.startVideoUpload();
                        }
                        // currentController is read when the button is pressed, not when the
                        // dialog opened.
                        if (currentController != null) {
                            currentController.activate();
                        }
                        dialog.hideDialog();
                    }
                }
        );
    }

    /**
     * JavaScript bridge calls arrive off the UI thread, so the work is posted to the UI thread,
     * and errors are logged instead of reaching the bridge. The bottom bar show/hide is forwarded
     * only when layout equals "this.doms.bottomTabDiv".
     */
    @JavascriptInterface
    public void setDomVisibility(final String layout, final boolean value) {
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (currentController != null) {
                        currentController.setDomVisibility(layout, value, addMode);
                        if (layout.compareTo("this.doms.bottomDevice") != 0 &&
                                layout.compareTo("this.doms.bottomTabDiv") == 0) {
                            currentController.invokeViewBottomBarShowHide(value);
                        }
                    }
                } catch (Throwable t) {
                    Log.e(LOG_TAG, "setDomVisibility: Error: " + t.getLocalizedMessage(), t);
                }
            }
        });
    }

    /**
     * Posted to the UI thread. Only a ContentBrowserView controller is switched; the pager then
     * scrolls back to currentIndex, leaving the side panel if it was shown.
     */
    public void gotoLocalDevice() {
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentController != null) {
                    if (currentController instanceof ContentBrowserView) {
                        ((ContentBrowserView) currentController).gotoLocalDevice();
                        pager.setCurrentItem(currentIndex, true);
                    }
                }
            }
        });
    }

    /**
     * Reloads the current page's background, passing false for the configuration-change flag.
     */
    @JavascriptInterface
    public void reloadBG() {
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentController != null) {
                    Log.d(LOG_TAG, "reloadBG");
                    currentController.loadBackground(false);
                }
            }
        });
    }

    /**
     * Treats "null" and "undefined" like an empty string, covering values that arrive from
     * JavaScript as text.
     */
    private static boolean isNullOrEmpty(String value) {
        return (value == null || "".equals(value) || "null".equals(value)
                || "undefined".equals(value) ) ? true : false;
    }

    /**
     * Moves the pager to position 0, which is Home whenever Home heads the page list.
     */
    @JavascriptInterface
    public void scrollBackToHome() {
        Log.i(LOG_TAG, "scrollBackToHome");
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pager.setCurrentItem(0, true);
            }
        });
    }

    /**
     * Collects what one navigation step changed, for the onNavigateCallback call: the page now
     * shown, the pages left behind and the pages popped. A name is not recorded as pending or
     * removed if it equals whatever currentName holds at the time of the call.
     */
    static final class ViewNavigationState {
        String currentName = null;
        Set<String> pendingNames = new HashSet<String>();
        Set<String> removedNames = new HashSet<String>();

        /**
         * An empty, "null" or "undefined" name leaves the previous value.
         */
        final void setCurrentName(String name) {
            if (!isNullOrEmpty(name)) {
                this.currentName = name;
            }
        }

        final void addPendingName(String name) {
            // Null or the current name is ignored; duplicates collapse because the set keeps one
            // copy.
            if (name == null || (name != null && name.equals(this.currentName))) {
                return;
            }

            this.pendingNames.add(name);
        }

        /**
         * Every removed name is also added to pendingNames, so the callback's pending list covers
         * both.
         */
        final void addRemovedName(String name) {
            if (name == null || (name != null && name.equals(this.currentName)) ) {
                return;
            }

            this.addPendingName(name);
            this.removedNames.add(name);
        }

        /**
         * An empty set gives the literal text null rather than []. Otherwise the names are wrapped
         * in double quotes and joined with commas, so {Home, About} becomes ["Home","About"] in
         * HashSet iteration order, which is not fixed. Names are inserted without escaping.
         */
        static String toJsonArray(Set<String> nodes) {
            if (nodes.size() == 0) {
                return "null";
            }

            String[] data = nodes.toArray(new String[nodes.size()]);

            StringBuilder sb = new StringBuilder();
            sb.append("[");
            for (int i = 0; i < data.length; i++) {
                if (i > 0) sb.append(",");

                sb.append("\"");
                sb.append(data[i]);
                sb.append("\"");
            }
            sb.append("]");
            return sb.toString();
        }
    }

    /**
     * currentPage and currentController change at once on the calling thread; everything that
     * touches views is posted to the UI thread. lastControllerName is captured first, so the
     * posted code can still deactivate the old page list after the fields have moved on.
     */
    private void switchView(String newView, final ViewNavigationState state) {
        logE("switchView : newView = %s", newView);
        logE("switchView : ctrl name = %s", this.currentPage);

        final LayoutPage lastControllerName = this.currentPage;

        this.currentPage = LayoutPage.fromLabel(newView);
        this.currentController = this.getController(this.currentPage);

        this.host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logE("lastControllerName = %s", lastControllerName);
                // Leaving any of these pages drops Home's cached view, so the next adapter fill
                // inflates Home again.
                if (lastControllerName != null) {
                    switch (lastControllerName) {
                        case Home:
                        case PhotoBrowser:
                        case MusicBrowser:
                        case VideoBrowser:
                        case MusicPlayer:
                        case About:
                        case PhotoPlayer:
                            removeViewMap(LayoutPage.Home);
                            break;
                        default:
                            break;
                    }
                }

                // do list
                for (LayoutPage ctrlName : getPageList(lastControllerName)) {
                    // Old pages are deactivated before new ones are activated. Home, when it is in
                    // both lists, goes through deactivate and then activate, unless
                    // mIsEnterFromMainPage skips it.
                    Page p = controllerMap.get(ctrlName);
                    if (p != null && !(ctrlName.equals(LayoutPage.Home) && mIsEnterFromMainPage)) {
                        p.deactivate();
                    }
                }

                // turn-on controller for current view
                activateControllers();

                // set related views to current adapter
                setRelatedViewsToAdapter();

                // call JavaScript interface if need
                if (state != null) {
                    // Sends the new page name, plus the pending and removed sets as JSON array
                    // text, or the text null for an empty set.
                    host.CallJSFunction("huf.LayoutManager.onNavigateCallback"
                            , new String[] {
                                    state.currentName
                                    , ViewNavigationState.toJsonArray(state.pendingNames)
                                    , ViewNavigationState.toJsonArray(state.removedNames)
                            }
                    );
                }

                if (currentController != null) {
                    // Only content browsers get the sign-in check below; other pages stop here.
                    if (currentController instanceof ContentBrowserView == false) return;

                    // fall back to the local device when the cloud sign-in check fails
                    if (((ContentBrowserView) currentController).getMediaSource() == MediaSource.CL_Cloud) {
                        cloudManager.checkSignedIn(true, new Callback() {
                            @Override
                            public void onFailure(Object result) { gotoLocalDevice(); }
                            @Override
                            public void onSuccess(Object result) { }
                        });
                    }
                }
            }
        });
    }

    /**
     * An unknown or unregistered label is logged and ignored without touching the stack. Otherwise
     * the new label is pushed and the old top is reported as pending; the old top stays on the
     * stack beneath it.
     */
    @JavascriptInterface
    public void pushView(String newView) {
        Page p = this.getController(LayoutPage.fromLabel(newView));
        if (p == null) {
            Log.e(LOG_TAG, "pushView: " + newView + ", but no PageController can handle it.");
            return;
        }

        final String top = (this.viewStack.size() > 0) ? this.viewStack.peek() : null;
        this.viewStack.push(newView);

        ViewNavigationState state = new ViewNavigationState();
        state.setCurrentName(newView);
        state.addPendingName(top);
        this.switchView(newView, state);
    }

    /**
     * With more than one entry, pops at least once and keeps popping until the top equals backTo;
     * an empty backTo pops exactly one. Example: with Home, PhotoBrowser, PhotoPlayer and backTo
     * Home, it pops PhotoPlayer and PhotoBrowser, then switches to Home. If backTo is never found,
     * the stack empties and no switch happens. A lone Home entry in the task's root activity moves
     * the task to the back; any other case pops the host activity.
     */
    @JavascriptInterface
    public void popView(final String backTo) {
        // Remove all views in stack if necessary
        if (this.viewStack.size() > 1) {
            ViewNavigationState state = new ViewNavigationState();

            // Holds the last entry peeked, which becomes the page switched to.
            String top = "";
            do {
                state.addRemovedName(this.viewStack.pop());
                if (this.viewStack.size() > 0) {
                    top = this.viewStack.peek();
                }
            } while (this.viewStack.size() > 0 && !isNullOrEmpty(backTo) && !backTo.equals(top));

            state.setCurrentName(top);
            if (this.viewStack.size() > 0) {
                this.switchView(top, state);
            }
        } else if (this.viewStack.size() == 1 && this.viewStack.peek().equals(LayoutPage.Home.toString()) && this.host.isTaskRoot()) {
            this.host.moveTaskToBack(true);
        } else {
            this.host.getHufPalCore().popHostActivity();
        }
    }

    /**
     * Pops entries up to and including replaceView, or all of them when it is absent, and records
     * each as removed; it then pushes newView. Example: Home, A, B with replaceView A and newView
     * C leaves Home, C and reports B and A as removed.
     */
    public void replaceView(String newView, final String replaceView) {
        ViewNavigationState state = new ViewNavigationState();

        String top = null;
        while (this.viewStack.size() > 0) {
            top = this.viewStack.pop();
            state.addRemovedName(top);

            if (top.equals(replaceView)) {
                break;
            }
        }

        this.viewStack.push(newView);
        state.setCurrentName(newView);

        this.switchView(newView, state);
    }

    /**
     * Forwards only to the current controller; other pages in the list are not paused here.
     */
    public void onPause() {
        if (currentController != null) {
            currentController.onPause();
        }

        collectGarbageOldAndroid();
    }

    /**
     * After resuming, if the host reports a return to the music player while another page is
     * current, asks JavaScript to run the music player's album art button handler.
     */
    public void onResume() {
        if (currentController != null) {
            currentController.onResume();
        }
        if (host.isBackToMusicPlayer()) {
            Page controller = getCurrentController();
            Log.e(LOG_TAG, "leave music from " + controller);
            if (controller != null && !(controller instanceof MusicPlayerLayout)) {
                HufHost.callJSFunction(host, "huf.MusicPlayerController.onPlayingAlbumartButtonClick", null);
            }
        }
    }

    // ------------------------------------------------------------------------------------------------------
    // misc
    // ------------------------------------------------------------------------------------------------------

    private boolean isCloudOrDmcEnabled() {
        // False without a host or PalCore; otherwise true when either cloud or DMC is enabled
        // there.
        if (this.host == null) {
            return false;
        }

        HufHost.PalCore palCore = this.host.getHufPalCore();

        if (palCore == null) {
            return false;
        }
        return (palCore.isEnableCLCloud() || palCore.isEnabledDMC());
    }

    /**
     * Builds a fresh list on each call: empty for null, otherwise the page itself. For the three
     * browser pages, Home is inserted in front when cloud or DMC is enabled; for example
     * VideoBrowser with cloud on gives Home, VideoBrowser, so currentIndex becomes 1.
     */
    private ArrayList<LayoutPage> getPageList(LayoutPage name) {
        ArrayList<LayoutPage> pageList = new ArrayList<LayoutPage>();
        if (name == null) {
            return pageList;
        }
        pageList.add(name);
        if (((name == LayoutPage.MusicBrowser) || (name == LayoutPage.VideoBrowser) || (name == LayoutPage.PhotoBrowser) ) && this.isCloudOrDmcEnabled()) {
            pageList.add(0, LayoutPage.Home);
        }
        return pageList;
    }

    /**
     * Uses the DialogController registered as the HUFPALWIDGET JavaScript interface; it does
     * nothing without a host or that interface.
     */
    public void showMessageDialog(int msgId) {
        if (this.host == null) {
            return;
        }
        DialogController dc = (DialogController) this.host.getJavaScriptInterface("HUFPALWIDGET");

        if (dc == null) {
            return;
        }
        dc.showBlockDialog(msgId);
    }

    /**
     * Turns counts into a percentage: 3 of 4 gives 75.0, and a zero total gives 0 instead of
     * dividing by zero.
     */
    public void popUploadProgressDialog(int totalTasks, int completedCount) {
        double progress = 0;
        if (totalTasks > 0) {
            progress = (completedCount * 100.0) / totalTasks;
        }
        popUploadProgressDialog(totalTasks, completedCount, progress);
    }

    /**
     * Shows or refreshes the native progress dialog with an Uploading (completed/total) title. The
     * network label is picked in this order: Wi-Fi, Ethernet, no network, otherwise mobile data.
     * The first listener only clears the flag; the second also cancels manual uploads.
     */
    public void popUploadProgressDialog(int totalTasks, int completedCount, double progress) {
        Resources res = host.getResources();
        String networkLabel = DisplayUtils.isWifiConnected(host) ? res.getString(R.string.using_wifi) :
                (DisplayUtils.isEthernetConnected(host) ? res.getString(R.string.using_ethernet) :
                        (!DisplayUtils.isNetworkAvailable(host) ? res.getString(R.string.waiting_for_internet_connection) :
                                res.getString(R.string.using_data_plan)));
        host.getHufPalCore().showProgressNativeDialog(
                String.format("%s (%d/%d)", res.getString(R.string.Uploading), completedCount, totalTasks),
                networkLabel,
                progress,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        uploadDialogShowing = false;
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        uploadDialogShowing = false;
                        // Redirect cancel upload to upload manager
                        UploadManager uploadManager = UploadManager.getInstance(host);
                        if (uploadManager != null) {
                            uploadManager.cancelUploads(UploadJob.UploadMode.MANUAL);
                        }
                    }
                }
        );

        // Set after the call, so progress listeners keep refreshing this dialog until a button or
        // completion clears the flag.
        this.uploadDialogShowing = true;
    }

    /**
     * Same percentage as the upload variant: 1 of 8 gives 12.5.
     */
    public void popDownloadProgressDialog(int totalTasks, int completedCount) {
        double progress = 0;
        if (totalTasks > 0) {
            progress = (completedCount * 100.0) / totalTasks;
        }
        popDownloadProgressDialog(totalTasks, completedCount, progress);
    }

    /**
     * Mirrors the upload dialog. Cancelling cancels manual downloads and calls release on the
     * DownloadManager it obtained, the same getInstance-then-release pairing used in
     * setRelatedViewsToAdapter.
     */
    public void popDownloadProgressDialog(int totalTasks, int completedCount, double progress) {
        Resources res = host.getResources();
        String networkLabel = DisplayUtils.isWifiConnected(host) ? res.getString(R.string.using_wifi) :
                (DisplayUtils.isEthernetConnected(host) ? res.getString(R.string.using_ethernet) :
                        (!DisplayUtils.isNetworkAvailable(host) ? res.getString(R.string.waiting_for_internet_connection) :
                                res.getString(R.string.using_data_plan)));
        host.getHufPalCore().showProgressNativeDialog(
                String.format("%s (%d/%d)", res.getString(R.string.Downloading), completedCount, totalTasks),
                networkLabel,
                progress,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadDialogShowing = false;
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadDialogShowing = false;
                        DownloadManager downloadManager = DownloadManager.getInstance();
                        // Redirect cancel download to download manager
                        if (downloadManager != null) {
                            downloadManager.cancelAllDownloads(DownloadTask.DownloadMode.MANUAL);
                            downloadManager.release();
                        }
                    }
                }
        );

        this.downloadDialogShowing = true;
    }

    public void popDeleteProgressDialog(int totalTasks, int completedCount) {
        double progress = 0;
        if (totalTasks > 0) {
            progress = (completedCount * 100.0) / totalTasks;
        }
        popDeleteProgressDialog(totalTasks, completedCount, progress);
    }

    /**
     * Has no button listeners and no network label; it is closed through
     * dismissDeleteProgressDialog.
     */
    public void popDeleteProgressDialog(int totalTasks, int completedCount, double progress) {
        Resources res = host.getResources();
        host.getHufPalCore().showProgressNativeDialog(
                String.format("%s (%d/%d)", res.getString(R.string.Deleting), completedCount, totalTasks),
                "",
                progress,
                null, null
        );

        this.deleteDialogShowing = true;
    }

    /**
     * Acts only if this class showed the delete dialog, then clears the flag.
     */
    public void dismissDeleteProgressDialog() {
        if (this.deleteDialogShowing) {
            this.host.getHufPalCore().dismissProgressDialog();
            this.deleteDialogShowing = false;
        }
    }

    /**
     * Forwards the flag to the side panel controller and does nothing if none is registered. The
     * cast expects the SidePanelLayout that setup registers.
     */
    public void enableSidePanelClick(boolean eventFlag) {
        SidePanelLayout controller = (SidePanelLayout) this.getController(LayoutPage.SidePanel);
        if (controller != null) {
            controller.setIsInSidePanel(eventFlag);
        }
    }

    /**
     * Rebuilds the adapter's view list from getPageList(currentPage), wires progress observers for
     * browser pages and listeners for the side panel, records currentIndex, then selects a
     * position and sets swiping. For About, the page listener is detached while the pager is reset
     * and reattached after notifyDataSetChanged, so the pager's own selection events are not
     * delivered during the rebuild.
     */
    public void setRelatedViewsToAdapter() {
        Log.v(LOG_TAG, "setRelatedViewsToAdapter: view = " + this.currentPage);
        if (LayoutPage.About == this.currentPage) {
            this.pager.setOnPageChangeListener(null);
            this.pager.setCurrentItem(0, false);
        }
        this.pagerAdapter.clear();
        // Reset before the loop; it stays 0 when the list is empty, as it is for a null page.
        this.currentIndex = 0;
        ViewListPagerAdapter vpa = this.pagerAdapter;
        ArrayList<LayoutPage> pageList = this.getPageList(this.currentPage);
        for (LayoutPage ctrlName : pageList) {
            // append the page view at the end of the adapter's list
            View pageView = this.inflateView(ctrlName);
            int index = vpa.mViews.size();
            if (pageView != null) {
                if (index < 0) {
                    vpa.mViews.add(0, pageView);
                } else if (index > vpa.mViews.size()) {
                    vpa.mViews.add(pageView);
                } else {
                    vpa.mViews.add(index, pageView);
                }
            }
            if (ctrlName == LayoutPage.MusicBrowser || ctrlName == LayoutPage.VideoBrowser || ctrlName == LayoutPage.PhotoBrowser) {
                // The observer is registered with both managers, and its listener is replaced on
                // each rebuild. It refreshes or dismisses a progress dialog only while that
                // dialog's flag shows it open.
                DownloadObserver observer = DownloadObserver.getInstance(this.host);
                DownloadManager downloadManager = DownloadManager.getInstance();
                downloadManager.addObserver(observer);
                downloadManager.release();
                UploadManager uploadManager = UploadManager.getInstance(this.host);
                uploadManager.addObserver(observer);
                observer.listener = new DownloadObserver.ProgressListener() {
                    @Override
                    public void onUploadProgress(int totalTasks, int completedCount, double progress, boolean isCompleted) {
                        if (uploadDialogShowing) {
                            popUploadProgressDialog( totalTasks, completedCount, progress);
                        }

                        if (isCompleted && uploadDialogShowing) {
                            host.getHufPalCore().dismissProgressDialog();
                            uploadDialogShowing = false;
                        }
                    }
                    @Override
                    public void onDownloadProgress(int totalTasks, int completedCount, double progress, boolean isCompleted) {
                        if (downloadDialogShowing) {
                            popDownloadProgressDialog( totalTasks, completedCount, progress);
                        }

                        if (isCompleted && downloadDialogShowing) {
                            host.getHufPalCore().dismissProgressDialog();
                            downloadDialogShowing = false;
                        }
                    }
                };
            }

            if (ctrlName == LayoutPage.SidePanel) {
                // Page width is set by list position, using the orientation field as it is at this
                // call.
                vpa.setPageWidth(pageList.indexOf(ctrlName), this.orientation == Configuration.ORIENTATION_LANDSCAPE?SIDE_PANEL_WIDTH_LAND_MODE:SIDE_PANEL_WIDTH_PORT_MODE);
                SidePanelLayout controller = (SidePanelLayout) this.getController(LayoutPage.SidePanel);
                if (this.currentController != null && this.currentController instanceof ContentBrowserView) {
                    // Highlights the current content browser's media source; for other pages the
                    // previous highlight is left unchanged.
                    controller.setHighlightMediaLocation(((ContentBrowserView)this.currentController).getMediaSource());
                }
                // Side panel actions use currentController and currentPage as they are when the
                // event fires, then scroll back to currentIndex, away from the panel.
                controller.setSidePanelListener(new SidePanelLayout.SidePanelListener() {
                    @Override
                    public void onLocalDeviceClicked() {
                        if (currentController != null && currentController instanceof ContentController) {
                            sendGoToLocationEvent("Local", currentPage);
                            ((ContentController) currentController).gotoLocalDevice();
                            pager.setCurrentItem(currentIndex, true);
                        }
                    }
                    @Override
                    public void onCloudSignedIn() {
                        if (currentController != null && currentController instanceof ContentController) {
                            sendGoToLocationEvent("Cloud", currentPage);
                            ((ContentController) currentController).gotoCLCloud();
                            pager.setCurrentItem(currentIndex, true);
                        }
                    }
                    @Override
                    public void onHomeMediaClicked() {
                        if (currentController != null && currentController instanceof ContentController) {
                            sendGoToLocationEvent("HomeMedia", currentPage);
                            ((ContentController) currentController).gotoHomeMedia();
                            pager.setCurrentItem(currentIndex, true);
                        }
                    }

                    @Override
                    public void onRefreshRequested() {
                        if (currentController != null && currentController instanceof ContentController) {
                            ((ContentController) currentController).doRefresh();
                            pager.setCurrentItem(currentIndex, true);
                        }
                    }

                    @Override
                    public void onAboutClicked() {
                        // Opens About through the normal page stack.
                        pushView(LayoutPage.About.label);
                    }

                    // The plain progress events scroll away from the panel and open the dialog,
                    // which sets its flag. The WithStatus events only update a dialog that is
                    // already open.
                    @Override
                    public void onUploadProgress(int totalTasks, int completedCount, double progress) {
                        pager.setCurrentItem(currentIndex, true);
                        popUploadProgressDialog(totalTasks, completedCount, progress);
                    }

                    @Override
                    public void onUploadProgressWithStatus(int totalTasks, int completedCount, double progress, boolean isCompleted) {
                        if (uploadDialogShowing) {
                            popUploadProgressDialog(totalTasks, completedCount, progress);
                        }
                        if (isCompleted && uploadDialogShowing) {
                            host.getHufPalCore().dismissProgressDialog();
                            uploadDialogShowing = false;
                        }
                    }

                    @Override
                    public void onDownloadProgress(int totalTasks, int completedCount, double progress) {
                        pager.setCurrentItem(currentIndex, true);
                        popDownloadProgressDialog(totalTasks, completedCount, progress);
                    }

                    @Override
                    public void onDownloadProgressWithStatus(int totalTasks, int completedCount, double progress, boolean isCompleted) {
                        if (downloadDialogShowing){
                            popDownloadProgressDialog(totalTasks, completedCount, progress);
                        }
                        if (isCompleted && downloadDialogShowing) {
                            host.getHufPalCore().dismissProgressDialog();
                            downloadDialogShowing = false;
                        }
                    }
                });
            }
            Log.v(LOG_TAG, "setRelatedViewsToAdapter: addView = " + ctrlName.label);
            if (ctrlName == this.currentPage) {
                // The list position of currentPage, for example 1 when Home precedes it.
                this.currentIndex = pageList.indexOf(ctrlName);
            }
        }
        // Notified once all views are in place, so the pager sees the full list.
        this.pagerAdapter.notifyDataSetChanged();

        if (LayoutPage.About == this.currentPage) {
            this.pager.setOnPageChangeListener(this.pageListener);
        }

        // After a rotation the pager returns to the position saved before the rebuild, which may
        // be the side panel, not currentIndex. The listener's onPageSelected is called directly because
        // setting the item without animation is not relied on to report the selection.
        if (this.inConfigChange == false) {
            this.pager.setCurrentItem(this.currentIndex, false);
            this.pageListener.onPageSelected(this.currentIndex);
        } else {
            this.pager.setCurrentItem(this.pendingIndex, false);
            this.pageListener.onPageSelected(this.pendingIndex);
        }
        // A one-page list cannot swipe; otherwise setSwipeEnabled may still refuse while search is
        // shown.
        if (pageList.size() == 1) {
            this.setSwipeEnabled(false);
        } else {
            this.setSwipeEnabled(true);
        }
    }

    /**
     * A request to enable becomes a disable while the current browser's search layout is in any
     * state other than Dismiss. A request to disable always goes through.
     */
    public void setSwipeEnabled(boolean eventFlag) {
        if (eventFlag) { // try to enable swipe
            ContentBrowserView curView = this.getCurrentContentBrowserController();
            if (curView != null && curView.getSearchLayoutMode() != TopBarController.SearchState.Dismiss) {
                eventFlag = false;
            }
        }
        this.pager.setPagingEnabled(eventFlag);
    }

    /**
     * Same steps as the side panel's local-device handler: it logs the location event before
     * switching.
     */
    public void onMyDeviceSelected() {
        if (currentController != null && currentController instanceof ContentController) {
            sendGoToLocationEvent("Local", currentPage);
            ((ContentController) currentController).gotoLocalDevice();
            pager.setCurrentItem(currentIndex, true);
        }
    }

    /**
     * Checks sign-in first, and on success posts the switch to the cloud to the UI thread. A
     * failure with API_UNSUPPORTED shows a warning dialog. Any other failure stores a worker that
     * performs the same switch, for doPostSignInProcess to run, and then starts sign-in.
     */
    public void onCLCloudSelected() {
        cloudManager.checkSignedIn(true, new Callback() {
            @Override
            public void onFailure(Object result) {
                // A null failure argument falls through to the sign-in path.
                CloudException err = (CloudException)result;
                if (err != null && err.code == ErrorCode.API_UNSUPPORTED) {
                    DialogController dc = (DialogController) host.getJavaScriptInterface("HUFPALWIDGET");
                    if (dc != null) {
                        dc.showBlockDialog(R.string.Warning_cloud_api_deprecated);
                    }
                } else {
                    setPostSignInWorker(new Runnable() {
                        @Override
                        public void run() {
                            // The switch is posted to the UI thread because the worker runs on
                            // whatever thread calls doPostSignInProcess.
                            if (host != null) {
                                host.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (currentController != null && currentController instanceof ContentController) {
                                            sendGoToLocationEvent("Cloud", currentPage);
                                            ((ContentController) currentController).gotoCLCloud();
                                            pager.setCurrentItem(currentIndex, true);
                                        }
                                    }
                                });
                            }
                        }
                    });
                    cloudManager.signIn(host);
                }
            }

            @Override
            public void onSuccess(Object result) {
                if (host != null) {
                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (currentController != null && currentController instanceof ContentController) {
                                sendGoToLocationEvent("Cloud", currentPage);
                                ((ContentController) currentController).gotoCLCloud();
                                pager.setCurrentItem(currentIndex, true);
                            }
                        }
                    });
                }
            }
        });
    }

    public void onHomeMediaSelected() {
        if (currentController != null && currentController instanceof ContentController) {
            sendGoToLocationEvent("HomeMedia", currentPage);
            ((ContentController) currentController).gotoHomeMedia();
            pager.setCurrentItem(currentIndex, true);
        }
    }

    /**
     * Refreshes through the current ContentController and returns the pager to the page; unlike
     * the location handlers, it logs no analytics event.
     */
    public void onRefreshClicked() {
        if (currentController != null && currentController instanceof ContentController) {
            ((ContentController) currentController).doRefresh();
            pager.setCurrentItem(currentIndex, true);
        }
    }

    public void onAboutBtnClicked() {
        pushView(LayoutPage.About.label);
    }

    /**
     * Three tiers. If the pager is on the side panel, it scrolls back and consumes the press.
     * Otherwise a ContentController may cancel search mode and report whether it did. Failing
     * both, it returns false so the caller handles the press.
     */
    public boolean handleBackPressed() {
        // LayoutManager handles back action
        ArrayList<LayoutPage> pageList = pageListener.layoutManager.getPageList(pageListener.layoutManager.currentPage);
        // The bounds are checked because currentPosition starts at -1 and the list may have
        // changed since the position was recorded.
        boolean isSidePanelPage = (pageList.size() > pageListener.currentPosition)
                && (pageListener.currentPosition >= 0)
                && (pageList.get(pageListener.currentPosition) == LayoutPage.SidePanel);
        if (isSidePanelPage) {
            pager.setCurrentItem(currentIndex, true);
            return true;
        }

        // Content controller handles back action
        Page currentController = getCurrentController();
        if (currentController != null && currentController instanceof ContentController) {
            return ((ContentController) currentController).cancelSearchMode();
        }

        // Core takes care of back action
        return false;
    }

    /**
     * Stored for later setDomVisibility calls; it does not touch the current page.
     */
    @JavascriptInterface
    public void setAddMode(boolean value) {
        addMode = value;
    }

    /**
     * Does nothing for a null page; otherwise logs the target location and page label as one
     * analytics event.
     */
    static void sendGoToLocationEvent(String location, LayoutPage page) {
        if (page == null) {
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Target", location);
        params.put("Page", page.label);
        FlurryAnalytics.logEvent("[SidePanel]GoToLocation", params);
    }

    /**
     * The getters and setters below only store and return values; some getters also log the value
     * read.
     */
    public int getLastPhotoPlaybackIndex() {
        return lastPhotoPlaybackIndex;
    }

    public void setLastPhotoPlaybackIndex(int lastPhotoPlaybackIndex) {
        this.lastPhotoPlaybackIndex = lastPhotoPlaybackIndex;
    }

    public int getLastPhotoFolderIndex() {
        Log.i(LOG_TAG, "LayoutManager getLastPhotoFolderIndex: " + this.lastPhotoFolderIndex);
        return lastPhotoFolderIndex;
    }

    public void setLastPhotoFolderIndex(int lastPhotoFolderIndex) {
        this.lastPhotoFolderIndex = lastPhotoFolderIndex;
    }

    public int getLastSongPlaybackIndex() {
        Log.i(LOG_TAG, "LayoutManager getLastSongPlaybackIndex: " + lastSongPlaybackIndex);
        return lastSongPlaybackIndex;
    }

    public void setLastSongPlaybackIndex(int lastSongPlaybackIndex) {
        this.lastSongPlaybackIndex = lastSongPlaybackIndex;
    }

    public int getLastSongPlayedIndexByAlbumOrArtist() {
        Log.i(LOG_TAG, "LayoutManager getLastSongPlaybackIndex by album or artist: " + lastSongPlayedIndexByAlbumOrArtist);
        return lastSongPlayedIndexByAlbumOrArtist;
    }

    public void setLastSongPlayedIndexByAlbumOrArtist(int lastSongPlayedIndexByAlbumOrArtist) {
        this.lastSongPlayedIndexByAlbumOrArtist = lastSongPlayedIndexByAlbumOrArtist;
    }

    public int getLastMusicFolderIndex() {
        Log.i(LOG_TAG, "LayoutManager getLastMusicFolderIndex: " + lastMusicFolderIndex);
        return lastMusicFolderIndex;
    }

    public void setLastMusicFolderIndex(int lastMusicFolderIndex) {
        this.lastMusicFolderIndex = lastMusicFolderIndex;
    }

    public int getLastVideoPlaybackIndex() {
        Log.i(LOG_TAG, "mLastVideoPlaybackIndex: " + this.lastVideoPlaybackIndex);
        return lastVideoPlaybackIndex;
    }

    public void setLastVideoPlaybackIndex(int lastVideoPlaybackIndex) {
        Log.i(LOG_TAG, "set mLastVideoPlaybackIndex: " + lastVideoPlaybackIndex);
        this.lastVideoPlaybackIndex = lastVideoPlaybackIndex;
    }

    public int getLastVideoFolderIndex() {
        Log.i(LOG_TAG, "LayoutManager getLastVideoFolderIndex: " + this.lastVideoFolderIndex);
        return lastVideoFolderIndex;
    }

    public void setLastVideoFolderIndex(int lastVideoFolderIndex) {
        this.lastVideoFolderIndex = lastVideoFolderIndex;
    }

    /**
     * Records the selected position so other code can tell whether Home or the side panel is
     * showing, and reloads Home's background if its view lost it. Its layoutManager field is the
     * enclosing instance.
     */
    public final class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        LayoutManager layoutManager = null;
        int currentPosition = -1;

        public PageChangeListener(LayoutManager manager) {
            this.layoutManager = manager;
        }

        @Override
        public final void onPageSelected(int position) {
            // Recorded first because isHomePage reads it.
            currentPosition = position;

            // Home's tab bar highlight is reset when Home is selected, or when the position cannot
            // be matched to the list.
            if (isHomePage()) {
                resetTabbarHighlight();
            }
            // Home's background is checked on every selection, whichever page was selected.
            loadPageBackground(LayoutPage.Home);
        }

        private void loadPageBackground(LayoutPage layoutPage) {
            // check background is empty or not
            if (this.isBackgroundEmpty(layoutPage)) {
                LayoutManager.this.activateLoadBg(layoutPage);
            }
        }

        /**
         * True when the page has no cached view, its view has no PageBodyBG child, or that child
         * has no background. An uncached Home therefore also triggers activateLoadBg.
         */
        private boolean isBackgroundEmpty(LayoutPage q) {
            View tmpView = viewCache.get(q);
            View pageBodyBG = (tmpView != null) ?
                    tmpView.findViewById(R.id.PageBodyBG) : null;

            return (pageBodyBG == null) || ((pageBodyBG != null) && (pageBodyBG.getBackground() == null));
        }

        @Override
        public final void onPageScrollStateChanged(int state) {
            // State 0 is ViewPager's idle state. When a swipe settles on Home and the adapter
            // holds more than one page, the pager is moved to position 0.
            if (state == 0) {
                if (this.isHomePage() && this.layoutManager.pagerAdapter.mViews.size() > 1 && this.isHomePage()) {
                    this.layoutManager.scrollBackToHome();
                }
            }
        }

        /**
         * A position outside the list, including the initial -1, counts as Home.
         */
        private boolean isHomePage() {
            ArrayList<LayoutPage> pageList = layoutManager.getPageList(layoutManager.currentPage);
            if (pageList.size() > this.currentPosition && this.currentPosition >= 0) {
                return pageList.get(this.currentPosition) == LayoutPage.Home;
            }
            return true;
        }

        /**
         * Only a HomeController current page is reset; for other controllers nothing happens.
         */
        private void resetTabbarHighlight() {
            Page controller = this.layoutManager.getCurrentController();
            if (controller != null && controller instanceof HomeController) {
                ((HomeController)controller).resetTabbarHightlight();
            }
        }
    }

    /**
     * An incoming page to the right stays in place and fades in, while the current page slides out
     * normally. Each page's translation cancels the pager's own sliding.
     */
    public final class PageTransformer implements ViewPager.PageTransformer {
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public final void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            // The check compares against the cached side panel view, and inflateView inflates one
            // if none is cached. The panel is narrower than the pager, so its position is remapped
            // to make a fully shown panel 0. In landscape defaultPosition is 1 - 0.65 = 0.35 and
            // position becomes (position - 0.35) / 0.65: 0.35 maps to 0, 1 stays 1, and 0 maps to
            // about -0.54. Portrait uses 0.15 and 0.85.
            if (view == inflateView(LayoutPage.SidePanel)) {
                float defaultWidth = 1.0f;
                float sidePanelWidth = (orientation == Configuration.ORIENTATION_LANDSCAPE)?SIDE_PANEL_WIDTH_LAND_MODE:SIDE_PANEL_WIDTH_PORT_MODE;
                float defaultPosition = defaultWidth - (sidePanelWidth / defaultWidth);
                position = (position - defaultPosition) / (defaultWidth - defaultPosition);
            }
            // At or beyond one page to the left the page stays opaque, and its translation is left
            // as last set.
            if (position <= -1.0f) {
                view.setAlpha(1);
            } else if (position <= 0.0f) {
                view.setAlpha(1);
                view.setTranslationX(0);
            } else if (position < 1.0f) {
                // For example, position 0.5 gives alpha 0.75 and a shift of minus half the width,
                // which cancels the pager's own half-page offset.
                view.setAlpha(1 - (0.5f * position));
                view.setTranslationX(pageWidth * -position);
            } else {
                // A page a full width or more to the right is fully transparent.
                view.setAlpha(0);
            }
        }
    }
}
