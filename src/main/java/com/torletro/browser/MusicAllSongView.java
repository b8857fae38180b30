/*
 * Shows a flat list of songs in a ListView by inflating its own content layout into the shared
 * scroll parent and handing rows, ids, check state and listeners to a MusicListAdapter2. Songs
 * arrive one at a time through addData as JSON strings, are parsed into SongInfo objects numbered
 * in arrival order, and the list is redrawn only on the call that flags a batch complete. Check
 * state is kept twice, as ids in the adapter and as file paths on the host, and setChecked reports
 * the checked count to the CheckedListener, so setCheckedListener must come first. start must run
 * after construction to attach the footer and adapter, and preConfigChanged and postConfigChanged
 * remove and re-add the same content view as a pair.
 */
package com.torletro.browser;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.torletro.data.MediaItem;
import com.torletro.huf4android.HufHost;
import com.torletro.mediasource.MediaSource;
import com.torletro.powerdvd.PMA140804_01.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MusicAllSongView implements BrowserView {
    private static final String TAG = "i";
    private HufHost host;
    private ViewGroup container;
    private ViewGroup rootView;
    private View contentView;
    /**
     * Package-visible adapter that owns the rows, the id lookup, the checked ids and the
     * listeners; it is created once in the constructor.
     */
    MusicListAdapter2 adapter;
    private BrowserView.CheckedListener loadListener;

    /**
     * Total reported by onUnused; setChecked compares the checked count with it and passes false
     * to the listener when they match, true otherwise.
     */
    private int expectedCount = 0;
    /**
     * Running count of songs added since the last reset; it is also the position given to the next
     * song and the bound that a pending scroll must pass.
     */
    private int addedCount = 0;
    private ListView listView;

    /**
     * Becomes true once a complete batch covers savedIndex and is what isStopped returns;
     * resetData does not clear it.
     */
    private boolean ready = false;
    /**
     * Armed by setLastPlayedIndex and consumed by the first complete batch whose song count
     * exceeds savedIndex.
     */
    private boolean scrollPending = false;
    private int savedIndex = 0;
    /**
     * Forwards a tap on a row to the row view's own click handler, and only when the row has one.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View v,int position,long id) {
            Log.d(TAG, "ListViewMusicAllSong item click");
            if(v.hasOnClickListeners()) {
                v.performClick();
            }
        }
    };

    public MusicAllSongView(HufHost host, ViewGroup container, MediaSource mediaSource) {
        this.host = host;
        this.container = container;
        this.rootView = (ViewGroup) container.findViewById(R.id.musicListViewRoot);
        final LayoutInflater inflater = (LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent so the same view can be removed from and re-added to the scroll
        // parent across configuration changes.
        this.contentView = inflater.inflate(R.layout.music_listview_all, null, false);
        this.listView = (ListView) this.contentView.findViewById(R.id.music_listView);
        this.listView.setOnItemClickListener(this.itemClickListener);

        // The scroll parent is looked up under rootView here, while destroy and the config-change
        // methods look it up under container.
        final ViewGroup scrollViewParent = (ViewGroup) this.rootView.findViewById(R.id.musicListViewScrollViewParent);
        scrollViewParent.addView(this.contentView);
        if (this.adapter == null) {
            this.adapter = new MusicListAdapter2(host, this.listView, mediaSource);
        }
    }

    @Override
    public void setParentView(final ViewGroup container) {
        this.container = container;
    }

    @Override
    public void toggleView(final boolean visible) {
        // Hiding also empties the adapter, so a view shown again must be refilled through addData.
        this.rootView.setVisibility(visible ? View.VISIBLE : View.GONE);
        this.container.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            this.adapter.clearItems();
        }
    }

    @Override
    public void setMode(final BrowserPresenter.Mode mode) {
        if (mode != BrowserPresenter.Mode.Add)
            // clear checked file paths unless in Add mode
            this.host.clearCheckedFilePath();

        // Edit and Add both show checkboxes; any other mode hides them and clears the checked ids.
        final boolean cbMode = mode == BrowserPresenter.Mode.Edit || mode == BrowserPresenter.Mode.Add;

        // The fast-scroll bar stays visible only outside checkbox mode.
        listView.setFastScrollAlwaysVisible(!cbMode);

        // set checked off in non-cbmode
        adapter.selectionMode = cbMode;
        // INVISIBLE rather than GONE keeps each checkbox's space, so row layouts do not shift when
        // the mode changes.
        final int cbVisibility = cbMode ? View.VISIBLE : View.INVISIBLE;
        if (!cbMode) {
            adapter.checkedIds.clear();
        }
        // Only rows currently attached to the ListView are touched; children without a RowHolder
        // tag are skipped.
        int count = adapter.listView.getChildCount();
        for (int i = 0; i < count; ++i) {
            final View v = adapter.listView.getChildAt(i);
            if (v == null) continue;
            final MusicListAdapter2.RowHolder row = (MusicListAdapter2.RowHolder) v.getTag();
            if (row == null) continue;
            row.checkBox.setVisibility(cbVisibility);
        }
    }

    @Override
    public void setItemClickListener(final ItemClickListener listener) {
        adapter.listener = listener;
    }

    @Override
    public void setDataListener(DataListener callback) {
        adapter.callback = callback;
    }

    @Override
    public void setCheckedListener(BrowserView.CheckedListener listener) {
        loadListener = listener;
    }

    @Override
    public void setHeaderButton(String buttonText) {
        Log.d(TAG, "setHeaderButton: Do nothing");
    }

    /**
     * Each call appends one song and stamps it with its arrival index (0, 1, 2 and so on). The
     * refresh and the pending-scroll attempt run only when noUnused is true, so
     * notifyDataSetChanged runs here once per batch.
     */
    @Override
    public void addData(final boolean noUnused, final int n, final String fileString) {
        final SongInfo song = new SongInfo(fileString);
        song.position = addedCount++;
        adapter.addItem(song);
        if (noUnused) {
            Log.i(TAG, "current adapter song number: " + adapter.getCount());
            if (scrollPending) {
                listView.clearFocus();
                // Posted to the UI queue so setSelection runs after the data change below is
                // processed. The bound is checked again inside: with savedIndex 40 and 25 songs
                // added, the scroll stays pending until a later complete batch brings addedCount
                // above 40.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "need Scroll to saved index: " + savedIndex);
                        if (savedIndex < addedCount) {
                            listView.setSelection(savedIndex);
                            scrollPending = false;
                        }
                    }
                });
            }
            // savedIndex defaults to 0, so any non-empty complete batch sets ready unless
            // setLastPlayedIndex supplied a larger index.
            if (savedIndex < addedCount) {
                this.ready = true;
            }
            Log.i(TAG, "isReady: " + ready);
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * An id missing from itemsById is logged and ignored. Otherwise folderPath goes into album,
     * path into thumbPath and fileName into title before the list redraws.
     */
    @Override
    public void replaceData(final int objectId, final String path, final String folderPath, final String fileName) {
        Log.w(TAG, "replaceData");
        MusicListAdapter2 listAdapter = adapter;
        if (listAdapter.itemsById.indexOfKey(objectId) < 0) {
            Log.w(MusicListAdapter2.logTag, "replaceData at position[" + objectId + "] but not found. Ignore the operation.");
            return;
        }
        SongInfo song = listAdapter.itemsById.get(objectId);
        song.album = folderPath;
        song.thumbPath = path;
        song.title = fileName;
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void setChecked(final int id, final boolean isChecked) {
        MusicListAdapter2 listAdapter = adapter;
        Log.v(MusicListAdapter2.logTag, "setCheckedData: [" + id + "] " + isChecked);
        String filePath = "";
        // A missing id makes get return null and the dereference throw; the catch leaves filePath
        // empty, so only the id list changes and the host is not updated.
        try {
            filePath = listAdapter.itemsById.get(id).filePath;
        } catch (Throwable e) {
            Log.e(MusicListAdapter2.logTag, "ListViewMusicAllSong: Error, get file path of checked item Exception");
        }
        if (isChecked) {
            // The indexOf guard keeps each id in checkedIds at most once.
            if (listAdapter.checkedIds.indexOf(Integer.valueOf(id)) == -1) {
                listAdapter.checkedIds.add(Integer.valueOf(id));
            }
            if (!TextUtils.isEmpty(filePath)) {
                listAdapter.host.addCheckedFilePath(filePath);
            }
        } else {
            // The index is looked up first because remove(int) removes by position; remove(id)
            // would drop the wrong entry.
            int indexOf = listAdapter.checkedIds.indexOf(id);
            if (indexOf != -1) {
                listAdapter.checkedIds.remove(indexOf);
            }
            if (!TextUtils.isEmpty(filePath)) {
                listAdapter.host.removeCheckedFilePath(listAdapter.itemsById.get(id).filePath);
            }
        }
        // Checkboxes carry the tag "chkbox_" plus the id, so only an attached row is found; null
        // means the row is off screen.
        CheckBox checkBox = (CheckBox) listAdapter.listView.findViewWithTag("chkbox_" + id);
        if (checkBox != null) {
            Log.v(MusicListAdapter2.logTag, " > chkBox.setChecked: " + isChecked);
            checkBox.setChecked(isChecked);
        }
        final int checkedSize = adapter.checkedIds.size();
        // With expectedCount 10 and ten ids checked, the listener gets onChecked(false, 10); with
        // nine it gets onChecked(true, 9).
        if (checkedSize == this.expectedCount) {
            loadListener.onChecked(false, checkedSize);
        } else {
            loadListener.onChecked(true, checkedSize);
        }
    }

    @Override
    public boolean isChecked(final int id) {
        return adapter.isChecked(id);
    }

    @Override
    public ArrayList<MediaItem> getCheckedData() {
        MusicListAdapter2 listAdapter = adapter;
        // Items come out in the order they were checked, carrying only the title as caption and
        // the file path.
        Iterator<Integer> iterator = listAdapter.checkedIds.iterator();
        ArrayList<MediaItem> list = new ArrayList<>();
        while (iterator.hasNext()) {
            Integer id = iterator.next();
            MediaItem item = new MediaItem();
            SongInfo song = listAdapter.itemsById.get(id.intValue());
            item.caption = song.title;
            item.filePath = song.filePath;
            list.add(item);
        }
        return list;
    }

    @Override
    public void reload(int totalCount, boolean needUnused) {
        this.resetData();
    }

    /**
     * Restarts position numbering at 0 and empties the adapter; ready, the pending scroll and
     * expectedCount are kept.
     */
    public void resetData() {
        this.addedCount = 0;
        this.adapter.clearItems();
    }

    @Override
    public boolean isStopped() {
        return this.ready;
    }

    @Override
    public void start() {
        MusicListAdapter2 listAdapter = adapter;
        Log.v(MusicListAdapter2.logTag, "init");

        LayoutInflater inflater = (LayoutInflater) listAdapter.host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The header is inflated and stored on the adapter but is not added to the list here.
        listAdapter.headerView = inflater.inflate(R.layout.music_listview_header, listAdapter.listView, false);
        listAdapter.footerView = inflater.inflate(R.layout.music_listview_footer, listAdapter.listView, false);

        // The footer is added before setAdapter, the order older platform ListViews require, and
        // it is not selectable.
        listAdapter.listView.addFooterView(listAdapter.footerView, null, false);
        listAdapter.listView.setAdapter(listAdapter);

        listAdapter.listView.setVisibility(View.VISIBLE);
    }

    @Override
    public void destroy() {
        // Adapter resources are released before the content view is detached from the scroll
        // parent.
        this.adapter.releaseResources();
        final ViewGroup scrollViewParent = (ViewGroup) this.container.findViewById(R.id.musicListViewScrollViewParent);
        scrollViewParent.removeAllViews();
    }

    @Override
    public void preConfigChanged() {
        Log.i(TAG, "preConfigChanged");
        final ViewGroup scrollViewParent = (ViewGroup) this.container.findViewById(R.id.musicListViewScrollViewParent);
        // The content view must be detached here because postConfigChanged adds it again, and
        // addView fails on a view that still has a parent.
        scrollViewParent.removeAllViews();
    }

    @Override
    public void postConfigChanged() {
        Log.i(TAG, "postConfigChanged");
        final ViewGroup scrollViewParent = (ViewGroup) this.container.findViewById(R.id.musicListViewScrollViewParent);
        scrollViewParent.addView(this.contentView);
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void setCaptionType(CaptionType type) {
        // do nothing
    }

    @Override
    public void setType(String type) {
    }

    @Override
    public void onUnused(int totalCount) {
        // Stores the total that setChecked compares with the checked count.
        this.expectedCount = totalCount;
    }

    @Override
    public void setCheckable(boolean cb) {
    }

    public void restoreCheckedState(HashMap<String, Integer> itemId2position, HashMap<Integer, String> position2ItemId, final ArrayList<String> items) {
        // Hands the id-to-position maps and the item list to the adapter's section index; no check
        // state is touched here.
        this.adapter.setSectionIndex(itemId2position, position2ItemId, items);
    }

    /** Marks the song now playing; the "without notify" form also refreshes the list. */
    public void setPlayingIndex(int position) {
        adapter.setPlayingPosition(position);
    }

    public void setPlayingIndexWithoutNotify(int position) {
        adapter.setPlayingPosition(position);
        adapter.notifyDataSetChanged();
    }

    public void setLastPlayedIndex(int songIndex) {
        // Arms the scroll that the next complete addData batch performs once it has more than
        // songIndex songs.
        Log.d(TAG, "last song playback index: " + songIndex);
        scrollPending = true;
        savedIndex = songIndex;
    }
}
