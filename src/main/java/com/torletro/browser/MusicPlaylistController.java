/*
 * Shows a music playlist in a ListView through a static adapter and lets the user check rows, add
 * songs or reorder them. The host calls reload with the expected row count, then addData once per
 * row. When the last expected row arrives on a notifying call, a native ad is requested. Because
 * the adapter, host, counts and playlistItems are static, the static reorder methods act on
 * whichever controller was constructed last. startReorder copies the rows into playlistItems and
 * opens the reorder screen, and saveReorder later sends each item's position back to the script
 * side.
 */
package com.torletro.browser;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.data.MediaItem;
import com.torletro.mediasource.MediaSource;
import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.PlaylistReorderActivity;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.util.FacebookNativeAdManager;
import com.torletro.util.GoogleNativeAdManager;
import com.torletro.widget.DialogController;
import com.torletro.wonton.AppPreferences;

import java.util.ArrayList;

/**
 * MusicPlaylistController
 *
 * Music View for Playlist.
 */
public class MusicPlaylistController implements BrowserView {
	static final String TAG = "s";
	private ViewGroup container;
	private ViewGroup listViewRoot;
	/**
	 * Static and inflated in the constructor; preConfigChanged detaches it and postConfigChanged
	 * re-attaches the same view.
	 */
	private static View contentView;
	private ListView listView;
	private RelativeLayout addButtonLayout;
	/**
	 * Set by the reorder icon click and cleared right after the reorder screen is launched, not
	 * when it returns.
	 */
	protected static boolean reordering = false;
	
	/**
	 * Replaced by every new controller, so the static methods always work on the newest instance's
	 * adapter.
	 */
	static MusicListAdapter3 adapter;
	private static HufHost host;
	
	@Override
	public void setCheckable(boolean checkable) {}
	
	/**
	 * While totalCount is non-zero, startReorder proceeds only when this is true; otherwise it
	 * shows a blocking dialog and stops.
	 */
	protected static boolean preparing;
	/**
	 * Expected number of playlist rows, set by reload and onUnused; addData compares nextIndex
	 * against it and setChecked compares the checked count against it.
	 */
	private static int totalCount;
	
	/**
	 * Rows handed to the reorder screen; saveReorder reads them with get(i), so it expects keys 0
	 * to size-1.
	 */
	public static SparseArray<SongInfo> playlistItems = new SparseArray<SongInfo>();
	
	public MusicPlaylistController(HufHost host, ViewGroup container, MediaSource mediaSource) {
		this.host = host;
		this.container = container;
		this.listViewRoot = (ViewGroup)container.findViewById(R.id.musicListViewRoot);
		
		// Init adapter and view
		final LayoutInflater inflater = (LayoutInflater)host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.music_listview, null, false);
		this.listView = (ListView)contentView.findViewById(R.id.music_listView);
		this.addButtonLayout = (RelativeLayout)contentView.findViewById(R.id.musicPlaylistViewAddBtn);
		
		String loacaleSong = host.getString(R.string.add_songs);
        if ( this.addButtonLayout != null ) {
            TextView txtVw = (TextView)this.addButtonLayout.findViewById(R.id.musicPlaylistViewAddBtnText);
            if ( txtVw != null ) {
                txtVw.setText(loacaleSong);
            }
        } 

		// Add Button Setting
		final ImageView imgAddIcon = (ImageView)this.addButtonLayout.findViewById(R.id.musicPlaylistViewAddBtnImage);
		// addButtonLayout itself has this id, and findViewById returns the view itself when its
		// own id matches, so the whole add row becomes clickable.
		final ViewGroup addSection = (ViewGroup)this.addButtonLayout.findViewById(R.id.musicPlaylistViewAddBtn);
		final ImageView imgReorderIcon = (ImageView)this.addButtonLayout.findViewById(R.id.musicPlaylistViewReorderBtnImage);
		// All three views share one listener, which treats the reorder icon specially and every
		// other click as "add songs".
		imgAddIcon.setOnClickListener(clickListener);
		addSection.setOnClickListener(clickListener);
		imgReorderIcon.setOnClickListener(clickListener);
		try {
			// The add button appears only when the current content browser's source is Local; any
			// exception, such as a missing layout manager, hides it.
			if (host.getLayoutManager().getCurrentContentBrowserController()!=null&&host.getLayoutManager().getCurrentContentBrowserController().getMediaSource() == MediaSource.Local) {
				setAddButtonVisible(true);
			} else {
				setAddButtonVisible(false);
			}
		} catch (Exception e) {
			setAddButtonVisible(false);
			Log.e(TAG, "[PlaylistView] Add PlaylistViewAddBtn ERROR!!!" + e.getMessage());
		}
		ViewGroup listViewScrollViewParent = (ViewGroup) this.listViewRoot.findViewById(R.id.musicListViewScrollViewParent);
		listViewScrollViewParent.addView(contentView);
		
		adapter = new MusicListAdapter3(host, listView, mediaSource);
		int nativeAdMusicPos = AppPreferences.getInstance(host.getApplicationContext()).getNativeAdMusicPos();
		// rowCount holds the native-ad position from preferences; startReorder drops index
		// rowCount-1 as the ad row and saveReorder shifts positions past it.
		adapter.rowCount = nativeAdMusicPos;
		
	}
	
	protected static void startReorder() {
		// An empty playlist skips the preparing check and opens the reorder screen directly.
		if(totalCount!=0){
			if(preparing){
				DialogController dialog = (DialogController) host.getJavaScriptInterface("HUFPALWIDGET");
				dialog.hideDialog();
			}else{
				if(host!=null){
					DialogController dialog = (DialogController) host.getJavaScriptInterface("HUFPALWIDGET");
					if(dialog!=null)
						dialog.showBlockDialogWithoutBtn(R.string.Preparing_media_files);
				}
				return;
			}
		}
		MusicListAdapter3 currentAdapter = adapter;
		// Cloned so that removing the ad row below leaves the adapter's own rows untouched.
		SparseArray<SongInfo> items = currentAdapter.rows.clone();
		
		// drop the ad row before handing the list to the reorder screen
		if(currentAdapter.facebookAd != null || currentAdapter.appInstallAd != null || currentAdapter.contentAd != null){
			// removeAt works by index, not key: with rowCount 5 it removes the fifth entry, index
			// 4.
			items.removeAt(currentAdapter.rowCount-1);
		}
		playlistItems = items;
		Intent i = new Intent(host, PlaylistReorderActivity.class);
		i.putExtra("playlistType", "musicPlaylist");
	    // Request code 106 identifies this launch when the result comes back.
	    host.startActivityForResult(i, 106);
		reordering = false;
	}
	
	/**
	 * Returns true only while the add button is visible and position is the last row. With 10 rows
	 * that is position 9, or position 10 when an ad row shifts the list by one.
	 */
	public static boolean isAddPosition(int position) {
		if((position == totalCount - 1) ||
				(adapter.hasAd() && position == totalCount)
		){
			return addButtonVisible;
		}
		return false;
	}
	
	private static boolean addButtonVisible = false;
	/**
	 * Shows or hides all four add/reorder views together and keeps addButtonVisible in step for
	 * isAddPosition.
	 */
	private void setAddButtonVisible(boolean visible) {
		addButtonVisible = false;
		if (visible) {
			addButtonVisible = true;
			addButtonLayout.findViewById(R.id.musicPlaylistViewAddBtn).setVisibility(View.VISIBLE);
			addButtonLayout.findViewById(R.id.musicPlaylistViewAddBtnImage).setVisibility(View.VISIBLE);
			addButtonLayout.findViewById(R.id.musicPlaylistViewAddBtnText).setVisibility(View.VISIBLE);
			addButtonLayout.findViewById(R.id.musicPlaylistViewReorderBtnImage).setVisibility(View.VISIBLE);
		} else {
			addButtonLayout.findViewById(R.id.musicPlaylistViewAddBtn).setVisibility(View.GONE);
			addButtonLayout.findViewById(R.id.musicPlaylistViewAddBtnImage).setVisibility(View.GONE);
			addButtonLayout.findViewById(R.id.musicPlaylistViewAddBtnText).setVisibility(View.GONE);
			addButtonLayout.findViewById(R.id.musicPlaylistViewReorderBtnImage).setVisibility(View.GONE);
		}
	}
	
	/** The row to scroll to once the playlist has loaded that far. */
	public void setSavedMusicPlaylistIndex(int index) {
		// addData reads scrollPending to decide whether to post a scroll to savedIndex.
		savedIndex = index;
		scrollPending = true;
	}
	
	/**
	 * Only moves the adapter's playing position to pos. No row is removed and the list is not
	 * redrawn.
	 */
	public static void removeItem(int pos){
		adapter.setPlayingPosition(pos);
	}
	
	public static void removeItemAndRefresh(int pos){
		adapter.setPlayingPosition(pos);
		// Same as removeItem but also redraws the list.
		adapter.notifyDataSetChanged();
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			int id = v.getId();
			final String funcName = "huf.MusicBrowserController.viewBySelected";
			// The reorder icon starts a reorder. Any other click calls the script function with
			// "addNewSongFirst", and failures are only logged.
			if(id==R.id.musicPlaylistViewReorderBtnImage){
				reordering = true;
				startReorder();
			}else{
				try {
					Log.d(TAG, "[PlaylistView] [music_listview_header] MusicListViewAddNewSong click");
					final String param1 = "addNewSongFirst";
					final String[] params = { param1 };
					HufHost.callJSFunction(host, funcName, params);
				} catch (Exception e) {
					Log.e(TAG, "[PlaylistView] [music_listview_header] MusicListViewAddNewSong click ERROR!!!" + e.getMessage());
				}
			}
			
		}
	};
	
	@Override
	public void toggleView(boolean visible) {
		this.listViewRoot.setVisibility(visible ? View.VISIBLE : View.GONE);
		this.container.setVisibility(visible ? View.VISIBLE : View.GONE);
		// Hiding clears the adapter rows, so the list must be reloaded before it is shown again.
		if(!visible){
			adapter.resetRows();
		}
	}

	@Override
	public void setParentView(ViewGroup parent) {
		this.container = parent;
	}
	
	@Override
	public void setMode(BrowserPresenter.Mode mode) {
		try {
			if (host.getLayoutManager().getCurrentContentBrowserController()!=null&&host.getLayoutManager().getCurrentContentBrowserController().getMediaSource() == MediaSource.Local) {
				// The add button shows only for a Local source outside Edit mode. Checkboxes are
				// enabled in both Edit and Add modes.
				setAddButtonVisible(mode != BrowserPresenter.Mode.Edit);
			} else {
				setAddButtonVisible(false);
			}
		} catch (Exception e) {
			setAddButtonVisible(false);
			Log.e(TAG, "[PlaylistView] setMode PlaylistViewAddBtn ERROR!!!" + e.getMessage());
		}
		adapter.setCheckable(mode == BrowserPresenter.Mode.Edit || mode == BrowserPresenter.Mode.Add);
	}
	
	@Override
	public void setCaptionType(CaptionType type) {
	}
	
	@Override
	public void setItemClickListener(ItemClickListener listener) {
		adapter.rowListener = listener;
	}
	
	@Override
	public void setDataListener(DataListener listener) {
		adapter.syncListener = listener;
	}
	
	@Override
	public void setCheckedListener(CheckedListener listener) {
		this.callback = listener;
	}
	
	private int nextIndex = 0;
	private boolean scrollRequested = false;
	@Override
	public void reload(int rowCount, boolean isRestore) {
		totalCount = rowCount;
		// An empty playlist marks the scroll as done at once, because no row will ever arrive to
		// satisfy the saved index.
		if (rowCount == 0) {
			scrollRequested = true;
		}
		resetState();
	}
	
	public void resetState() {
		nextIndex = 0;
		adapter.resetRows();
		// Clearing adsLoaded lets addData request a new ad once the last row of this load arrives.
		adapter.adsLoaded = false;
	}
	
	@Override
	public boolean isStopped() {
		// Becomes true for an empty reload, or once a notifying addData has seen a row count past
		// savedIndex.
		return scrollRequested;
	}
	
	boolean scrollPending = false;
	int savedIndex = 0;
	@Override
	public void addData(boolean notify, int playQueueId, String rowData) {
		SongInfo row = new SongInfo(rowData);
		// Rows are numbered in arrival order from nextIndex, which resetState sets back to 0.
		row.position = nextIndex++;
		adapter.addRow(row);
		// Callers can add rows with notify false to batch them; no scroll, ad or redraw work
		// happens until a notifying call.
		if (notify) {
			if (scrollPending) {
				listView.clearFocus();
				listView.post(new Runnable() {
					@Override
					public void run() {
						Log.i(TAG, "need Scroll to saved index: " + savedIndex);
						// Checked again inside the posted runnable: with savedIndex 30 and 21 rows
						// loaded, nothing scrolls and scrollPending stays set for a later call.
						if (savedIndex < nextIndex) {
							listView.setSelection(savedIndex);
							scrollPending = false;
						}
					}
				});
			}
			if (savedIndex < nextIndex) {
				scrollRequested = true;
			}
			// True only on the call that delivers the last expected row, and this check runs only
			// on notifying calls.
			if (nextIndex == totalCount) {
				// all rows arrived: load the native ad, or clear it when ads are unavailable
				MusicListAdapter3 currentAdapter = adapter;
				// adsLoaded prevents repeat requests within one load; when ads are unavailable,
				// any old ad objects are cleared instead.
				if (currentAdapter.isAdAvailable() && !currentAdapter.adsLoaded) {
					AppPreferences preferences = AppPreferences.getInstance(App.getAppContext());
					String nativeAdsType = preferences.getNativeAdsType();
					// Compares against the network enum names; any other type loads nothing.
					// Results reach the adapter through its listeners, which are installed as the
					// manager's callback before the load.
					if (nativeAdsType.contentEquals(AppPreferences.AdNetwork.Facebook.toString())) {
						FacebookNativeAdManager.getInstance().callback = currentAdapter.facebookAdListener;
						String nativeAdId = preferences.getNativeAdId(AppPreferences.AdNetwork.Facebook,
								AppPreferences.AdPage.MusicBrowsePage);
						FacebookNativeAdManager.getInstance().loadAd(currentAdapter.host, nativeAdId);
					} else if (nativeAdsType.contentEquals(AppPreferences.AdNetwork.Google.toString())) {
						GoogleNativeAdManager.getInstance().callback = currentAdapter.nativeAdListener;
						String nativeAdId = preferences.getNativeAdId(AppPreferences.AdNetwork.Google,
								AppPreferences.AdPage.MusicBrowsePage);
						GoogleNativeAdManager.getInstance().loadAd(currentAdapter.host, nativeAdId);
					}
				} else if (!currentAdapter.isAdAvailable()) {
					currentAdapter.facebookAd = null;
					currentAdapter.appInstallAd = null;
					currentAdapter.contentAd = null;
				}
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void replaceData(int position, String artPath, String caption, String subCaption) {
		Log.w(TAG, "replaceData");
		MusicListAdapter3 currentAdapter = adapter;
		// Positions are SparseArray keys; an unknown key is logged and ignored.
		if (currentAdapter.rows.indexOfKey(position) < 0) {
			Log.w(MusicListAdapter3.TAG, "replaceData at position[" + position + "] but not found. Ignore the operation.");
			return;
		}
		SongInfo row = currentAdapter.rows.get(position);
		// caption goes to album and subCaption to title.
		row.album = caption;
		row.thumbPath = artPath;
		row.title = subCaption;
		currentAdapter.notifyDataSetChanged();
	}
	
	private CheckedListener callback;
	
	@Override
	public void setChecked(int position, boolean checked) {
		MusicListAdapter3 currentAdapter = adapter;
		Log.v(MusicListAdapter3.TAG, "setCheckedData: [" + position + "] " + checked);
		if (checked) {
			// Adds a position only if it is not already listed, so the list has no duplicates.
			if (currentAdapter.checkedPositions.indexOf(Integer.valueOf(position)) == -1) {
				currentAdapter.checkedPositions.add(Integer.valueOf(position));
			}
		} else {
			// The entry is removed by its index in the list, found first with indexOf, not by the
			// position value itself.
			int indexOf = currentAdapter.checkedPositions.indexOf(position);
			if (indexOf != -1) {
				currentAdapter.checkedPositions.remove(indexOf);
			}
		}
		// Only a row that is currently displayed has a checkbox with this tag; if none is found,
		// only checkedPositions changes.
		CheckBox chkBox = (CheckBox) currentAdapter.listView.findViewWithTag("chkbox_" + position);
		if (chkBox != null) {
			Log.v(MusicListAdapter3.TAG, " > chkBox.setChecked: " + checked);
			chkBox.setChecked(checked);
		}
		int checkedCount = adapter.checkedPositions.size();
		// The first argument is false when every row is checked: with 8 rows and 8 checked,
		// onChecked(false, 8).
		if (checkedCount == totalCount) {
			callback.onChecked(false, checkedCount);
		} else {
			callback.onChecked(true, checkedCount);
		}
	}
	
	@Override
	public boolean isChecked(int position) {
		return adapter.isChecked(position);
	}
	
	@Override
	public ArrayList<MediaItem> getCheckedData() {
		MusicListAdapter3 currentAdapter = adapter;
		ArrayList<MediaItem> items = new ArrayList<MediaItem>();
		// Items follow the order in which rows were checked, and each carries only the title and
		// file path.
		for (Integer position : currentAdapter.checkedPositions) {
			MediaItem item = new MediaItem();
			SongInfo row = currentAdapter.rows.get(position.intValue());
			
			item.caption = row.title;
			item.filePath = row.filePath;
			items.add(item);
		}
		
		return items;
	}
	
	@Override
	public void start() {
		MusicListAdapter3 currentAdapter = adapter;
		Log.v(MusicListAdapter3.TAG, "init");
		LayoutInflater inflater = (LayoutInflater) currentAdapter.host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The header is added at most once, thanks to hasHeader, and only for a non-Local source;
		// artwork shows if a row with key 0 exists.
		if (!currentAdapter.hasHeader && currentAdapter.host.getLayoutManager().getCurrentContentBrowserController() != null
				&& currentAdapter.host.getLayoutManager().getCurrentContentBrowserController().getMediaSource() != MediaSource.Local) {
			currentAdapter.headerView = inflater.inflate(R.layout.music_listview_header, currentAdapter.listView, false);
			currentAdapter.listView.addHeaderView(currentAdapter.headerView, null, false);
			currentAdapter.showArtwork(currentAdapter.rows.get(0) != null);
			currentAdapter.hasHeader = true;
		}
		currentAdapter.footerView = inflater.inflate(R.layout.music_listview_footer, currentAdapter.listView, false);
		currentAdapter.listView.addFooterView(currentAdapter.footerView, null, false);
		// Header and footer are added before setAdapter, which older Android versions require.
		currentAdapter.listView.setAdapter(currentAdapter);
		currentAdapter.listView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void destroy() {
		adapter.clearViews();
		ViewGroup listViewScrollViewParent = (ViewGroup) container.findViewById(R.id.musicListViewScrollViewParent);
		listViewScrollViewParent.removeAllViews();
	}
	
	@Override
	public void setHeaderButton(String title) {
		Log.d(TAG, "setHeaderButton: Do nothing");
	}
	
	@Override
	public void preConfigChanged() {
		Log.i(TAG, "preConfigChanged");
		ViewGroup listViewScrollViewParent = (ViewGroup) container.findViewById(R.id.musicListViewScrollViewParent);
		// Detaching contentView here lets postConfigChanged add it again, since addView rejects a
		// view that already has a parent.
		listViewScrollViewParent.removeAllViews();
	}
	
	@Override
	public void postConfigChanged() {
		Log.i(TAG, "postConfigChanged");
		ViewGroup listViewScrollViewParent = (ViewGroup) container.findViewById(R.id.musicListViewScrollViewParent);
		listViewScrollViewParent.addView(contentView);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void setType(String type) {
	}

	@Override
	public void onUnused(int end) {
		// Only updates the expected row count; no rows are changed.
		totalCount = end;
	}

	public static boolean saveReorder(int playListPos) {
		// Only -1 triggers sending; any other value returns true without doing anything.
		if(playListPos==-1){
			for(int i=0;i<playlistItems.size();i++){
				SongInfo item = playlistItems.get(i);
				// Positions past the ad row move down by one: with an ad and rowCount 5, position
				// 7 is sent as 6.
				if(adapter.hasAd() && item.position > adapter.rowCount-1){
					item.position--;
				}
				String param1 = String.valueOf(item.position);
				String param2 = "false";
				// The last call passes "true" to mark the end of the reorder batch.
				if(i==playlistItems.size()-1){
					param2 = "true";
				}
				String[] params = { param1, param2 };
				HufHost.callJSFunction(host, "huf.MusicBrowserController.reorderPlayListItem", params);
			}
		}
		return true;
	}
	
}
