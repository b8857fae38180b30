/*
 * Builds and drives a bottom bar of tab or action buttons for a page scripted in JavaScript, plus
 * a device-list popup raised from it. A style string, shared statically as barStyle, picks a
 * ButtonGroup from tabConfigs; the group gives the layout to inflate, the buttons to show and the
 * click handler, and showHideBottomBar inflates that layout into the page's layout_bottombar
 * container. Navigation taps record the picked tab per page and style and call the page's
 * viewBySelected with the button's tag from tabTags. Action taps call onBottomBarItemClickListener
 * or one of the Java listeners. The device list is filled from JSON arrays by setListData and
 * appendListData and shown by showHideListPopup over the last tapped action button; its row taps
 * go back to the page's onBottomListViewClickListener with the row's index in arrival order.
 */
package com.torletro.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.MainPage;
import com.torletro.powerdvd.PMA140804_01.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class BottomBar {
    public static final String TAG = "b";

    /**
     * Static, so each new BottomBar replaces it for every instance and for getHufHost; the
     * constructor sets it before it uses it.
     */
    public static HufHost host = null;
    /**
     * The inflated bar of builtStyle; null until showHideBottomBar builds one, and nulled again
     * when recycle detaches it from a parent.
     */
    public View barView = null;
    /**
     * Non-null only while a device popup is open; each open or close replaces or clears it.
     */
    private PopupWindow listPopup = null;

    /**
     * Maps button ids to the strings sent to the page's script; btn_songs and btn_group_all both
     * map to "All", and an id with no entry sends no tag.
     */
    public SparseArray<String> tabTags = new SparseArray<String>();

    // bottom list popup
    public ArrayList<String> listItems = new ArrayList<String>();
    /**
     * Created in the constructor over listItems, so list changes show once notifyDataSetChanged
     * runs.
     */
    public BottomDeviceAdapter listAdapter = null;
    /**
     * Empty means no device is moved to the top of the list.
     */
    public String selectedItem = "";
    /**
     * Row the old first item was moved to when selectedItem arrived; -1 while no swap has
     * happened. The row-click handler uses it to undo the swap.
     */
    public int selectedIndex = -1;
    /**
     * Id of the last action button tapped; showHideListPopup positions the popup over it and
     * disables it while the popup is open.
     */
    private int clickedViewId = -1;

    /**
     * Prefix of every script call, as "<name>.function"; replaced on each showHideBottomBar.
     */
    public String jsObjectName = "";
    /**
     * Set by showHideBottomBar to true only when showing was asked for and the style has a group.
     */
    public boolean hidden = false;
    public View containerView = null;

    /**
     * isNavigation decides how showHideBottomBar marks buttons: navigation bars light one tab,
     * action bars refresh the select-all button.
     */
    public interface ClickHandler extends View.OnClickListener {
        boolean isNavigation();
    }

    /**
     * One bar style: its layout, click handler and button ids. The first id is the default tab; an
     * id of -1 matches no view, so it is skipped.
     */
    public static final class ButtonGroup {
        int[] buttonIds;
        public int defaultId;
        public int layoutId;
        public ClickHandler clickListener;

        public ButtonGroup(int layoutId, ClickHandler clickListener, int... buttonIds) {
            this.buttonIds = buttonIds;
            // buttonIds must not be empty, or this throws ArrayIndexOutOfBoundsException.
            this.defaultId = buttonIds[0];
            this.layoutId = layoutId;
            this.clickListener = clickListener;
        }

        //for pass the view instance, some button only show if the view contain this button
        public final void showButtons(View bottomView)
        {
            // Each present button becomes visible, gets a background alpha of 240 out of 255 and
            // the group's handler; a present button must have a background, since its alpha is set
            // without a null check.
            for (int Id : this.buttonIds) {
                View button = bottomView.findViewById(Id);
                if (button != null) {
                    button.setVisibility(View.VISIBLE);
                    button.getBackground().setAlpha(240);
                    button.setOnClickListener(this.clickListener);
                }
            }
        }
    }

    /**
     * BottomBar's styles: ex:
     * BottomBarPhotoGroupAddNewContentMain, BottomBarPhotoGroupAddNewContent, BottomBarPhotoGroupAddNewContentDefaultByDate,
     * BottomBarVideo, BottomBarMusic, BottomBarMusicDefaultPlaylist, BottomBarMusicAddNewSong, BottomBarContextMenuMusic, BottomBarContextMenuDMS,
     * BottomBarContextMenuMusicSyncPlaylist, BottomBarContextMenuCloudMusicPlaylist, BottomBarContextMenuPhoto, BottomBarContextMenuPlaylist, BottomBarPhotoCLCloudGroup, BottomBarPhotoCLCloud
     *  BottomBarPhoto, BottomBarPhotoGroup, BottomBarMusicGroupDMS, BottomBarMusicCLCloud, BottomBarContextMenuCloudPlaylistEditing
     */

    public static int playToId = -1;
    /**
     * Last navigation tab tapped on any page; -1 until a tap, and again after resetCurrentTabId.
     */
    private static int currentTabId = -1;
    public static int focusedId = -1;
    /**
     * The navigation handler writes the tapped id here for pages whose script name contains
     * "Photo", into playToId for "Music" and into focusedId for "Video".
     */
    public static int pendingId = -1;

    public static interface UploadListener {
        public void onUpload();
    }

    public UploadListener uploadListener = null;

    public static interface SaveToListener {
        public void onSaveTo();
    }

    public SaveToListener saveToListener = null;

    public static interface CloudActionListener {
        public void onDeleteCloud();

        public void onSyncPlaylist();

        public void onDownloadPlaylist();
    }

    public CloudActionListener cloudListener = null;

    /**
     * Each of these setters returns the value it stored.
     */
    public static int setPlayToId(int playToId) {
        BottomBar.playToId = playToId;
        return BottomBar.playToId;
    }

    public static int setCurrentTabId(int currentTabId) {
        BottomBar.currentTabId = currentTabId;
        return BottomBar.currentTabId;
    }

    public static int setFocusedId(int currentFocusId) {
        BottomBar.focusedId = currentFocusId;
        return BottomBar.focusedId;
    }

    public static int setPendingId(int pendingId) {
        BottomBar.pendingId = pendingId;
        return BottomBar.pendingId;
    }

    public static HufHost getHufHost() {
        return host;
    }

    public static String barStyle = "";

    public static String getBarStyle() { return barStyle; }

    public static void setBarStyle(String style) {
        // A null or unknown style has no group in tabConfigs, so showHideBottomBar then keeps the
        // bar hidden.
        Log.v(TAG, "setBottomBarStyle: " + String.valueOf(style));
        barStyle = style;
    }

    public static int getCurrentTabId() { return currentTabId; }

    /**
     * The tab last picked on each page's bar of each style, by "page|style" (the page's JS object
     * name): the tab that bar lights when it comes back, and the one its page opens on
     * (getLastMenuIndex). Picked on the UI thread, read by the page's script too; Home clears it.
     */
    private static final Map<String, Integer> pickedTabs = new java.util.concurrent.ConcurrentHashMap<String, Integer>();

    /**
     * The tab of the style's group that the page shows and the bar lights: the one last picked on
     * this page's bar of that style, or the group's default; -1 for a style without that group.
     */
    public final int shownTab(String page, String style) {
        // Example: for BottomBarMusic with nothing picked this returns btn_albums; after a tap on
        // btn_songs under the same page and style it returns btn_songs.
        ButtonGroup group = style == null ? null : tabConfigs.get(style);
        if (group == null) {
            return -1;
        }
        Integer picked = pickedTabs.get(page + "|" + style);
        // The stored id is returned only if it is one of this group's buttons; otherwise the
        // group's default is used.
        for (int id : group.buttonIds) {
            if (picked != null && id == picked) {
                return id;
            }
        }
        return group.defaultId;
    }

    /** The page's tag of shownTab (what viewBySelected is called with), or null. */
    public final String shownTabTag(String page, String style) {
        int id = shownTab(page, style);
        // -1 is checked first because it has no tag; a shown id without a tag also yields null.
        return id == -1 ? null : tabTags.get(id);
    }

    public static int getPlayToId() { return playToId; }

    public static int getFocusedId() { return focusedId; }

    public static int getPendingId() { return pendingId; }

    public BottomBar(HufHost hufHost)  {
        int playToButtonId = -1;
        // Set first: the DMR check and the device adapter below both read host.
        host = hufHost;

        // Tags of action buttons are what onBottomBarItemClickListener receives; tags of tabs are
        // what viewBySelected receives.
        tabTags.put(R.id.btn_selectall, "selAll");
        tabTags.put(R.id.btn_delete, "delete");
        tabTags.put(R.id.btn_shareto, "shareTo");
        tabTags.put(R.id.btn_playto, "playTo");
        tabTags.put(R.id.btn_add_to, "addPL");
        tabTags.put(R.id.btn_rename, "renamePL");
        tabTags.put(R.id.btn_saveto, "saveTo");
        tabTags.put(R.id.btn_playlists, "playlist");
        tabTags.put(R.id.btn_artists, "Artist");
        tabTags.put(R.id.btn_albums, "Album");
        tabTags.put(R.id.btn_songs, "All");
        tabTags.put(R.id.btn_add_new_song_artists, "addNewSongArtist");
        tabTags.put(R.id.btn_add_new_song_albums, "addNewSongAlbum");
        tabTags.put(R.id.btn_add_new_song_songs, "addNewSongAll");
        tabTags.put(R.id.btn_add_new_song_by_folder, "addNewSongByFolder");
        tabTags.put(R.id.btn_folder, "local");
        tabTags.put(R.id.btn_group_all, "All");
        tabTags.put(R.id.btn_group_date, "Date");
        tabTags.put(R.id.btn_group_remote_all, "remoteAll");
        tabTags.put(R.id.btn_group_remote_folder, "remoteFolder");
        tabTags.put(R.id.btn_cloud_albums, "cloudAlbum");
        tabTags.put(R.id.btn_cloud_artists, "cloudArtist");
        tabTags.put(R.id.btn_cloud_songs, "cloudAll");
        tabTags.put(R.id.btn_cloud_folder, "cloudFolder");
        tabTags.put(R.id.btn_cloud_playlists, "cloudPlaylists");
        tabTags.put(R.id.btn_cloud_group_all, "cloudGroupAll");
        tabTags.put(R.id.btn_cloud_group_date, "cloudGroupDate");
        tabTags.put(R.id.btn_play, "play");
        tabTags.put(R.id.btn_browse_by_folder, "browseByFolder");
        tabTags.put(R.id.btn_face, "face");


        // Without DMR the playTo slot stays -1, which matches no view, so that button is never
        // shown or wired.
        if (host.getHufPalCore().isEnabledPlayToDMR()) // DMR appear
            playToButtonId = R.id.btn_playto;

        // tabConfigs and both click handlers are field initializers, which Java runs before this
        // body despite their later position, so they are non-null here.
        this.listAdapter = new BottomDeviceAdapter(host, this.listItems);

        // the first button id of each group is its default button
        tabConfigs.put("BottomBarContextMenuDMS", new ButtonGroup(R.layout.tabbar_context_menu_dms, mOnContextMenuClickListener,
                            R.id.btn_selectall, playToButtonId, R.id.btn_saveto));
        tabConfigs.put("BottomBarContextMenuPlaylist", new ButtonGroup(R.layout.tabbar_playlist, mOnContextMenuClickListener,
                            R.id.btn_selectall, R.id.btn_delete, R.id.btn_rename));
        tabConfigs.put("BottomBarMusic", new ButtonGroup(R.layout.tabbar_music, mOnTabNavigationClickListener,
                            R.id.btn_albums, R.id.btn_artists, R.id.btn_playlists, R.id.btn_songs, R.id.btn_browse_by_folder));
        // Same layout and buttons as BottomBarMusic but with playlists first, so this style opens
        // on playlists.
        tabConfigs.put("BottomBarMusicDefaultPlaylist", new ButtonGroup(R.layout.tabbar_music, mOnTabNavigationClickListener,
                            R.id.btn_playlists, R.id.btn_albums, R.id.btn_artists, R.id.btn_songs, R.id.btn_browse_by_folder));
        tabConfigs.put("BottomBarMusicAddNewSong", new ButtonGroup(R.layout.tabbar_music_add_new_song, mOnTabNavigationClickListener,
                            R.id.btn_add_new_song_songs, R.id.btn_add_new_song_artists, R.id.btn_add_new_song_albums,
                            R.id.btn_add_new_song_by_folder));
        tabConfigs.put("BottomBarContextMenuMusic", new ButtonGroup(R.layout.tabbar_context_menu_music, mOnContextMenuClickListener,
                            R.id.btn_selectall, R.id.btn_play, R.id.btn_delete, R.id.btn_shareto, playToButtonId, R.id.btn_add_to));
        tabConfigs.put("BottomBarPhoto", new ButtonGroup(R.layout.tabbar_photo, mOnTabNavigationClickListener,
                            R.id.btn_folder, R.id.btn_playlists, R.id.btn_browse_by_folder, R.id.btn_face));
        tabConfigs.put("BottomBarVideo", new ButtonGroup(R.layout.tabbar_video, mOnTabNavigationClickListener,
                            R.id.btn_folder, R.id.btn_playlists, R.id.btn_browse_by_folder));
        tabConfigs.put("BottomBarPhotoGroup", new ButtonGroup(R.layout.tabbar_photo_group, mOnTabNavigationClickListener,
                            R.id.btn_group_all, R.id.btn_group_date));
        tabConfigs.put("BottomBarPhotoGroupAddNewContentMain", new ButtonGroup(R.layout.tabbar_photo_group_add_new_content, mOnTabNavigationClickListener,
                            R.id.btn_folder, R.id.btn_browse_by_folder));
        tabConfigs.put("BottomBarPhotoGroupAddNewContent", new ButtonGroup(R.layout.tabbar_photo_group, mOnTabNavigationClickListener,
                            R.id.btn_group_all, R.id.btn_group_date));
        // Reversed order against BottomBarPhotoGroupAddNewContent makes Date the default tab.
        tabConfigs.put("BottomBarPhotoGroupAddNewContentDefaultByDate", new ButtonGroup(R.layout.tabbar_photo_group, mOnTabNavigationClickListener,
                            R.id.btn_group_date, R.id.btn_group_all));
        tabConfigs.put("BottomBarMusicGroupDMS", new ButtonGroup(R.layout.tabbar_music_group_dms, mOnTabNavigationClickListener,
                            R.id.btn_group_remote_all, R.id.btn_group_remote_folder));
        tabConfigs.put("BottomBarMusicCLCloud", new ButtonGroup(R.layout.tabbar_music_cloud, mOnTabNavigationClickListener,
                            R.id.btn_cloud_albums, R.id.btn_cloud_artists, R.id.btn_cloud_playlists,
                            R.id.btn_cloud_songs));
        tabConfigs.put("BottomBarPhotoCLCloud", new ButtonGroup(R.layout.tabbar_photo_cloud, mOnTabNavigationClickListener,
                            R.id.btn_cloud_folder, R.id.btn_cloud_playlists));
        tabConfigs.put("BottomBarPhotoCLCloudGroup", new ButtonGroup(R.layout.tabbar_photo_cloud_group, mOnTabNavigationClickListener,
                            R.id.btn_cloud_group_all, R.id.btn_cloud_group_date));
        tabConfigs.put("BottomBarContextMenuPhoto", new ButtonGroup(R.layout.tabbar_context_menu_photo, mOnContextMenuClickListener,
                            R.id.btn_selectall, R.id.btn_add_to, R.id.btn_play, R.id.btn_delete, R.id.btn_shareto, playToButtonId,R.id.btn_upload));
        tabConfigs.put("BottomBarContextMenuCloud", new ButtonGroup(R.layout.tabbar_context_menu_cloud, mOnContextMenuClickListener,
                            R.id.btn_selectall, R.id.btn_cloud_delete, R.id.btn_saveto, R.id.btn_play));
        tabConfigs.put("BottomBarContextMenuCloudPlaylistEditing", new ButtonGroup(R.layout.tabbar_context_menu_cloud, mOnContextMenuClickListener,
                            R.id.btn_selectall, R.id.btn_saveto, R.id.btn_play));
        tabConfigs.put("BottomBarContextMenuMusicSyncPlaylist", new ButtonGroup(R.layout.tabbar_context_menu_cloud_playlist, mOnContextMenuClickListener,
                            R.id.btn_selectall, R.id.btn_play));
        tabConfigs.put("BottomBarContextMenuCloudMusicPlaylist", new ButtonGroup(R.layout.tabbar_context_menu_cloud_playlist, mOnContextMenuClickListener,
                            R.id.btn_selectall, R.id.btn_cloud_download_playlist, R.id.btn_cloud_sync_playlist, R.id.btn_play));
        tabConfigs.put("BottomBarContextMenuCloudPlaylist", new ButtonGroup(R.layout.tabbar_context_menu_cloud_playlist, mOnContextMenuClickListener,
                            R.id.btn_selectall, R.id.btn_cloud_download_playlist, R.id.btn_play));
    }

    /**
     * Detaches the bar and empties the last page's container; barView is nulled only when it had a
     * parent.
     */
    public final void recycle() {
        Log.i(TAG, "recycle");

        if (barView != null && barView.getParent() != null) {
            ((ViewGroup)barView.getParent()).removeView(barView);
            barView = null;
        }

        // containerView is the root last passed to showHideBottomBar, so this clears that page's
        // container only.
        if (containerView != null && ((ViewGroup)containerView.findViewById(R.id.layout_bottombar)) != null) {
            ((ViewGroup)containerView.findViewById(R.id.layout_bottombar)).removeAllViews();
        }
    }

    private PopupWindow createListPopup() {
        PopupWindow ret = null;
        int listWidth = host.getResources().getInteger(R.integer.BottomListPopupWidth);
        int listHeight = host.getResources().getInteger(R.integer.BottomListPopupHeight);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = host.getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        // The integer resources are in dp; scaling by densityDpi/160 turns them into pixels, e.g.
        // 200 at 320 dpi becomes 400.
        listWidth = (int)(listWidth * (displayMetrics.densityDpi / 160.0f));
        listHeight = (int)(listHeight * (displayMetrics.densityDpi / 160.0f));

        LayoutInflater layoutinflater = (LayoutInflater)host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutinflater.inflate(R.layout.bottomdevice_popup, null, false);
        ListView listView = (ListView)popupView.findViewById(R.id.itemlist);
        listView.setAdapter(this.listAdapter);
        listView.setItemsCanFocus(false);
        listView.setOnItemClickListener(this.bottomListItemClickListener);
        listView.setDividerHeight(0);
        // The last argument makes the popup focusable, so it takes key and touch focus while open.
        ret = new PopupWindow(popupView, listWidth, listHeight, true);
        // An empty BitmapDrawable gives the window a background that draws nothing.
        ret.setBackgroundDrawable(new BitmapDrawable(host.getResources()));
        ret.setOutsideTouchable(true);
        return ret;
    }

    public final void appendListData(String data) {
        Log.i(TAG, "appendBottomListDataProvider(): " + String.valueOf(data));
        try{
            JSONArray arr = new JSONArray(data);
            for ( int i = 0; i < arr.length(); ++i ) {
                String item = arr.getString(i);
                // check if need to swap
                if (!this.selectedItem.isEmpty() && this.selectedIndex < 0 && item.compareTo(this.selectedItem) == 0){
                    if (this.listItems.isEmpty()) {
                        this.listItems.add(item);
                        this.selectedIndex = 0;
                    }
                    else {
                        String first = this.listItems.remove(0);
                        this.listItems.add(0, item);
                        this.listItems.add(first);
                        this.selectedIndex = this.listItems.size() - 1;
                    }
                }
                else {
                    this.listItems.add(item);
                }
            }
        }catch (JSONException e) {
            // Malformed JSON keeps the items parsed before the error, and the adapter is still
            // refreshed.
            e.printStackTrace();
        }
        if (this.listAdapter != null)
            this.listAdapter.notifyDataSetChanged();
    }

    public interface PopupListener {
        public void onPopupShown();
        public void onPopupDismissed();
        public void onPopupSelected(boolean isMobile, String deviceName);
    }

    public PopupListener popupListener = null;
    private String builtStyle = null;

    /**
     * Builds the bar of the current style into the page's layout_bottombar container and shows
     * or hides it; clicks go to jsObjectName. The shown state is kept in hidden, the way its
     * readers (BrowserPage, ContentBrowserView) take that flag.
     */
    public final void showHideBottomBar(View root, boolean show, String jsObjectName) {
        // Stored even when the container is missing, so later taps call this page's script.
        this.jsObjectName = jsObjectName;
        this.containerView = root;
        ButtonGroup group = tabConfigs.get(barStyle);
        // With no group for barStyle the bar counts as not shown even when show is true.
        this.hidden = show && group != null;
        ViewGroup container = (root == null) ? null : (ViewGroup) root.findViewById(R.id.layout_bottombar);
        // With no container nothing is built or hidden and popupListener is not told.
        if (container == null) {
            return;
        }
        if (!this.hidden) {
            // The device popup is closed with the bar so it does not stay open over a hidden
            // button.
            showHideListPopup(root, false);
            container.setVisibility(View.GONE);
        } else {
            // Rebuilt only when there is no bar, the style changed since the last build, or the
            // bar sits in another container; otherwise the built bar and its listeners are reused.
            if (barView == null || !barStyle.equals(builtStyle) || barView.getParent() != container) {
                container.removeAllViews();
                LayoutInflater inflater = (LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                barView = inflater.inflate(group.layoutId, container, false);
                container.addView(barView);
                builtStyle = barStyle;
                group.showButtons(barView);
            }
            if (group.clickListener.isNavigation()) {
                // the tab the page shows (the page opens on it); currentTabId is any page's last tap
                int selected = shownTab(jsObjectName, barStyle);
                // Only the shown tab is selected and each other button of the group is deselected;
                // e.g. BottomBarPhoto with nothing picked lights btn_folder.
                for (int id : group.buttonIds) {
                    View button = barView.findViewById(id);
                    if (button != null) {
                        button.setSelected(id == selected);
                    }
                }
            } else {
                // Action bars instead sync the select-all button with allSelected and
                // selectedCount.
                updateSelectAllButton();
            }
            container.setVisibility(View.VISIBLE);
        }
        if (popupListener != null) {
            // Reached on both branches once the container exists, passing the shown flag and the
            // style.
            popupListener.onPopupSelected(this.hidden, barStyle);
        }
    }

    /** Closes the device popup at once, without its dismiss callback, and ends any bar animation. */
    public final void joinImmediately(View root) {
        if (listPopup != null) {
            // The listener is dropped first so dismiss does not reach onPopupDismissed; the tapped
            // button it would have re-enabled is re-enabled here instead.
            listPopup.setOnDismissListener(null);
            listPopup.dismiss();
            listPopup = null;
            View button = (root == null) ? null : root.findViewById(clickedViewId);
            if (button != null) {
                button.setEnabled(true);
            }
        }
        if (barView != null) {
            barView.clearAnimation();
        }
    }

    /** Replaces the device list with the items of a JSON string array. */
    public final void setListData(String data) {
        // selectedIndex is reset so appendListData may move selectedItem to the top again.
        this.listItems.clear();
        this.selectedIndex = -1;
        appendListData(data);
    }

    /** The device to list first; appendListData moves it to the top when it arrives. */
    public final void setSelectedItem(String item) {
        this.selectedItem = (item == null) ? "" : item;
        // Clears the old swap marker; the current list is not reordered until data is appended.
        this.selectedIndex = -1;
    }

    public final void showHideListPopup(View clickAnchor, boolean isShow) {
        Log.i(TAG, "showHideBottomListPopup(): " + isShow + " " + barView);
        // Dismissing an open popup runs its dismiss listener, which re-enables the tapped button
        // and tells popupListener.
        if (listPopup != null) {
            listPopup.dismiss();
            listPopup = null;
        }
        if (!isShow)
            return;

        int shiftPosY = App.getInteger(R.integer.BottomListPopupShiftPosY);
        listPopup = createListPopup();
        // Needs a prior action-button tap (clickedViewId) and a built barView; the button stays
        // disabled until the popup is dismissed.
        host.findViewById(clickedViewId).setEnabled(false);

        int[] coord = new int[2];
        int screenWidth = host.getHufPalCore().getWidth();
        int popupWidth = listPopup.getWidth();
        int arrowWidth  = host.getResources().getDrawable(R.drawable.dialog_arrow).getIntrinsicWidth();
        View btnView = barView.findViewById(clickedViewId);
        btnView.getLocationInWindow(coord);
        // Side of the screen the button starts on, taken before coord is reused for the popup
        // position.
        boolean leftSide = coord[0] < (screenWidth / 2);
        View anchor = host.findViewById(R.id.activity_main);

        // Centers the popup over the button: a button at x 600 and 100 wide with a 400-wide popup
        // gives x 450.
        coord[0] = coord[0] + btnView.getWidth() / 2 - listPopup.getWidth() / 2;
        // With Gravity.BOTTOM the y offset counts up from the bottom, so the button's window y
        // becomes its distance from the anchor's bottom, less the shift resource.
        coord[1] = clickAnchor.getHeight() - coord[1] - shiftPosY;
        // The height is capped at the space left above that offset, which is the button's y plus
        // the shift.
        if ( listPopup.getHeight() > clickAnchor.getHeight() - coord[1] )
            listPopup.setHeight(clickAnchor.getHeight() - coord[1]);
        //prevent popup from canvas edge issue
        int offset = 0;
        // Keeps the popup on screen and records how far it moved; e.g. screen 1080, button at 1000
        // and 80 wide, popup 400: x 840 overflows by 160, so x becomes 680 and offset 160.
        if ( coord[0] < 0) {
            offset = -coord[0];
            coord[0] = 0;
        } else if (coord[0] + popupWidth > screenWidth) {
            offset = coord[0] - screenWidth + popupWidth;
            coord[0] = coord[0] - offset;
        }
        // On the left half the popup was pushed right, so the offset is negated to move the arrow
        // left toward the button.
        if (leftSide && coord[0] < coord[0] + popupWidth)
            offset *= -1;
        View arrowView = listPopup.getContentView().findViewById(R.id.image_arrow);
        RelativeLayout.LayoutParams popupParams = (RelativeLayout.LayoutParams)arrowView.getLayoutParams();
        // The arrow starts centered and moves by offset to stay under the button's center: in the
        // example (400 - arrow)/2 + 160 puts its center at 360, which is 1040 minus 680.
        popupParams.leftMargin = (popupWidth - arrowWidth) / 2 + offset;

        listPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                host.findViewById(clickedViewId).setEnabled(true);
                if(popupListener != null)
                    popupListener.onPopupDismissed();
            }
        });
        if (popupListener != null)
            popupListener.onPopupShown();
        // Placed relative to the activity root, so x counts from the left edge and y from the
        // bottom.
        listPopup.showAtLocation(anchor, Gravity.BOTTOM | Gravity.LEFT , coord[0], coord[1]);
    }

    public final void updateTabSelection() {
        // Forces the playlists tab lit and the folder tabs unlit; other tabs keep their state and
        // pickedTabs is not updated.
        if (this.barView == null)
            return;

        View view = this.barView.findViewById(R.id.btn_playlists);
        if (view != null)
            view.setSelected(true);

        view = this.barView.findViewById(R.id.btn_folder);
        if (view != null)
            view.setSelected(false);

        view = this.barView.findViewById(R.id.btn_browse_by_folder);
        if (view != null)
            view.setSelected(false);
    }

    public final void updateSelectAllButton() {
        if(this.barView == null)
            return;

        View button = this.barView.findViewById(R.id.btn_selectall);
        if (button == null)
            return;

        //hidden rename button if select multi-items, this function only for playlist
        if(barStyle.contains("BottomBarContextMenuPlaylist")) {
            // Assumes a bar of this style has a btn_rename view, as it is used without a null
            // check.
            if(selectedCount >= 2)
                this.barView.findViewById(R.id.btn_rename).setVisibility(View.GONE);
            else
                this.barView.findViewById(R.id.btn_rename).setVisibility(View.VISIBLE);
        }

        TextView textView = (TextView)button.findViewById(R.id.select_text);
        ImageView imgView = (ImageView)button.findViewById(R.id.select_icon);
        // allSelected true shows the select-all face and tags it "selAll"; false shows
        // deselect-all tagged "deSelAll". A later tap sends this tag to the page.
        if (allSelected) {
            button.setTag("selAll");
            imgView.setImageResource(R.drawable.state_tab_selectall);
            textView.setText(host.getString(R.string.Select_All));
        }
        else {
            button.setTag("deSelAll");
            imgView.setImageResource(R.drawable.state_tab_de_selectall);
            textView.setText(host.getString(R.string.Deselect_All));
        }
    }

    public static String getCurrentBarStyle() {
        return barStyle;
    }

    /**
     * Style name to ButtonGroup, filled once in the constructor; barStyle is the key used to read
     * it.
     */
    public Map<String, ButtonGroup> tabConfigs = new HashMap<String, ButtonGroup>();

    /** Every bar lights its default tab again (and its page opens there): no tab is remembered. */
    public static void resetCurrentTabId() {
        // Also clears the page-and-style memory, so shownTab falls back to each group's default.
        currentTabId = -1;
        pickedTabs.clear();
    }

    /**
     * These drive updateSelectAllButton; no code here changes them.
     */
    public boolean allSelected = true;
    public int selectedCount = 0;

    private ClickHandler mOnContextMenuClickListener = new ClickHandler() {
        @Override
        public boolean isNavigation() {
            return false;
        }

        @Override
        public void onClick(View v) {
            // Recorded for each action tap so a later showHideListPopup opens over this button.
            clickedViewId = v.getId();
            String[] argv = null;
            switch (v.getId()) {
                case R.id.btn_selectall:
                    // The tag set by updateSelectAllButton decides select or deselect; before it
                    // runs the tag is null and "selAll" is sent.
                    String value = (String)v.getTag();
                    if(value == null)
                        value = "selAll";
                    argv = new String[]{value};
                    getHufHost().CallJSFunction(jsObjectName + ".onBottomBarItemClickListener", argv);
                    return;
                case R.id.btn_upload:
                    if(uploadListener != null)
                        uploadListener.onUpload();
                    return;
                case R.id.btn_saveto:
                    if(saveToListener != null)
                        saveToListener.onSaveTo();
                    return;
                case R.id.btn_cloud_delete:
                    if(cloudListener != null)
                        cloudListener.onDeleteCloud();
                    // break, not return: after onDeleteCloud the tap also reaches
                    // onBottomBarItemClickListener, and with no tabTags entry for this id argv
                    // there is null.
                    break;
                case R.id.btn_cloud_sync_playlist:
                        if(cloudListener != null)
                            cloudListener.onSyncPlaylist();
                        return;
                case R.id.btn_cloud_download_playlist:
                        if(cloudListener != null)
                            cloudListener.onDownloadPlaylist();
                        return;
                default:
                    break;
            }

            // Any other button sends its tag, or null arguments when it has none.
            if (tabTags.get(v.getId()) != null)
                argv = new String[]{tabTags.get(v.getId())};
            getHufHost().CallJSFunction(jsObjectName + ".onBottomBarItemClickListener", argv);
        }
    };

    private ClickHandler mOnTabNavigationClickListener = new ClickHandler() {
        @Override
        public boolean isNavigation() {
            return true;
        }

        @Override
        public void onClick(View v) {
            // Kept globally and under this page and style, the same key shownTab reads.
            setCurrentTabId(v.getId());
            pickedTabs.put(jsObjectName + "|" + barStyle, v.getId());
            // and kept per page for getLastMenuIndex
            if (jsObjectName.contains("Music")) {
                setPlayToId(v.getId());
            } else if (jsObjectName.contains("Video")) {
                setFocusedId(v.getId());
            } else if (jsObjectName.contains("Photo")) {
                setPendingId(v.getId());
            }
            // An untagged tab is still remembered but changes no view.
            if (tabTags.get(v.getId()) == null)
                return;

            String sTag = tabTags.get(v.getId());
            Log.d(TAG, "@@@@ BottomBar mOnTabNavigationClickListener: " + sTag);

            // The host is cast to MainPage without a check, so it must be one here.
            if (sTag.equals("face")) {
                ((MainPage)getHufHost()).showFaceFragment();
            } else {
                ((MainPage)getHufHost()).hideFaceFragment();
            }

            String[] argv = new String[] { sTag };
            getHufHost().CallJSFunction(jsObjectName + ".viewBySelected", argv);
        }
    };

    private AdapterView.OnItemClickListener bottomListItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Undoes appendListData's swap so the script gets the index in arrival order: row 0
            // maps to selectedIndex and that row maps to 0; other rows are unchanged.
            if (selectedIndex >= 0) { // need to swap
                if (position == 0){
                    Log.d(TAG, "onBottomListViewClick swapped " + "0" + "->" + selectedIndex);
                    position = selectedIndex;
                }
                else if (position == selectedIndex){
                    Log.d(TAG, "onBottomListViewClick swapped " + selectedIndex + "->" + "0");
                    position = 0;
                }
            }

            String[] argv = new String[] { String.valueOf(position) };
            getHufHost().CallJSFunction(jsObjectName + ".onBottomListViewClickListener", argv);
            // Dismissal runs the popup's dismiss listener, re-enabling the tapped button.
            if (listPopup != null)
                listPopup.dismiss();
        }
    };
}
