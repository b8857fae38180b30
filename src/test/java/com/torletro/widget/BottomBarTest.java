/*
 * Drives a browser page's bottom bar from the Java side by setting its style and DOM visibility
 * through the controllers, clicking buttons and checking both the view state and the scripts the
 * page ran. The later tests register media files with MediaProvider and use DeleteAndShareTest's
 * helpers to wait until lists settle. Every action is followed by idling the main looper or
 * ScriptWebView.settle(), so posted work finishes before the next assertion.
 */
package com.torletro.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.MediaProvider;
import com.torletro.launch.Page;
import com.torletro.launch.Screen;
import com.torletro.launch.ScriptWebView;
import com.torletro.layout.MenuAdapter;
import com.torletro.layout.MusicBrowserController;
import com.torletro.layout.LayoutManager;
import com.torletro.layout.PhotoBrowserController;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.spark.browse2.DeleteAndShareTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Job 15: the bottom bar of a browser page: tab styles, tabs, context actions, device popup. */
@RunWith(AppTestRunner.class)
public class BottomBarTest {
    /**
     * Looks the id up under the given root and idles the looper, so the click's result is in place
     * before any check.
     */
    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tabsContextActionsAndDevicePopupCallThePage() throws Exception {
        Page page = Page.start(null);
        LayoutManager layout = page.js("HUFLAYOUTMANAGER");
        layout.pushView("Home");
        layout.pushView("PhotoBrowser");
        ShadowLooper.idleMainLooper();
        PhotoBrowserController photos = page.js("HUFPHOTOBROWSERCONTROLLER");
        View root = photos.getRootView();

        // Tab style: the photo tabs, the first one selected; a tab asks the page to browse by it.
        photos.setBottomBarStyle("BottomBarPhoto");
        // Each style change is followed by this call, and only then is the bar checked.
        layout.setDomVisibility("this.doms.bottomTabDiv", true);
        ShadowLooper.idleMainLooper();
        assertEquals("BottomBarPhoto", photos.getBottomBarStyle());
        assertTrue(root.findViewById(R.id.layout_bottombar).isShown());
        // The folder tab starts selected.
        assertTrue(root.findViewById(R.id.btn_folder).isSelected());
        click(root, R.id.btn_playlists);
        // The fragment stops after the first argument, so only that argument is pinned.
        assertNotNull(page.ran("huf.PhotoBrowserController.viewBySelected(\"playlist\""));

        // Context menu: the title asks to select items; actions go to the page by tag.
        photos.setBottomBarStyle("BottomBarContextMenuPhoto");
        layout.setDomVisibility("this.doms.bottomTabDiv", true);
        ShadowLooper.idleMainLooper();
        // The context-menu style replaces the title with the Select items text.
        assertEquals(page.activity.getString(R.string.Select_items),
                ((TextView) root.findViewById(R.id.TopTextViewTitle)).getText().toString());
        click(root, R.id.btn_delete);
        assertNotNull(page.ran("huf.PhotoBrowserController.onBottomBarItemClickListener(\"delete\""));
        click(root, R.id.btn_selectall);
        assertNotNull(page.ran("huf.PhotoBrowserController.onBottomBarItemClickListener(\"selAll\""));

        // Play to: the page fills the device list and opens the popup; a device is chosen.
        click(root, R.id.btn_playto);
        assertNotNull(page.ran("huf.PhotoBrowserController.onBottomBarItemClickListener(\"playTo\""));
        // A JSON array of two names, which makes the adapter count 2.
        photos.setBottomListDataProvider("[\"This phone\",\"Living room TV\"]");
        layout.setDomVisibility("this.doms.bottomDevice", true);
        ShadowLooper.idleMainLooper();
        PopupWindow popup = ReflectionHelpers.getField(photos.getBottomBar(), "listPopup");
        assertTrue(popup.isShowing());
        // Play to stays disabled while the popup is open and is enabled again once a device is
        // chosen.
        assertFalse(root.findViewById(R.id.btn_playto).isEnabled());
        ListView devices = popup.getContentView().findViewById(R.id.itemlist);
        assertEquals(2, devices.getAdapter().getCount());
        // Position 1 is the second name, and the page receives that index as the string "1".
        devices.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertNotNull(page.ran("huf.PhotoBrowserController.onBottomListViewClickListener(\"1\""));
        assertFalse(popup.isShowing());
        assertTrue(root.findViewById(R.id.btn_playto).isEnabled());
    }

    @Test
    public void drawersSelectItemsRowAndTheTopBarsCancelEndSelecting() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaProvider.register().add(new File(Environment.getExternalStorageDirectory(), "Music/a.mp3"), 2, "audio/mpeg", "Blue|Ann", 100);
        Page page = Page.start(null);
        ViewGroup list = DeleteAndShareTest.browser(page, "MusicBrowser", R.id.music_listView, 1);
        MusicBrowserController music = page.js("HUFMUSICBROWSERCONTROLLER");
        // A long click starts selecting and switches the bar to the context-menu style.
        list.getChildAt(0).performLongClick();
        ScriptWebView.settle();
        assertEquals("BottomBarContextMenuMusic", music.getBottomBarStyle());

        music.getRootView().findViewById(R.id.TopButtonMore).performClick();
        // The drawer's list is reached by reflection through the top bar's drawerWindow. Every
        // item whose id is 0 gets clicked.
        ListView drawer = (ListView) ReflectionHelpers.<PopupWindow>getField(ReflectionHelpers.getField(music, "topBar"),
                "drawerWindow").getContentView();
        for (int i = 0; i < drawer.getCount(); i++) {
            if (((MenuAdapter.MenuItem) drawer.getItemAtPosition(i)).getId() == 0) {
                drawer.performItemClick(null, i, i);
            }
        }
        ScriptWebView.settle();
        assertEquals("BottomBarMusic", music.getBottomBarStyle());
        // Leaving selection removes the delete button from the activity's views.
        assertNull(page.activity.findViewById(R.id.btn_delete));

        // Selecting again: a finger on the top bar's Cancel button itself (the button, not the row
        // around it, takes the touch) ends it too.
        list.getChildAt(0).performLongClick();
        ScriptWebView.settle();
        assertEquals("BottomBarContextMenuMusic", music.getBottomBarStyle());
        // Screen.tap touches the button view itself rather than calling performClick, so touch
        // handling is exercised.
        Screen.tap(music.getRootView().findViewById(R.id.TopCancelButton));
        ScriptWebView.settle();
        assertEquals("BottomBarMusic", music.getBottomBarStyle());
        // The page's edit flag reads "false" once selecting has ended.
        assertEquals("false", page.eval("huf.MusicBrowserController.edit"));
        assertFalse(music.getRootView().findViewById(R.id.TopCancelButton).isShown());
    }

    /** The texts of the bar's lit tabs, and the titles the music browser lists, once they are these. */
    private static String shown(Page page, String lit, String titles) throws InterruptedException {
        MusicBrowserController music = page.js("HUFMUSICBROWSERCONTROLLER");
        // A one-element array so the lambda can store the last text it saw, which is also the
        // value returned.
        String[] now = new String[1];
        DeleteAndShareTest.until(() -> {
            View root = music.getRootView();
            ViewGroup list = root == null ? null : root.findViewById(R.id.music_listView);
            // Stays null while the root or the list is missing, so the comparison fails and
            // waiting goes on.
            now[0] = list == null ? null : lit(root) + "| " + DeleteAndShareTest.titles(list);
            // For example, lit "Albums " and titles "Blue " must read exactly "Albums | Blue ".
            return (lit + "| " + titles).equals(now[0]);
        });
        return now[0];
    }

    private static String lit(View root) {
        StringBuilder text = new StringBuilder();
        ViewGroup bar = root.findViewById(R.id.layout_bottombar);
        // The bar's first child holds the tabs. It is null when the bar is missing or has no
        // children, and then no tab is read.
        ViewGroup tabs = bar == null || bar.getChildCount() == 0 ? null : (ViewGroup) bar.getChildAt(0);
        for (int i = 0; tabs != null && i < tabs.getChildCount(); i++) {
            // Only selected TextView tabs count, each followed by one space.
            if (tabs.getChildAt(i).isSelected() && tabs.getChildAt(i) instanceof TextView) {
                text.append(((TextView) tabs.getChildAt(i)).getText()).append(' ');
            }
        }
        return text.toString();
    }

    @Test
    public void theMusicBrowserListsTheTabItsBarLights() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaProvider media = MediaProvider.register();
        // Both songs belong to the same album, so Albums lists "Blue" once and Songs lists "a b".
        media.add(new File(Environment.getExternalStorageDirectory(), "Music/a.mp3"), 2, "audio/mpeg", "Blue|Ann", 100);
        media.add(new File(Environment.getExternalStorageDirectory(), "Music/b.mp3"), 2, "audio/mpeg", "Blue|Ann", 101);
        Page page = Page.start(null);
        MusicBrowserController music = page.js("HUFMUSICBROWSERCONTROLLER");

        // The Music tile: the bar's first tab, Albums, lit and listed.
        page.activity.findViewById(R.id.imageMusic).performClick();
        assertEquals("Albums | Blue ", shown(page, "Albums ", "Blue "));
        assertEquals("Albums", ((TextView) music.getRootView().findViewById(R.id.TopTextViewTitle)).getText().toString());
        DeleteAndShareTest.tap(page, R.id.btn_songs);
        assertEquals("Songs | a b ", shown(page, "Songs ", "a b "));

        // Back on Home and in again: the bars light their first tabs again, and the list follows.
        music.getRootView().findViewById(R.id.TopImageButtonHomePage).performClick();
        ScriptWebView.settle();
        page.activity.findViewById(R.id.imageMusic).performClick();
        assertEquals("Albums | Blue ", shown(page, "Albums ", "Blue "));

        // A playlist's Add songs lists the add bar's lit tab; Done comes back to the playlist under Playlists.
        DeleteAndShareTest.tap(page, R.id.btn_playlists);
        DeleteAndShareTest.until(() -> music.getRootView().findViewById(R.id.musicPlaylistViewAddBtn).isShown());
        music.getRootView().findViewById(R.id.musicPlaylistViewAddBtn).performClick();
        ScriptWebView.settle();
        android.app.Dialog input = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The dialog's input field and OK button are reached by reflection, and the playlist is
        // named "Mix".
        ReflectionHelpers.<android.widget.EditText>getField(input, "inputField").setText("Mix");
        ReflectionHelpers.<View>getField(input, "positiveButton").performClick();
        ScriptWebView.settle();
        assertEquals("Playlists | Mix ", shown(page, "Playlists ", "Mix "));
        ((ViewGroup) music.getRootView().findViewById(R.id.music_listView)).getChildAt(0).performClick();
        ScriptWebView.settle();
        // In round 0 Add opens on Songs and Albums is picked. In round 1 Add opens straight on
        // Albums. After Done each round returns to Playlists with no titles listed.
        for (int round = 0; round < 2; round++) {
            DeleteAndShareTest.until(() -> music.getRootView().findViewById(R.id.musicPlaylistViewAddBtn).isShown());
            music.getRootView().findViewById(R.id.musicPlaylistViewAddBtn).performClick();
            ScriptWebView.settle();
            if (round == 0) {
                assertEquals("Songs | a b ", shown(page, "Songs ", "a b "));
                DeleteAndShareTest.tap(page, R.id.btn_add_new_song_albums);
            }
            assertEquals("Albums | Blue ", shown(page, "Albums ", "Blue "));
            DeleteAndShareTest.tap(page, R.id.TopDoneButton);
            assertEquals("Playlists | ", shown(page, "Playlists ", ""));
        }
    }

    @Test
    public void theVideoAndPhotoBarsAllTabListsWhatTheirTileOpens() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Page page = Page.start(null);
        for (String kind : new String[] {"Video", "Photo"}) {
            // For each kind, the tile opens its browser and the top entry's id is noted. Browsing
            // by folder and then going back to the folder tab must give the same id.
            DeleteAndShareTest.tap(page, kind.equals("Video") ? R.id.imageVideo : R.id.imagePhoto);
            View root = ((com.torletro.layout.BasePageController) page.js("HUF" + kind.toUpperCase() + "BROWSERCONTROLLER")).getRootView();
            String top = "huf." + kind + "BrowserController.top().id";
            String all = page.eval(top);
            click(root, R.id.btn_browse_by_folder);
            ScriptWebView.settle();
            click(root, R.id.btn_folder);
            ScriptWebView.settle();
            assertEquals(all, page.eval(top));
            // Goes back to Home before the next kind's tile is tapped.
            click(root, R.id.TopImageButtonHomePage);
            ScriptWebView.settle();
        }
    }

    @Test
    public void searchKeepsTheTabBarDownButResultsKeepTheirContextMenu() throws Exception {
        Page page = Page.start(null);
        LayoutManager layout = page.js("HUFLAYOUTMANAGER");
        layout.pushView("Home");
        layout.pushView("PhotoBrowser");
        ShadowLooper.idleMainLooper();
        PhotoBrowserController photos = page.js("HUFPHOTOBROWSERCONTROLLER");
        View root = photos.getRootView();
        // The top bar is read by reflection so the search state can be set directly.
        TopBarController topBar = ReflectionHelpers.getField(photos, "topBar");

        photos.setBottomBarStyle("BottomBarPhoto");
        // In the Search state the tab bar stays GONE even after visibility is asked for.
        topBar.setSearchState(TopBarController.SearchState.Search);
        layout.setDomVisibility("this.doms.bottomTabDiv", true);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, root.findViewById(R.id.layout_bottombar).getVisibility());

        topBar.setSearchState(TopBarController.SearchState.Result);
        layout.setDomVisibility("this.doms.bottomTabDiv", true);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, root.findViewById(R.id.layout_bottombar).getVisibility());

        // With results shown, the context-menu style still brings the bar back as VISIBLE.
        photos.setBottomBarStyle("BottomBarContextMenuPhoto");
        layout.setDomVisibility("this.doms.bottomTabDiv", true);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, root.findViewById(R.id.layout_bottombar).getVisibility());
    }
}
