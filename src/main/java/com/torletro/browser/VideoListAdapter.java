/*
 * Backs the video browser list. Items arrive with an index from the page and are stored in a
 * sparse array keyed by row, while checks are kept by page index and mirrored into the host's
 * checked file paths. When a native ad arrives after the data is complete, insertAd shifts the
 * stored rows and adds a blank placeholder. From then on, rowOf and indexOf translate between page
 * indexes and rows. Thumbnails are decoded on demand with downsampling and cached by path until
 * release recycles them.
 */
package com.torletro.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.huf4android.App;
import com.torletro.huf4android.DisplayUtils;
import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.util.FacebookNativeAdManager;
import com.torletro.util.GoogleNativeAdManager;
import com.torletro.wonton.AppPreferences;
import com.torletro.wonton.NewContentTracker;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter of VideoListView. Items are keyed by row; once a native ad arrives an empty item takes
 * row headerPosition - 1 and the later items move one row down (their index follows), as in the
 * music playlist. Indexes reported to the page are those without the ad row.
 */
final class VideoListAdapter extends ArrayAdapter<MediaItem> {
    static final String TAG = "ListAdapterVideo";

    final HufHost host;
    private final ListView listView;

    /**
     * Keyed by row; getItem and getView address it by value index, in row order.
     */
    SparseArray<MediaItem> items = new SparseArray<MediaItem>();
    /** Ad row views, one per network: Facebook, Google content, Google app install. */
    View headerView;
    View footerView;
    View extraView;
    /** One-based row of the ad, from the preferences. */
    int headerPosition;
    boolean isPlaylist = false;
    /** An ad has been placed for the current data. */
    boolean ready = false;
    String browseType;
    /**
     * Raised only by addItem for items that pass isSelectable, so the ad placeholder and, in
     * folder browsing, non-video entries are never counted.
     */
    int selectableCount = 0;

    BrowserView.ItemClickListener itemClickListener;
    BrowserView.DataListener dataListener;

    /**
     * Page indexes, that is, indexes without the ad row.
     */
    private final ArrayList<Integer> checkedIndexes = new ArrayList<Integer>();
    /**
     * A failed decode is cached as null as well, so it is not retried on every bind.
     */
    private final HashMap<String, Bitmap> thumbnails = new HashMap<String, Bitmap>();
    private boolean checkboxesEnabled = false;
    private boolean complete = false;
    private boolean adInserted = false;
    private int expectedCount = 0;
    private View listFooter = null;
    private BrowserPresenter.Mode mode = BrowserPresenter.Mode.Normal;

    VideoListAdapter(HufHost host, ListView listView, VideoListView owner) {
        super(host, 0);
        this.host = host;
        this.listView = listView;
        // Read once at construction, so a changed preference only applies to an adapter created
        // later.
        this.headerPosition = AppPreferences.getInstance(App.getAppContext()).getNativeAdVideoPos();
    }

    // ************** Items ******************

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MediaItem getItem(int position) {
        return items.valueAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    boolean hasPlaylistHeader() {
        return adInserted;
    }

    /** Row of the item the page numbers index. */
    private int rowOf(int index) {
        // With the ad at one-based position 3 (row 2), index 1 stays at row 1 and index 2 moves to
        // row 3. Before the ad is inserted, rows equal indexes.
        return adInserted && index >= headerPosition - 1 ? index + 1 : index;
    }

    /** Index the page uses for the item at this row. */
    private int indexOf(int row) {
        // The inverse of rowOf for item rows: row 3 gives index 2. The ad row itself, row 2, comes
        // back unchanged.
        return adInserted && row > headerPosition - 1 ? row - 1 : row;
    }

    private boolean isSelectable(MediaItem item) {
        // The placeholder sits at row headerPosition - 1 and is never selectable; in folder
        // browsing only video files are.
        return item != null && !(adInserted && item.index == headerPosition - 1)
                && (!"video_browseByFolder".equals(browseType) || item.isVideoFile);
    }

    void setTotalCount(int count) {
        expectedCount = count;
    }

    /**
     * Stores the item at the row for this arrival index. When the row is the last one of a
     * playlist being reordered, the pending reorder goes on.
     */
    void addItem(MediaItem item, int index) {
        // The arrival index is mapped to a row first, so items that arrive after the ad is placed
        // land below it.
        int row = rowOf(index);
        // An occupied row means this item was already delivered, so it is dropped.
        if (items.indexOfKey(row) >= 0) {
            return;
        }
        item.index = row;
        // The tracker is asked with the page index, not the row, so the ad does not change which
        // items count as new.
        item.isLoaded = NewContentTracker.getInstance(host).hasNewContentForKey(item.itemId, index);
        items.put(row, item);
        if (isSelectable(item)) {
            selectableCount++;
        }
        // Restores a check that the host still holds for this file path, stored by page index, so
        // checks survive a reload.
        if (item.filePath != null && host.getIndexOfCheckedFilePath(item.filePath) != -1
                && checkedIndexes.indexOf(index) == -1) {
            checkedIndexes.add(index);
        }
        // Every arrival overwrites the shared static flag with whether this row can be reordered,
        // and a pending reorder starts as soon as such a row arrives.
        VideoListView.mediaPrepared = VideoListView.isReorderableIndex(row);
        if (VideoListView.mediaPrepared && VideoListView.reorderRequested) {
            VideoListView.startPlaylistReorder();
        }
    }

    void resetItems(boolean notify) {
        items.clear();
        checkedIndexes.clear();
        // The cache is only emptied here, not recycled; release recycles the bitmaps before it
        // calls this.
        thumbnails.clear();
        selectableCount = 0;
        complete = false;
        // Clearing adInserted returns rowOf and indexOf to the identity mapping for the next load.
        adInserted = false;
        headerView = null;
        footerView = null;
        extraView = null;
        if (notify) {
            notifyDataSetChanged();
        }
    }

    void onHide() {
        resetItems(true);
    }

    void setComplete(boolean value) {
        complete = value;
    }

    /** The thumbnail of the item at index has been fetched to this path. */
    void updateFilePath(int index, String path) {
        MediaItem item = items.get(rowOf(index));
        if (item == null) {
            // A thumbnail that arrives for an item that is not held is logged and ignored.
            Log.w(TAG, "updateFilePath: no item at " + index);
            return;
        }
        item.thumbPath = path;
        notifyDataSetChanged();
    }

    // ************** Checks ******************

    void setMode(BrowserPresenter.Mode mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }

    void setEnableCheckboxes(boolean enable) {
        checkboxesEnabled = enable;
        if (!enable) {
            // Turning checkboxes off drops every local check.
            checkedIndexes.clear();
        }
        notifyDataSetChanged();
    }

    void setCheckedData(int index, boolean check) {
        MediaItem item = items.get(rowOf(index));
        // Missing items, the ad placeholder and non-video folder entries cannot be checked.
        if (!isSelectable(item)) {
            return;
        }
        // The local checks and the host's path list change together, and only on a real change, so
        // repeating a call adds no duplicates.
        int at = checkedIndexes.indexOf(index);
        if (check && at == -1) {
            checkedIndexes.add(index);
            host.addCheckedFilePath(item.filePath);
        } else if (!check && at != -1) {
            checkedIndexes.remove(at);
            host.removeCheckedFilePath(item.filePath);
        }
        // The on-screen checkbox, if there is one, is updated directly through its tag without a
        // full refresh.
        CheckBox checkBox = (CheckBox) listView.findViewWithTag("chkbox_" + index);
        if (checkBox != null) {
            checkBox.setChecked(check);
        }
    }

    boolean isChecked(int index) {
        return checkedIndexes.indexOf(index) != -1;
    }

    int getCheckedCount() {
        return checkedIndexes.size();
    }

    /** The checked videos, as the grid hands them on: title in caption, size in orientation. */
    ArrayList<com.torletro.data.MediaItem> getCheckedData() {
        ArrayList<com.torletro.data.MediaItem> list = new ArrayList<com.torletro.data.MediaItem>();
        // Walks the checks in the order they were made, not in list order, and skips items that
        // are no longer held.
        for (Integer index : checkedIndexes) {
            MediaItem video = items.get(rowOf(index));
            if (video == null) {
                continue;
            }
            com.torletro.data.MediaItem item = new com.torletro.data.MediaItem(index.intValue());
            item.caption = video.title;
            item.filePath = video.filePath;
            item.bucket = video.itemId;
            item.thumbnailPath = video.thumbPath;
            item.orientation = video.estimatedSize;
            item.selected = video.isTranscoding;
            item.tag = video.type;
            list.add(item);
        }
        return list;
    }

    // ************** Lifecycle ******************

    void start() {
        // The footer is inflated and added only on the first call, before the adapter is set;
        // later calls only reattach the adapter.
        if (listFooter == null) {
            LayoutInflater inflater = (LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            listFooter = inflater.inflate(R.layout.music_listview_footer, listView, false);
            listView.addFooterView(listFooter, null, false);
        }
        listView.setAdapter(this);
        listView.setVisibility(View.VISIBLE);
    }

    void release() {
        if (listFooter != null) {
            listView.removeFooterView(listFooter);
            listFooter = null;
        }
        listView.setVisibility(View.INVISIBLE);
        FacebookNativeAdManager.getInstance().callback = null;
        GoogleNativeAdManager.getInstance().callback = null;
        // Recycled bitmaps must not be drawn again, so the cache is emptied right after and the
        // list is hidden first.
        for (Bitmap bitmap : thumbnails.values()) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        thumbnails.clear();
        resetItems(false);
    }

    // ************** Ads ******************

    boolean isAdEnabled() {
        // Playlists never get an ad. Otherwise every item before the slot is needed: with the ad
        // at 4, three items are enough.
        return DisplayUtils.isNetworkAvailable(host) && headerPosition > 0 && !isPlaylist
                && items.size() >= headerPosition - 1;
    }

    /** Puts the ad row in; the items from its row on move one row down. */
    private void insertAd(View facebook, View content, View appInstall) {
        // The ad waits until every item has arrived, so the shift below sees all of them.
        if (!isAdEnabled() || !complete) {
            return;
        }
        headerView = facebook;
        footerView = content;
        extraView = appInstall;
        ready = true;
        // The shift happens once per load; a later ad only swaps the views.
        if (!adInserted) {
            int adRow = headerPosition - 1;
            SparseArray<MediaItem> moved = new SparseArray<MediaItem>(items.size() + 1);
            for (int i = 0; i < items.size(); i++) {
                MediaItem item = items.valueAt(i);
                // With the ad at one-based position 3, adRow is 2: items at rows 2 and above move
                // to 3 and up, rows 0 and 1 stay, and the placeholder fills row 2.
                if (item.index >= adRow) {
                    item.index++;
                }
                moved.put(item.index, item);
            }
            // The placeholder holds row adRow, which lets getItemViewType spot the ad row by its
            // key.
            MediaItem placeholder = new MediaItem("");
            placeholder.index = adRow;
            moved.put(adRow, placeholder);
            // A new array is built because every key from the ad row on changes; the item objects
            // themselves are kept and carry their new row in index.
            items = moved;
            adInserted = true;
        }
        notifyDataSetChanged();
    }

    FacebookNativeAdManager.FacebookAdCallback facebookCallback = new FacebookNativeAdManager.FacebookAdCallback() {
        @Override
        public void onAdReady() {
        }

        @Override
        public void onAdLoaded(final com.facebook.ads.NativeAd ad) {
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reuses the music list's row builders; the work is posted to the UI thread
                    // because views are created here.
                    insertAd(MusicListAdapter.buildFacebookAdRow(host, listView, ad), null, null);
                }
            });
        }

        @Override
        public void onAdFailed() {
            GoogleNativeAdManager.getInstance().callback = googleCallback;
            // Falls back to Google's unit for the video browse page.
            String unitId = AppPreferences.getInstance(App.getAppContext()).getNativeAdId(
                    AppPreferences.AdNetwork.Google, AppPreferences.AdPage.VideoBrowsePage);
            GoogleNativeAdManager.getInstance().loadAd(host, unitId);
        }
    };

    GoogleNativeAdManager.GoogleAdCallback googleCallback = new GoogleNativeAdManager.GoogleAdCallback() {
        @Override
        public void onContentAdLoaded2(final NativeContentAd ad) {
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    insertAd(null, MusicListAdapter.buildContentAdRow(host, listView, ad), null);
                }
            });
        }

        @Override
        public void onAppInstallAdLoaded2(final NativeAppInstallAd ad) {
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    insertAd(null, null, MusicListAdapter.buildAppInstallAdRow(host, listView, ad));
                }
            });
        }

        @Override
        public void onAdFailed() {
        }
    };

    // ************** Rows ******************

    static final class ViewHolder {
        int index = -1;
        ImageView thumb;
        ImageView thumbDefault;
        TextView title;
        TextView duration;
        CheckBox checkBox;
        RelativeLayout newTag;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The ad row is found by its key, so no row has type 1 until insertAd has run.
        return adInserted && items.keyAt(position) == headerPosition - 1 ? 1 : 0;
    }

    private Bitmap thumbnail(String path) {
        // No path means the row shows its default image.
        if (path == null || path.length() == 0) {
            return null;
        }
        if (thumbnails.containsKey(path)) {
            return thumbnails.get(path);
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first decode reads only the image size and allocates no pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int target = host.getResources().getInteger(R.integer.browser_music_list_decode_size);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size while the halved width still reaches the target: width 1000 with
        // target 200 goes to sample 4 and decodes 250 pixels wide. A target of 0 or less keeps
        // full size.
        while (target > 0 && bounds.outWidth / (options.inSampleSize * 2) >= target) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        thumbnails.put(path, bitmap);
        return bitmap;
    }

    /** "h:mm:ss" without a zero hour; nothing for a zero or unreadable duration. */
    static String formatDuration(String duration) {
        try {
            // Expects h:m:s text: "0:03:07" gives "3:07" and "1:03:07" stays "1:03:07". A null
            // value, fewer than three parts or non-numeric text ends in the catch and gives empty
            // text.
            String[] parts = duration.split(":");
            int hours = Integer.parseInt(parts[0]);
            int minutes = Integer.parseInt(parts[1]);
            int seconds = Integer.parseInt(parts[2]);
            if (hours == 0 && minutes == 0 && seconds == 0) {
                return "";
            }
            return hours == 0 ? minutes + ":" + parts[2] : hours + ":" + parts[1] + ":" + parts[2];
        } catch (RuntimeException e) {
            return "";
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == 1) {
            // The first loaded ad view is returned for the ad row, without using convertView.
            return headerView != null ? headerView : (footerView != null ? footerView : extraView);
        }
        MediaItem item = items.valueAt(position);
        // The holder and the checkbox tag get the page index, so clicks report indexes without the
        // ad row.
        int index = indexOf(items.keyAt(position));
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
            LayoutInflater inflater = (LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.video_listview_row_details, parent, false);
            convertView.setOnClickListener(rowClickListener);
            convertView.setOnLongClickListener(rowLongClickListener);
            ViewHolder holder = new ViewHolder();
            holder.thumb = (ImageView) convertView.findViewById(R.id.videoListViewThumb);
            holder.thumbDefault = (ImageView) convertView.findViewById(R.id.videoListViewThumbDefault);
            holder.title = (TextView) convertView.findViewById(R.id.videoListViewFileTitle);
            holder.duration = (TextView) convertView.findViewById(R.id.videoListViewFileDuration);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.videoListViewCheckBox);
            holder.checkBox.setOnClickListener(checkboxClickListener);
            holder.newTag = (RelativeLayout) convertView.findViewById(R.id.videoListViewNew);
            convertView.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.index = index;
        holder.checkBox.setTag("chkbox_" + index);
        holder.title.setText(item.title);
        // A duration shows when the item is a video file, or when a list that is not a playlist
        // has the video_file type.
        if (item.isVideoFile || !isPlaylist && "video_file".equals(browseType)) {
            holder.duration.setText(formatDuration(item.duration));
        } else {
            // folders and playlists show how many videos they hold
            holder.duration.setText(item.childCount > 0 ? String.valueOf(item.childCount) : "");
        }
        // After the first bind, the bitmap comes from the cache.
        Bitmap bitmap = thumbnail(item.thumbPath);
        holder.thumb.setImageBitmap(bitmap);
        holder.thumb.setVisibility(bitmap != null ? View.VISIBLE : View.INVISIBLE);
        holder.thumbDefault.setVisibility(bitmap != null ? View.INVISIBLE : View.VISIBLE);
        boolean checkable = checkboxesEnabled && isSelectable(item);
        holder.checkBox.setVisibility(checkable ? View.VISIBLE : View.INVISIBLE);
        // A hidden checkbox is always unchecked, so a recycled row never shows a stale check.
        holder.checkBox.setChecked(checkable && isChecked(index));
        // The new tag only shows in Normal mode.
        boolean showNew = item.isLoaded && mode == BrowserPresenter.Mode.Normal
                && AppPreferences.getInstance(App.getAppContext()).getIsShowNewTag();
        holder.newTag.setVisibility(showNew ? View.VISIBLE : View.GONE);
        return convertView;
    }

    private final View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            if (itemClickListener != null && holder != null) {
                // Reports the page index stored in the holder.
                itemClickListener.onClick(holder.index);
            }
        }
    };

    private final View.OnClickListener checkboxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (itemClickListener != null && tag instanceof String) {
                itemClickListener.onClick(Integer.parseInt(((String) tag).substring("chkbox_".length())));
            }
        }
    };

    private final View.OnLongClickListener rowLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            if (itemClickListener == null || holder == null) {
                return false;
            }
            itemClickListener.onLongClick(holder.index);
            return true;
        }
    };
}
