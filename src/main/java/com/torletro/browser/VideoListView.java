/*
 * Shows video items in a ListView backed by a VideoListAdapter, with a header strip whose add and
 * reorder buttons change with the browse mode. Items arrive as JSON strings: onUnused or reload
 * first sets the expected total and clears the adapter, then addData appends each item in arrival
 * order. Once the last item is in, addData marks the adapter complete and may start a native ad
 * load. The host, adapter, header and item total are static, so each new instance replaces them
 * and the static reorder methods act on the latest instance. Reordering snapshots the adapter
 * items into playlistItems and opens PlaylistReorderActivity, and reorderPlaylistItems later sends
 * each item's index to the JavaScript controller.
 */
package com.torletro.browser;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.browser.BrowserPresenter.Mode;
import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.PlaylistReorderActivity;
import com.torletro.mediasource.MediaSource;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.util.FacebookNativeAdManager;
import com.torletro.util.GoogleNativeAdManager;
import com.torletro.widget.DialogController;
import com.torletro.wonton.AppPreferences;
import com.torletro.wonton.AppPreferences.AdNetwork;
import com.torletro.wonton.AppPreferences.AdPage;

import java.util.ArrayList;

public final class VideoListView implements BrowserView {
    static HufHost hufHost;
    String browseType;
    protected static boolean reorderRequested = false;
    /**
     * Read by startPlaylistReorder: while false and the list is non-empty, the reorder screen is
     * not opened.
     */
    protected static boolean mediaPrepared = false;
    private static VideoListAdapter adapter;
    /**
     * Expected item count set by onUnused; addData compares its own count with it to decide
     * completion, and isReorderableIndex uses it to find the last row.
     */
    private static int totalCount;
    private static View listContainer;
    private static RelativeLayout playlistHeader;
    /**
     * True only in "VideoPlaylistDetail" header mode; every setHeaderButton call clears it first.
     */
    private static boolean isPlaylistDetail = false;

    /**
     * Snapshot of the adapter items taken by startPlaylistReorder and walked by
     * reorderPlaylistItems.
     */
    public static SparseArray<MediaItem> playlistItems = new SparseArray<MediaItem>();

    private ViewGroup parentView = null;
    private BrowserView.CheckedListener selectionListener = null;
    private final ViewGroup listRoot;
    private boolean dataComplete = false;
    boolean addEnabled = false;
    private boolean pendingLoad = false;
    /**
     * Items appended since the last reset; this count, not the index argument of addData, gives
     * each item its position.
     */
    private int addedCount = 0;
    ListView listView = null;

    /**
     * Row the list scrolls to after a reload; this class only reads it.
     */
    int savedScrollIndex = 0;
    private boolean needScrollRestore = false;

    /**
     * Replaces the static host, container, header and adapter, builds the header in "None" mode,
     * and attaches the inflated list under the scroll parent. It then turns off automatic adapter
     * notification, so the list is refreshed by explicit notifyDataSetChanged calls.
     */
    public VideoListView(HufHost host, ViewGroup parentView) {
        Log.d("ListViewVideo", "ListViewVideo()");
        hufHost = host;
        this.parentView = parentView;
        listRoot = (ViewGroup) this.parentView.findViewById(R.id.musicListViewRoot);
        listContainer = ((LayoutInflater) hufHost
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.music_listview, null, false);
        listView = (ListView) listContainer.findViewById(R.id.music_listView);
        playlistHeader = (RelativeLayout) listContainer.findViewById(R.id.musicPlaylistViewAddBtn);
        adapter = new VideoListAdapter(host, listView, this);
        setHeaderButton("None");
        ((ViewGroup) listRoot.findViewById(R.id.musicListViewScrollViewParent))
                .addView(listContainer);
        adapter.setNotifyOnChange(false);

    }

    @Override
    public void setParentView(ViewGroup parentView) {
        this.parentView = parentView;
    }

    /**
     * Does nothing when the header or its label view is absent.
     */
    private static void setButtonText(View v, String text) {
        if (v == null)
            return;
        TextView newButtonText = ((TextView) v.findViewById(R.id.musicPlaylistViewAddBtnText));
        if (newButtonText == null)
            return;
        newButtonText.setText(text);
    }

    /**
     * With a non-empty list, waits for mediaPrepared: if false it shows a blocking preparing
     * dialog without buttons and returns; otherwise it hides that dialog and goes on. An empty
     * list skips the check.
     */
    protected static void startPlaylistReorder() {
        if (totalCount != 0) {
            if (!mediaPrepared) {
                if (hufHost != null) {
                    DialogController dc = (DialogController) hufHost
                            .getJavaScriptInterface("HUFPALWIDGET");
                    if (dc != null) {
                        int strId = R.string.Preparing_media_files;
                        dc.showBlockDialogWithoutBtn(strId);
                    }
                }
                return;
            } else {
                DialogController dc = (DialogController) hufHost
                        .getJavaScriptInterface("HUFPALWIDGET");
                dc.hideDialog();
            }
        }

        // When any ad view exists, the snapshot drops the entry at position headerPosition - 1;
        // removeAt works by position, not key.
        playlistItems = adapter.items.clone();
        if (adapter.headerView != null || adapter.footerView != null || adapter.extraView != null)
            playlistItems.removeAt(adapter.headerPosition - 1);

        // Request code 107 identifies this activity's result to the host.
        Intent showPlaylistReorder = new Intent(hufHost, PlaylistReorderActivity.class);
        showPlaylistReorder.putExtra("playlistType", "videoPlaylist");
        hufHost.startActivityForResult(showPlaylistReorder, 107);
        reorderRequested = false;
    }

    /**
     * The first lookup returns playlistHeader itself, because findViewById matches a view's own
     * id; the image and text are toggled with it.
     */
    private static void setAddButtonVisible(boolean value) {
        if (value) {
            playlistHeader.findViewById(R.id.musicPlaylistViewAddBtn).setVisibility(View.VISIBLE);
            playlistHeader.findViewById(R.id.musicPlaylistViewAddBtnImage).setVisibility(
                    View.VISIBLE);
            playlistHeader.findViewById(R.id.musicPlaylistViewAddBtnText).setVisibility(
                    View.VISIBLE);
        } else {
            playlistHeader.findViewById(R.id.musicPlaylistViewAddBtn).setVisibility(View.GONE);
            playlistHeader.findViewById(R.id.musicPlaylistViewAddBtnImage).setVisibility(
                    View.GONE);
            playlistHeader.findViewById(R.id.musicPlaylistViewAddBtnText).setVisibility(View.GONE);
        }
    }

    /**
     * Simplifies to isPlaylistDetail && (index == totalCount - 1 || (header present && index ==
     * totalCount)). Example: with 5 items in detail mode, index 4 is true, index 5 only if the
     * adapter has a playlist header, and index 3 never.
     */
    public static boolean isReorderableIndex(int index) {
        return (!(!(index == totalCount - 1 || (adapter.hasPlaylistHeader() && index == totalCount)) || !isPlaylistDetail));
    }

    @Override
    public void setHeaderButton(String buttonType) {
        Log.d("ListViewVideo", "[ListViewVideo] setHeaderButton, buttonType = " + buttonType);

        ImageView AddImage = (ImageView) playlistHeader
                .findViewById(R.id.musicPlaylistViewAddBtnImage);
        ViewGroup AddBtn = (ViewGroup) playlistHeader.findViewById(R.id.musicPlaylistViewAddBtn);
        ImageView ReorderImage = (ImageView) playlistHeader
                .findViewById(R.id.musicPlaylistViewReorderBtnImage);

        // Resetting first keeps the reorder image and detail flag from carrying over from the
        // previous mode.
        playlistHeader.findViewById(R.id.musicPlaylistViewReorderBtnImage).setVisibility(View.GONE);
        isPlaylistDetail = false;
        if (buttonType.compareTo("VideoPlaylist") == 0) {
            AddImage.setOnClickListener(createPlaylistClickListener);
            AddBtn.setOnClickListener(createPlaylistClickListener);
            setButtonText(playlistHeader, hufHost.getString(R.string.new_playlist));
            addEnabled = true;

            if (adapter != null) {
                // adapter.isPlaylist ends up true only for "VideoPlaylist" and "NoneInPlaylist".
                adapter.isPlaylist = true;
            }
        } else if (buttonType.compareTo("VideoPlaylistDetail") == 0) {
            isPlaylistDetail = true;
            AddImage.setOnClickListener(addVideoClickListener);
            AddBtn.setOnClickListener(addVideoClickListener);
            setButtonText(playlistHeader, hufHost.getString(R.string.add_videos));
            playlistHeader.findViewById(R.id.musicPlaylistViewReorderBtnImage).setVisibility(
                    View.VISIBLE);
            // The reorder image shares the add-video listener, which tells the two apart by view
            // id.
            ReorderImage.setOnClickListener(addVideoClickListener);
            addEnabled = true;

            if (adapter != null) {
                adapter.isPlaylist = false;
            }
        } else if (buttonType.compareTo("NoneInPlaylist") == 0) {
            setButtonText(playlistHeader, hufHost.getString(R.string.None));
            addEnabled = false;
            if (adapter != null) {
                adapter.isPlaylist = true;
            }
        } else {
            // Any unrecognised type string falls here, shows the None label and disables adding.
            setButtonText(playlistHeader, hufHost.getString(R.string.None));
            addEnabled = false;
            try {
                if (adapter != null) {
                    adapter.isPlaylist = false;
                }
            } catch (Exception e) {
                Log.i("ListViewVideo", "[ListViewVideo] setHeaderButton setIsPlaylist fail!"
                        + e.getMessage());
            }
        }

        // check layout is media source local
        try {
            // Even with adding enabled, the button shows only when the current content browser's
            // source is Local; a missing controller or any exception hides it.
            if (addEnabled
                    && hufHost.getLayoutManager().getCurrentContentBrowserController() != null
                    && hufHost.getLayoutManager().getCurrentContentBrowserController()
                            .getMediaSource() == MediaSource.Local) {
                setAddButtonVisible(true);
            } else {
                setAddButtonVisible(false);
            }
        } catch (Exception e) {
            setAddButtonVisible(false);
            Log.e("ListViewVideo", "[ListViewVideo] Add PlaylistViewAddBtn ERROR!!!"
                    + e.getMessage());
        }

    }

    private View.OnClickListener addVideoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The flag is set before starting, so it stays true if startPlaylistReorder returns
            // early to wait for media.
            if (view.getId() == R.id.musicPlaylistViewReorderBtnImage) {
                reorderRequested = true;
                startPlaylistReorder();
                return;
            }
            try {
                Log.d("ListViewVideo", "[ListViewVideo] AddVideo click");
                String[] params = {
                    "addNewContentLocal"
                };
                // Failures of the JavaScript call are logged and not rethrown.
                HufHost.callJSFunction(hufHost,
                        "huf.VideoBrowserController.viewBySelected", params);
            } catch (Exception e) {
                Log.e("ListViewVideo",
                        "[ListViewVideo] AddVideo click ERROR!!!" + e.getMessage());
            }
        }
    };

    private View.OnClickListener createPlaylistClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                Log.d("ListViewVideo", "[ListViewVideo] CreateVideoPlaylist click");
                HufHost.callJSFunction(hufHost,
                        "huf.VideoBrowserController.createPlaylistBtnClicked", null);
            } catch (Exception e) {
                Log.e("ListViewVideo",
                        "[ListViewVideo] CreateVideoPlaylist click ERROR!!!" + e.getMessage());
            }
        }
    };

    @Override
    public void toggleView(boolean on) {
        if (listRoot == null)
            return;
        Log.i("ListViewVideo", "toggleView: " + on);
        listRoot.setVisibility(on ? View.VISIBLE : View.GONE);
        parentView.setVisibility(on ? View.VISIBLE : View.GONE);
        // Hiding also calls adapter.onHide; showing has no counterpart call.
        if (!on) {
            adapter.onHide();
        }
    }

    @Override
    public void setCheckable(boolean enable) {
    }

    @Override
    public void setCaptionType(CaptionType type) {
    }

    @Override
    public void setMode(Mode mode) {
        Log.i("ListViewVideo", "setMode " + mode);
        // Checked file paths are kept only when entering Add mode; checkboxes show in Edit and
        // Add.
        if (mode != Mode.Add) {
            hufHost.clearCheckedFilePath();
        }
        adapter.setEnableCheckboxes(mode == Mode.Edit || mode == Mode.Add);
        adapter.setMode(mode);
    }

    @Override
    public void setChecked(int index, boolean check) {
        adapter.setCheckedData(index, check);
        // report whether some items are still unchecked
        int checkedCount = adapter.getCheckedCount();
        // Needs setCheckedListener first. Example: with 4 selectable items, checking the fourth
        // reports (false, 4), while three checked reports (true, 3).
        if (checkedCount == adapter.selectableCount) {
            selectionListener.onChecked(false, checkedCount);
            return;
        }
        selectionListener.onChecked(true, checkedCount);
    }

    @Override
    public ArrayList<com.torletro.data.MediaItem> getCheckedData() {
        return adapter.getCheckedData();
    }

    public void resetData() {
        Log.i("ListViewVideo", "resetData");
        addedCount = 0;
        adapter.resetItems(true);
        // Clearing ready lets the next completing addData batch load native ads again.
        adapter.ready = false;
    }

    @Override
    public void setItemClickListener(ItemClickListener listener) {
        Log.i("ListViewVideo", "setOnClickListener");
        adapter.itemClickListener = listener;
    }

    @Override
    public void setDataListener(DataListener listener) {
        adapter.dataListener = listener;
    }

    @Override
    public void onUnused(int length) {
        // Must precede addData: it fixes the total that addData's completion test uses, and resets
        // addedCount to 0.
        totalCount = length;
        resetData();
        adapter.setTotalCount(totalCount);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void addData(boolean complete, int index, String jsonData) {

        // The index argument is unused. Example: after onUnused(3), three calls place items at 0,
        // 1 and 2.
        int currentIndex = addedCount;
        addedCount++;
        adapter.addItem(new MediaItem(jsonData), currentIndex);
        dataComplete = complete;
        if (dataComplete == true) {
            if (needScrollRestore) {
                listView.clearFocus();
                // post defers the scroll to a later turn of the UI thread's queue, after this
                // batch's notify has been issued.
                listView.post(new Runnable() {
                    public void run() {
                        Log.i("ListViewVideo", "need Scroll to saved index: " + savedScrollIndex);
                        listView.setSelection(savedScrollIndex);
                        needScrollRestore = false;
                    }
                });

            }

            // Complete only when every expected item has arrived: with a total of 3, a complete
            // flag after 2 items marks the adapter incomplete.
            if (addedCount == totalCount) {
                adapter.setComplete(true);
                // Ads load only while adapter.ready is false, through whichever network the
                // preferences name. Each manager's callback is pointed at this adapter before
                // loadAd so results reach it, and any other type loads nothing.
                if (adapter.isAdEnabled() && !adapter.ready) {
                    AppPreferences ap = AppPreferences.getInstance(App.getAppContext());
                    String NativeAdsType = ap.getNativeAdsType();
                    if (NativeAdsType.contentEquals(AdNetwork.Facebook.toString())) {
                        FacebookNativeAdManager.getInstance().callback = adapter.facebookCallback;
                        String NativeAdId = ap.getNativeAdId(AdNetwork.Facebook,
                                AdPage.VideoBrowsePage);
                        FacebookNativeAdManager.getInstance().loadAd(adapter.host, NativeAdId);
                    } else if (NativeAdsType.contentEquals(AdNetwork.Google.toString())) {
                        GoogleNativeAdManager.getInstance().callback = adapter.googleCallback;
                        String NativeAdId = ap.getNativeAdId(AdNetwork.Google,
                                AdPage.VideoBrowsePage);
                        GoogleNativeAdManager.getInstance().loadAd(adapter.host, NativeAdId);
                    }
                } else if (!adapter.isAdEnabled()) {
                    // Without ads the header, footer and extra views are dropped, which also stops
                    // startPlaylistReorder from removing a snapshot entry.
                    adapter.headerView = null;
                    adapter.footerView = null;
                    adapter.extraView = null;
                }
            } else {
                adapter.setComplete(false);
            }
            Log.d("ListViewVideo", "setNoUpdateThumbnail addedCount=" + addedCount
                    + " totalDataLength=" + totalCount);
            adapter.notifyDataSetChanged();
            // Notification is disabled again after the explicit refresh.
            adapter.setNotifyOnChange(false);
        }
    }

    @Override
    public void preConfigChanged() {
        Log.i("ListViewVideo", "preConfigChanged");
        ViewGroup mainListPane = (ViewGroup) parentView
                .findViewById(R.id.musicListViewScrollViewParent);
        Log.e("ListViewVideo", "child count = " + mainListPane.getChildCount());
        mainListPane.removeAllViews();
    }

    @Override
    public void postConfigChanged() {
        Log.i("ListViewVideo", "postConfigChanged");
        ((ViewGroup) parentView.findViewById(R.id.musicListViewScrollViewParent))
                .addView(listContainer);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean isChecked(int index) {
        return adapter.isChecked(index);
    }

    @Override
    public void reload(int dataLength, boolean keepScroll) {
        Log.v("ListViewVideo", "reload: " + dataLength + ", " + keepScroll);
        resetData();
        this.needScrollRestore = true;
        dataComplete = false;
        onUnused(dataLength);
    }

    @Override
    public void setType(String type) {
        browseType = type;
        adapter.browseType = type;
    }

    @Override
    public void replaceData(int index, String itemId, String title, String jsonData) {
        // Only a non-empty itemId reaches the adapter, as the new file path for the row at index;
        // title and jsonData are ignored.
        if (itemId != null && itemId.length() > 0) {
            adapter.updateFilePath(index, itemId);
        }
    }

    @Override
    public void start() {
        Log.i("ListViewVideo", "start");
        adapter.start();
    }

    @Override
    public void destroy() {

        adapter.release();

        View sv = parentView.findViewById(R.id.musicListViewScrollViewParent);
        if (sv != null) {
            ((ViewGroup) sv).removeAllViews();
        }
    }

    @Override
    public boolean isStopped() {
        // True once the last addData call carried the complete flag; reload sets it back to false.
        return dataComplete;
    }

    @Override
    public void setCheckedListener(CheckedListener listener) {
        selectionListener = listener;
    }

    /**
     * Sends calls only when startPos is -1; any other value sends nothing, and it returns true
     * either way.
     */
    public static boolean reorderPlaylistItems(int startPos) {
        if (startPos == -1) {

            for (int i = 0; i < playlistItems.size(); i++) {
                // valueAt(i) reads by position, so a key removed from the snapshot is skipped.
                MediaItem item = playlistItems.valueAt(i);
                // reorder index -1 if do reorder
                if (adapter.hasPlaylistHeader() && item.index > adapter.headerPosition - 1) {
                    // Shifts indexes past the removed header slot down by one. Example: with
                    // headerPosition 3, index 5 becomes 4 and index 2 stays.
                    item.index--;
                }

                String[] reorderParams = {
                        String.valueOf(item.index), "false"
                };
                // Only the last item's call passes "true" as the second parameter.
                if (i == playlistItems.size() - 1)
                    reorderParams[1] = "true";
                HufHost.callJSFunction(hufHost,
                        "huf.VideoBrowserController.reorderPlayListItem", reorderParams);
            }
        }
        return true;
    }

}
