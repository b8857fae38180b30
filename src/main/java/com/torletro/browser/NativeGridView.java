/*
 * Shows a browsable grid of media items (mainly photos) inside the host activity, fed item by item
 * from JSON strings. The constructor inflates a container, attaches it to the parent's root layout
 * and binds a PhotoGridAdapter, so it must run before any static method here is used. A reload
 * sets the total count and resets paging. Each finished batch passed to addData advances a small
 * load state machine, which asks itemCallback.loadRange for the next index range, filling the
 * visible rows first when a scroll position was saved. Check state lives in the adapter's
 * checkedPositions under its listLock, and header buttons forward clicks to script functions
 * through HufHost.callJSFunction.
 */
package com.torletro.browser;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.data.MediaItem;
import com.torletro.data.MediaLayout;
import com.torletro.mediasource.MediaSource;
import com.torletro.huf4android.DisplayUtils;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.PlaylistReorderActivity;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.util.BitmapRef;
import com.torletro.widget.DialogController;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeGridView implements BrowserView {
    /**
     * True only while the header is in "PhotoPlaylistDetail" mode; setHeaderButton resets it on
     * every call and isLastItem reads it.
     */
    protected static boolean isDetailMode;
    /**
     * Set when the reorder button starts the reorder screen and cleared once launchReorderActivity
     * has actually started it.
     */
    protected static boolean shouldRefresh = false;
    /**
     * Read by launchReorderActivity: while false with items present, a blocking dialog is shown
     * instead of opening the reorder screen.
     */
    protected static boolean isDialogShowing;
    private static final String TAG = "n";
    GridView gridView;
    private static ViewGroup container;
    private ViewGroup parentView = null;
    private CheckedListener callback = null;
    private CaptionType captionType = BrowserView.CaptionType.Unknown;
    private boolean isLoaded = false;
    boolean hasPlaylistHeader = false;
    private boolean isLoading = false;
    static HufHost hufHost;
    /**
     * Lock for addData's index assignment and item update; each finished batch calls notifyAll on
     * it so threads waiting on this monitor wake up.
     */
    private Object dataLock = new Object();
    /**
     * Next sequential item index and the lower edge of the contiguous loaded range; it can jump to
     * visibleLast + 1 once the visible window is filled.
     */
    private int loadedCount = 0;
    /**
     * Passed to BrowserItemStyle.getMaxWidth in updateColumns, so it decides the column width as
     * well as the adapter's browse mode.
     */
    private String currentFilter = "photo_folder";
    private int orientation = 0;
    private boolean pendingScroll = false;
    /**
     * Saved scroll targets restored by onUnused; while both are non-zero, the first finished batch
     * moves the state machine to PRELOADING instead of LOADED.
     */
    int savedFirstPosition = 0;
    int savedFolderIndex = 0;
    private static RelativeLayout addButtonLayout;
    /**
     * Static item count set by onUnused; addData compares loadedCount against it, and
     * launchReorderActivity and isLastItem read it without an instance.
     */
    private static int totalCount;
    
    /**
     * Static so the static helpers can reach it; each new NativeGridView replaces it.
     */
    static PhotoGridAdapter adapter;
    /**
     * Shared by the add button and the reorder button, so the view id decides the action: the
     * reorder image opens the reorder screen, anything else asks the script side to add new local
     * content.
     */
    private View.OnClickListener addPhotoClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            if (view.getId() == R.id.photoPlaylistViewReorderBtnImage) {
                shouldRefresh = true;
                launchReorderActivity();
                return;
            }
            try {
                Log.d(TAG, "[NativeGridView] AddPhoto click");
                String args[] = new String[1];
                args[0] = "addNewContentLocal";
                HufHost.callJSFunction(hufHost, "huf.PhotoBrowserController.viewBySelected", args);
            }
            catch (Exception e) {
                Log.e(TAG, "[NativeGridView] AddPhoto click ERROR!!!" + e.getMessage());
            }
        }
    };
    
    private View.OnClickListener createPlaylistClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            try {
                Log.d(TAG, "[NativeGridView] CreatePhotoPlaylist click");
                HufHost.callJSFunction(hufHost, "huf.PhotoBrowserController.createPlaylistBtnClicked", null);
            }
            catch (Exception e) {
                Log.e(TAG, "[NativeGridView] CreatePhotoPlaylist click ERROR!!!" + e.getMessage());
            }
        }
    };
    private final BrowserPresenter.Listener itemCallback;
    /**
     * Holds the integer states of the paging machine in addData: IDLE after reload, PRELOADING
     * while the visible window is being fetched, LOADING_MORE while the gap before it is filled,
     * LOADED for plain sequential paging.
     */
    public static final class LoadState {
        
        protected LoadState() {
            
        }
        
        public static final int IDLE            = 1;
        public static final int PRELOADING      = 2;
        public static final int LOADING_MORE    = 3;
        public static final int LOADED          = 4;
        
        private static final int STATES[] = {IDLE, PRELOADING, LOADING_MORE, LOADED};
    }
    private int loadState = LoadState.IDLE;
    public static ArrayList<MediaItem> selectedItems = new ArrayList<MediaItem>();
    /**
     * Batch size for sequential loadRange requests and the largest gap filled in one LOADING_MORE
     * step.
     */
    static int preloadCount = 100;
    /**
     * Window of grid positions visible when preloading began; items fetched for it are numbered
     * from nextIndex instead of loadedCount.
     */
    private int visibleFirst = -1;
    private int visibleLast = -1;
    private int nextIndex = -1;
    
    /**
     * Set by reload from the current filter and consumed by onUnused, which then restores
     * savedFirstPosition or savedFolderIndex instead of just refreshing the adapter.
     */
    private boolean needScrollToFile = false;
    private boolean needScrollToFolder = false;

    
    /**
     * Builds the view tree once and replaces every child of the parent's root layout with it. The
     * adapter is created before setHeaderButton("None") so that call can reset the adapter's
     * folderMode. Because hufHost, container, adapter and addButtonLayout are static, constructing
     * a second instance redirects all static helpers to the new views.
     */
    public NativeGridView(HufHost hufHost,  ViewGroup parentView, BrowserPresenter.Listener itemCallback) {
        orientation = hufHost.getResources().getConfiguration().orientation;
        this.itemCallback = itemCallback;
        this.hufHost = hufHost;
        this.parentView = parentView;
        LayoutInflater layoutInflater = (LayoutInflater) hufHost.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        container = (ViewGroup) layoutInflater.inflate(R.layout.gridview_container, null, false);
        gridView = (GridView) container.findViewById(R.id.grid_view);
        addButtonLayout = (RelativeLayout) container.findViewById(R.id.photoPlaylistViewAddBtn);
        adapter = new PhotoGridAdapter(hufHost, gridView);
        setHeaderButton("None");
        RelativeLayout rootLayout = (RelativeLayout) this.parentView.findViewById(R.id.gl_root_view_layout);
        rootLayout.removeAllViews();
        rootLayout.addView(container, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        gridView.setAdapter(adapter);
    }

    @Override
    public final void setParentView(ViewGroup parentView) {
        this.parentView = parentView;
    }

    @Override
    public final void start() {
        Log.i(TAG, "start");
    }
    @Override
    public final void destroy() {
        adapter.shutdown();
    }

    @Override
    public final void preConfigChanged() {
        // Detaches the container before a configuration change; postConfigChanged re-attaches the
        // same container, so these two calls are meant to be paired.
        RelativeLayout rootLayout = (RelativeLayout) parentView.findViewById(R.id.gl_root_view_layout);
        rootLayout.removeAllViews();
    }
    @Override
    public final void postConfigChanged() {
        RelativeLayout rootLayout = (RelativeLayout) parentView.findViewById(R.id.gl_root_view_layout);
        rootLayout.removeAllViews();
        rootLayout.addView(container, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Looked up again and the column count recomputed because the orientation, and with it the
        // span count, may have changed.
        gridView = (GridView) container.findViewById(R.id.grid_view);
        orientation = hufHost.getResources().getConfiguration().orientation;
        updateColumns();
        adapter.notifyDataSetChanged();
    }
    
    @Override
    public final void toggleView(boolean isActive) {
        // Hides both the grid container and the parent view; INVISIBLE keeps their layout space,
        // unlike GONE.
        if (container == null)
            return;
        Log.i(TAG, "toggleView: " + isActive);
        container.setVisibility(isActive ? View.VISIBLE : View.INVISIBLE);
        parentView.setVisibility(isActive ? View.VISIBLE : View.INVISIBLE);
    }
    @Override
    public final void setMode(BrowserPresenter.Mode mode) {
        Log.i(TAG, "setMode " + mode);
        if(mode != BrowserPresenter.Mode.Add)
        {
            hufHost.clearCheckedFilePath();
        }
        PhotoGridAdapter gridAdapter = adapter;
        boolean editing = mode == BrowserPresenter.Mode.Edit || mode == BrowserPresenter.Mode.Add;
        synchronized (gridAdapter.listLock) {
            Log.i(PhotoGridAdapter.TAG, "toggleCheckbox");
            gridAdapter.editMode = editing;
            if (!editing) {
                gridAdapter.checkedPositions.clear();
            }
            gridAdapter.notifyDataSetChanged();
        }
        adapter.viewMode = mode;
    }
    @Override
    public final void setItemClickListener(ItemClickListener listener) {
        Log.i(TAG, "setOnClickListener");
        adapter.itemListener = listener;
    }
    @Override
    public final void setCheckedListener(CheckedListener listener) {
        callback = listener;
    }
    @Override
    public final void setDataListener(DataListener listener) {
    }
    
    @Override
    public final void setCheckable(boolean isCheckable) {
        
    }
    
    @Override
    public final void setType(String filter) {
        currentFilter = filter;
        adapter.browseMode = filter;
        updateColumns();
    }
    
    /**
     * Sets the text of a child TextView and quietly does nothing if the view or the child is
     * missing.
     */
    private static void setTextIfFound(final View view, final int id, final String value) {
        if (view == null) return;
        TextView text = (TextView) view.findViewById(id);
        if (text == null) return;
        text.setText(value);
    }
    
    /**
     * With items present, the reorder screen opens only when isDialogShowing is already true; the
     * dialog is hidden first. Otherwise the blocking "preparing" dialog is shown and the method
     * returns. With no items it opens at once. The current items are copied (ArrayList.clone
     * copies the list, not the items) into selectedItems, which reorderPlaylist later reads, and
     * the activity starts with request code 108.
     */
    protected static void launchReorderActivity() {
        if (totalCount != 0) {
            if (!isDialogShowing) {
                // media files are still being prepared: show a blocking dialog and wait
                if (hufHost != null) {
                    DialogController viewController = (DialogController) hufHost.getJavaScriptInterface("HUFPALWIDGET");
                    if (viewController != null)
                        viewController.showBlockDialogWithoutBtn(R.string.Preparing_media_files);
                }
                return;
            }
            else {
                DialogController viewController = (DialogController) hufHost.getJavaScriptInterface("HUFPALWIDGET");
                viewController.hideDialog();
            }
        }
        selectedItems = (ArrayList<MediaItem>) adapter.items.clone();
        Intent intent = new Intent(hufHost, PlaylistReorderActivity.class);
        intent.putExtra("playlistType", "photoPlaylist");
        hufHost.startActivityForResult(intent, 108);
        shouldRefresh = false;
    }
    
    /**
     * Toggles the add-button container and its image and text children together so they never show
     * partly.
     */
    private static void setAddButtonVisible(final boolean visible){
        
        if(visible) {
            addButtonLayout.findViewById(R.id.photoPlaylistViewAddBtn).setVisibility(View.VISIBLE);
            addButtonLayout.findViewById(R.id.photoPlaylistViewAddBtnImage).setVisibility(View.VISIBLE);
            addButtonLayout.findViewById(R.id.photoPlaylistViewAddBtnText).setVisibility(View.VISIBLE);
            }
        else {
            addButtonLayout.findViewById(R.id.photoPlaylistViewAddBtn).setVisibility(View.GONE);
            addButtonLayout.findViewById(R.id.photoPlaylistViewAddBtnImage).setVisibility(View.GONE);
            addButtonLayout.findViewById(R.id.photoPlaylistViewAddBtnText).setVisibility(View.GONE);
            }
    }
    
    /**
     * Only true in playlist-detail mode, for the last position: with totalCount 12 that is
     * position 11.
     */
    public static boolean isLastItem(int position) {
        if (position == (totalCount - 1) && isDetailMode)
            return true;
        return false;
    }    

    @Override
    public final void setHeaderButton(String buttonType) {
        Log.d(TAG, "[NativeGridView] setHeaderButton, buttonType = " + buttonType);
        ImageView addBtnImg = (ImageView) addButtonLayout.findViewById(R.id.photoPlaylistViewAddBtnImage);
        ViewGroup addBtnGroup = (ViewGroup) addButtonLayout.findViewById(R.id.photoPlaylistViewAddBtn);
        ImageView reorderBtnImg = (ImageView) addButtonLayout.findViewById(R.id.photoPlaylistViewReorderBtnImage);
        addButtonLayout.findViewById(R.id.photoPlaylistViewReorderBtnImage).setVisibility(View.GONE);
        isDetailMode = false;
        
        if (buttonType.compareTo("PhotoPlaylist") == 0) {
            addBtnImg.setOnClickListener(createPlaylistClickListener);
            addBtnGroup.setOnClickListener(createPlaylistClickListener);
            setTextIfFound(addButtonLayout, R.id.photoPlaylistViewAddBtnText, hufHost.getString(R.string.new_playlist));
            hasPlaylistHeader = true;
            if(adapter != null)
                adapter.folderMode = true;
        }
        else if (buttonType.compareTo("PhotoPlaylistDetail") == 0) {
            isDetailMode = true;
            addBtnImg.setOnClickListener(addPhotoClickListener);
            addBtnGroup.setOnClickListener(addPhotoClickListener);
            setTextIfFound(addButtonLayout, R.id.photoPlaylistViewAddBtnText, hufHost.getString(R.string.add_photos));
            addButtonLayout.findViewById(R.id.photoPlaylistViewReorderBtnImage).setVisibility(View.VISIBLE);
            reorderBtnImg.setOnClickListener(addPhotoClickListener);
            hasPlaylistHeader = true;
            if(adapter != null) {
                adapter.folderMode = false;
            }
        }
        else if (buttonType.compareTo("NoneInPlaylist") == 0) {
            setTextIfFound(addButtonLayout, R.id.photoPlaylistViewAddBtnText, hufHost.getString(R.string.None));
            hasPlaylistHeader = false;
            if(adapter != null)
                adapter.folderMode = true;
        }
        else {
            setTextIfFound(addButtonLayout, R.id.photoPlaylistViewAddBtnText, hufHost.getString(R.string.None));
            hasPlaylistHeader = false;
            try {
                if(adapter != null) {
                    adapter.folderMode = false;
                }
            }
            catch (Exception e) {
                Log.i(TAG, "[NativeGridView] setHeaderButton setIsPlaylist fail!" + e.getMessage());
            }
        }
        
        // The add button is shown only for a playlist header while the current content browser
        // reads from the local media source; a missing controller or any exception hides it.
        try {
            if (hasPlaylistHeader && hufHost.getLayoutManager().getCurrentContentBrowserController() != null &&
                hufHost.getLayoutManager().getCurrentContentBrowserController().getMediaSource() == MediaSource.Local) {
                setAddButtonVisible(true);
            }
            else {
                setAddButtonVisible(false);
            }
        }
        catch (Exception e) {
            setAddButtonVisible(false);
            Log.e(TAG, "[NativeGridView] Add PlaylistViewAddBtn ERROR!!!" + e.getMessage());
        }
    }
    
    /**
     * Converts the screen width to dp and counts how many columns of the filter's maximum width
     * fit. Example: 1280 dp wide with a 160 dp maximum gives 8 columns. If the orientation's span
     * count is 4, the grid switches to AUTO_FIT with 160 dp columns. If the count is at most the
     * span count, exactly the span count is used.
     */
    private void updateColumns() {
        Display display = hufHost.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int width_dp = DisplayUtils.dpFromPixal(hufHost, width);
        int spanCount = BrowserItemStyle.getSpanCount(hufHost.getResources().getConfiguration().orientation);
        int possibleColumns = (int) (width_dp / BrowserItemStyle.getMaxWidth(currentFilter));
        if (possibleColumns <= spanCount) {
            gridView.setNumColumns(spanCount);
        }
        else {
            gridView.setColumnWidth(DisplayUtils.pixalFromDp(hufHost, BrowserItemStyle.getMaxWidth(currentFilter)));
            gridView.setNumColumns(GridView.AUTO_FIT);
        }
    }    

    @Override
    public final void setCaptionType(CaptionType type) {
        Log.v(TAG, "setCaptionType " + type);
        captionType = type;
    }
    
    /**
     * The three helpers below return a fallback (null, 0, false) when the key is missing or its
     * value can't be converted, so one bad field never aborts parsing the item.
     */
    private static String getStringOrNull(final JSONObject obj, final String key) {
        try {
            return obj.getString(key);
        }
        catch (JSONException e) {
            return null;
        }
    }

    private static int getIntOrZero(final JSONObject obj, final String key) {
        try {
            return obj.getInt(key);
        }
        catch (JSONException e) {
            return 0;
        }
    }

    private static boolean getBooleanOrFalse(final JSONObject obj, final String key) {
        try {
            return obj.getBoolean(key);
        }
        catch (JSONException e) {
            return false;
        }
    }

    @Override
    public final void addData(final boolean isLoadFinish, final int state, final String info) {
        isLoading = !isLoadFinish;
        synchronized (dataLock) {
            int i = -1;
            // Items fetched for the visible window in PRELOADING are numbered from nextIndex (the
            // first visible position). In every other state they are appended at loadedCount,
            // which keeps the loaded prefix contiguous.
            if (loadState == LoadState.IDLE || loadState == LoadState.LOADING_MORE || loadState == LoadState.LOADED) {
                i = loadedCount++;
            }
            else {
                i = nextIndex++;
            }
            
            final MediaLayout.LayoutRegistry layouts = MediaLayout.LayoutRegistry.getInstance();
            final MediaItem item = new MediaItem(i);
            
            try {
                final JSONObject obj = new JSONObject(info);
                item.filePath = getStringOrNull(obj, "filePath");
                item.id = i;
                item.bucket = getStringOrNull(obj, "itemId");
                if (getBooleanOrFalse(obj, "isTranscodingByPDVDDMS")) {
                    item.selected = true;
                }
                item.orientation = getIntOrZero(obj, "estimatedSize");
                item.thumbnailPath = getStringOrNull(obj, "thumbPath");
                item.layoutSpec = layouts.findLayout(getStringOrNull(obj, "type"));
                item.caption = "";
                item.state = state;
                item.rotation = getIntOrZero(obj, "orientation");
                if (captionType == CaptionType.Artist) item.caption = getStringOrNull(obj, "artist");
                else if (captionType == CaptionType.Album) item.caption = getStringOrNull(obj, "album");
                else item.caption =  getStringOrNull(obj, "title");
                // A missing type becomes "unknown". checked is true only for "photo_file" items,
                // and setChecked uses it to decide which items can be ticked while browsing by
                // folder.
                item.tag = getStringOrNull(obj, "type") == null ? "unknown" : getStringOrNull(obj, "type");
                item.checked = (item.tag != null && item.tag.equals("photo_file"));
            }
            catch (JSONException e) {
                Log.w(TAG, "addData but failed: " + e.getMessage());
            }
            if (isLoadFinish) {
                Log.i(TAG, "onGetDataPreLoadSync addData: notifyAll");
                dataLock.notifyAll();
            }
            adapter.updateItem(item);
        }
        isLoaded = isLoadFinish;
        if(isLoaded) {
            // Once every item has been appended the adapter is told it is refreshing. The redraw
            // is skipped while the adapter reports scrolling.
            if (loadedCount == totalCount) {
                adapter.setRefreshing(true);
                pendingScroll = true;
            }
            else {
                adapter.setRefreshing(false);
            }
            if (pendingScroll) {
                pendingScroll = false;
            }
            
            if (adapter.scrolling == false)
                adapter.notifyDataSetChanged();
        }
        
        // Only a finished batch advances the state. From IDLE it goes straight to LOADED unless
        // both saved positions are non-zero. From PRELOADING or LOADING_MORE it stays in
        // LOADING_MORE while the gap below the visible window remains. Once the gap is closed,
        // loadedCount jumps past the window and the state becomes LOADED.
        if (isLoadFinish) {
            // advance the load state machine
            if (loadState == LoadState.IDLE) {
                if (savedFirstPosition == 0 || savedFolderIndex == 0) {
                    loadState = LoadState.LOADED;
                }
                else {
                    loadState = LoadState.PRELOADING;
                }
            }
            else if (loadState == LoadState.PRELOADING) {
                if (visibleFirst - loadedCount > 0) {
                    loadState = LoadState.LOADING_MORE;
                }
                else {
                    loadedCount = visibleLast + 1;
                    loadState = LoadState.LOADED;
                }
            }
            else if (loadState == LoadState.LOADING_MORE) {
                if (visibleFirst - loadedCount > 0) {
                    loadState = LoadState.LOADING_MORE;
                }
                else {
                    loadedCount = visibleLast + 1;
                    loadState = LoadState.LOADED;
                }
            }
            else if (loadState == LoadState.LOADED) {
                loadState = LoadState.LOADED;
            }
            
            
            // request the next range of items for the new state
            if (loadState == LoadState.PRELOADING) {
                // Runs on the UI thread because it reads the grid's visible positions. The window
                // is clamped to start at loadedCount. An empty window (first after last) falls
                // back to sequential paging. Example: loadedCount 100 and visible 240..259 request
                // loadRange(240, 259), and those items take indices from 240 on.
                hufHost.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                            visibleFirst = gridView.getFirstVisiblePosition();
                            visibleLast = gridView.getLastVisiblePosition();
                            nextIndex = gridView.getFirstVisiblePosition();

                            if (visibleFirst < loadedCount) {
                                visibleFirst = loadedCount;
                                nextIndex = loadedCount;
                            }
                            
                            if (visibleFirst > visibleLast) {
                                loadState = LoadState.LOADED;
                                int start = loadedCount;
                                int end = loadedCount + preloadCount;
                                itemCallback.loadRange(start, end);
                            }
                            else {
                                itemCallback.loadRange(visibleFirst, visibleLast);
                            }
                    }
                });
            }
            else if (loadState == LoadState.LOADING_MORE) {
                // Fills the gap between loadedCount and visibleFirst in steps of at most
                // preloadCount. Example: loadedCount 100 and visibleFirst 240 request 100..200,
                // then 200..240. The next finished batch then sees no gap, sets loadedCount to
                // visibleLast + 1 and moves to LOADED.
                int start = -1;
                int end = -1;
                
                if ((visibleFirst - loadedCount) > preloadCount) {
                    start = loadedCount;
                    end = loadedCount + preloadCount;
                }
                else {
                    start = loadedCount;
                    end = visibleFirst;
                }
                itemCallback.loadRange(start, end);
            }
            else if (loadState == LoadState.LOADED) {
                int start = loadedCount;
                int end = loadedCount + preloadCount;
                itemCallback.loadRange(start, end);
            }

         }
    }

    @Override
    public final void replaceData(final int position, final String url, final String category, final String callId) {
        if(url != null && url.length() > 0)
            adapter.replaceAlbumArt(position, url);
    }
    
    @Override
    public final void setChecked(int position, boolean isChecked) {
        PhotoGridAdapter gridAdapter = adapter;
        boolean changed = false;
        synchronized (gridAdapter.listLock) {
            Log.d(PhotoGridAdapter.TAG, "setCheckedData " + position);
            String filePath = "";
            boolean checkable = true;
            try {
                if (gridAdapter.items == null || gridAdapter.items.get(position) == null) {
                    checkable = false;
                }
                else if ("photo_browseByFolder".equals(gridAdapter.browseMode) && !gridAdapter.items.get(position).checked) {
                    // when browsing by folder only photo files can be checked
                    checkable = false;
                }
                else {
                    filePath = gridAdapter.items.get(position).filePath;
                }
            }
            catch (Throwable e) {
                Log.e(PhotoGridAdapter.TAG, "NativeGridView: Error, get file path of checked item Exception");
            }
            if (checkable) {
                if (isChecked) {
                    // Duplicates are skipped so a position appears at most once in
                    // checkedPositions.
                    if (gridAdapter.checkedPositions.indexOf(Integer.valueOf(position)) == -1) {
                        gridAdapter.checkedPositions.add(Integer.valueOf(position));
                    }
                    if (!TextUtils.isEmpty(filePath)) {
                        gridAdapter.host.addCheckedFilePath(filePath);
                    }
                }
                else {
                    // indexOf boxes the int and finds the entry by value, while remove(int) then
                    // deletes by list index; calling remove(position) directly would delete the
                    // wrong entry.
                    int index = gridAdapter.checkedPositions.indexOf(position);
                    if (index != -1) {
                        gridAdapter.checkedPositions.remove(index);
                    }
                    if (!TextUtils.isEmpty(filePath)) {
                        gridAdapter.host.removeCheckedFilePath(filePath);
                    }
                }
                changed = true;
            }
        }
        if (changed) {
            gridAdapter.notifyDataSetChanged();
        }
        // The listener gets false when the checked count equals the adapter's currentPosition and
        // true otherwise, together with the count.
        int count = adapter.checkedPositions == null ? 0 : adapter.checkedPositions.size();
        if(count == adapter.currentPosition)
        {
            callback.onChecked(false, count);
        }
        else
        {
            callback.onChecked(true, count);
        }
    }
    @Override
    public final ArrayList<MediaItem> getCheckedData() {
        PhotoGridAdapter gridAdapter = adapter;
        ArrayList<MediaItem> list = new ArrayList<MediaItem>();
        for (Integer checkedPosition : gridAdapter.checkedPositions) {
            int index = checkedPosition;
            list.add(gridAdapter.items.get(index));
        }
        return list;
    }
    
    @Override
    public final boolean isChecked(int location) {
        return adapter.checkedPositions.indexOf(Integer.valueOf(location)) != -1;
    }
    
    @Override
    public final void reload(int totalCount, boolean immediate) {
        Log.v(TAG, "reload: " + totalCount + ", " + immediate);
        Log.i(TAG, "resetData");
        adapter.reset();
        loadedCount = 0;
        loadState = LoadState.IDLE;
        if (currentFilter != null && currentFilter.contentEquals("photo_folder")) {
            needScrollToFolder = true;
        }
        else if (currentFilter != null && 
                (currentFilter.contentEquals("photo_file") || 
                 currentFilter.contentEquals("photo_dms_file"))) {
            needScrollToFile = true;
        }
        onUnused(totalCount);

        Log.i(TAG, "onItemCountChanged");
        if (totalCount == 0) {
            isLoaded = true;
        }
        else {
            isLoaded = false;
        }
        if(itemCallback != null) itemCallback.onItemCountChanged();
    }
    
    @Override
    public final void onUnused(int count) {
        if(count == 0)
            pendingScroll = true;
        totalCount = count;
        adapter.setCount(totalCount);
        
        if (needScrollToFile) {
            hufHost.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    gridView.setSelection(savedFirstPosition);
                    savedFirstPosition = 0;
                }
            });
            needScrollToFile = false;
        }
        else if (needScrollToFolder) {
            Log.i(TAG, "need scroll to saved folder index");
            hufHost.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    gridView.setSelection(savedFolderIndex);
                    savedFolderIndex = 0;
                }
            });
            needScrollToFolder = false;
        }
        else {
            adapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public final boolean isStopped()
    {
        // Always reports stopped regardless of loading state.
        return true;
    }
    
    public static void setSelectable(boolean enabled) {
        adapter.hideDescription = enabled;
    }
    
    /**
     * Scales the bitmap so its height becomes half the display's shorter side, keeping the aspect
     * ratio. Example: a 1080 x 1920 display gives 540, so an 800 x 1080 bitmap is scaled by 0.5 to
     * 400 x 540. It relies on the static container and hufHost that the constructor sets.
     */
    public static void setBackgroundBitmap(BitmapRef ref) {
        ImageView bgImage = (ImageView)container.findViewById(R.id.bgImage);
        Display display = hufHost.getWindowManager().getDefaultDisplay();
        @SuppressWarnings("deprecation")
        int displayWidth = display.getWidth();
        @SuppressWarnings("deprecation")
        int displayHeight = display.getHeight();
        int oldSize = displayWidth <= displayHeight ? displayWidth: displayHeight;
        int newSize = oldSize / 2; // scale to half of the shorter display side
        Bitmap source = ref.acquire();
        int w = source.getWidth();
        int h = source.getHeight();
        Matrix matrix = new Matrix();
        float scale = ((float) newSize) / h;
        matrix.postScale(scale, scale);
        bgImage.setImageBitmap(Bitmap.createBitmap(source, 0, 0, w, h, matrix, true));
    }
    
    /**
     * Only index -1 acts: each item of the selectedItems snapshot taken by launchReorderActivity
     * is sent in list order. The second argument is "true" only for the last one, so three items
     * send false, false, true. Every call returns true.
     */
    public static boolean reorderPlaylist(int index) {
        if (index == -1) {
            for (int i = 0; i < selectedItems.size(); i++) {
                String[] args = new String[2];
                args[0] = String.valueOf(selectedItems.get(i).id);
                args[1] = "false";
                if (i == selectedItems.size()-1) args[1] = "true";
                HufHost.callJSFunction(hufHost, "huf.PhotoBrowserController.reorderPlayListItem", args);
            }
        }
        return true;
    }
}
