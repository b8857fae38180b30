/*
 * Shows music rows, whose kind depends on the type string from setType, in a ListView backed by a
 * MusicListAdapter, with a new-playlist button that is shown only for local media in
 * playlist-enabled views. Rows arrive one at a time through addData. On the call flagged complete,
 * it restores saved scroll positions, replays the playing-song mark, and sets the adapter's
 * loading flag from whether the count has reached the onUnused total, possibly requesting a native
 * ad. Check state lives in the adapter's checkedPositions under its lock and in the host's checked
 * file paths. start must follow construction, and preConfigChanged and postConfigChanged must be
 * paired because they remove and re-add the same content view.
 */
package com.torletro.browser;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.data.MediaItem;
import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.mediasource.MediaSource;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.util.FacebookNativeAdManager;
import com.torletro.util.GoogleNativeAdManager;
import com.torletro.wonton.AppPreferences;

import java.util.ArrayList;
import java.util.Iterator;

public final class MusicListView implements BrowserView {
    private static final String TAG = "ListView";
    HufHost host;
    private ViewGroup container;
    private final ViewGroup rootView;
    private View contentView;
    /**
     * Copy of the type from setType; the adapter's own type field is what setMode and setChecked
     * read.
     */
    String mediaType;
    /**
     * Last playing mark, with position -1 meaning none; each complete addData batch replays it,
     * and destroy clears it.
     */
    String pendingPath;
    MusicListAdapter adapter = null;

    private BrowserView.CheckedListener loadListener = null;

    // views
    private RelativeLayout addPlaylistButton = null;

    /**
     * Returned by isStopped. It is set by reload when the onUnused total is zero, by a complete
     * batch that reaches the total, and by the folder scroll once it runs.
     */
    boolean dataReady = false;

    int pendingPosition = -1;
    int addedCount = 0;
    /**
     * Expected row count from onUnused; addData compares addedCount with it to detect the end of
     * loading.
     */
    private int totalCount = 0;

    ListView listView = null;

    /**
     * Set by setMusicFloderIndex for folder lists; it makes complete batches try the folder scroll
     * and is cleared once that scroll succeeds.
     */
    boolean hasMoreItems = false;

    /**
     * Song scroll armed by setSavedMusicBrowserSongIndex and cleared once a complete batch has
     * more than savedIndex rows.
     */
    boolean pendingScroll = false;
    int savedIndex = 0;
    int savedFolderIndex = 0;

    /**
     * This form always hides the playlist button and leaves playlistEnabled unset, so setMode
     * never shows the button for it.
     */
    public MusicListView(HufHost host, ViewGroup container) {
        Log.d(TAG, "ListView()");
        this.host = host;
        this.container = container;
        this.rootView = (ViewGroup) container.findViewById(R.id.musicListViewRoot);

        LayoutInflater inflater = (LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.contentView = inflater.inflate(R.layout.music_listview, null, false);
        this.listView = (ListView) this.contentView.findViewById(R.id.music_listView);

        addPlaylistButton = (RelativeLayout) this.contentView.findViewById(R.id.musicPlaylistViewAddBtn);
        setAddButtonText(addPlaylistButton, host.getString(R.string.new_playlist));
        ImageView image = (ImageView) addPlaylistButton.findViewById(R.id.musicPlaylistViewAddBtnImage);
        // findViewById matches the view itself first, so this returns the button container; the
        // image and the container both get the listener, so a tap on either works.
        ViewGroup addButton = (ViewGroup) addPlaylistButton.findViewById(R.id.musicPlaylistViewAddBtn);
        image.setOnClickListener(addButtonClickListener);
        addButton.setOnClickListener(addButtonClickListener);
        setAddButtonVisible(false);

        ViewGroup scrollViewParent = (ViewGroup) this.rootView.findViewById(R.id.musicListViewScrollViewParent);
        scrollViewParent.addView(this.contentView);

        adapter = new MusicListAdapter(host, listView);
    }

    /**
     * This form shows the button only when the current browser controller exists and its media
     * source is Local; any exception during the check hides it.
     */
    public MusicListView(HufHost host, ViewGroup container, String fromSection) {
        Log.d(TAG, "ListView() from: " + fromSection);

        this.host = host;
        this.container = container;
        this.rootView = (ViewGroup) container.findViewById(R.id.musicListViewRoot);

        LayoutInflater inflater = (LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.contentView = inflater.inflate(R.layout.music_listview, null, false);
        this.listView = (ListView) this.contentView.findViewById(R.id.music_listView);

        addPlaylistButton = (RelativeLayout) this.contentView.findViewById(R.id.musicPlaylistViewAddBtn);
        setAddButtonText(addPlaylistButton, host.getString(R.string.new_playlist));
        ImageView image = (ImageView) addPlaylistButton.findViewById(R.id.musicPlaylistViewAddBtnImage);
        ViewGroup addButton = (ViewGroup) addPlaylistButton.findViewById(R.id.musicPlaylistViewAddBtn);
        image.setOnClickListener(addButtonClickListener);
        addButton.setOnClickListener(addButtonClickListener);

        try {
            if(host.getLayoutManager().getCurrentContentBrowserController() != null &&
               host.getLayoutManager().getCurrentContentBrowserController().getMediaSource() == MediaSource.Local) {
                setAddButtonVisible(true);
            } else {
                setAddButtonVisible(false);
            }
        } catch (Exception e) {
            setAddButtonVisible(false);
            Log.e(TAG, "[ListView] Add PlaylistViewAddBtn ERROR!!!" + e.getMessage());
        }

        ViewGroup scrollViewParent = (ViewGroup) this.rootView.findViewById(R.id.musicListViewScrollViewParent);
        scrollViewParent.addView(this.contentView);

        adapter = new MusicListAdapter(host, listView);
        // Only this constructor enables playlists, which setMode requires before it shows the
        // button.
        adapter.playlistEnabled = true;
    }

    /**
     * Asks the host's script side to start playlist creation; failures are logged and not
     * rethrown.
     */
    private View.OnClickListener addButtonClickListener =  new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            try {
                Log.d(TAG, "[listView] [music_playlist_header] MusicPlaylistCreatPlaylist click");
                HufHost.callJSFunction(host, "huf.MusicBrowserController.createPlaylistBtnClicked", null);
            } catch (Exception e) {
                Log.e(TAG, "[PlaylistView] [music_listview_header] MusicListViewAddNewSong click ERROR!!!" + e.getMessage());
            }
        }
    };

    /**
     * A null button is ignored, but the text view inside it must exist.
     */
    private static void setAddButtonText(View addButton, String text) {
        if (addButton == null) return;
        TextView textField = (TextView) addButton.findViewById(R.id.musicPlaylistViewAddBtnText);
        textField.setText(text);
    }

    /**
     * The container, image and text are switched together; GONE removes their space from the
     * layout.
     */
    private void setAddButtonVisible(boolean visible) {
        if (visible) {
            addPlaylistButton.findViewById(R.id.musicPlaylistViewAddBtn).setVisibility(View.VISIBLE);
            addPlaylistButton.findViewById(R.id.musicPlaylistViewAddBtnImage).setVisibility(View.VISIBLE);
            addPlaylistButton.findViewById(R.id.musicPlaylistViewAddBtnText).setVisibility(View.VISIBLE);
        }  else {
            addPlaylistButton.findViewById(R.id.musicPlaylistViewAddBtn).setVisibility(View.GONE);
            addPlaylistButton.findViewById(R.id.musicPlaylistViewAddBtnImage).setVisibility(View.GONE);
            addPlaylistButton.findViewById(R.id.musicPlaylistViewAddBtnText).setVisibility(View.GONE);
        }
    }

    /** The song to scroll to once the list has loaded that far. */
    public void setSavedMusicBrowserSongIndex(int index) {
        savedIndex = index;
        pendingScroll = true;
    }

    /** Whether the list shows folders, whose saved index is restored when the data completes. */
    public void setMusicFloderIndex(boolean isFolderList) {
        hasMoreItems = isFolderList;
    }

    /**
     * Row that the folder scroll in addData selects once enough rows have arrived.
     */
    public void setLastPlayedFloderIndex(int index) {
        savedFolderIndex = index;
    }

    /**
     * Marks the song now playing; the mark is replayed when data arrives later. The "without
     * notify" form also refreshes the whole list.
     */
    public void setPlayingIndex(int position, String path) {
        pendingPosition = position;
        pendingPath = path;
        adapter.updateAlbumArt(position, path, false);
    }

    public void setPlayingIndexWithoutNotify(int position, String path) {
        pendingPosition = position;
        pendingPath = path;
        adapter.updateAlbumArt(position, path, true);
    }

    @Override
    public void setParentView(ViewGroup container) {
        this.container = container;
    }

    @Override
    public void toggleView(boolean visible) {
        // rootView comes from a layout lookup in the constructor, so this guards against a layout
        // without that id.
        if (this.rootView == null) return;

        Log.i(TAG, "toggleView: " + visible);

        this.rootView.setVisibility(visible ? View.VISIBLE : View.GONE);
        this.container.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Hiding empties the adapter, so the view must be reloaded before it is shown again.
        if (!visible) {
            this.adapter.clearItems();
        }
    }

    @Override
    public void setMode(BrowserPresenter.Mode mode) {
        Log.i(TAG, "setMode " + mode);

        try {
            // The button is shown only for Local media in a playlist-enabled view and outside Edit
            // mode; a failed lookup hides it.
            if(host.getLayoutManager().getCurrentContentBrowserController() != null &&
               host.getLayoutManager().getCurrentContentBrowserController().getMediaSource() == MediaSource.Local &&
               adapter.playlistEnabled == true) {
                setAddButtonVisible(mode != BrowserPresenter.Mode.Edit);
            } else {
                setAddButtonVisible(false);
            }
		} catch (Exception e) {
            setAddButtonVisible(false);
			Log.e(TAG, "[ListView] setMode PlaylistViewAddBtn ERROR!!!" + e.getMessage());
		}

		if (mode != BrowserPresenter.Mode.Add) {
            // clear checked file paths unless in Add mode
            host.clearCheckedFilePath();
        }

        // set checked off in non-cbmode
        MusicListAdapter listAdapter = adapter;
        // Edit and Add show checkboxes; any other mode also clears the checked positions.
        boolean checkable = mode == BrowserPresenter.Mode.Edit || mode == BrowserPresenter.Mode.Add;
        // Checkbox visibility, the cleared positions and the dirty flag change together under the
        // lock that setChecked also holds.
        synchronized (listAdapter.lock) {
            Log.i(MusicListAdapter.TAG, "toggleCheckbox, " + checkable);
            listAdapter.checkboxVisible = checkable;
            if (!checkable) {
                listAdapter.checkedPositions.clear();
            }
            // skipRefresh suppresses marking the check state dirty for one call and is always
            // reset afterwards.
            if (listAdapter.skipRefresh) {
                listAdapter.checkStateDirty = false;
            } else {
                listAdapter.checkStateDirty = true;
            }
            listAdapter.skipRefresh = false;
            Log.i(MusicListAdapter.TAG, "mtype = " + listAdapter.type);
            // Only these four types redraw immediately; any other type keeps its rows until the
            // next notify.
            if (listAdapter.type != null && (listAdapter.type.contentEquals("music_file")
                    || listAdapter.type.contentEquals("music_dms_file")
                    || listAdapter.type.contentEquals("music_folder")
                    || listAdapter.type.contentEquals("music_browseByFolder"))) {
                listAdapter.notifyDataSetChanged();
            }
        }
        // The mode is stored after the lock is released.
        adapter.mode = mode;
    }

    @Override
    public void setChecked(int position, boolean checked) {
        MusicListAdapter listAdapter = adapter;
        boolean updated = true;
        synchronized (listAdapter.lock) {
            Log.d(MusicListAdapter.TAG, "setCheckedData " + position + checked);
            String filePath = "";
            try {
                if (listAdapter.items == null || listAdapter.items.indexOfKey(position) < 0
                        || listAdapter.items.get(position) == null) {
                    updated = false;
                } else if ("music_browseByFolder".equals(listAdapter.type)
                        && !listAdapter.items.get(position).isMusicFile) {
                    // in folder browsing only music files can be checked
                    updated = false;
                } else {
                    filePath = listAdapter.items.get(position).filePath;
                }
            } catch (Throwable e) {
                Log.e(MusicListAdapter.TAG, "ListViewMusicAllSong: Error, get file path of checked item Exception");
            }
            if (updated) {
                if (checked) {
                    // The indexOf guard keeps each position in the list at most once.
                    if (listAdapter.checkedPositions.indexOf(Integer.valueOf(position)) == -1) {
                        listAdapter.checkedPositions.add(Integer.valueOf(position));
                    }
                    if (!TextUtils.isEmpty(filePath)) {
                        listAdapter.host.addCheckedFilePath(filePath);
                    }
                } else {
                    // The index is looked up first because remove(int) removes by index, not by
                    // value.
                    int indexOf = listAdapter.checkedPositions.indexOf(position);
                    if (indexOf != -1) {
                        listAdapter.checkedPositions.remove(indexOf);
                    }
                    if (!TextUtils.isEmpty(filePath)) {
                        listAdapter.host.removeCheckedFilePath(filePath);
                    }
                }
                listAdapter.checkStateDirty = true;
                // The checkbox is ticked only while checkboxes are shown; the tag lookup finds
                // only attached rows.
                if (listAdapter.checkboxVisible) {
                    CheckBox checkBox = (CheckBox) listAdapter.listView.findViewWithTag("chkbox_" + position);
                    if (checkBox != null) {
                        checkBox.setChecked(checked);
                    }
                }
            }
        }
        // The per-row refresh runs outside the lock and only for an accepted change.
        if (updated) {
            listAdapter.updateCheckedItem(position);
        }
        int checkedSize = adapter.getCheckedCount();
        // The comparison uses the adapter's totalCount, not the onUnused total; equal counts send
        // false and any other count sends true, for example onChecked(true, 3) with 3 of 12
        // checked.
        if (checkedSize == adapter.totalCount) {
            loadListener.onChecked(false, checkedSize);
        } else {
            loadListener.onChecked(true, checkedSize);
        }
    }

    @Override
    public boolean isChecked(int position) {
        return adapter.isChecked(position);
    }

    @Override
    public ArrayList<MediaItem> getCheckedData() {
        MusicListAdapter listAdapter = adapter;
        // Items come out in the order they were checked.
        Iterator<Integer> iterator = listAdapter.checkedPositions.iterator();
        ArrayList<MediaItem> list = new ArrayList<>();
        while (iterator.hasNext()) {
            Integer position = iterator.next();
            MediaItem item = new MediaItem();
            SongInfo song = listAdapter.items.get(position.intValue());
            // data.MediaItem keeps the title in caption, the size in orientation and the
            // transcoding flag in selected, as the grid view fills it
            item.caption = song.title;
            item.filePath = song.filePath;
            item.orientation = song.estimatedSize;
            item.selected = song.isTranscoding;
            list.add(item);
        }
        return list;
    }

    @Override
    public void reload(int totalCount, boolean needUnused) {
        Log.v(TAG, "reload: " + totalCount + ", " + needUnused);
        // The check below reads the field set by onUnused, not the totalCount argument, so a list
        // known to be empty counts as ready at once.
        resetData();

        if (this.totalCount == 0) {
            this.dataReady = true;
        } else {
            this.dataReady = false;
        }
    }

    public void resetData() {
        Log.i(TAG, "resetData");
        this.addedCount = 0;
        this.adapter.reset(true);
        // Clearing adRequested lets the next full load request an ad again.
        this.adapter.adRequested = false;
    }

    @Override
    public void setItemClickListener(final ItemClickListener listener) {
        Log.i(TAG, "setOnClickListener");
        adapter.itemClickListener = listener;
    }

    @Override
    public void setDataListener(final DataListener listener) {
        adapter.dataListener = listener;
    }

    @Override
    public void onUnused(int totalCount) {
        this.totalCount = totalCount;
    }

    @Override
    public void addData(boolean complete, int position, String data) {
        SongInfo song = new SongInfo(data);
        this.adapter.addItem(song);
        this.addedCount++;
        if (complete) {
            // The folder scroll is posted so it runs after the list has processed the new rows. If
            // savedFolderIndex is still beyond addedCount, hasMoreItems stays true and a later
            // complete batch retries.
            if (this.hasMoreItems) {
                this.listView.clearFocus();
                this.listView.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "need Scroll to saved folder index: " + savedFolderIndex);
                        if (savedFolderIndex < addedCount) {
                            listView.setSelection(savedFolderIndex);
                            hasMoreItems = false;
                            dataReady = true;
                        }
                    }
                });
            }
            // Unlike the folder scroll, this runs at once. With savedIndex 30 and complete batches
            // of 20, the first batch (20 rows) skips it and the second (40 rows) selects row 30.
            if (this.pendingScroll && this.savedIndex < this.addedCount) {
                this.listView.setSelection(this.savedIndex);
                this.pendingScroll = false;
            }
            // setLoading gets true only when every expected row has arrived, and false for any
            // partial batch.
            if (addedCount == this.totalCount) {
                this.adapter.setLoading(true);

                MusicListAdapter adapter = this.adapter;
                // The request is skipped when the adapter already has one outstanding; resetData
                // clears that flag.
                if (adapter.isAdEnabled() && !adapter.adRequested) {
                    AppPreferences prefs = AppPreferences.getInstance(App.getAppContext());

                    // The stored preference is matched against the network names; if neither
                    // matches, no ad is requested.
                    String adPref = prefs.getNativeAdsType();
                    if (adPref.contentEquals(AppPreferences.AdNetwork.Facebook.toString())) {
                        FacebookNativeAdManager.getInstance().callback = adapter.facebookCallback;
                        String app_id = prefs.getNativeAdId(AppPreferences.AdNetwork.Facebook, AppPreferences.AdPage.MusicBrowsePage);
                        FacebookNativeAdManager.getInstance().loadAd(adapter.host, app_id);
                    } else if (adPref.contentEquals(AppPreferences.AdNetwork.Google.toString())) {
                        GoogleNativeAdManager.getInstance().callback = adapter.googleCallback;
                        String unit_id = prefs.getNativeAdId(AppPreferences.AdNetwork.Google, AppPreferences.AdPage.MusicBrowsePage);
                        GoogleNativeAdManager.getInstance().loadAd(adapter.host, unit_id);
                    }
                } else if (!adapter.isAdEnabled()) {
                    // With ads disabled, the three stored ad slots are dropped so no ad is shown.
                    adapter.adPrimary = null;
                    adapter.adSecondary = null;
                    adapter.adTertiary = null;
                }
                this.dataReady = true;
            } else {
                this.adapter.setLoading(false);
            }
            Log.d(TAG, "setNoUpdateAlbumArt" + " addedCount=" + this.addedCount + " totalDataLength=" + this.totalCount);
            // The playing mark is replayed on every complete batch because rows loaded after
            // setPlayingIndex would otherwise lack it.
            if (this.pendingPosition != -1) {
                this.adapter.updateAlbumArt(this.pendingPosition, this.pendingPath, true);
            }

            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void replaceData(int position, String itemId, String fileName, String filePath) {
        if (null != itemId && itemId.length() > 0) {
            this.adapter.updateItemPath(itemId, fileName);
        }
    }

    @Override
    public void preConfigChanged() {
        Log.i(TAG, "preConfigChanged");
        ViewGroup scrollViewParent = (ViewGroup) this.container.findViewById(R.id.musicListViewScrollViewParent);
        Log.e(TAG, "child count = " + scrollViewParent.getChildCount());
        // Must be paired with postConfigChanged, which re-adds the same content view; addView
        // fails on a view that still has a parent.
        scrollViewParent.removeAllViews();
    }

    @Override
    public void postConfigChanged() {
        Log.i(TAG, "postConfigChanged");
        ViewGroup mdListContainer = (ViewGroup) this.container.findViewById(R.id.musicListViewScrollViewParent);
        mdListContainer.addView(this.contentView);
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void setCheckedListener(CheckedListener loadListener) {
        this.loadListener = loadListener;
    }

    @Override
    public void setCaptionType(CaptionType captionType) {
        // do nothing
    }

    @Override
    public void setType(String type) {
        Log.v(TAG, "setType: " + type);
        this.mediaType = type;
        MusicListAdapter listAdapter = this.adapter;
        Log.i(MusicListAdapter.TAG, "ListView setType: " + type);
        // The adapter's copy decides which types setMode redraws and whether setChecked applies
        // the folder-browsing rule.
        listAdapter.type = type;
    }

    @Override
    public void setCheckable(boolean cb) {
    }

    @Override
    public void setHeaderButton(String parentId) {
        Log.d(TAG, "setHeaderButton: Do nothing");
    }

    @Override
    public void start() {
        Log.i(TAG, "start");
        this.adapter.startLoad();
    }

    @Override
    public void destroy() {
        // Clearing the playing mark stops a later complete batch from replaying it.
        pendingPosition = -1;
        pendingPath = "";
        this.adapter.release();

        View view = this.container.findViewById(R.id.musicListViewScrollViewParent);
        // A missing scroll parent is skipped, so destroy can run after the container has changed.
        if (view != null) {
            ViewGroup mdListContainer = (ViewGroup)view;
            mdListContainer.removeAllViews();
        }
    }

    @Override
    public boolean isStopped() {
        return this.dataReady;
    }
}
