/*
 * Drives the app's top bar. It wires the bar's buttons, search field and drawer menu to listeners,
 * switches the bar between its title, search, result, done and cancel layouts, and forwards user
 * actions to the current module's script through HufHost.callJSFunction, naming each function as
 * moduleInfo.moduleName, a dot and the action. Search is a three-state cycle held in searchState:
 * Search shows the input, Result shows the result title, and Dismiss brings back the title bar,
 * the back or home button and swiping. Methods that look up child views read topBarView, so
 * setRootView should run first; setTitle, setTitleIcon, showDoneBar and
 * updateSearchButtonVisibility do not check it for null. The current browser page is fetched on
 * each use through the layout manager that the host exposes as a script interface.
 */
package com.torletro.widget;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torletro.browser.ContentBrowserView;
import com.torletro.mediasource.MediaSource;
import com.torletro.huf4android.HufHost;
import com.torletro.layout.LayoutManager;
import com.torletro.layout.MenuAdapter;
import com.torletro.layout.MusicBrowserController;
import com.torletro.layout.Page;
import com.torletro.layout.PhotoBrowserController;
import com.torletro.layout.VideoBrowserPage;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.spark.browse.SearchCriteria;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class TopBarController {
	public static final String TAG = TopBarController.class.getSimpleName();
	/**
	 * Modes are plain ints from 1 to 6, and MUSIC is another name for MODE_2; setMode treats 0 as
	 * unset.
	 */
	public static final class ViewMode {
		public final static int MODE_1 = 1;  // default
		public final static int MODE_2 = 2;
		public final static int MODE_3 = 3;
		public final static int MODE_4 = 4;
		public final static int MODE_5 = 5;
		public final static int MODE_6 = 6;
		public final static int MUSIC = MODE_2;
		private final static int[] MODE_VALUES = { MODE_1, MODE_2, MODE_3,
				MODE_4, MODE_5, MODE_6 };
	}

	/**
	 * Cloud view kinds passed to openCloudView; there only CLOUD_ALBUM selects the album view, and
	 * every other value selects the folder view.
	 */
	public static final class CloudType {
		public final static int CLOUD_ALBUM = 1;
		public final static int CLOUD_FOLDER = 2;
		public final static int CLOUD_OTHER = 3;
		private final static int[] CLOUD_TYPE_VALUES = { CLOUD_ALBUM, CLOUD_FOLDER, CLOUD_OTHER };
	}

	/**
	 * moduleName prefixes every script call this controller makes, so moduleInfo must be set
	 * before any of those calls, or reading its name fails.
	 */
	public static final class ModuleInfo {
		public String moduleName = "";
		public int mode = ViewMode.MODE_1;
		public int fallbackMode = ViewMode.MODE_1;
	}

	/**
	 * Pairs a script item id with the view mode that openBrowseTarget stores before asking the
	 * module to show that item.
	 */
	public static final class BrowseTarget {
		public final String itemId;
		public final int mode;

		public BrowseTarget(String itemId, int mode) {
			this.itemId = itemId;
			this.mode = mode;
		}
	}

	/**
	 * Search shows the input field, Result shows the result title after a search has run, and
	 * Dismiss is the plain title bar.
	 */
	public static enum SearchState {
		Search,
		Result,
		Dismiss
	};

	/**
	 * Drawer entry kinds. ITEM_MEDIA_SOURCE and ITEM_MEDIA_SOURCE_ALT share the value 6, so both
	 * lists below produce the media-location entry; types B to F appear in neither list.
	 */
	final int
		ITEM_SELECT_ALL = 0,
		ITEM_TYPE_B = 1,
		ITEM_TYPE_C = 2,
		ITEM_TYPE_D = 3,
		ITEM_TYPE_E = 4,
		ITEM_TYPE_F = 5,
		ITEM_MEDIA_SOURCE = 6,
		ITEM_MEDIA_SOURCE_ALT = 6,
		ITEM_ABOUT = 7;

	/**
	 * Drawer entries outside edit mode: the media location, then settings.
	 */
	List<Integer> defaultItems = Collections.unmodifiableList(new ArrayList<Integer>(Arrays.asList(
			ITEM_MEDIA_SOURCE_ALT,
			ITEM_ABOUT
	)));

	/**
	 * Drawer entries in edit mode, in this order: media location, select items, settings.
	 */
	List<Integer> editItems = Collections.unmodifiableList(new ArrayList<Integer>(Arrays.asList(
			ITEM_MEDIA_SOURCE,
			ITEM_SELECT_ALL,
			ITEM_ABOUT
	)));

	private int currentMode = ViewMode.MODE_1;
    public View headerView = null;
    public View footerView = null;
    public View overlayView = null;
    public View topBarView = null;
    public PopupWindow dropdownWindow = null;
    /**
     * Maps the back and home button ids to the script function name called when that button is
     * tapped.
     */
    private SparseArray<String> buttonActionMap = null;
    public HufHost host = null;
    public ModuleInfo moduleInfo = null;
    public String title = "";
    /**
     * Created once by createDrawer and reused each time the drawer opens; only its content is
     * rebuilt.
     */
    PopupWindow drawerWindow = null;
    public boolean editModeEnabled = false;
    /**
     * showHomeButton and showBackButton mirror what the page shows, as set by updateVisibility,
     * and decide which button setSearchState(Dismiss) brings back; back wins when both are set.
     */
    public boolean showHomeButton = false;
    public boolean showBackButton = false;
    /**
     * Set once a result has been shown in the current search session and cleared by Dismiss;
     * closeSearch reads it to decide whether back should stop at closing the search bar.
     */
    private boolean searchResultShown = false;

    public SearchState searchState = SearchState.Dismiss;

	/**
	 * Maps script-side ids and paths to localized titles for setTitle; keys that are not here are
	 * shown as given.
	 */
	private HashMap<String, String> titleMap = null;

    /**
     * Needs a host whose resources are ready, because every title string is resolved here, once,
     * at construction.
     */
    public TopBarController(HufHost _host) {

        host = _host;

        if (buttonActionMap == null) {
            buttonActionMap = new SparseArray<String>();
            buttonActionMap.put(R.id.TopImageButtonBack, "backBtnClicked");
            buttonActionMap.put(R.id.TopImageButtonHomePage, "homeBtnClicked");
        }

        // Mapping local resource id for titles
		if (titleMap == null) {
			titleMap = new HashMap<String, String>();

			titleMap.put("id_medialibrary_video_localmedia", host.getResources().getString(R.string.Video));
			titleMap.put("id_medialibrary_video_playlist", host.getResources().getString(R.string.Playlist));
			titleMap.put("id_medialibrary_video_browsebyfolder", host.getResources().getString(R.string.Folder));

			titleMap.put("id_medialibrary_image_localmedia", host.getResources().getString(R.string.Photo));
			titleMap.put("id_medialibrary_image_playlist", host.getResources().getString(R.string.Playlist));
			titleMap.put("id_medialibrary_image_browsebyfolder", host.getResources().getString(R.string.Folder));

			titleMap.put("id_medialibrary_music_localmedia_album", host.getResources().getString(R.string.Albums));
			titleMap.put("id_medialibrary_music_localmedia_all", host.getResources().getString(R.string.Songs));
			titleMap.put("id_medialibrary_music_localmedia_artist", host.getResources().getString(R.string.Artist));
			titleMap.put("id_medialibrary_music_playlist", host.getResources().getString(R.string.Playlist));
			titleMap.put("id_medialibrary_music_browsebyfolder", host.getResources().getString(R.string.Folder));

			titleMap.put("/PDVD/video/", host.getResources().getString(R.string.Video));
			titleMap.put("id_cloud_playlists_video", host.getResources().getString(R.string.Playlist));

			titleMap.put("/PDVD/photo/", host.getResources().getString(R.string.Photo));
			titleMap.put("id_cloud_playlists_photo", host.getResources().getString(R.string.Playlist));

			titleMap.put("id_cloud_music_media_album", host.getResources().getString(R.string.Albums));
			titleMap.put("id_cloud_music_media_all", host.getResources().getString(R.string.Songs));
			titleMap.put("id_cloud_music_media_artist", host.getResources().getString(R.string.Artist));
			titleMap.put("id_cloud_playlists_music", host.getResources().getString(R.string.Playlist));

			titleMap.put("Home_Media", host.getResources().getString(R.string.Home_Media));
		}
    }

    // open cloud view page by given type
    public final void openCloudView(int fileType) {

		// Leaves any search first, so the cloud view opens on the plain title bar with the search
		// button updated, and stores MODE_6 before the script call.
		setSearchState(SearchState.Dismiss);
		updateSearchButtonVisibility();
		setMode(TopBarController.ViewMode.MODE_6);

		// CLOUD_ALBUM gives "cloudAlbum"; CLOUD_FOLDER, CLOUD_OTHER or any other value gives
		// "cloudFolder".
		String cloudType = CloudType.CLOUD_ALBUM == fileType ? "cloudAlbum" : "cloudFolder";
		String[] cloudViewArgs = { cloudType };
		HufHost.callJSFunction(host, moduleInfo.moduleName + ".viewBySelected", cloudViewArgs);
	}

	// Refresh browser
	public final void refreshBrowser() {
		// Sends no arguments; the refresh itself is done by the module's script.
		HufHost.callJSFunction(host, moduleInfo.moduleName + ".refreshBtnClicked", null);
	}

	/**
	 * The mode is stored before the script is called, and a target mode of 0 keeps the current
	 * mode.
	 */
	public final void openBrowseTarget(BrowseTarget target) {
		setMode(target.mode);
		String[] args = { target.itemId };
		HufHost.callJSFunction(host, moduleInfo.moduleName + ".viewBySelected", args);
	}

	private static MenuAdapter.IconTextItem createListItem(int id, int iconRes, String label,
	                                                       boolean isShow) {
		return new MenuAdapter.IconTextItem(id, iconRes, label, isShow);
	}

	/**
	 * A null view is ignored; SHOW_IMPLICIT marks the request as implicit, so the system may
	 * decline to show the keyboard.
	 */
	void showKeyboard(View view) {
		if (view == null)
			return;
		InputMethodManager inputMgr = (InputMethodManager) host
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	void hideKeyboard(View view) {
		if (view == null)
			return;
		InputMethodManager inputMgr = (InputMethodManager) host
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the view's window token, and flags of 0 hide the keyboard however it was shown.
		inputMgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * One listener serves the back, home and more buttons: More builds and shows the drawer, back
	 * first tries to leave search, and the others call their mapped script function.
	 */
	public View.OnClickListener topBarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.TopButtonMore) {
				// The window is reused if it already exists, but its list is rebuilt on every tap
				// so the entries follow the current edit mode.
				createDrawer();

				// prepare list items
				List<Integer> items = (editModeEnabled) ? editItems
						: defaultItems;
				List<MenuAdapter.MenuItem> listItems = new ArrayList<>();

				for (int itemType : items) {
					// The isShow flag follows editModeEnabled, and id 0 is what the item listener
					// below checks to recognize select items.
					if (itemType == ITEM_SELECT_ALL) {
						listItems.add(createListItem(0, R.drawable.state_btn_select,
								host.getResources().getString(R.string.Select_items),
								editModeEnabled));
					} else if (itemType == ITEM_MEDIA_SOURCE) {
						ContentBrowserView controller = getBrowserController(getLayoutManager());
						// Null when no browser page is current; removeAll below then drops that
						// null from the list.
						MenuAdapter.MediaLocationItem mediaLocationItem =
								(controller == null) ? null :
										new MenuAdapter.MediaLocationItem(controller.getMediaSource(),
												new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														// Each source button switches the layout manager to
														// that source, any refresh button refreshes, and
														// every tap closes the drawer.
														if (R.id.BtnLocalDevice == v.getId()) {
															Log.i(TAG, "click Local Device");
															getLayoutManager().onMyDeviceSelected();
														} else if (R.id.BtnCLCloud == v.getId()) {
															Log.i(TAG, "click CL Cloud");
															getLayoutManager().onCLCloudSelected();
														} else if (R.id.BtnHomeMedia == v.getId()) {
															Log.i(TAG, "click Home Media");
															getLayoutManager().onHomeMediaSelected();
														} else if (R.id.BtnRefreshLocalDevice == v.getId()
																|| R.id.BtnRefreshCLCloud == v.getId()
																|| R.id.BtnRefreshHomeMedia == v.getId()) {
															Log.i(TAG, "click Refresh");
															getLayoutManager().onRefreshClicked();
														}
														if (drawerWindow != null)
															drawerWindow.dismiss();
													}
												});
						listItems.add(mediaLocationItem);
					} else if (itemType == ITEM_ABOUT) {
						// Id 7 ties this settings entry to the About branch of the item listener.
						listItems.add(createListItem(7, R.drawable.state_btn_about,
								host.getResources().getString(R.string.Settings), true));
					}
				}

				// Remove invalid menu item
				listItems.removeAll(Collections.singleton(null));

				// create menu adapter
				MenuAdapter adapter = new MenuAdapter(host, listItems);
				ListView listView = new ListView(host);
				listView.setAdapter(adapter);
				listView.setSelector(host.getResources().getDrawable(R.drawable.state_btn_sidepanel_location));

				// Add item listener
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
						// Dispatch goes by the item's id rather than its position, because the
						// list length changes with edit mode and with whether a browser page is
						// current.
						MenuAdapter.MenuItem selectedItem = (MenuAdapter.MenuItem) arg0.getItemAtPosition(position);
						int id = selectedItem.getId();
						if (id == 0) {
							Log.i(TAG, "click Select all item");
							// Select items makes the same onCreateOptionsMenu(null) call as the
							// cancel listener.
							host.onCreateOptionsMenu(null);
						} else if (id == 7) {
							Log.i(TAG, "click About item");
							getLayoutManager().onAboutBtnClicked();
						}
						drawerWindow.dismiss();
					}
				});

				// A focusable popup with a background drawable takes the back key and outside
				// taps, which dismiss it.
				drawerWindow.setFocusable(true);
				drawerWindow.setContentView(listView);
				// Anchored top right in the bar's window and offset one top-bar height down, so
				// the drawer opens just below the bar.
				drawerWindow.showAtLocation(topBarView, Gravity.TOP | Gravity.RIGHT, 0,
						(int) host.getResources().getDimension(R.dimen.top_bar_height));
				// Returns here, so the More button never reaches the script dispatch below.
				return;
			} else if(v.getId() == R.id.TopImageButtonBack && searchState != SearchState.Dismiss) {
				// if search close is failed, continue going back.
				if (closeSearch())
					return;
				// fall to backBtnClicked if closeSearch is failed.
			}

			// Back during a search reaches this point only when closeSearch returned false, so the
			// module's backBtnClicked still runs; ids missing from buttonActionMap are ignored.
			String actionName = buttonActionMap.get(v.getId());
			if (actionName == null) {
				return;
			}
			// For example, module name M and the back button give "M.backBtnClicked".
			String funcName = moduleInfo.moduleName + "." + actionName;
			HufHost.callJSFunction(host, funcName, null);
		}
	};

    /**
     * The page's root view holds the top bar; its buttons and search field get their listeners
     * here, then the drawer, mode and title are applied to it.
     */
    public final void setRootView(View root) {
        // Stored even when null, so later calls that check topBarView see that there is no bar.
        topBarView = root;
        if (root == null) {
            return;
        }
        // Buttons missing from the layout are skipped, so a root that holds only some of them
        // still works.
        int[] buttons = { R.id.TopImageButtonBack, R.id.TopImageButtonHomePage, R.id.TopButtonMore };
        for (int id : buttons) {
            View button = root.findViewById(id);
            if (button != null) {
                button.setOnClickListener(topBarClickListener);
            }
        }
        View search = root.findViewById(R.id.TopButtonSearch);
        if (search != null) {
            // The search listener keeps this root so it can find the search field when tapped.
            search.setOnClickListener(new TopBarSearchClickListener(this, root));
        }
        View resultTitle = root.findViewById(R.id.TopSearchResultTitle);
        if (resultTitle != null) {
            resultTitle.setOnClickListener(new TopBarResultTitleClickListener(this));
        }
        View done = root.findViewById(R.id.TopDoneButton);
        if (done != null) {
            done.setOnClickListener(new TopBarDoneClickListener(this));
        }
        // The Cancel button takes the taps on it (a Button is clickable), the row around it those
        // beside it: both cancel.
        TopBarCancelClickListener cancelListener = new TopBarCancelClickListener(this);
        for (int id : new int[] { R.id.TopBarShowCancelLayout, R.id.TopCancelButton }) {
            View cancel = root.findViewById(id);
            if (cancel != null) {
                cancel.setOnClickListener(cancelListener);
            }
        }
        // Enter in the field starts a title search through the key listener, and picking a
        // suggestion starts a search through the item listener.
        CLAutoCompleteTextView searchText = (CLAutoCompleteTextView) root.findViewById(R.id.TopEditSearch);
        if (searchText != null) {
            searchText.setOnKeyListener(new TopBarSearchKeyListener(this));
            searchText.setOnItemClickListener(new TopBarSearchItemClickListener(this));
        }
        // Runs last so the drawer, stored mode and stored title are applied to the newly wired
        // bar.
        initData();
    }

    public final View getRootView() {
        return topBarView;
    }

    /**
     * Dismisses only windows that exist and are showing, so it can be called whether or not any
     * popup is open.
     */
    public final void closePopup() {
        if (drawerWindow != null && drawerWindow.isShowing()) {
            drawerWindow.dismiss();
        }
        if (dropdownWindow != null && dropdownWindow.isShowing()) {
            dropdownWindow.dismiss();
        }
    }

    /** Back from the done or select-items bar to the plain title bar. */
    public final void restoreTitle() {
        if (topBarView == null) {
            return;
        }
        // The result title stays visible while a result is on screen, so restoring from a done bar
        // does not hide it.
        topBarView.findViewById(R.id.TopBarCombinedLayout).setVisibility(View.VISIBLE);
        topBarView.findViewById(R.id.TopButtonLeftGroup).setVisibility(View.VISIBLE);
        topBarView.findViewById(R.id.TopBarShowDoneLayout).setVisibility(View.GONE);
        topBarView.findViewById(R.id.TopBarShowCancelLayout).setVisibility(View.GONE);
        if (searchState != SearchState.Result) {
            topBarView.findViewById(R.id.TopSearchResultTitle).setVisibility(View.GONE);
        }
        // Reapplies the stored title, which may already be a mapped string; because a lookup miss
        // keeps the text, the result does not change.
        setTitle(this.title);
    }

    /** Remembers which of home and back the page shows, for leaving the search bar. */
    public final void updateVisibility(String domName, boolean visible) {
        // Only these two DOM names are tracked; any other name is ignored.
        if ("this.doms.topHomeDiv".equals(domName)) {
            showHomeButton = visible;
        } else if ("this.doms.topBackDiv".equals(domName)) {
            showBackButton = visible;
        }
    }

    /**
     * Order matters: popups close first, then search is dismissed (which needs the bar and the
     * layout manager), then the title bar is restored and the search button refreshed.
     */
    public final void reset() {
        closePopup();
        // Skipped when search is already dismissed, so Dismiss's keyboard, adapter and title steps
        // do not run again.
        if (searchState != SearchState.Dismiss) {
            setSearchState(SearchState.Dismiss);
        }
        restoreTitle();
        if (topBarView != null) {
            updateSearchButtonVisibility();
        }
    }

    /** Asks the module's script to browse again with the search criteria as its filter. */
    public final void sendSearchRequest(SearchCriteria criteria) {
        // For example, type Title with value "abc" gives
        // {"searchType":"Title","searchValue":"abc"}, which is sent as a single string argument.
        JSONObject filter = new JSONObject();
        try {
            filter.put("searchType", criteria.searchType.name());
            filter.put("searchValue", criteria.searchValue);
        } catch (JSONException e) {
            Log.e(TAG, "sendSearchRequest: " + e.getMessage());
            // If the JSON cannot be built, nothing is sent.
            return;
        }
        String[] args = { filter.toString() };
        HufHost.callJSFunction(host, moduleInfo.moduleName + ".onSearchRequest", args);
    }

    // setup layout
    public final void initData() {
		Log.i(TAG, "initData");

		// create drawer menu
		createDrawer();

		// applyModule only logs, and only when moduleInfo is set; setMode then reapplies the
		// stored mode.
		applyModule();
		setMode(currentMode);
		setTitle(this.title);

		Log.i(TAG, "initData END");
    }

	/**
	 * Builds the drawer window only once; later calls return early, so the size and background are
	 * set on first use only.
	 */
	private void createDrawer() {
		if (drawerWindow != null) return;
		drawerWindow = new PopupWindow(host);
		drawerWindow.setWidth((int) host.getResources().getDimension(R.dimen.f200dp));
		// The width is fixed by a dimension resource, and the height follows the list content.
		drawerWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		drawerWindow.setBackgroundDrawable(host.getResources().getDrawable(R.drawable.drawable_drawer_background));
	}

    public final void applyModule() {
        if (moduleInfo == null) {
            return;
        }

        Log.i(TAG, "setModule");
    }

    // store the mode, ignoring an unset (0) value
    private void setMode(int mode) {
        if (mode == 0) return;
        currentMode = mode;
    }

	public final void setTitle(String msg) {

        Log.i(TAG, "setTitle: [" + msg + "]");
        // Reads topBarView without a null check, so setRootView must have run with a bar.
        TextView tv = (TextView) topBarView.findViewById(R.id.TopTextViewTitle);
        if(tv == null) {
            return;
        }

		// mapping resource id to corresponding string
		String title = titleMap.get(msg);
		// A mapped key such as "id_medialibrary_music_playlist" gives the localized Playlist
		// string, while unmapped text is stored and shown as given; restoreTitle and initData
		// reapply this stored value.
		this.title = (title != null) ? title : msg;

        // The title is parsed as HTML, so markup in it is rendered and a literal & or < must be
        // escaped.
        tv.setText(Html.fromHtml(this.title));
	}

    /**
     * A resourceId of -1 hides the icon in any search state, as does any state other than Dismiss.
     */
    public final void setTitleIcon(final int resourceId) {
        ImageView iv = (ImageView)topBarView.findViewById(R.id.TopTitleIcon);
        if (iv == null) {
            return;
        }

        // Show icon only while the search bar is dismissed
        if (resourceId != -1 && searchState == SearchState.Dismiss) {
            iv.setVisibility(View.VISIBLE);
            iv.setImageResource(resourceId);
        } else {
            iv.setVisibility(View.GONE);
        }
    }

    /**
     * restoreTitle reverses this by showing the combined layout and hiding the done row again.
     */
    public final void showDoneBar() {
        topBarView.findViewById(R.id.TopBarCombinedLayout).setVisibility(View.GONE);
        topBarView.findViewById(R.id.TopButtonLeftGroup).setVisibility(View.VISIBLE);
        topBarView.findViewById(R.id.TopBarShowDoneLayout).setVisibility(View.VISIBLE);
        topBarView.findViewById(R.id.TopBarShowCancelLayout).setVisibility(View.GONE);
    }

    // map a DOM element name to its view id
    public static int getViewIdByName(String viewName) {
        // Only these four names map to a view; any other name gives -1.
        Log.i(TAG, "getViewIdByString: " + viewName);
        if (viewName.compareTo("this.doms.topBackDiv") == 0) {
            return R.id.TopImageButtonBack;
        } else if (viewName.compareTo("this.doms.topDetailTitle") == 0) {
            return R.id.TopTextViewTitle;
        } else if (viewName.compareTo("this.doms.topHomeDiv") == 0) {
            return R.id.TopImageButtonHomePage;
        } else if (viewName.compareTo("this.doms.TopDone") == 0) {
            return R.id.TopDoneButton;
        }

        return -1;
    }

	/**
	 * Looked up by name from the host on every call rather than cached.
	 */
	public final LayoutManager getLayoutManager() {
		return (LayoutManager) host
				.getJavaScriptInterface("HUFLAYOUTMANAGER");
	}

	/**
	 * A null layout gives null; otherwise the result is the layout's current browser, which
	 * callers here check for null.
	 */
	public static ContentBrowserView getBrowserController(LayoutManager layout) {
		if (layout == null) {
			return null;
		}

        return layout.getCurrentContentBrowserController();
	}

    // return FALSE if search closed is failed.
    public final boolean closeSearch() {

		ContentBrowserView controller = getBrowserController(getLayoutManager());
		// In edit mode, returning false lets the back press go on to the module's backBtnClicked.
		if(controller.mIsEditMode) {
			// in edit mode, leave the search state untouched
			return false;
		}

		boolean rc = false;
		// True only when the input is open and no result has been shown yet, so back from a fresh
		// search bar only closes it; back from a result returns false and the page goes back too.
		if(!searchResultShown && searchState == SearchState.Search) {
			// return true, if search close is success
			rc = true;
		}

		// dismiss search bar, and keep going back
		setSearchState(SearchState.Dismiss);

		// Search is dismissed in both outcomes; rc only decides whether the back press stops here.
		return rc;
	}

	public final void setSearchState(SearchState state) {
		// Without a bar nothing changes, not even searchState.
		if(topBarView == null)
			return;

        // oldState tells the Dismiss branch whether a result title has to be cleared.
        SearchState oldState = searchState;
		searchState = state;

		LayoutManager layout = getLayoutManager();
        // The layout manager and a current browser page must exist here; neither is checked before
        // use.
        ContentBrowserView controller = layout.getCurrentContentBrowserController();

		CLAutoCompleteTextView searchTextView = (CLAutoCompleteTextView)topBarView.findViewById(R.id.TopEditSearch);
		// If the field is missing, the method returns with searchState already changed but the
		// views untouched.
		if(searchTextView == null)
			return;

		switch(state) {
			// Search blocks swiping and the browser, hides the bottom bar, title, home button and
			// result title, and shows the focused field with the back button.
			case Search:
			{
				layout.setSwipeEnabled(false);
				controller.blockBrowserView();
				controller.showHideBottomBar(false);

				topBarView.findViewById(R.id.TopButtonRightGroup).setVisibility(View.GONE);
				topBarView.findViewById(R.id.TopTitleRegion).setVisibility(View.GONE);
				topBarView.findViewById(R.id.TopImageButtonHomePage).setVisibility(View.GONE);
				topBarView.findViewById(R.id.TopSearchResultTitle).setVisibility(View.GONE);

				topBarView.findViewById(R.id.TopSearchRegion).setVisibility(View.VISIBLE);

				searchTextView.setVisibility(View.VISIBLE);
				searchTextView.requestFocus();

				topBarView.findViewById(R.id.TopImageButtonBack).setVisibility(View.VISIBLE);
				Page controllerPage = layout.getCurrentController();

				//Show hint according to page type
				if(controllerPage != null && controllerPage instanceof VideoBrowserPage) {
					// The hint names the media kind of the current page; any other page, or none,
					// gets the generic hint.
					searchTextView.setHint(R.string.Enter_Search_Text_Video);
				} else if(controllerPage != null && controllerPage instanceof MusicBrowserController) {
					searchTextView.setHint(R.string.Enter_Search_Text_Music);
				} else if(controllerPage != null && controllerPage instanceof PhotoBrowserController) {
					searchTextView.setHint(R.string.Enter_Search_Text_Photo);
				} else {
					searchTextView.setHint(R.string.Enter_Search_Text);
				}

				// Requested after focus so the keyboard attaches to this field.
				showKeyboard(searchTextView);

				break;
			}
			case Result:
			{
                // Records that a result was shown, so closeSearch lets back continue past the
                // search bar.
                searchResultShown = true;

				layout.setSwipeEnabled(false);
				hideKeyboard(searchTextView);
				controller.showHideBottomBar(false);

				// The field is hidden but the search region stays, so the result title shows
				// inside it; if the previous state was Search, the browser stays blocked.
				searchTextView.setVisibility(View.GONE);
				topBarView.findViewById(R.id.TopSearchResultTitle).setVisibility(View.VISIBLE);
				topBarView.findViewById(R.id.TopButtonRightGroup).setVisibility(View.VISIBLE);

				break;
			}
			// Handles Dismiss: re-enables swiping, unblocks the browser and shows the bottom bar.
			default:
			{
                searchResultShown = false;
				layout.setSwipeEnabled(true);
				hideKeyboard(searchTextView);
				controller.unblockBrowserView();
				controller.showHideBottomBar(true);

                // Only leaving Result clears the title, removing the search text the result had
                // shown.
                if(oldState == SearchState.Result) {
                    setTitle("");
                }
				topBarView.findViewById(R.id.TopSearchRegion).setVisibility(View.GONE);
				topBarView.findViewById(R.id.TopTitleRegion).setVisibility(View.VISIBLE);
				topBarView.findViewById(R.id.TopButtonRightGroup).setVisibility(View.VISIBLE);

                // Note, the home icon needs to be visible again
                if(showBackButton) {
				    // Back wins when both flags are set; with neither set, both buttons keep their
				    // current visibility.
				    topBarView.findViewById(R.id.TopImageButtonHomePage).setVisibility(View.GONE);
					topBarView.findViewById(R.id.TopImageButtonBack).setVisibility(View.VISIBLE);
				} else if(showHomeButton) {
					topBarView.findViewById(R.id.TopImageButtonHomePage).setVisibility(View.VISIBLE);
					topBarView.findViewById(R.id.TopImageButtonBack).setVisibility(View.GONE);
				}

				try {
					// The suggestion adapter is cleared and removed, so the next tap on the search
					// button loads suggestions again.
					ListAdapter listAdapter = searchTextView.getAdapter();
					if (listAdapter instanceof SearchResultAdapter) {
						((SearchResultAdapter) listAdapter).clear();
					}
					searchTextView.setAdapter(null);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				}

				break;
			}
		}
	}

	/**
	 * The search button shows only for a video or music page browsing the local source.
	 */
	public final void updateSearchButtonVisibility() {
		ContentBrowserView controller = getBrowserController(getLayoutManager());

        if(controller != null
				&& (controller instanceof VideoBrowserPage || controller instanceof MusicBrowserController)
                && controller.getMediaSource() == MediaSource.Local) {
            // Reads topBarView without a null check, so setRootView must have run with a bar.
            topBarView.findViewById(R.id.TopButtonSearch).setVisibility(View.VISIBLE);
        } else {
            topBarView.findViewById(R.id.TopButtonSearch).setVisibility(View.GONE);
        }
	}
}
