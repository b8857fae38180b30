/*
 * Backs the music browser list. Songs arrive from the page into a sparse array keyed by position,
 * and getView binds each one to a recycled row holder. Each row's checkbox and playing marker are
 * tagged with the song position, so checks and the marker can be updated in place through
 * findViewWithTag. When an ad callback delivers a view, showAd stores it in one of three fields,
 * and adPosition splices it into the adapter positions. startLoad must run before rows appear;
 * release detaches the footer, the ad callbacks and the ad views.
 */
package com.torletro.browser;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.torletro.util.FileNames;
import com.torletro.wonton.AppPreferences;
import com.torletro.wonton.NewContentTracker;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Adapter of MusicListView (albums, artists, folders and their songs). Songs are kept by the
 * position the page gave them; one native ad row may sit at the preference's music ad position,
 * so adapter positions after it are one higher than song positions.
 */
final class MusicListAdapter extends BaseAdapter {
    static final String TAG = "ListAdapter";

    /**
     * Guards items and checkedPositions in addItem, reset, updateAlbumArt and updateItemPath;
     * getCount, getItem and getView read items without taking it.
     */
    final Object lock = new Object();
    final HufHost host;
    final ListView listView;

    /**
     * Keyed by song position. SparseArray keeps keys sorted, so valueAt walks songs in position
     * order, and getItem maps adapter positions through value indexes.
     */
    SparseArray<SongInfo> items = new SparseArray<SongInfo>();
    /**
     * Holds song positions, not adapter positions. Lookups are linear scans, and addItem checks
     * indexOf before adding so a position never appears twice.
     */
    ArrayList<Integer> checkedPositions = new ArrayList<Integer>();
    boolean checkboxVisible = false;
    /** The check state changed since the rows were bound, so bound rows must rebind it. */
    boolean checkStateDirty = false;
    /** Set by a reset: the next mode change need not mark rows dirty, they are rebuilt anyway. */
    boolean skipRefresh = false;
    boolean playlistEnabled = false;
    boolean adRequested = false;
    String type = null;
    BrowserPresenter.Mode mode = BrowserPresenter.Mode.Normal;
    /** Number of loaded items that can be checked (in folder browsing only music files). */
    int totalCount = 0;

    BrowserView.ItemClickListener itemClickListener;
    BrowserView.DataListener dataListener;

    /** Ad rows, one per network; at most one is shown, in this order. */
    View adPrimary;
    View adSecondary;
    View adTertiary;

    private boolean loadComplete = false;
    /**
     * Song position that carries the playing marker. -1 matches no row, because addItem gives
     * every stored song a non-negative position.
     */
    private int playingPosition = -1;
    /**
     * Inflated once by startLoad and kept so that release removes the same footer instance.
     */
    private View footerView = null;

    MusicListAdapter(HufHost host, ListView listView) {
        this.host = host;
        this.listView = listView;
    }

    // ************** Rows and positions ******************

    /** Adapter position of the ad row, or -1 when no ad is shown. */
    private int adPosition() {
        // With no ad view loaded there is no ad row, whatever the preference says.
        if (adPrimary == null && adSecondary == null && adTertiary == null) {
            return -1;
        }
        // The preference is one-based: a setting of 3 gives adapter position 2, and 0 or less
        // gives -1, which hides the ad.
        int pos = AppPreferences.getInstance(App.getAppContext()).getNativeAdMusicPos() - 1;
        // Position items.size() is allowed so the ad can follow the last song; anything beyond it
        // means too few songs yet, so the ad is held back.
        return (pos >= 0 && pos <= items.size()) ? pos : -1;
    }

    private View adView() {
        // Returns the first loaded ad view in network order; getView calls this only for the ad
        // row, which exists only when one of the three is set.
        return adPrimary != null ? adPrimary : (adSecondary != null ? adSecondary : adTertiary);
    }

    @Override
    public int getCount() {
        // Adds one row when the ad fits: 10 songs with the ad at position 2 give 11 rows.
        return items.size() + (adPosition() >= 0 ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        int ad = adPosition();
        // The ad row has no song, so callers get null for it.
        if (position == ad) {
            return null;
        }
        // Positions after the ad shift back by one: with the ad at 2, adapter position 5 reads
        // value index 4. Because valueAt counts in key order, gaps between song positions are
        // closed up.
        return items.valueAt(ad >= 0 && position > ad ? position - 1 : position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep the list's recycler from handing a song row's view to the ad slot,
        // or the ad view to a song.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == adPosition() ? 1 : 0;
    }

    /**
     * Adds the song unless its position is already present. A song whose file path the host
     * still holds as checked comes back checked.
     */
    final void addItem(SongInfo song) {
        synchronized (lock) {
            // A position that is already held is ignored, so a song delivered twice neither
            // replaces the first copy nor raises totalCount.
            if (items.indexOfKey(song.position) >= 0) {
                return;
            }
            // A song without a position is appended after the current count: with 4 songs held, it
            // gets position 4.
            if (song.position < 0) {
                song.position = items.size();
            }
            // loaded is true when the tracker reports new content for this id and position;
            // getView shows the new tag from it.
            song.loaded = NewContentTracker.getInstance(host).hasNewContentForKey(song.itemId, song.position);
            items.put(song.position, song);
            // In folder browsing only music files count, so subfolders never add to the checkable
            // total; in every other type each song counts.
            if (!"music_browseByFolder".equals(type) || song.isMusicFile) {
                totalCount++;
            }
            // Restores the check when the host still lists this file among its checked paths, so
            // checks survive a reload. A song with a null path is never restored.
            if (song.filePath != null && host.getIndexOfCheckedFilePath(song.filePath) != -1
                    && checkedPositions.indexOf(song.position) == -1) {
                checkedPositions.add(song.position);
            }
        }
    }

    /** Drops all songs, checks, ads and the play marker. */
    final void reset(boolean notify) {
        // Clearing under the same lock as addItem means an add sees either the old contents or the
        // fully cleared state.
        synchronized (lock) {
            items.clear();
            checkedPositions.clear();
            totalCount = 0;
            loadComplete = false;
            playingPosition = -1;
            adPrimary = null;
            adSecondary = null;
            adTertiary = null;
            // Lets the next mode change skip marking rows dirty, since every row will be bound
            // anew.
            skipRefresh = true;
        }
        // With notify false, the list keeps drawing the old rows until the next
        // notifyDataSetChanged.
        if (notify) {
            notifyDataSetChanged();
        }
    }

    final void clearItems() {
        reset(true);
    }

    /**
     * complete is true once every expected item has arrived; only then may an ad row be
     * inserted, and fast scroll is offered for lists longer than a screen.
     */
    final void setLoading(boolean complete) {
        loadComplete = complete;
        if (complete) {
            // The list counts as long when it holds more songs than the rows now visible. With
            // rows 0 to 7 visible (8 rows), 9 songs or more enable fast scroll. A last visible
            // position of -1, as before the first layout, counts as short.
            boolean longList = listView.getLastVisiblePosition() >= 0
                    && items.size() > listView.getLastVisiblePosition() - listView.getFirstVisiblePosition() + 1;
            listView.setFastScrollEnabled(longList);
        }
    }

    final boolean isChecked(int position) {
        // The int is boxed, so indexOf compares stored Integer values rather than treating the
        // argument as an index.
        return checkedPositions.indexOf(position) != -1;
    }

    final int getCheckedCount() {
        return checkedPositions.size();
    }

    /** Brings the row of this song, if it is on screen, in line with its checked state. */
    final void updateCheckedItem(int position) {
        // The checkbox is found through the tag getView gives it, so only a row that is currently
        // bound and on screen matches.
        CheckBox checkBox = (CheckBox) listView.findViewWithTag("chkbox_" + position);
        if (checkBox != null) {
            checkBox.setVisibility(checkboxVisible ? View.VISIBLE : View.INVISIBLE);
            checkBox.setChecked(isChecked(position));
        } else {
            // When the row is off screen, this flag records that bound rows lag behind; getView
            // clears it once the last row has been bound again.
            checkStateDirty = true;
        }
    }

    /**
     * Marks the song now playing. A path names the song when the page's position is stale: the
     * song with that path is marked instead. The marker is kept for songs that load later.
     */
    final void updateAlbumArt(int position, String path, boolean notify) {
        synchronized (lock) {
            // The path only corrects the position. If the song at position is missing or has
            // another path, the first song with this path wins; if no song has it, the given
            // position stands.
            if (path != null && path.length() > 0) {
                SongInfo song = items.get(position);
                if (song == null || !path.equals(song.filePath)) {
                    for (int i = 0; i < items.size(); i++) {
                        if (path.equals(items.valueAt(i).filePath)) {
                            position = items.keyAt(i);
                            break;
                        }
                    }
                }
            }
            // The tags let the marker move without a rebind: the old row's marker is hidden and
            // the new one shown if each is on screen. Rows bound later read playingPosition in
            // getView.
            View old = listView.findViewWithTag("playing_" + playingPosition);
            if (old != null) {
                old.setVisibility(View.INVISIBLE);
            }
            playingPosition = position;
            View now = listView.findViewWithTag("playing_" + playingPosition);
            if (now != null) {
                now.setVisibility(View.VISIBLE);
            }
        }
        if (notify) {
            notifyDataSetChanged();
        }
    }

    /** The song with this id takes the new path (for example after a rename or a download). */
    final void updateItemPath(String itemId, String path) {
        boolean changed = false;
        synchronized (lock) {
            for (int i = 0; i < items.size(); i++) {
                SongInfo song = items.valueAt(i);
                // Every song with this id takes the path, not only the first one, and a null path
                // changes nothing. itemId must be non-null, because equals is called on it.
                if (itemId.equals(song.itemId) && path != null) {
                    song.filePath = path;
                    changed = true;
                }
            }
        }
        // Redraws only when some song actually took the path.
        if (changed) {
            notifyDataSetChanged();
        }
    }

    /** Shows the list with its footer; the list is hidden until then. */
    final void startLoad() {
        // The footer is inflated and added only on the first call, before the adapter is set and
        // as a non-selectable view; later calls only reattach the adapter.
        if (footerView == null) {
            LayoutInflater inflater = (LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            footerView = inflater.inflate(R.layout.music_listview_footer, listView, false);
            listView.addFooterView(footerView, null, false);
        }
        listView.setAdapter(this);
        listView.setVisibility(View.VISIBLE);
    }

    final void release() {
        if (footerView != null) {
            listView.removeFooterView(footerView);
            footerView = null;
        }
        listView.setVisibility(View.INVISIBLE);
        // Clearing the managers' callbacks stops late ad loads from reaching this adapter, and
        // dropping the ad views makes adPosition report no ad row.
        FacebookNativeAdManager.getInstance().callback = null;
        GoogleNativeAdManager.getInstance().callback = null;
        adPrimary = null;
        adSecondary = null;
        adTertiary = null;
    }

    // ************** Ads ******************

    /** An ad needs a network, a configured position and the songs before that position. */
    final boolean isAdEnabled() {
        int adPos = AppPreferences.getInstance(App.getAppContext()).getNativeAdMusicPos();
        // items.size() >= adPos - 1 requires every song before the ad slot: with the ad at 3, two
        // songs are enough.
        return DisplayUtils.isNetworkAvailable(host) && adPos > 0 && items.size() >= adPos - 1;
    }

    private void showAd(View primary, View secondary, View tertiary) {
        // Checking again when the ad arrives drops an ad if the network or the song count no
        // longer allows it.
        if (!isAdEnabled()) {
            return;
        }
        // Each caller passes one view and two nulls, so a newly arrived ad replaces any earlier
        // one from another network.
        adPrimary = primary;
        adSecondary = secondary;
        adTertiary = tertiary;
        adRequested = true;
        // getCount and the view types read the new ad fields, so the list must refresh.
        notifyDataSetChanged();
    }

    FacebookNativeAdManager.FacebookAdCallback facebookCallback = new FacebookNativeAdManager.FacebookAdCallback() {
        @Override
        public void onAdReady() {
        }

        @Override
        public void onAdLoaded(final com.facebook.ads.NativeAd ad) {
            // The row is built and the adapter changed inside runOnUiThread, because views may
            // only be touched on the UI thread.
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAd(buildFacebookAdRow(host, listView, ad), null, null);
                }
            });
        }

        @Override
        public void onAdFailed() {
            // fall back to the Google network
            GoogleNativeAdManager.getInstance().callback = googleCallback;
            // The unit id depends on both the network and the page; this is Google's unit for the
            // music browse page.
            String unitId = AppPreferences.getInstance(App.getAppContext()).getNativeAdId(
                    AppPreferences.AdNetwork.Google, AppPreferences.AdPage.MusicBrowsePage);
            GoogleNativeAdManager.getInstance().loadAd(host, unitId);
        }
    };

    GoogleNativeAdManager.GoogleAdCallback googleCallback = new GoogleNativeAdManager.GoogleAdCallback() {
        @Override
        public void onContentAdLoaded2(final NativeContentAd ad) {
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAd(null, buildContentAdRow(host, listView, ad), null);
                }
            });
        }

        @Override
        public void onAppInstallAdLoaded2(final NativeAppInstallAd ad) {
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAd(null, null, buildAppInstallAdRow(host, listView, ad));
                }
            });
        }

        @Override
        public void onAdFailed() {
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the Google slots are cleared, so a Facebook ad that is already shown
                    // stays.
                    adSecondary = null;
                    adTertiary = null;
                    notifyDataSetChanged();
                }
            });
        }
    };

    private static View inflateAdRow(HufHost host, ViewGroup parent, int layout) {
        LayoutInflater inflater = (LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layout, parent, false);
        view.setOnClickListener(null);
        view.setOnLongClickListener(null);
        return view;
    }

    static View buildFacebookAdRow(HufHost host, ViewGroup parent, com.facebook.ads.NativeAd ad) {
        View view = inflateAdRow(host, parent, R.layout.view_native_ad_music_browser);
        ImageView icon = (ImageView) view.findViewById(R.id.nativeAdMusicListViewIcon);
        TextView title = (TextView) view.findViewById(R.id.nativeAdMusicListViewTitle);
        Button callToAction = (Button) view.findViewById(R.id.nativeAdMusicListButton);
        RelativeLayout adChoices = (RelativeLayout) view.findViewById(R.id.nativeAdMusicListView);
        title.setText(ad.getAdTitle());
        callToAction.setText(ad.getAdCallToAction());
        callToAction.setVisibility(View.VISIBLE);
        com.facebook.ads.NativeAd.downloadAndDisplayImage(ad.getAdIcon(), icon);
        // The AdChoices view is inserted as the first child of its container and pinned to the top
        // right.
        com.facebook.ads.AdChoicesView choices = new com.facebook.ads.AdChoicesView(view.getContext(), ad);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        adChoices.addView(choices, 0, params);
        // Only the call-to-action button is registered with the SDK as clickable for the ad.
        ad.registerViewForInteraction(view, Arrays.<View>asList(callToAction));
        return view;
    }

    static View buildContentAdRow(HufHost host, ViewGroup parent, NativeContentAd ad) {
        NativeContentAdView view = (NativeContentAdView) inflateAdRow(host, parent,
                R.layout.view_google_native_content_ad_music_browser);
        // The Google ad view has to be told which child shows each asset before setNativeAd binds
        // the ad to it.
        view.setHeadlineView(view.findViewById(R.id.nativeAdMusicListViewTitle));
        view.setImageView(view.findViewById(R.id.nativeAdMusicListViewIcon));
        view.setCallToActionView(view.findViewById(R.id.nativeAdMusicListButton));
        ((TextView) view.getHeadlineView()).setText(ad.getHeadline());
        ((TextView) view.getCallToActionView()).setText(ad.getCallToAction());
        view.getCallToActionView().setVisibility(View.VISIBLE);
        // A content ad may carry no image; the icon view then keeps its layout default.
        if (ad.getImages().size() > 0) {
            ((ImageView) view.getImageView()).setImageDrawable(ad.getImages().get(0).getDrawable());
        }
        view.setNativeAd(ad);
        return view;
    }

    static View buildAppInstallAdRow(HufHost host, ViewGroup parent, NativeAppInstallAd ad) {
        NativeAppInstallAdView view = (NativeAppInstallAdView) inflateAdRow(host, parent,
                R.layout.view_google_native_app_install_ad_music_browser);
        view.setHeadlineView(view.findViewById(R.id.nativeAdMusicListViewTitle));
        view.setImageView(view.findViewById(R.id.nativeAdMusicListViewIcon));
        view.setCallToActionView(view.findViewById(R.id.nativeAdMusicListButton));
        ((TextView) view.getHeadlineView()).setText(ad.getHeadline());
        ((TextView) view.getCallToActionView()).setText(ad.getCallToAction());
        view.getCallToActionView().setVisibility(View.VISIBLE);
        ((ImageView) view.getImageView()).setImageDrawable(ad.getIcon().getDrawable());
        view.setNativeAd(ad);
        return view;
    }

    // ************** Row views ******************

    static final class RowHolder {
        /**
         * position and filePath identify the song the row is bound to now, since recycling moves a
         * row between songs.
         */
        int position = -1;
        String filePath;
        View playingView;
        TextView titleView;
        TextView artistView;
        TextView albumView;
        TextView trackView;
        TextView durationView;
        CheckBox checkBox;
        RelativeLayout newTag;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == adPosition()) {
            // The ad view is returned as it is, without using convertView; its own view type keeps
            // it out of song-row recycling.
            return adView();
        }
        SongInfo song = (SongInfo) getItem(position);
        // A recycled view without a RowHolder tag is not a song row, so a fresh row is inflated.
        // The holder caches child lookups, and the three listeners are shared by all rows.
        if (convertView == null || !(convertView.getTag() instanceof RowHolder)) {
            LayoutInflater inflater = (LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.music_listview_row_details, parent, false);
            convertView.setOnClickListener(rowClickListener);
            convertView.setOnLongClickListener(rowLongClickListener);
            RowHolder holder = new RowHolder();
            holder.playingView = convertView.findViewById(R.id.musicListViewPlaying);
            holder.titleView = (TextView) convertView.findViewById(R.id.musicListViewTitle);
            holder.artistView = (TextView) convertView.findViewById(R.id.musicListViewArtist);
            holder.albumView = (TextView) convertView.findViewById(R.id.musicListViewAlbum);
            holder.trackView = (TextView) convertView.findViewById(R.id.musicListViewTrack);
            holder.durationView = (TextView) convertView.findViewById(R.id.musicListViewDuration);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.musicListViewCheckBox);
            holder.checkBox.setOnClickListener(checkboxClickListener);
            holder.newTag = (RelativeLayout) convertView.findViewById(R.id.musicListViewNew);
            convertView.setTag(holder);
        }
        RowHolder holder = (RowHolder) convertView.getTag();
        // Same rule as totalCount: in folder browsing only music files get a visible checkbox.
        boolean checkable = checkboxVisible && (!"music_browseByFolder".equals(type) || song.isMusicFile);
        holder.checkBox.setVisibility(checkable ? View.VISIBLE : View.INVISIBLE);
        // Always bound: a position and a path do not name an item (playlists share the path "",
        // an album carries its first song's).
        holder.position = song.position;
        holder.filePath = song.filePath;
        // These tags carry the song position so that updateAlbumArt and updateCheckedItem can find
        // this row, and checkboxClickListener can parse the position back.
        holder.playingView.setTag("playing_" + song.position);
        holder.checkBox.setTag("chkbox_" + song.position);
        holder.checkBox.setChecked(isChecked(song.position));

        // The integer resource decides whether the artist and album lines show;
        // FileNames.toVisibility converts it to a View visibility value.
        int visibility = FileNames.toVisibility(host.getResources().getInteger(R.integer.MusicListView_rowDetailVisibility));
        holder.titleView.setText(song.title);
        holder.artistView.setText(song.artist);
        holder.albumView.setText(song.album);
        holder.artistView.setVisibility(visibility);
        holder.albumView.setVisibility(visibility);
        // A row is a song when it is flagged as a music file or when the whole list is of a file
        // type; otherwise it is a container.
        boolean isSong = song.isMusicFile || "music_file".equals(type) || "music_dms_file".equals(type);
        if (isSong) {
            // Track 7 shows as "7.", and a track of 0 or less shows nothing.
            holder.trackView.setText(song.songTrackId > 0 ? song.songTrackId + "." : "");
            holder.durationView.setText(VideoListAdapter.formatDuration(song.duration));
        } else {
            // albums, artists and folders show how many songs they hold
            holder.trackView.setText("");
            holder.durationView.setText("");
            // The album line is reused for the count, and a count of zero shows nothing.
            holder.albumView.setText(song.childCount > 0 ? String.valueOf(song.childCount) : "");
        }
        // An empty track or duration collapses its view with GONE, so the title gets the space.
        holder.trackView.setVisibility(holder.trackView.length() > 0 ? View.VISIBLE : View.GONE);
        holder.durationView.setVisibility(holder.durationView.length() > 0 ? View.VISIBLE : View.GONE);
        holder.playingView.setVisibility(song.position == playingPosition ? View.VISIBLE : View.INVISIBLE);
        if (song.loaded && AppPreferences.getInstance(App.getAppContext()).getIsShowNewTag()) {
            holder.newTag.setVisibility(View.VISIBLE);
        } else {
            holder.newTag.setVisibility(View.GONE);
        }
        // Binding the last row ends the dirty state that updateCheckedItem set.
        if (position == getCount() - 1) {
            checkStateDirty = false;
        }
        return convertView;
    }

    private final View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reports the song position from the holder, not the adapter position, so the ad-row
            // offset never reaches the page.
            RowHolder holder = (RowHolder) v.getTag();
            if (itemClickListener == null || holder == null) {
                return;
            }
            Log.v(TAG, "onClick: " + holder.position);
            itemClickListener.onClick(holder.position);
        }
    };

    private final View.OnClickListener checkboxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (itemClickListener == null || !(tag instanceof String)) {
                return;
            }
            // The position is parsed back from the tag: chkbox_12 reports 12, the same value a
            // click on the row would report.
            itemClickListener.onClick(Integer.parseInt(((String) tag).substring("chkbox_".length())));
        }
    };

    private final View.OnLongClickListener rowLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            RowHolder holder = (RowHolder) v.getTag();
            if (itemClickListener == null || holder == null) {
                return false;
            }
            // Returning true consumes the long press, so no plain click follows it.
            itemClickListener.onLongClick(holder.position);
            return true;
        }
    };
}
