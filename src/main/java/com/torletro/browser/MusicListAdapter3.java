/*
 * Backs a music track ListView. Rows arrive one at a time through addRow; each is stored by
 * position in a SparseArray and also appended to the ArrayAdapter. getView renders each row into a
 * song row view whose ViewHolder records its display index. Once enough rows exist, a native ad
 * from the Facebook or Google ad SDK is spliced in at list position rowCount - 1 by rebuilding the
 * rows with a blank placeholder there, and every later row is then numbered one lower. The row at
 * position 0 fills the header with album text and, for cloud media, wires download and sync
 * controls. The playing marker, checkbox mode and click forwarding all work through the display
 * index, which is found again through view tags.
 */
package com.torletro.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.callback.Callback;
import com.torletro.mediasource.MediaSource;
import com.torletro.huf4android.App;
import com.torletro.huf4android.DisplayUtils;
import com.torletro.huf4android.HufHost;
import com.torletro.layout.LayoutManager;
import com.torletro.mediacloud.model.PlaylistType;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

class MusicListAdapter3 extends ArrayAdapter<SongInfo> {
    final ListView listView;
    final static String TAG = "t";
    private final int decodeSize;
    /**
     * Display index of the row that shows the playing marker. -1 means none, and it matches no row
     * because indices start at 0.
     */
    private int playingPosition = -1;
    boolean hasHeader = false;
    /**
     * Keyed by list position (SongInfo.position), so getView can look up the row for the position
     * ListView asks for, even though the ArrayAdapter list is filled in arrival order.
     */
    SparseArray<SongInfo> rows = new SparseArray<SongInfo>();
    /**
     * Display indices of checked rows, compared in getView. The list is emptied when checkable
     * mode turns off and when rows reset.
     */
    ArrayList<Integer> checkedPositions = new ArrayList<Integer>();
    private boolean checkable = false;
    /**
     * Bitmaps held here are recycled and dropped together by clearViews.
     */
    private ConcurrentHashMap<String, Bitmap> bitmapCache = new ConcurrentHashMap<String, Bitmap>();
    /**
     * The ad occupies list position rowCount - 1. A value of 0 or less makes isAdAvailable false,
     * so no ad is inserted.
     */
    int rowCount = 0;
    View headerView;
    View footerView;
    /**
     * True once a placeholder ad row has been spliced into rows. Later ads only replace the ad
     * object, so no second row is inserted.
     */
    boolean adsLoaded = false;
    NativeAppInstallAd appInstallAd;
    NativeContentAd contentAd;
    HufHost host;
    com.facebook.ads.NativeAd facebookAd;
    private com.facebook.ads.AdChoicesView facebookAdView;
    private String mediaId;
    private final MediaSource mediaSource;
    BrowserView.ItemClickListener rowListener;
    BrowserView.DataListener syncListener;

    /**
     * getView inflates its own layouts, so the row layout given to ArrayAdapter is not what
     * renders rows. decodeSize is read from a resource integer.
     */
    MusicListAdapter3(HufHost host, ListView listView, MediaSource mediaSource) {
        super(host, R.layout.music_listview_row_details);
        this.host = host;
        this.listView = listView;
        decodeSize = host.getResources().getInteger(R.integer.browser_music_list_decode_size);
        this.mediaSource = mediaSource;
    }

    /**
     * An ad is allowed only with a network, a positive rowCount and at least rowCount - 1 rows
     * loaded, so the slot lies within or just after the loaded rows. For example, rowCount 5 needs
     * at least 4 rows, keys 0 to 3.
     */
    public boolean isAdAvailable() {
        if (!DisplayUtils.isNetworkAvailable(host) || rowCount <=0 || rows.size() < (rowCount-1)) {
            return false;
        }
        return true;
    }

    public boolean hasAd() {
        return facebookAd != null || contentAd != null || appInstallAd != null;
    }

    /**
     * Null ads and calls made before isAdAvailable holds are ignored. A previous Facebook ad is
     * unregistered from its view first. The first accepted ad from any network rebuilds rows with
     * a blank SongInfo at position rowCount - 1; later ads only become the current object.
     */
    public synchronized void setFacebookAd(final com.facebook.ads.NativeAd ad) {
        if (ad != null && isAdAvailable()) {
            if (facebookAd != null) {
                facebookAd.unregisterView();
                facebookAd = null;
                notifyDataSetChanged();
            }
            facebookAd = ad;
            if (adsLoaded) {
                return;
            } else {
                //temporarily cache rows data
                final SparseArray<SongInfo> songs = rows.clone();
                final int tempPlayingPositionId = playingPosition;
                final boolean tempIsChecked = checkable;
                //clear original data
                this.resetRows();
                playingPosition = tempPlayingPositionId;
                checkable = tempIsChecked;
                //recover original data with an ad row inserted at rowCount - 1
                for (int i = 0; i < songs.size() + 1; i++) {
                    SongInfo song;
                    if (i == rowCount - 1) {
                        song = new SongInfo("");
                    } else if (i < rowCount - 1) {
                        song = songs.get(i);
                    } else {
                        song = songs.get(i - 1);
                    }
                    song.position = i;
                    // addRow runs again for each restored row, including the header and cloud
                    // setup for position 0 and the new-content lookup.
                    addRow(song);
                }
                adsLoaded = true;
            }
        }
    }

    /**
     * Same splice as setFacebookAd, for a Google content ad, but no earlier ad is released first.
     * If a Facebook ad is also held, getView shows that one instead.
     */
    public synchronized void setContentAd(final NativeContentAd ad) {
        if (ad != null && isAdAvailable()) {
            contentAd = ad;
            if (adsLoaded) {
                return;
            } else {
                //temporarily cache rows data
                final SparseArray<SongInfo> songs = rows.clone();
                final int tempPlayingPositionId = playingPosition;
                final boolean tempIsChecked = checkable;
                //clear original data
                this.resetRows();
                playingPosition = tempPlayingPositionId;
                checkable = tempIsChecked;
                //recover original data with an ad row inserted at rowCount - 1
                for (int i = 0; i < songs.size() + 1; i++) {
                    SongInfo song;
                    if (i == rowCount - 1) {
                        song = new SongInfo("");
                    } else if (i < rowCount - 1) {
                        song = songs.get(i);
                    } else {
                        song = songs.get(i - 1);
                    }
                    song.position = i;
                    addRow(song);
                }
                adsLoaded = true;
            }
        }
    }

    /**
     * Same splice for a Google app install ad. At the shared slot, getView ranks it after a
     * Facebook ad and after a content ad.
     */
    public synchronized void setAppInstallAd(final NativeAppInstallAd ad) {
        if (ad != null && isAdAvailable()) {
            appInstallAd = ad;
            if (adsLoaded) {
                return;
            } else {
                //temporarily cache rows data
                final SparseArray<SongInfo> songs = rows.clone();
                final int tempPlayingPositionId = playingPosition;
                final boolean tempIsChecked = checkable;
                //clear original data
                this.resetRows();
                playingPosition = tempPlayingPositionId;
                checkable = tempIsChecked;
                //recover original data with an ad row inserted at rowCount - 1
                for (int i = 0; i < songs.size() + 1; i++) {
                    SongInfo song;
                    if (i == rowCount - 1) {
                        song = new SongInfo("");
                    } else if (i < rowCount - 1) {
                        song = songs.get(i);
                    } else {
                        song = songs.get(i - 1);
                    }
                    song.position = i;
                    addRow(song);
                }
                adsLoaded = true;
            }
        }
    }

    /**
     * Receives results from FacebookNativeAdManager. A failed request falls through to a Google
     * native ad request.
     */
    FacebookNativeAdManager.FacebookAdCallback facebookAdListener = new FacebookNativeAdManager.FacebookAdCallback() {
        @Override
        public void onAdReady() {
        }

        @Override
        public void onAdLoaded(final com.facebook.ads.NativeAd ad) {
            // The ad is applied on the UI thread because setFacebookAd changes adapter data that
            // the ListView reads.
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setFacebookAd(ad);
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onAdFailed() {
            // Drops the current Facebook ad so that hasAd and getView no longer see it.
            if (facebookAd != null) {
                facebookAd.unregisterView();
                facebookAd = null;
            }
            AppPreferences appPreferences = AppPreferences.getInstance(App.getAppContext());
            //load google native ad if facebook native ad request fails
            GoogleNativeAdManager.getInstance().callback = nativeAdListener;
            // nativeAdListener is registered before loadAd so that the result comes back to this
            // adapter. The ad unit id is looked up per network and per page in preferences.
            String ANID_GOOGLE = appPreferences.getNativeAdId(AppPreferences.AdNetwork.Google, AppPreferences.AdPage.MusicBrowsePage);
            GoogleNativeAdManager.getInstance().loadAd(host, ANID_GOOGLE);
        }
    };

    /**
     * Receives results from GoogleNativeAdManager. Each loaded ad is applied on the UI thread and
     * followed by a refresh, as with the Facebook path.
     */
    GoogleNativeAdManager.GoogleAdCallback nativeAdListener = new GoogleNativeAdManager.GoogleAdCallback() {
        @Override
        public void onContentAdLoaded2(final NativeContentAd ad) {
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setContentAd(ad);
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onAppInstallAdLoaded2(final NativeAppInstallAd ad) {
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setAppInstallAd(ad);
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onAdFailed() {
            // Clearing adsLoaded lets the next accepted ad run the row splice again. Destroying
            // and dropping both Google ads makes getView stop rendering them at rowCount - 1.
            adsLoaded = false;
            if (contentAd != null) {
                contentAd.destroy();
                contentAd = null;
            }
            if (appInstallAd != null) {
                appInstallAd.destroy();
                appInstallAd = null;
            }
        }
    };

    /**
     * Detaches the header (only when one was added) and the footer, hides the list, and recycles
     * every cached bitmap. The cache is emptied in the same step so that no recycled bitmap is
     * handed out again.
     */
    final void clearViews() {
        if (hasHeader) {
            listView.removeHeaderView(headerView);
        }

        listView.removeFooterView(footerView);
        listView.setVisibility(View.INVISIBLE);
        for (Bitmap bitmap : bitmapCache.values()) {
            bitmap.recycle();
        }
        bitmapCache.clear();
    }

    /**
     * Shows or hides only the album text view. The artwork, default artwork, artist and year/genre
     * views are always hidden.
     */
    final void showArtwork(boolean isShown) {
        headerView.findViewById(R.id.musicListViewArtworkAlbums).setVisibility(isShown ? View.VISIBLE : View.GONE);
        headerView.findViewById(R.id.musicListViewArtwork).setVisibility(View.GONE);
        headerView.findViewById(R.id.musicListViewArtworkDefault).setVisibility(View.GONE);
        headerView.findViewById(R.id.musicListViewArtworkArtists).setVisibility(View.GONE);
        headerView.findViewById(R.id.musicListViewYearGenre).setVisibility(View.GONE);
    }

    /**
     * Works for cloud media only. It wires the header's download and sync controls to syncListener
     * using mediaId, so mediaId must be set first, as addRow does for position 0.
     */
    private void setupCloudControls() {
        if (mediaSource != MediaSource.CL_Cloud) {
            return;
        }

        final View downloadView = headerView.findViewById(R.id.musicListViewDownload);
        downloadView.setVisibility(View.VISIBLE);
        downloadView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LayoutManager layoutManager = (LayoutManager) host.getJavaScriptInterface("HUFLAYOUTMANAGER");
                        if (layoutManager != null) {
                            layoutManager.popDownloadProgressDialog(0, 0);
                        }
                        // The progress dialog is popped before onSelect is told about the current
                        // mediaId.
                        syncListener.onSelect(mediaId);
                    }
                }
        );

        final View syncSwitch = headerView.findViewById(R.id.musicListViewSyncSwitch);
        final TextView syncSwitchText = (TextView) headerView.findViewById(R.id.musicListSyncSwitchText);
        // Shared by the click handler and the query callback. The callback posts its view work to
        // the UI thread, so it may run on another thread.
        final AtomicReference<PlaylistType.SyncState> syncState = new AtomicReference<PlaylistType.SyncState>();
        syncSwitch.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any state other than UNSYNC, including null before the query answers,
                        // toggles to UNSYNC. For example, null gives UNSYNC, and UNSYNC gives
                        // SYNCING.
                        final PlaylistType.SyncState newState = syncState.get() == PlaylistType.SyncState.UNSYNC? PlaylistType.SyncState.SYNCING : PlaylistType.SyncState.UNSYNC;
                        syncState.set(newState);
                        syncListener.onSync(mediaId, newState);

                        final boolean isButtonOn= newState == PlaylistType.SyncState.SYNCING;
                        syncSwitch.setSelected(isButtonOn);
                        syncSwitchText.setSelected(isButtonOn);
                        syncSwitchText.setText(isButtonOn ? R.string.Auto_Sync : R.string.Sync);
                    }
                }
        );

        // The switch and its label are made visible only once this query answers, whether with a
        // result or an error.
        syncListener.querySyncState(mediaId, new Callback() {
            @Override
            public void onResult(Object object) {
                final PlaylistType.SyncState state = (PlaylistType.SyncState) object;
                syncState.set(state);
                host.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Any reported state other than UNSYNC counts as on and shows the
                                // Auto_Sync text.
                                final boolean isButtonOn= syncState.get() != PlaylistType.SyncState.UNSYNC;
                                syncSwitch.setSelected(isButtonOn);
                                syncSwitchText.setSelected(isButtonOn);
                                syncSwitchText.setText(isButtonOn ? R.string.Auto_Sync : R.string.Sync);

                                syncSwitch.setVisibility(View.VISIBLE);
                                syncSwitchText.setVisibility(View.VISIBLE);
                            }
                        }
                );
            }

            @Override
            public void onError(Object object) {
                host.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                syncSwitch.setVisibility(View.VISIBLE);
                                syncSwitchText.setVisibility(View.VISIBLE);
                            }
                        }
                );
            }
        });
    }

    /**
     * A row whose position is already present is ignored, so the first row added at a position
     * wins. The position 0 row carries the parent title and id used by the header and the cloud
     * controls. Rows are appended to the ArrayAdapter in call order, while rows is keyed by
     * position.
     */
    final void addRow(final SongInfo row) {
        if (rows.indexOfKey(row.position) < 0) {
            if (row.position == 0) {
                final String albumName = row.parentTitle;
                // Album text goes into the header only when a header exists and the current
                // content browser's source is not Local.
                if (!TextUtils.isEmpty(albumName) && hasHeader && host.getLayoutManager().getCurrentContentBrowserController() != null && host.getLayoutManager().getCurrentContentBrowserController().getMediaSource() != MediaSource.Local) {
                    setHeaderText(headerView, albumName);
                    showArtwork(true);
                }
                mediaId = row.parentId;
                setupCloudControls();
            }
            // loaded marks new content and drives the New tag in getView.
            row.loaded = NewContentTracker.getInstance(host).hasNewContentForKey(row.itemId, row.position);
            rows.put(row.position, row);
            // The playlist controller's preparing flag is updated for each added row. While
            // reordering is on, a row that sets the flag starts the reorder.
            MusicPlaylistController.preparing = MusicPlaylistController.isAddPosition(row.position);
            super.add(row);
            if (MusicPlaylistController.preparing && MusicPlaylistController.reordering) {
                MusicPlaylistController.startReorder();
            }
        }
    }

    /**
     * Only rows currently laid out can be found by their playing_ tag. Other rows pick up the
     * marker from playingPosition when getView next binds them. goal is a display index, like the
     * tags.
     */
    final void setPlayingPosition(final int goal) {
        final View playingView = listView.findViewWithTag("playing_" + playingPosition);
        if (playingView != null) {
            playingView.setVisibility(View.INVISIBLE);
        }
        playingPosition = goal;
        final View playingView2 = listView.findViewWithTag("playing_" + goal);
        if (playingView2 != null) {
            playingView2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Logs each refresh. resetRows and every applied ad go through here.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        Log.d(TAG, "notifyDataSetChanged");
    }

    /**
     * Linear search over display indices. The int is boxed, so indexOf compares values rather than
     * list positions.
     */
    final boolean isChecked(final int position) {
        return checkedPositions.indexOf(position) != -1;
    }

    /**
     * Updates checkbox visibility on rows currently laid out, skipping ad rows, which have no
     * checkbox. Off-screen rows follow the checkable flag when getView binds them. Turning the
     * mode off also forgets all checks.
     */
    final void setCheckable(final boolean checkable) {
        this.checkable = checkable;
        final int count = listView.getChildCount();
        final int checkboxVisibility = checkable ? View.VISIBLE : View.INVISIBLE;
        if (!checkable) {
            checkedPositions.clear();
        }
        for (int i = 0; i < count; i++) {
            final View child = listView.getChildAt(i);
            if (child == null) {
                continue;
            }
            final ViewHolder holder = (ViewHolder) child.getTag();
            if (holder == null || holder.isAd) {
                continue;
            }
            holder.checkBox.setVisibility(checkboxVisibility);
        }
    }

    /**
     * Empties rows and the ArrayAdapter list together so they stay in step, then notifies the
     * list. The ad objects and adsLoaded are left as they are.
     */
    final void resetRows() {
        playingPosition = -1;
        checkable = false;
        checkedPositions.clear();
        rows.clear();
        super.clear();
        notifyDataSetChanged();
    }

    /**
     * Does nothing when there is no view or no album text view to write to.
     */
    private static void setHeaderText(final View convertView, final String text) {
        if (convertView == null) {
            return;
        }
        final TextView listViewArtworkAlbums = (TextView) convertView.findViewById(R.id.musicListViewArtworkAlbums);
        if (listViewArtworkAlbums == null) {
            return;
        } else {
            listViewArtworkAlbums.setText(text);
        }
    }

    /**
     * Looks up the row by list position. At position rowCount - 1 an ad is rendered when one is
     * held: Facebook first, then content, then app install. Ad views are inflated fresh each time
     * and tagged with an isAd holder. Other positions reuse a song row view unless the recycled
     * view was an ad.
     */
    @Override
    public View getView(final int position, final View actualConvertView, final ViewGroup parent) {
        final SongInfo row = rows.get(position);
        View convertView = actualConvertView;

        boolean isRecycleRowView = false;
        // An ad layout lacks the song views, so a recycled ad view is flagged here to be replaced
        // by a newly inflated song row.
        if (convertView != null) {
            // check whether the recycled row view is an ad
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            if (viewHolder != null) {
                if (viewHolder.isAd) {
                    isRecycleRowView = true;
                }
            }
        }
        if (facebookAd != null && position == rowCount - 1) {
            final LayoutInflater inflater = (LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.view_native_ad_music_browser, parent, false);

            // Row click handlers are cleared so that only the views the ad registers respond to
            // taps.
            convertView.setDrawingCacheEnabled(false);
            convertView.setOnClickListener(null);
            convertView.setOnLongClickListener(null);

            ImageView adIicon = (ImageView) convertView.findViewById(R.id.nativeAdMusicListViewIcon);
            TextView adTitle = (TextView) convertView.findViewById(R.id.nativeAdMusicListViewTitle);
            Button adCallToAction = (Button) convertView.findViewById(R.id.nativeAdMusicListButton);
            View adChoicesButton = convertView.findViewById(R.id.nativeAdMusicListView);

            adCallToAction.setText(facebookAd.getAdCallToAction());
            adCallToAction.setVisibility(View.VISIBLE);
            adTitle.setText(facebookAd.getAdTitle());
            com.facebook.ads.NativeAd.downloadAndDisplayImage(facebookAd.getAdIcon(), adIicon);
            // The AdChoices overlay is created only when none exists or the current container
            // lacks it, and it is pinned to the container's top right.
            if (facebookAdView == null || ((RelativeLayout)adChoicesButton).indexOfChild(facebookAdView) == -1) {
                facebookAdView = new com.facebook.ads.AdChoicesView(convertView.getContext(), facebookAd);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) facebookAdView.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.setMargins(0, 5, 10, 0);
                facebookAdView.setLayoutParams(layoutParams);
                ((RelativeLayout)adChoicesButton).addView(facebookAdView, 0);
            }

            // Only the call-to-action button is registered for clicks on the ad.
            facebookAd.registerViewForInteraction(convertView, Arrays.<View>asList(adCallToAction));

            // The placement is marked expired as soon as the ad has been rendered.
            FacebookNativeAdManager.getInstance().markAdExpired(facebookAd.getPlacementId());

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.isAd = true;
            viewHolder.position = row.position;
            convertView.setTag(viewHolder);
            return convertView;
        } else if (contentAd != null && position == rowCount - 1) {
            final LayoutInflater inflater = (LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.view_google_native_content_ad_music_browser, parent, false);

            convertView.setDrawingCacheEnabled(false);
            convertView.setOnClickListener(null);
            convertView.setOnLongClickListener(null);

            NativeContentAdView adView = (NativeContentAdView) convertView;
            // Set the headline view to indicate that it supports being clickable.
            adView.setHeadlineView(adView.findViewById(R.id.nativeAdMusicListViewTitle));
            adView.setImageView(adView.findViewById(R.id.nativeAdMusicListViewIcon));
            adView.setCallToActionView(adView.findViewById(R.id.nativeAdMusicListButton));

            // Populate the headline and call to action view.
            ((TextView) adView.getHeadlineView()).setText(contentAd.getHeadline());
            ((TextView) adView.getCallToActionView()).setText(contentAd.getCallToAction());
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            // Set the image view, if an image is available.
            if (contentAd.getImages().size() > 0) {
                ((ImageView) adView.getImageView())
                        .setImageDrawable(contentAd.getImages().get(0).getDrawable());
            }
            // Finally, register the ad view, along with the NativeContentAd
            // object that's backing it.
            adView.setNativeAd(contentAd);

            // Google ad holders store no position; only isAd matters, for recycling and for
            // setCheckable.
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.isAd = true;
            convertView.setTag(viewHolder);
            return convertView;
        } else if (appInstallAd != null && position == rowCount - 1) {
            final LayoutInflater inflater = (LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.view_google_native_app_install_ad_music_browser, parent, false);

            convertView.setDrawingCacheEnabled(false);
            convertView.setOnClickListener(null);
            convertView.setOnLongClickListener(null);

            NativeAppInstallAdView adView = (NativeAppInstallAdView) convertView;
            // Set the headline view to indicate that it supports being clickable.
            adView.setHeadlineView(adView.findViewById(R.id.nativeAdMusicListViewTitle));
            adView.setImageView(adView.findViewById(R.id.nativeAdMusicListViewIcon));
            adView.setCallToActionView(adView.findViewById(R.id.nativeAdMusicListButton));

            // Populate the headline and call to action view.
            ((TextView) adView.getHeadlineView()).setText(appInstallAd.getHeadline());
            ((TextView) adView.getCallToActionView()).setText(appInstallAd.getCallToAction());
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            // Set the image view to the app icon.
            ((ImageView) adView.getImageView()).setImageDrawable(appInstallAd.getIcon().getDrawable());
            // Finally, register the ad view, along with the NativeAppInstallAd
            // object that's backing it.
            adView.setNativeAd(appInstallAd);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.isAd = true;
            convertView.setTag(viewHolder);
            return convertView;
        }

        // A new song row gets the shared click, long-click and checkbox listeners, which read the
        // holder and tags bound below.
        if (convertView == null || isRecycleRowView == true) {
            /* Start initialize convertView */
            final LayoutInflater inflater = (LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.music_listview_row_details, null);
            convertView.setOnClickListener(rowClickListener);
            convertView.setOnLongClickListener(rowLongClickListener);
            final View checkBox = convertView.findViewById(R.id.musicListViewCheckBox);
            checkBox.setOnClickListener(checkboxClickListener);

            ViewHolder holder = new ViewHolder();
            holder.playingView = convertView.findViewById(R.id.musicListViewPlaying);
            holder.albumView = (TextView) convertView.findViewById(R.id.musicListViewAlbum);
            holder.artistView = (TextView) convertView.findViewById(R.id.musicListViewArtist);
            holder.trackView = (TextView) convertView.findViewById(R.id.musicListViewTrack);
            holder.durationView = (TextView) convertView.findViewById(R.id.musicListViewDuration);
            holder.titleView = (TextView) convertView.findViewById(R.id.musicListViewTitle);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.musicListViewCheckBox);
            holder.newTag = (RelativeLayout) convertView.findViewById(R.id.musicListViewNew);
            holder.isAd = false;
            convertView.setTag(holder);
            /* End initialize convertView */
        }
        final ViewHolder holder;
        // index is the number shown to the user. With an ad present and rowCount 5, position 6
        // gets index 5 and track label "6.", while position 3 keeps index 3 and label "4.".
        final int index;
        // rows after the ad slot are shown one number lower
        index = ((facebookAd != null || contentAd != null || appInstallAd != null ) && row.position > (rowCount - 1)) ? row.position - 1 : row.position;
        holder = (ViewHolder) convertView.getTag();

        // Album and artist visibility comes from a resource integer converted by
        // FileNames.toVisibility.
        final int visibleValue = FileNames.toVisibility(host.getResources().getInteger(R.integer.MusicListView_rowDetailVisibility));
        holder.albumView.setVisibility(visibleValue);
        holder.artistView.setVisibility(visibleValue);

        // Always bound: an index and a path do not name a row's item.
        holder.position = index;
        holder.mediaId = row.filePath;
        // These tags let setPlayingPosition find the marker and let checkboxClickListener recover
        // the index.
        holder.playingView.setTag("playing_" + index);
        holder.checkBox.setTag("chkbox_" + index);
        convertView.setTag(holder);

        holder.albumView.setText(row.album);
        holder.artistView.setText(row.artist);
        holder.titleView.setText(row.title);
        holder.trackView.setText((index + 1) + ".");
        holder.durationView.setText(VideoListAdapter.formatDuration(row.duration));
        // The duration view is hidden when the formatted text is empty.
        holder.durationView.setVisibility(holder.durationView.length() > 0 ? View.VISIBLE : View.GONE);

        // playingPosition and checked positions are compared with the display index, not the list
        // position.
        holder.playingView.setVisibility(index == playingPosition ? View.VISIBLE : View.INVISIBLE);
        if (checkable) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(isChecked(index));
        } else {
            holder.checkBox.setVisibility(View.INVISIBLE);
        }
        // The New tag shows for new content only when the preference allows it. A loaded row with
        // the preference off keeps whatever tag visibility the recycled view had.
        if (row.loaded && holder.newTag.getVisibility() != View.VISIBLE && AppPreferences.getInstance(App.getAppContext()).getIsShowNewTag()) {
            holder.newTag.setVisibility(View.VISIBLE);
        } else if (!row.loaded && holder.newTag.getVisibility() != View.GONE) {
            holder.newTag.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Stored as each row view's tag. position is the display index handed to rowListener. isAd is
     * boxed, and every holder built in this class sets it.
     */
    static final class ViewHolder {
        int position = -1;
        String mediaId;
        View playingView;
        TextView albumView;
        TextView artistView;
        TextView trackView;
        TextView durationView;
        TextView titleView;
        CheckBox checkBox;
        RelativeLayout newTag = null;
        Boolean isAd;
    }

    /**
     * Forwards the display index stored in the row's holder. Only song row views are given this
     * listener.
     */
    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (rowListener == null) {
                return;
            }
            ViewHolder holder = (ViewHolder) v.getTag();
            if (holder == null) {
                Log.w(TAG, "Row clicked, but w/o holder to know rowId");
                return;
            }
            Log.v(TAG, "onClick: " + holder.position);
            int rowId = holder.position;
            rowListener.onClick(rowId);
        }
    };

    /**
     * Recovers the index from the checkbox tag (for example, chkbox_12 gives 12) and reports it as
     * an ordinary row click, so rowListener decides what checking means.
     */
    private View.OnClickListener checkboxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (rowListener == null) {
                return;
            }
            String tag = (String) view.getTag();
            if (TextUtils.isEmpty(tag)) {
                Log.w(TAG, "Checkbox clicke, but rowId is unknown");
                return;
            }
            int rowId = Integer.parseInt(tag.substring("chkbox_".length()));
            rowListener.onClick(rowId);
        }
    };

    /**
     * Uses the same holder lookup as a click. It returns true to consume the long press only when
     * the index was forwarded.
     */
    private View.OnLongClickListener rowLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(final View v) {
            if (rowListener == null) {
                return false;
            }
            ViewHolder holder = (ViewHolder) v.getTag();
            if (holder == null) {
                Log.w(TAG, "Row clicked, but w/o holder to know rowId");
                return false;
            }
            Log.v(TAG, "onLongClick: " + holder.position);
            int rowId = holder.position;
            rowListener.onLongClick(rowId);
            return true;
        }
    };
}
