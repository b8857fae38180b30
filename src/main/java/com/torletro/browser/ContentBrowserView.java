/*
 * Hosts a media browser page whose content view is driven from JavaScript. Each
 * @JavascriptInterface method posts its work to the UI thread and acts on whichever view
 * switchView last made current. switchView builds a grid, music list, video list, playlist or
 * all-songs view in the page's grid or list container and tears the others down; activate rebuilds
 * that view and deactivate destroys it. currentView is shared with a background waiting thread
 * through viewLock. The media source is static, so all browser pages share it, and it selects the
 * branding, refresh, search and save behaviour.
 */
package com.torletro.browser;

import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.callback.Callback;
import com.torletro.mediasource.MediaSource;
import com.torletro.content.ExtendMediaManager;
import com.torletro.data.DataRenderer;
import com.torletro.data.MediaItem;
import com.torletro.huf4android.App;
import com.torletro.huf4android.DisplayUtils;
import com.torletro.huf4android.HufHost;
import com.torletro.layout.LayoutManager;
import com.torletro.layout.LayoutPage;
import com.torletro.layout.MusicBrowserController;
import com.torletro.layout.PhotoBrowserController;
import com.torletro.layout.SidePanelLayout;
import com.torletro.layout.SidePanelRequest;
import com.torletro.layout.VideoBrowserPage;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.model.PlaylistType;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.spark.browse.SearchCriteria;
import com.torletro.spark.bucket.BucketCache;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.download.DownloadTask;
import com.torletro.spark.download.DownloadTypes;
import com.torletro.util.AdMobBanner;
import com.torletro.util.BitmapRef;
import com.torletro.util.IapDialogHelper;
import com.torletro.widget.BottomBar;
import com.torletro.widget.DialogController;
import com.torletro.widget.MusicControlPanel;
import com.torletro.widget.TopBarController;
import com.torletro.widget.TutorialPage;
import com.torletro.wonton.AppPreferences;
import com.torletro.wonton.NewContentTracker;
import com.torletro.wonton.UpnpPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

abstract public class ContentBrowserView extends BrowserPage implements LayoutManager.ContentController {
	/**
	 * Log tag, also used by the cloud helper classes in this package.
	 */
	static final String TAG = "c";                                  // log tag.
	
	/**
	 * Static, so switching the source on one page changes it for every browser page. release
	 * resets it to Local.
	 */
	private static MediaSource mediaSource = MediaSource.Local;
	/**
	 * Static banner helper shared by every page. Its show and hide calls depend on the source, the
	 * view mode and the bottom-bar style.
	 */
	private static final AdMobBanner keepAwakeState = new AdMobBanner();
	
	protected CloudManager mediaCloudManager; // cloud manager
	protected DownloadManager downloadManager;
	
	/**
	 * Watermark for the current media source. updateMediaSourceBranding replaces it, and
	 * deactivate releases it.
	 */
	private BitmapRef watermark = null;
	private IapDialogHelper iapHost = null;
	
	/**
	 * Kept across deactivate, so the next activate rebuilds the same kind of view.
	 */
	protected ViewMode viewMode = ViewMode.Grid;
	private BitmapRef gridBackground = null;
	/**
	 * Last type string received by setType. showContentWhenReady reads it to decide when it can
	 * stop waiting.
	 */
	protected String dataType = "";
	/**
	 * True while showTextView has an overlay up. While it is set, the waiting thread does not
	 * reveal the content view.
	 */
	private boolean textShown = false;
	public boolean mIsEditMode = false;
	private boolean addMode = false;
	
	/**
	 * The view targeted by the JavaScript calls. It is null while the page is deactivated and is
	 * read under viewLock by the waiting thread.
	 */
	private BrowserView currentView = null;
	
	/**
	 * Guards currentView between switchView, deactivate and the thread started by
	 * showContentWhenReady. notify is called each time currentView changes.
	 */
	private Object viewLock = new Object();
	private BrowserPresenter glGridView = null;
	private NativeGridView nativeGridView = null;
	private MusicListView listView = null;
	private VideoListView listViewVideo = null;
	private MusicPlaylistController playListView = null;
	private MusicAllSongView listAllView = null;

 	private TextView emptyTextView = null;
 	private TutorialPage searchDialog = null;
 	private BroadcastReceiver ringerModeReceiver = null;
 	
 	/**
 	 * Section state handed to MusicAllSongView.restoreCheckedState when the all-songs view is
 	 * built or reloaded. It is used only once sectionTitles is non-null.
 	 */
 	protected HashMap<String, Integer> sectionIndexByName = new LinkedHashMap<String, Integer>();
 	protected HashMap<Integer, String> sectionNameByIndex = new LinkedHashMap<Integer, String>();
 	protected ArrayList<String> sectionTitles = null;

	/**
	 * Set by setHeaderButton when a bottom bar exists and the header type is "VideoPlaylist" or
	 * "PhotoPlaylist". deactivate clears it.
	 */
	public boolean mIsPlaylistRoot = false;

	// Opens the side panel through the layout manager.
	private SidePanelRequest.Listener sidePanelListener = new SidePanelRequest.Listener() {
		@Override
		public final void onRequest() {
			LayoutManager layoutManager = getLayoutManager();
			if (layoutManager == null) {
				return;
			}
			SidePanelLayout controller = (SidePanelLayout) layoutManager.getController(LayoutPage.SidePanel);
			if (controller == null) {
				return;
			}
			controller.activate();
		}
	};

	public ContentBrowserView(HufHost host, LayoutPage pageId) {
		super(host, pageId);
		
        // Both managers come from shared instances. release releases them and nulls the fields.
        mediaCloudManager = CloudManager.getInstance(host);
        downloadManager = DownloadManager.getInstance();

		// The purchase helper exists only when DTS purchase is enabled or the build is configured
		// as a bundle, so getIAPHost can return null.
		if (host.getHufPalCore().isEnabledDTSPurchase() || App.getBoolean(R.integer.CONFIG_IS_BUNDLE_VER))
			iapHost = new IapDialogHelper(host);
	}
	
	public IapDialogHelper getIAPHost(){
		return iapHost;
	}
	
	public MusicPlaylistController getPlayListView(){
		return playListView;
	}

	public VideoListView getListViewVideo() {
		return listViewVideo;
	}

	public NativeGridView getNativeGridView() {
		return nativeGridView;
	}
	

	@Override
	public void invokeViewBottomBarShowHide(boolean isShow) {
		// Sets the margins of the native grid, or of the video list when there is no grid. The top
		// margin is 51dp when a playlist header or add row shows, and the bottom margin is 55dp
		// while the bar is shown. For example, a grid with a header and a visible bar gets (0,
		// 51dp, 0, 55dp).
		int offset;
		if (null != nativeGridView){
		    offset = nativeGridView.hasPlaylistHeader ? 51 : 0;
			ViewGroup.MarginLayoutParams glGridView = new ViewGroup.MarginLayoutParams(nativeGridView.gridView.getLayoutParams());	
			if(isShow) {
			    glGridView.setMargins(0, DisplayUtils.pixalFromDp(nativeGridView.hufHost, offset), 0, DisplayUtils.pixalFromDp(nativeGridView.hufHost, 55));
			    RelativeLayout.LayoutParams relglGridView = new RelativeLayout.LayoutParams(glGridView);
			    nativeGridView.gridView.setLayoutParams(relglGridView);
			}else {
			    glGridView.setMargins(0, DisplayUtils.pixalFromDp(nativeGridView.hufHost, offset), 0, 0);
			    RelativeLayout.LayoutParams relglGridView = new RelativeLayout.LayoutParams(glGridView);
			    nativeGridView.gridView.setLayoutParams(relglGridView);
			}
		} else if (null != listViewVideo){
		    offset = listViewVideo.addEnabled ? 51 : 0;
            ViewGroup.MarginLayoutParams glGridView = new ViewGroup.MarginLayoutParams(listViewVideo.listView.getLayoutParams());   
            if(isShow) {
                glGridView.setMargins(0, DisplayUtils.pixalFromDp(listViewVideo.hufHost, offset), 0, DisplayUtils.pixalFromDp(listViewVideo.hufHost, 55));
                RelativeLayout.LayoutParams relglGridView = new RelativeLayout.LayoutParams(glGridView);
                listViewVideo.listView.setLayoutParams(relglGridView);
            }else {
                glGridView.setMargins(0, DisplayUtils.pixalFromDp(listViewVideo.hufHost, offset), 0, 0);
                RelativeLayout.LayoutParams relglGridView = new RelativeLayout.LayoutParams(glGridView);
                listViewVideo.listView.setLayoutParams(relglGridView);
            }
        }
	}
	/**
	 * Browser layouts that JavaScript selects by label through setBrowserType.
	 */
	public enum ViewMode {
		Grid("grid"),
		List("list"),
		Group("group"),
		ListAll("listall"),
		ListPlaylist("listplaylist"),
		Detail("detail");
		
		private final String label;
		private ViewMode(String label) {
			this.label = label;
		}
		
		/**
		 * Linear scan with a case-sensitive match. An unknown or null label keeps the default, so
		 * "LIST" or null gives Grid.
		 */
		protected static ViewMode fromString(String viewTypeLabel) {
			ViewMode mode = ViewMode.Grid;
			for(ViewMode m : ViewMode.values())
				if(m.label.equals(viewTypeLabel))
					mode = m;
			return mode;
		}
	}
	
	/**
	 * Switch the view to the new mode.
	 * @param view the target view mode.
	 */
	private void switchView(ViewMode view) {
		// parentView is the container the new view is built in. isVisible feeds only the banner
		// decision at the end.
		ViewGroup parentView = null;
		boolean isVisible = true;
		switch(view) {
			// Detail shows the music playlist view. Every other view is destroyed first, and an
			// existing playlist view is kept.
			case Detail:
				if (glGridView != null) {
					glGridView.destroy();
					glGridView = null;
				}
				if (nativeGridView != null) {
					nativeGridView.destroy();
					nativeGridView = null;
				}
				if (listView != null) {
					listView.destroy();
					listView = null;
				}
				if (listViewVideo != null) {
					listViewVideo.destroy();
					listViewVideo = null;
				}
				if (listAllView != null) {
					listAllView.destroy();
					listAllView = null;
				}
				
				Log.v(TAG, "initDetailView");
				
				parentView = (ViewGroup) getRootView().findViewById(R.id.browserListView);
				if (parentView != null && playListView == null) {
					
					
					playListView = new MusicPlaylistController(mHufHost, parentView, mediaSource);
					if (playListView != null) {
						// Restores the position of the last song played from the playlist.
						playListView.setSavedMusicPlaylistIndex(getLayoutManager().getLastSongPlaybackIndex());
					}
				}
				break;
			case ListPlaylist:
				if (glGridView != null) {
					glGridView.destroy();
					glGridView = null;
				}
				if (nativeGridView != null) {
					// The native grid is shut down through its static adapter rather than destroy
					// before its reference is dropped.
					NativeGridView.adapter.shutdown();
					nativeGridView = null;
				}
				
				// The list view is kept only when the mode is unchanged. A repeat of ListPlaylist
				// keeps its state, while coming from List rebuilds it with the "PlaylistView"
				// variant.
				if (viewMode != view && listView != null) {
					listView.destroy();
					listView = null;
				}
				if (playListView != null) {
					playListView.destroy();
					playListView = null;
				}
				if (listAllView != null) {
					listAllView.destroy();
					listAllView = null;
				}
				
				// The VideoBrowser page gets a video list and other pages a music list. An
				// existing video list is not destroyed here, so it carries over between list
				// modes.
				if (listView == null && listViewVideo == null) {
					Log.i(TAG, "initListPlaylistView");
					parentView = (ViewGroup) getRootView().findViewById(R.id.browserListView);
					if (parentView != null) {
						if ((pageId == LayoutPage.fromLabel("VideoBrowser"))
								&& listViewVideo == null) {
							listViewVideo = new VideoListView(mHufHost, parentView);
						} else if (listView == null) {
							listView = new MusicListView(mHufHost, parentView, "PlaylistView");
						}
					}
				}
				break;
			case List:
			case Group:
				if (glGridView != null) {
					glGridView.destroy();
					glGridView = null;
				}
				if (nativeGridView != null) {
					NativeGridView.adapter.shutdown();
					nativeGridView = null;
				}
				
				// Same rule as ListPlaylist: a switch between List and Group rebuilds the music
				// list, and a repeat of the same mode keeps it.
				if (viewMode != view && listView != null) {
					listView.destroy();
					listView = null;
				}
				if (playListView != null) {
					playListView.destroy();
					playListView = null;
				}
				if (listAllView != null) {
					listAllView.destroy();
					listAllView = null;
				}
				
				if (listView == null && listViewVideo == null) {
					Log.i(TAG, "initListView");
					parentView = (ViewGroup) getRootView().findViewById(R.id.browserListView);
					if (parentView != null) {
						if ((pageId == LayoutPage.fromLabel("VideoBrowser"))
								&& listViewVideo == null) {
							listViewVideo = new VideoListView(mHufHost, parentView);
						} else if (listView == null) {
							listView = new MusicListView(mHufHost, parentView);
							if (listView != null) {
								// Restores the scroll position to the song last played from an
								// album or artist list.
								int songIndex = getLayoutManager().getLastSongPlayedIndexByAlbumOrArtist();
								Log.i(TAG,"song index by album or index: " + songIndex);
								listView.setSavedMusicBrowserSongIndex(songIndex);
							}
						}
					}
				}
				break;
				
			// ListAll always starts from a fresh container. The all-songs view restores its
			// section check state only when section titles are known.
			case ListAll:
				if (glGridView != null) {
					glGridView.destroy();
					glGridView = null;
				}
				if (nativeGridView != null) {
					nativeGridView.destroy();
					nativeGridView = null;
				}
				if (listView != null) {
					listView.destroy();
					listView = null;
				}
				if (listViewVideo != null) {
					listViewVideo.destroy();
					listViewVideo = null;
				}
				if (playListView != null) {
					playListView.destroy();
					playListView = null;
				}
				
				Log.v(TAG, "initListAllView");
				
				parentView = (ViewGroup) getRootView().findViewById(R.id.browserListView);
				if (parentView != null && listAllView == null) {
					listAllView = new MusicAllSongView(mHufHost, parentView,mediaSource);
					if (listAllView != null) {
						if (sectionTitles != null) {
							listAllView.restoreCheckedState(sectionIndexByName, sectionNameByIndex, sectionTitles);
						}
						listAllView.setLastPlayedIndex(getLayoutManager().getLastSongPlaybackIndex());
					}
				}
				break;
				
			// Grid destroys all list views but keeps any existing grid. The native grid is built
			// only when no grid exists, uses PreloadListener for paging, and starts at the last
			// photo position.
			case Grid:
				if (listView != null) {
					listView.destroy();
					listView = null;
				}
				if (playListView != null) {
					playListView.destroy();
					playListView = null;
				}
				if (listViewVideo != null) {
					listViewVideo.destroy();
					listViewVideo = null;
				}
				if (listAllView != null) {
					listAllView.destroy();
					listAllView = null;
				}
				if (glGridView == null && nativeGridView == null) {
					Log.i(TAG, "initGridView ");
					LayoutManager layoutManager = getLayoutManager();
					nativeGridView = new NativeGridView(mHufHost, (ViewGroup) getRootView().findViewById(R.id.browserGridView), new PreloadListener());
					nativeGridView.savedFirstPosition = layoutManager.getLastPhotoPlaybackIndex();
				}
				break;
		}

		// viewMode is updated first, so the visibility and banner logic below see the new mode.
		viewMode = view;
		// Publishing the new view under the lock and notifying lets a waiting showContentWhenReady
		// thread see it.
		synchronized (viewLock) {
			// On the VideoBrowser page the List, Group and ListPlaylist modes use the video list.
			// Other list modes use the music list.
			if (view == ViewMode.Grid) {
				currentView = nativeGridView;
			} else if (pageId == LayoutPage.fromLabel("VideoBrowser")
					&& (view == ViewMode.List || view == ViewMode.Group || view == ViewMode.ListPlaylist)) {
				currentView = listViewVideo;
			} else if (view == ViewMode.Detail) {
				currentView = playListView;
			} else if (view == ViewMode.ListAll) {
				currentView = listAllView;
			} else {
				currentView = listView;
			}
			viewLock.notify();
		}
		currentView.setCheckable(mHufHost.getHufPalCore().needsBrowseHighlight());

		// Listeners are cleared on every remaining view, so only the current view reports clicks.
		// The playlist view's row listener lives on a static adapter.
		if (listView != null)
			listView.setItemClickListener(null);
		if (listViewVideo != null)
			listViewVideo.setItemClickListener(null);
		if (glGridView != null)
			glGridView.setItemClickListener(null);
		if (nativeGridView != null)
			nativeGridView.setItemClickListener(null);
		if (playListView != null) {
			MusicPlaylistController.adapter.rowListener = null;
		}
		if ( listAllView != null) 
		{   
		    listAllView.setItemClickListener(null);
		}
		// assign the arguments to the newly created object.
		if (currentView != null) {
			// New listener objects are attached on every switch.
			currentView.setItemClickListener(new ItemClickListener());
			currentView.setDataListener(new CloudDataListener());
			currentView.setCheckedListener(new BottomBarStateListener());
		}
		
		View viewListView = getRootView().findViewById(R.id.browserListView);
		View viewGridView = getRootView().findViewById(R.id.browserGridView);

		// Exactly one of the list and grid containers is visible: the grid in Grid mode and the
		// list container in every other mode.
		boolean showList = viewMode != ViewMode.Grid;
		Log.i(TAG, "switchBrowserView: showList: " + showList);
		if(viewListView != null) viewListView.setVisibility(showList ? View.VISIBLE : View.GONE);
		if(viewGridView != null) viewGridView.setVisibility(!showList ? View.VISIBLE : View.GONE);
		
		if(!currentView.isStopped()) {
			currentView.start();
		}
		// List modes on the local source show the banner. Otherwise onBottomBarStyleChanged
		// decides, and isVisible is true only when a bottom bar exists and its hidden flag is set.
		if (viewMode != ViewMode.Grid 
				&& mediaSource == MediaSource.Local) {
			keepAwakeState.showAd(true);
		} else {
			isVisible = mBottomBar == null || !mBottomBar.hidden ? false : true;
			this.onBottomBarStyleChanged(isVisible, getBottomBarStyle());
		}
	}
	
	/**
	 * Block Browser View by showing the empty text overlay.
	 */
	public void blockBrowserView() {
		// Shows the overlay with empty text so that it covers the browser content.
		View root = getRootView();
		if(root == null) return;
		
		TextView textView = (TextView) root.findViewById(R.id.browserTextView);
		textView.setText("");
		
		View viewTextView = root.findViewById(R.id.browserTextViewRoot);
		viewTextView.setVisibility(View.VISIBLE);
	}

	/**
	 * Unblock Browser View by hiding the text overlay, unless searching.
	 */
	public void unblockBrowserView() {
		// While the top bar is in search mode the overlay stays where it is.
		if(getSearchLayoutMode() == TopBarController.SearchState.Search) {
			return;
		}
		View root = getRootView();
		if (root == null) return;
		
		View viewTextView = root.findViewById(R.id.browserTextViewRoot);
		viewTextView.setVisibility(View.GONE);
	}
	
	/**
	 * Display the content once it is ready.
	 * New thread is created to wait for data ready and it sets up the View on UI thread once it is ready.
	 * The thread ends once the current view has been released.
	 */
	private void showContentWhenReady() {
		// A background thread polls under viewLock until the current view reports stopped, or
		// until dataType is "video_folder" or "video_file". It then reveals the view on the UI
		// thread. If deactivate nulls currentView first, the thread returns without any UI work.
		if (currentView == null) {
			return;
		}

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while(true) {
					synchronized(viewLock) {
						if (currentView == null) {
							return;
						}

						if(currentView.isStopped()) {
							break;
						}
						
						if (dataType.compareTo("music_folder") == 0
								&& currentView.isStopped()) {
							break;
						} else if (dataType.compareTo("music_file") == 0
								&& currentView.isStopped()) {
							break;
						} else if (dataType.compareTo("video_folder") == 0
								|| dataType.compareTo("video_file") == 0) {
							break;
						}
					}
				}
				
				HufHost.runOnUiThread(mHufHost, new Runnable() {
					@Override
					public void run() {
						// textShown is checked again on the UI thread, because showTextView may
						// have put an overlay up while the thread was waiting.
						if (!textShown && currentView != null) {
							Log.v(TAG, "showContentBrowserView");
							currentView.toggleView(true);
							unblockBrowserView();
						}
					}
				});
			}
		});
		
		thread.start();
	}
	
	/**
	 * When a background drawable exists, applies the head and body backgrounds; the head is hidden
	 * when its resource id is 0 or less. The cached empty-text view is then detached from its
	 * current parent before being re-added, because a view can have only one parent.
	 */
	private void updateEmptyTextView() {
		View root = getRootView();
		if(root == null) return;
		
		if(getBGDrawable() > 0) {
			View headBGView = root.findViewById(R.id.browserTextViewHeadBG);
			View bodyBGView = root.findViewById(R.id.browserTextViewBodyBG);
			
			int headBGRes = getHeadBGDrawable();
			applyBackground(headBGView, headBGRes);
			if(headBGRes > 0)
				headBGView.setVisibility(View.VISIBLE);
			else
				headBGView.setVisibility(View.GONE);
			
			applyBackground(bodyBGView, getBGDrawable());
		}
		
		if(emptyTextView == null) {
			emptyTextView = (TextView) root.findViewById(R.id.browserTextView);
			if(emptyTextView == null) return; 
		}
		
		if((emptyTextView.getParent()) != null) {
			((ViewGroup)(emptyTextView.getParent())).removeView(emptyTextView);
		}
		((ViewGroup)root.findViewById(R.id.browserTextViewLayout)).removeAllViews();
		((ViewGroup)root.findViewById(R.id.browserTextViewLayout)).addView(emptyTextView);
	}
	
	@JavascriptInterface
	public void replaceData(final String index, final String iconUrl, final String text, final String containerUrl) {
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				if (currentView == null) {
					return;
				}
				Log.i(TAG, "replaceData: " + index + " " + iconUrl + " " + containerUrl);
	
				currentView.replaceData(Integer.parseInt(index), iconUrl, text, containerUrl);
			}
			
		});
	}

	@JavascriptInterface
	public void setType(final String type) {
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				if (currentView == null)
					return;
				Log.i(TAG, "setType: " + type);
				// dataType is stored only while a current view exists.
				dataType = type;
				currentView.setType(type);
			}
			
		});
	}
	
	@JavascriptInterface
	public void setHeaderButton(final String type) {
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				if (currentView == null)
					return;
				Log.i(TAG, "setHeaderButton: " + type);
				currentView.setHeaderButton(type);
				// The playlist-root flag is recomputed on every call, so any other header type
				// clears it.
				if (mBottomBar != null &&
						("VideoPlaylist".equals(type)
						|| "PhotoPlaylist".equals(type))) {
					mIsPlaylistRoot = true;
				} else {
					mIsPlaylistRoot = false;
				}
			}
			
		});
	}
	
	@JavascriptInterface
	public void setCaptionType(final String type) {
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				if (currentView == null)
					return;
				Log.i(TAG, "setCaptionType: " + type);
				BrowserView.CaptionType typeCap = BrowserView.CaptionType.Unknown;
				// The match is case-insensitive through English upper-casing, so "album" maps to
				// Album. Any other string maps to Unknown.
				if (type.toUpperCase(Locale.ENGLISH).compareTo("ARTIST") == 0) {
					typeCap = BrowserView.CaptionType.Artist;
				} else if (type.toUpperCase(Locale.ENGLISH).compareTo("ALBUM") == 0) {
					typeCap = BrowserView.CaptionType.Album;
				} else if (type.toUpperCase(Locale.ENGLISH).compareTo("TITLE") == 0) {
					typeCap = BrowserView.CaptionType.Title;
				} else if (type.toUpperCase(Locale.ENGLISH).compareTo("ADDSONG") == 0) {
					typeCap = BrowserView.CaptionType.AddSong;
				}
				currentView.setCaptionType(typeCap);
			}			
		});
	}

	@JavascriptInterface
	public void showTextView(final String type, final String tailText) {
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "showTextView: type:" + type + " tailText:" + tailText);
				
				// A null type clears the overlay state and, outside Grid mode, waits for the
				// content to be ready. Detail mode ignores overlays.
				if(type == null) {
					textShown = false;
					if(viewMode != ViewMode.Grid)
						showContentWhenReady();
					return;
				}
				
				if(viewMode == ViewMode.Detail)
					return;
				
				textShown = true;

				// Known keys pick the text. An unknown key keeps the previous text but still shows
				// the overlay and hides the view.
				if (type.compareTo("there_are_no_media_items") == 0) {
					emptyTextView.setText(R.string.There_are_no_media_items);
				} else if (type.compareTo("Preparing_media_files") == 0) {
					// With tailText " 3/10", the text becomes the preparing string followed by "
					// 3/10".
					if(tailText != null)
						emptyTextView.setText(getRootView().getResources().getString(R.string.Preparing_media_files) + tailText);
					else
						emptyTextView.setText(R.string.Preparing_media_files);
				} else if (type.compareTo("Discovering_DMS") == 0) {
					emptyTextView.setText(R.string.Discovering_DMS);
				} else if (type.compareTo("There_are_no_playlists") == 0) {
					emptyTextView.setText(R.string.There_are_no_playlists);
				}

				View root = getRootView();
				if(root != null) {
					View viewTextView = root.findViewById(R.id.browserTextViewRoot);
					viewTextView.setVisibility(View.VISIBLE);
				}

				if(currentView != null) currentView.toggleView(false);
			}			
		});
	}
	
	@JavascriptInterface
	public void toggleEditMode(final String isEditMode) {
		// The flag and the top bar are updated at once on the calling thread. The view mode change
		// waits for the UI thread.
		mIsEditMode = Boolean.parseBoolean(isEditMode);
		if (topBar != null) topBar.editModeEnabled = mIsEditMode;
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				if (currentView == null)
					return;
				currentView.setMode(
						Boolean.parseBoolean(isEditMode) ? BrowserPresenter.Mode.Edit : BrowserPresenter.Mode.Normal);
			}			
		});
	}
	@JavascriptInterface
	public void toggleAddMode(final String isAddMode) {
		// addMode is read later by preConfigChanged and postConfigChanged.
		addMode = Boolean.parseBoolean(isAddMode);
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				if (currentView == null) 
					return;
				currentView.setMode(
						Boolean.parseBoolean(isAddMode) ? BrowserPresenter.Mode.Add : BrowserPresenter.Mode.Normal);
			}			
		});
	}
	
	@JavascriptInterface
	public void reloadBrowser(final String index, final String reserved) {
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				if (currentView == null) {
					return;
				}
				
				Log.i(TAG, "reloadBrowser " + index);
				// index is parsed with Integer.valueOf, and any string other than "true" gives
				// false for reserved.
				currentView.reload(Integer.valueOf(index), Boolean.parseBoolean(reserved));
				
				if (nativeGridView != null) {
					nativeGridView.savedFolderIndex = getLayoutManager().getLastPhotoFolderIndex();
				}
				
				if (listViewVideo != null) {
				    LayoutManager layoutManager = getLayoutManager();
					VideoListView videoListView = listViewVideo;

					// The saved scroll index follows the browse type: "video_file" and
					// "video_dms_file" use the last playback index, "video_folder" uses the last
					// folder index, and any other type leaves it unchanged.
					int videoIndex = layoutManager.getLastVideoPlaybackIndex();
					int videoFolderIndex = layoutManager.getLastVideoFolderIndex();
					Log.i("ListViewVideo","last video playback index: " + videoIndex);
					Log.i("ListViewVideo", "last video folder index: " + videoFolderIndex);
					videoListView.toggleView(false);
					if((videoListView.browseType != null) && (videoListView.browseType.contentEquals("video_file")
							|| videoListView.browseType.contentEquals("video_dms_file"))){
						videoListView.savedScrollIndex = videoIndex;
					} else if((videoListView.browseType != null) && videoListView.browseType.contentEquals("video_folder")){
						videoListView.savedScrollIndex = videoFolderIndex;
					}
					
				}
				
				if (listView != null) {
				    LayoutManager layoutManager = getLayoutManager();
				    MusicListView musicListView = listView;

					int folderIndex = layoutManager.getLastMusicFolderIndex();
					// The last folder index is passed in either case. The flag tells the music
					// list whether it is showing folders.
					if((musicListView.mediaType != null) && musicListView.mediaType.contentEquals("music_folder")){
				    	musicListView.setMusicFloderIndex(true);
						musicListView.setLastPlayedFloderIndex(folderIndex);
				    }
				    else{
				    	musicListView.setMusicFloderIndex(false);
						musicListView.setLastPlayedFloderIndex(folderIndex);
				    }
				 
				}
				if(listAllView != null && sectionTitles != null) {
					listAllView.restoreCheckedState(sectionIndexByName, sectionNameByIndex, sectionTitles);
					listAllView.setLastPlayedIndex(getLayoutManager().getLastSongPlaybackIndex());
				}
			}			
		});
	}
	
	@JavascriptInterface
	public void toggleGridNeedsAnimation(final String isNeed) {
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				if (glGridView == null) {
					return;
				}
				glGridView.setHeaderVisible(Boolean.parseBoolean(isNeed));
			}			
		});
	}
	
	@JavascriptInterface
	public void setBrowserType(final String type) {
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "setBrowserType: " + type);
				// Unknown labels fall back to Grid through ViewMode.fromString.
				switchView(ViewMode.fromString(type));	
			}
			
		});
	}
	
	@JavascriptInterface
	public void addData(final boolean needsAnimation, final int itemCount, final String xmlData) {
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				if (currentView == null)
					return;
				currentView.addData(needsAnimation, itemCount, xmlData);
			}
			
		});
	}	
	
	@JavascriptInterface
	public void setTotalDataLength(final int length) {
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				if (currentView == null) return; 
				
				// The total length is forwarded to the view's onUnused.
				currentView.onUnused(length);
			}
			
		});
	}
	
	@JavascriptInterface
	public void setCheckedData(final String index, final String checked) {
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				if (currentView == null) return;
				
				currentView.setChecked(Integer.parseInt(index), Boolean.valueOf(checked).booleanValue());
			}
		});
	}
	
	public ArrayList<MediaItem> getCheckedData() {
		// Reads currentView directly. The bottom-bar handlers that call this treat null and empty
		// results as "nothing selected".
		return currentView.getCheckedData();
	}
	
	@JavascriptInterface
	public void setDisableLabel(final String label) {
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				if (currentView == null) return;

				Log.i(TAG, "setDisableLabel: " + label);
				// Applies only in Grid mode. The GL grid flags its renderer's label, and the
				// native grid sets its static selectable state.
				if (viewMode != ViewMode.Grid) {
					return;
				}

				if ((glGridView == null) && (nativeGridView == null)) {
					return;
				}

				if (glGridView != null) {
					BrowserPresenter cyberViewGrid = glGridView;
					boolean isDisabled = Boolean.parseBoolean(label);
					
					if(cyberViewGrid.dataRenderer == null) {
						Log.e(BrowserPresenter.TAG, "setDisableLabel mDataRenderer is null!");
					} else {
						Log.v(BrowserPresenter.TAG, "setDisableLabel: " + String.valueOf(isDisabled));
						DataRenderer dr = cyberViewGrid.dataRenderer;
						if(dr.label != null) {
							dr.label.disabled = isDisabled;
						}
					}
				}
				
				if (nativeGridView != null) {
					NativeGridView.setSelectable(Boolean.parseBoolean(label));
				}
			}
		});
	}
	
	@JavascriptInterface
	public void setOnPlaying(final String idx, final String path) {
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				if (currentView == null) return;

				Log.i(TAG, "setOnPlaying: " + idx);
				
				// The playing index updates only the list-type views. The playlist view passes the
				// index to removeItem.
				if (viewMode != ViewMode.Grid) {
					if(listView != null) {
						listView.setPlayingIndex(
								Integer.parseInt(idx), path);
					}
					if (playListView != null) {
						playListView.removeItem(Integer.parseInt(idx));
					}
					if (listAllView != null ) {
						listAllView.setPlayingIndex(Integer.parseInt(idx));
					}
				}
			}
		});
	}
	
	@JavascriptInterface
	public void setOnPlayingWithoutNotify(final String idx, final String path) {
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				if (currentView == null) return;

				Log.i(TAG, "setOnPlaying: " + idx);
				
				// Same routing as setOnPlaying, but through the variants without notification and
				// with a refresh of the playlist view.
				if (viewMode != ViewMode.Grid) {
					if(listView != null) {
						listView.setPlayingIndexWithoutNotify(
								Integer.parseInt(idx), path);
					}
					if (playListView != null) {
						playListView.removeItemAndRefresh(Integer.parseInt(idx));
					}
					if (listAllView != null ) {
						listAllView.setPlayingIndexWithoutNotify(Integer.parseInt(idx));
					}
				}
			}
		});
	}
	
	@JavascriptInterface
	public void resetData() {
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			
			@Override
			public void run() {
				if (listView != null) {
					listView.resetData();
				}
				if (listViewVideo != null) {
					listViewVideo.resetData();
				}
				if (playListView != null) {
					playListView.resetState();
				}
				if (listAllView != null) {
					listAllView.resetData();
				}
			}
		});
	}
	
	
	@Override
	public void preConfigChanged() {
		super.preConfigChanged();
		
		if(currentView == null) {
			return;
		}
		Log.v(TAG, "preConfigChanged");
		currentView.preConfigChanged();
		
		// Unless the page is in add mode, edit mode is switched off before a configuration change.
		// Going through toggleEditMode keeps mIsEditMode and the top bar in step.
		if (!this.addMode) {
			String isEditMode = "false";
			this.toggleEditMode(isEditMode);
		}
		
		// The banner is detached from the current root before it changes.
		keepAwakeState.detachFrom(getRootView());
	}
	
	@Override
	public void activate() {
		super.activate();
		
		if(mHufHost == null) return;
		if(mHufHost.getHufPalCore() == null) return;
		// The order is branding first, then overlay backgrounds, then the view for the remembered
		// viewMode is rebuilt.
		updateMediaSourceBranding();

		updateEmptyTextView();
		switchView(viewMode);
		
		if (mBottomBar != null) {
			// The bottom bar gets this page's cloud-action and save handlers on each activation.
			mBottomBar.cloudListener = cloudActionListener;
		}
		BottomBar.SaveToListener saveToListener = downloadListener;
		if (mBottomBar != null) {
			mBottomBar.saveToListener = saveToListener;
		}
		
		// Attach MusicControlPanel
		MusicControlPanel mcp = MusicControlPanel.getInstance(mHufHost);
		if(mcp != null) mcp.attach(getRootView());
		
		// Registered only while the field is null. deactivate clears the field and unregisters, so
		// each activation registers again.
		if (ringerModeReceiver == null) {
			ringerModeReceiver = new RingerModeReceiver(this);
			mHufHost.regRingerModeChangedReceiver(ringerModeReceiver);
		}
		
	}
	
	@Override
	public void postConfigChanged() {
		super.postConfigChanged();
		
		if(currentView == null) {
			return;
		}
		Log.v(TAG, "postConfigChanged");
		
		// The view is re-parented to the grid container in Grid mode and to the list container
		// otherwise.
		ViewGroup parentView = 
			viewMode == ViewMode.Grid ? (ViewGroup) getRootView().findViewById(R.id.browserGridView) : 
										(ViewGroup) getRootView().findViewById(R.id.browserListView);
		
		currentView.setParentView(parentView);
		currentView.postConfigChanged();
		
		// In add mode with an "AddNewContent" bar style, the top bar shows its done bar again.
		if (addMode && (mBottomBar != null)
				&& BottomBar.getCurrentBarStyle().contains("AddNewContent")) {
			topBar.showDoneBar();
		}
		showContentWhenReady();
		
		 keepAwakeState.showAd(false);
	}
	
	@Override
	public void deactivate() {
		super.deactivate();
		
		// Only thumbnail-mode downloads are cancelled.
		downloadManager.cancelAllDownloads(DownloadTask.DownloadMode.THUMBNAIL);
		
		// Destroying and nulling currentView under the lock, then notifying, makes the waiting
		// thread exit at its next check.
		synchronized(viewLock) {
			if (currentView != null) {
				currentView.destroy();
				currentView = null;
				viewLock.notify();
			}
		}
		// All references are cleared, so the next activate builds the view from scratch.
		glGridView = null;
		nativeGridView = null;
		listViewVideo = null;
		listView = null;
		playListView = null;
		listAllView = null;
		
		if(gridBackground != null) {
			gridBackground.release();
			gridBackground = null;
		}
		if(watermark != null) {
			watermark.release();
			watermark = null;
		}
		
		blockBrowserView();
		
		keepAwakeState.hideAd(true);

		if(searchDialog != null) {
			searchDialog.dismiss();
			searchDialog = null;
		}
		
		// The music control bar is hidden through the same path JavaScript uses.
		setMusicControlBarVisible("false");
		
		ringerModeReceiver = null;
		mHufHost.unregRingerModeChangedReceiver();
		mIsPlaylistRoot = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only the GL grid is paused and resumed.
		if(glGridView != null) {
			glGridView.pause();
		}
		keepAwakeState.hideAd(false);
		keepAwakeState.pause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(glGridView != null) {
			glGridView.resume();
		}

		keepAwakeState.resume();
		// A banner refresh is scheduled only when the preference says the ad has not been shown.
		if(!AppPreferences.getInstance(mHufHost.getApplicationContext()).isAdMobIsShown())
			keepAwakeState.scheduleRefresh();
	}
	
	// ************** Background & Watermark (Start) ******************
	
	@Override
	public void loadBackground(boolean isRotating) {
		Log.v(TAG, "loadBackground: isRotating = " + String.valueOf(isRotating));

		super.loadBackground(isRotating);

		// The overlay backgrounds are left alone during rotation.
		if(!isRotating) {
			updateEmptyTextView();
		}
		
		if ((glGridView == null) && (nativeGridView == null)) {
			return;
		}
		
		Log.v(TAG, "resetGridBackground");
		
		// The old grid background is released before a new one is decoded, so only one is held.
		if(gridBackground != null) {
			gridBackground.release();
		}
		gridBackground = new BitmapRef(BitmapFactory.decodeResource(mHufHost.getResources(), getBGDrawable()));
		if(glGridView != null) {
			glGridView.setBackground(gridBackground);
		}
		
		applyWatermark();
		
		if ((glGridView != null) || (nativeGridView != null)) {
			View rootView = getRootView();
			if (rootView == null) {
				return;
			}
			Log.v(TAG, "resetGridHeight");

			// The top and bottom bar heights tell the GL grid its usable area. A missing bar view
			// counts as 0.
			int _topView = 0;
			int _bottomView = 0;

			if (rootView.findViewById(R.id.gl_topbar_view) != null) {
				_topView = rootView.findViewById(R.id.gl_topbar_view)
						.getHeight();
			}
			if (rootView.findViewById(R.id.gl_bottombar_view) != null) {
				_bottomView = rootView.findViewById(R.id.gl_bottombar_view)
						.getHeight();
			}
			if (glGridView != null) {
				glGridView.setTopBottomHeight(_topView, _bottomView);
			}
		}
	}

	/**
	 * Scales the watermark so that its height is half the shorter display side. On a 1080x1920
	 * display the target is 540; a 270px-high bitmap gets scale 2.0 and width scales by the same
	 * factor. The scaled copy goes only to the image view, and watermark keeps the original
	 * bitmap.
	 */
	private void resetWatermark() {
		ImageView watermarkView = (ImageView) getRootView().findViewById(
				R.id.imageViewWatermark);

		if (watermarkView == null || watermark == null) {
			return;
		}
		WindowManager wm = mHufHost.getWindowManager();
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		int shortSize = width;
		if (height < shortSize) {
			shortSize = height;
		}
		
		int sizeWaterMrak = shortSize / 2;
		
		Log.d(TAG, "resetWatermarkForTextView: sizeWaterMrak = " + String.valueOf(sizeWaterMrak));
	
		Bitmap bmp = watermark.acquire();
		int bmpWidth = bmp.getWidth();
		int bmpHeight = bmp.getHeight();
		
		Log.d(TAG, "bmpWidth = " + bmpWidth + ", bmpHeight = " + bmpHeight);
		
		// Calculate the scale
		float scale = sizeWaterMrak / (float) bmpHeight;
		// Create matrix for the manipulation
		Matrix matrix = new Matrix();
		// Resize the bit map
		matrix.postScale(scale, scale);
				
		// Create a resized bitmap and update to text view
		bmp = Bitmap.createBitmap(bmp, 0, 0, bmpWidth, bmpHeight, matrix, true);

		watermarkView.setImageBitmap(bmp);
	}
	
	private void applyWatermark() {
		if (glGridView != null) {
			glGridView.setWaterMark(watermark);
		}
		if (nativeGridView != null) {
			NativeGridView.setBackgroundBitmap(watermark);
		}
	}
	
	private void updateMediaSourceBranding() {
		// -1 means no branding. The switch sets both ids for each of the three sources.
		int resTitle = -1;
		int resWatermark = -1;
		
		switch (mediaSource) {
		case DLNA_DMS:
			resTitle = R.drawable.homemedia_title;
			resWatermark = R.drawable.watermark_media;
			break;
		case CL_Cloud:
			resTitle = R.drawable.cloud_title;
			resWatermark = R.drawable.watermark_cloud;
			break;
		case Local:
			resTitle = R.drawable.mydevice_title;
			resWatermark = R.drawable.watermark_device;
			break;
		}
		
		if (resTitle != -1) {
			topBar.setTitleIcon(resTitle);
		}
		
		if(watermark != null) {
			watermark.release();
			watermark = null;
		}
		
		// A new watermark is decoded only for a positive resource id, after the old one has been
		// released.
		if(resWatermark > 0) {
			watermark = new BitmapRef(BitmapFactory.decodeResource(mHufHost.getResources(), resWatermark));
		}
		
		resetWatermark();	// For text view
		applyWatermark();	// For grid view
	}
	// ************** Background & Watermark (End) ******************

	@Override
	public void gotoLocalDevice() {
		// Clears the current tab id, rebrands, and closes search before opening a tab.
		mediaSource = MediaSource.Local;
		BottomBar.resetCurrentTabId();
		updateMediaSourceBranding();
		
		topBar.setSearchState(TopBarController.SearchState.Dismiss);
		topBar.updateSearchButtonVisibility();
		
		ContentBrowserView contentBrowser = TopBarController.getBrowserController(topBar.getLayoutManager());
		String browserTag = null;
		// With no browser controller the "local" tab opens. Photo and video pages reopen their
		// last tab, defaulting to "local"; the music page defaults to "Album"; other page types or
		// a null result fall back to "local".
		if (null == contentBrowser) {
			browserTag = "local";
			topBar.openBrowseTarget(new TopBarController.BrowseTarget(browserTag, topBar.moduleInfo.mode));
		} else {
			if (contentBrowser instanceof PhotoBrowserController) {
				browserTag = contentBrowser.getLastMenuIndex("BottomBarPhoto", "local");
			} else if (contentBrowser instanceof VideoBrowserPage) {
				browserTag = contentBrowser.getLastMenuIndex("BottomBarVideo", "local");
			} else if (contentBrowser instanceof MusicBrowserController) {
				browserTag = contentBrowser.getLastMenuIndex("BottomBarMusic", "Album");
			}
			if (browserTag == null) {
				browserTag = "local";
			}
			topBar.openBrowseTarget(new TopBarController.BrowseTarget(browserTag, topBar.moduleInfo.mode));
		}
		
		// Video and music pages switch to the list layout for local media.
		if(pageId == LayoutPage.fromLabel("VideoBrowser") || pageId == LayoutPage.fromLabel("MusicBrowser")) {
			switchView(ViewMode.List);
		}
	}

	@Override
	public void gotoCLCloud() {
		mediaSource = MediaSource.CL_Cloud;
		updateMediaSourceBranding();

		BottomBar.resetCurrentTabId();
		// Unlike the local and home-media switches, no browse target is opened and search is not
		// dismissed here.
		if(pageId == LayoutPage.fromLabel("VideoBrowser") || pageId == LayoutPage.fromLabel("MusicBrowser")) {
			switchView(ViewMode.List);
		}
	}

	@Override
	public void gotoHomeMedia() {
		mediaSource = MediaSource.DLNA_DMS;
		BottomBar.resetCurrentTabId();
		updateMediaSourceBranding();
		
		topBar.setSearchState(TopBarController.SearchState.Dismiss);
		topBar.updateSearchButtonVisibility();
		topBar.openBrowseTarget(new TopBarController.BrowseTarget("home", topBar.moduleInfo.fallbackMode));
		
		// Video and music pages use the list layout only when a visited media server is cached.
		// Every other case uses the grid.
		if(UpnpPreferences.getInstance(mHufHost).getIsCachedVisitedDMS()
				&& (pageId == LayoutPage.fromLabel("VideoBrowser") || pageId == LayoutPage.fromLabel("MusicBrowser")))
			switchView(ViewMode.List);		
		else
			switchView(ViewMode.Grid);
	}

	@Override
	public void doRefresh() {
		// The cloud source starts a sync and then still refreshes the browser. The local source
		// queues a task that clears the bucket cache, refreshes, and requests a browse, then
		// starts an internal scan and returns. Home media only refreshes.
		if(mediaSource == MediaSource.CL_Cloud) {
			mediaCloudManager.startSync();
		} else if(mediaSource.equals(MediaSource.Local)) {
			ExtendMediaManager manager = ExtendMediaManager.getInstance();
			manager.pendingTasks.add(new Runnable() {
				@Override
				public void run() {
					BucketCache.clearCache();
					topBar.refreshBrowser();
					NewContentTracker tracker = NewContentTracker.getInstance(mHufHost);
					tracker.requestBrowse();
				}
			});
			// The host is set before the scan starts.
			ExtendMediaManager.getInstance().hufHost = mHufHost;
			ExtendMediaManager.getInstance().scanInternalAsync(true);
			return;
		}

		topBar.refreshBrowser();
	}

	@Override
	public void doSearch(SearchCriteria value) {
		// Search requests are sent only for the local source and ignored otherwise.
		if(mediaSource.equals(MediaSource.Local)) {
			topBar.sendSearchRequest(value);
		}
	}

	@Override
	public boolean cancelSearchMode() {
		if(topBar != null)
			return topBar.closeSearch();
		else
			return false;
	}

	@Override
	public void release() {
		super.release();
		if (mediaCloudManager != null) {
			mediaCloudManager.release();
			mediaCloudManager = null;
		}
		if (downloadManager != null) {
			downloadManager.release();
			downloadManager = null;
		}
		// The static source goes back to Local, so the next page starts on local media.
		mediaSource = MediaSource.Local;
		keepAwakeState.detachFrom(getRootView());
		if (iapHost != null) {
			iapHost.dispose();
			iapHost = null;
		}
	}

	protected final void setBottomBarListener(BottomBar.UploadListener listener) {
		if(mBottomBar != null) mBottomBar.uploadListener = listener;
	}
	
	public final MediaSource getMediaSource() {
		return mediaSource;
	}
	
	@JavascriptInterface
	public final String getMediaSourceName() {
		// A null source reports an empty name.
		if (mediaSource == null) return "";
		return mediaSource.displayName;
	}
	
	// ************** Cloud Manager listener (Start) ******************
	private BottomBar.SaveToListener downloadListener = new BottomBar.SaveToListener() {
		
		@Override
		public void onSaveTo() {
			// An empty selection only shows the "select a media" dialog.
			final ArrayList<MediaItem> checkedData= getCheckedData();
			if(checkedData == null || checkedData.size() <= 0) {
				HufHost hufHost = mHufHost;
				if (hufHost != null) {
					DialogController dialogController = (DialogController) hufHost.getJavaScriptInterface("HUFPALWIDGET");
					if (dialogController != null) {
						dialogController.showBlockDialog(R.string.Please_select_a_media);
					}
				}
				return;
			}
			LayoutManager layoutManager = getLayoutManager();
			if (null != layoutManager) {
				// The progress dialog opens with the number of selected items and 0 done.
				layoutManager.popDownloadProgressDialog(checkedData.size(), 0);
			}
			DownloadTypes.DownloadType dType = DownloadTypes.DownloadType.UNKNOWN;
			// The download type follows the page's concrete class: music, video or photo. Any
			// other class uses UNKNOWN.
			if (ContentBrowserView.this instanceof MusicBrowserController) {
				dType = DownloadTypes.DownloadType.MUSIC;
				} else if (ContentBrowserView.this instanceof VideoBrowserPage) {
				dType = DownloadTypes.DownloadType.VIDEO;
				} else if (ContentBrowserView.this instanceof PhotoBrowserController) {
				dType = DownloadTypes.DownloadType.IMAGE;
			}

			// Media-server items use the typed download and cloud items the plain one, both in
			// MANUAL mode with empty callbacks. The local source makes no download call. Every
			// path ends by closing the context menu.
			switch (getMediaSource()) {
			case DLNA_DMS:
				downloadManager.downloadDmsFiles(
						dType,
						checkedData,
						DownloadTask.DownloadMode.MANUAL,
						new Callback() {
							@Override
							public void onFailure(Object result) {
							}
							
							@Override
							public void onSuccess(Object result) {
							}
						});
				break;
			case CL_Cloud:
				downloadManager.downloadMediaFiles(
						checkedData,
						DownloadTask.DownloadMode.MANUAL,
						new Callback() {
							
							@Override
							public void onSuccess(Object result) {
								
							}
							
							@Override
							public void onFailure(Object result) {
								
							}
				});
				break;
			case Local:
				break;
			default:
				break;

			}
			dismissContextMenu();

		}
	};
	
	/**
	 * Built during field initialisation, one per page. activate attaches it to the bottom bar.
	 */
	private BottomBar.CloudActionListener cloudActionListener = new CloudActionHandler(this);
	/**
	 * Not attached in this class. Subclasses can pass it to setBottomBarListener.
	 */
	protected BottomBar.UploadListener uploadListener = new CloudUploadListener(this);
	
	// ************** Cloud Manager listener (End) ******************
	
	@JavascriptInterface
	public void setMusicControlBarVisible(String visible) {
		MusicControlPanel controlBar = MusicControlPanel.getInstance(mHufHost);
		if(controlBar != null) {
			controlBar.setControlBarVisible(Boolean.parseBoolean(visible));
		}
	}
	
	public void notifyDtsPurchase(){
		if (iapHost == null) {
			return;
		}
		iapHost.checkPurchaseStatus(true);
	}

	@Override
	protected void onBottomBarStyleChanged(boolean isVisible, String barStyle) {
		// The banner is hidden unless isVisible is true and the source is Local. A "ContextMenu"
		// style hides it. It is shown only for "BottomBarPhotoGroup", or for "BottomBarMusic"
		// outside Grid mode. For example, "BottomBarMusic" in List shows it, and in Grid hides it.
		// An empty style only logs and leaves the banner as it was.
		if (isVisible && mediaSource == MediaSource.Local) {
			if (!TextUtils.isEmpty(barStyle)) {
				if (barStyle.contains("ContextMenu")) {
					keepAwakeState.hideAd(true);
					return;
				}
				if (!"BottomBarPhotoGroup".equals(barStyle)
						&& (!"BottomBarMusic".equals(barStyle) || viewMode == ViewMode.Grid)) {
					keepAwakeState.hideAd(true);
					return;
				}
				keepAwakeState.showAd(true);
				return;
			}
			Log.e(TAG, "onBottomBarStyleChanged IllegalArgumentException");
			return;
		}
		keepAwakeState.hideAd(true);
	}
	
	/**
	 * Forwards taps to the JavaScript module named by the top-bar spec.
	 */
	final class ItemClickListener implements BrowserView.ItemClickListener {

		@Override
		public void onClick(int index) {
			if (currentView == null) {
				return;
			}
			String indexStr = String.valueOf(index);
			String isChecked = String.valueOf(currentView.isChecked(index));
			// Sends the index and its check state as strings, for example ["4", "true"].
			String[] params = {indexStr, isChecked};
			HufHost.callJSFunction(mHufHost, getTopBarSpec().moduleName+".onClickedItemByIndex", params);
		}

		@Override
		public void onLongClick(int index) {
			String indexStr = String.valueOf(index);
			String[] params = {indexStr};
			HufHost.callJSFunction(mHufHost, getTopBarSpec().moduleName+".onLongClickedItemByIndex", params);
		}
	}
	
	/**
	 * Copies the view's selection state to the bottom bar and refreshes its select-all button.
	 */
	final class BottomBarStateListener implements BrowserView.CheckedListener {
		@Override
		public void onChecked(boolean allSelected, int selectedCount) {
			if (mBottomBar != null) {
				mBottomBar.allSelected = allSelected;
				mBottomBar.selectedCount = selectedCount;
				mBottomBar.updateSelectAllButton();
			}
		}
	}
	
	final class PreloadListener implements BrowserPresenter.Listener {
		
		@Override
		public void loadRange(int firstIndex, int totalCount) {
			Log.i(TAG, "OnGetPreload");
			String[] params = new String[2];
			params[0] = String.valueOf(firstIndex);
			params[1] = String.valueOf(totalCount);
			
			HufHost.callJSFunction(mHufHost, getTopBarSpec().moduleName+".endOfDataHandler", params);
		}
		
		@Override
		public void onItemCountChanged() {
			
			HufHost.runOnUiThread(mHufHost, new Runnable() {
				@Override
				public void run() {
					Log.i(TAG, "OnItemCountChanged");
					// Clearing the overlay flag lets the new item count reveal the view once it is
					// ready.
					textShown = false;
					showContentWhenReady();
				}
			});
			
		}
	}
    
	/**
	 * Routes the view's playlist download, sync and sync-state queries to the cloud manager.
	 */
	final class CloudDataListener implements BrowserView.DataListener {

		@Override
		public void onSelect(String selected) {
			mediaCloudManager.downloadPlaylist(selected);
		}

		@Override
		public void onSync(String selected, PlaylistType.SyncState req) {
			// Prepare to sync the playlist
			mediaCloudManager.syncPlaylist(selected, req);
		}

		@Override
		public void querySyncState(final String selected,
                         final Callback<PlaylistType.SyncState, CloudException> callback) {
			// The metadata result is cast to the cloud model's MediaItem; a null result fails with
			// null. A failure passes its CloudException through.
			mediaCloudManager.getMetadata(selected, false,
                new Callback() {
					@Override
                    public void onFailure(Object arg) {
                        CloudException ex = (CloudException) arg;
                        callback.fail(ex);
                    }
                    @Override
                    public void onSuccess(Object arg) {
                        com.torletro.mediacloud.model.MediaItem item = (com.torletro.mediacloud.model.MediaItem) arg;
                        if (item != null) {
                            callback.succeed(item.getSyncState());
						} else {
							callback.fail(null);
						}
					}

			});
		}
	}
	
	public void setSectionIndexer(HashMap<String, Integer> sectionIndexByName, 
			HashMap<Integer, String> sectionNameByIndex, ArrayList<String> sectionTitles) {
		// NOP
	}
	
	/**
	 * The tag of the tab the bar of style item lights on this page (the one last picked there, or
	 * the bar's first): the page opens that tab. defaultType off the local library or without a bar.
	 */
	@JavascriptInterface
	public String getLastMenuIndex(String item, String defaultType) {
		LayoutManager layoutManager = getLayoutManager();
		BottomBar bar = mBottomBar;
		if (layoutManager == null || !layoutManager.isCurrentLocalMedia() || bar == null) {
			Log.d(TAG, "getLastMenuIndex defaultTab:" + defaultType);
			return defaultType;
		}
		String index = bar.shownTabTag(getTopBarSpec().moduleName, item);
		Log.d(TAG, "getLastMenuIndex:" + index);
		return index != null ? index : defaultType;
	}

}
