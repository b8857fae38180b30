/*
 * Drives the top bar of the video browser page through its controllers and views. videoBrowser
 * pushes Home and then VideoBrowser. The tests then reach the bar's private topBar by reflection
 * to read its drawer window and search state. Each tap is followed by idling the main looper, so
 * the handlers have run before anything is checked. Results are judged from the page's own getters
 * and from the scripts the page recorded as run. The drawer is reopened before each use, and its
 * first row is rebuilt from the adapter each time.
 */
package com.torletro.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.launch.Screen;
import com.torletro.layout.LayoutManager;
import com.torletro.layout.VideoBrowserPage;
import com.torletro.mediasource.MediaSource;
import com.torletro.powerdvd.PMA140804_01.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Job 14: the top bar of a browser page: title, drawer (source, settings), search. */
@RunWith(AppTestRunner.class)
public class TopBarTest {
    /** Starts the app and opens the video browser from Home. */
    private static Page videoBrowser() throws Exception {
        Page page = Page.start(null);
        LayoutManager layout = page.js("HUFLAYOUTMANAGER");
        layout.pushView("Home");
        layout.pushView("VideoBrowser");
        // Both pushes are queued, so the looper has to run before the browser's views and
        // controller exist.
        ShadowLooper.idleMainLooper();
        return page;
    }

    @Test
    public void titleDrawerAndSearchReachThePage() throws Exception {
        Page page = videoBrowser();
        VideoBrowserPage videos = page.js("HUFVIDEOBROWSERCONTROLLER");
        View root = videos.getRootView();
        // topBar is a private field; reflection gives the test its drawerWindow and searchState.
        TopBarController topBar = ReflectionHelpers.getField(videos, "topBar");
        assertNull(page.activity.getActionBar()); // the pages draw their own top bar

        // Title: a known key is shown by its resource text, other text as given.
        TextView title = root.findViewById(R.id.TopTextViewTitle);
        // "Home_Media" is a string resource key, so the title shows R.string.Home_Media. "My
        // clips" matches no key and is shown unchanged.
        videos.setTitle("Home_Media");
        ShadowLooper.idleMainLooper();
        assertEquals(page.activity.getString(R.string.Home_Media), title.getText().toString());
        videos.setTitle("My clips");
        ShadowLooper.idleMainLooper();
        assertEquals("My clips", title.getText().toString());
        // The bar is seen whole: back, title, search and menu.
        for (int id : new int[] {R.id.TopImageButtonBack, R.id.TopTextViewTitle, R.id.TopButtonSearch, R.id.TopButtonMore}) {
            Screen.assertSeen(root.findViewById(id));
        }

        // Drawer: the media-source row switches to DLNA; the Settings row opens About.
        root.findViewById(R.id.TopButtonMore).performClick();
        ShadowLooper.idleMainLooper();
        // The drawer's content view is its list, and row 0 of that list holds the media-source
        // buttons.
        ListView drawer = (ListView) topBar.drawerWindow.getContentView();
        // getView with a null convertView builds a fresh row, and clicking that row's button
        // reaches the same source handler.
        View sources = drawer.getAdapter().getView(0, null, drawer);
        sources.findViewById(R.id.BtnHomeMedia).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(MediaSource.DLNA_DMS, videos.getMediaSource());
        // Switching to DLNA also tells the page script to view by "home".
        assertNotNull(page.ran("huf.VideoBrowserController.viewBySelected(\"home\""));
        // Picking a source closes the drawer.
        assertTrue(!topBar.drawerWindow.isShowing());

        root.findViewById(R.id.TopButtonMore).performClick();
        ShadowLooper.idleMainLooper();
        // The drawer was closed and reopened, so row 0 is built again before the local-device
        // button is clicked.
        sources = drawer.getAdapter().getView(0, null, drawer);
        sources.findViewById(R.id.BtnLocalDevice).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(MediaSource.Local, videos.getMediaSource());

        // Search: suggestions come from the library; Enter sends the normalised title search.
        root.findViewById(R.id.TopButtonSearch).performClick();
        CLAutoCompleteTextView search = root.findViewById(R.id.TopEditSearch);
        // The search adapter is attached later, so this polls for up to 200 rounds of 10 ms, about
        // 2 seconds, while running the looper.
        for (int i = 0; i < 200 && search.getAdapter() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(search.getAdapter() instanceof SearchResultAdapter);
        // The padded, capitalised text has to arrive trimmed and lower-cased: the request must
        // contain holiday followed by an escaped quote and a brace.
        search.setText("  Holiday ");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
        String request = page.script("huf.VideoBrowserController.onSearchRequest");
        assertNotNull(page.scripts().toString(), request);
        assertTrue(request, request.contains("Title") && request.contains("holiday\\\"}"));
        // Sending the search moves the bar to its Result state.
        assertEquals(TopBarController.SearchState.Result, topBar.searchState);

        // In edit mode the drawer adds "Select items", which asks the page for its menu.
        videos.toggleEditMode("true");
        root.findViewById(R.id.TopButtonMore).performClick();
        ShadowLooper.idleMainLooper();
        drawer = (ListView) topBar.drawerWindow.getContentView();
        // In edit mode the drawer has three rows, and row 1 is the added "Select items", which
        // makes the page run its _onMenu script.
        assertEquals(3, drawer.getAdapter().getCount());
        drawer.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertNotNull(page.scripts().toString(), page.ran("_onMenu"));
        videos.toggleEditMode("false");

        // The Settings row of the drawer.
        root.findViewById(R.id.TopButtonMore).performClick();
        ShadowLooper.idleMainLooper();
        drawer = (ListView) topBar.drawerWindow.getContentView();
        // The Settings row is always the last one, whatever the row count is, and it navigates to
        // About.
        int last = drawer.getAdapter().getCount() - 1;
        drawer.performItemClick(null, last, last);
        ShadowLooper.idleMainLooper();
        assertNotNull(page.ran("huf.LayoutManager.onNavigateCallback(\"About\""));
    }

    @Test
    public void refreshOfTheLocalLibraryRefreshesThePage() throws Exception {
        Page page = videoBrowser();
        VideoBrowserPage videos = page.js("HUFVIDEOBROWSERCONTROLLER");
        TopBarController topBar = ReflectionHelpers.getField(videos, "topBar");
        videos.getRootView().findViewById(R.id.TopButtonMore).performClick();
        ShadowLooper.idleMainLooper();
        ListView drawer = (ListView) topBar.drawerWindow.getContentView();
        // The refresh button sits in the same source row, row 0, as the source buttons.
        drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.BtnRefreshLocalDevice).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(page.scripts().toString(), page.script("huf.VideoBrowserController.refreshBtnClicked"));
    }

    @Test
    public void searchOnAHomeMediaServerSendsNoLibrarySearch() throws Exception {
        Page page = videoBrowser();
        LayoutManager layout = page.js("HUFLAYOUTMANAGER");
        VideoBrowserPage videos = page.js("HUFVIDEOBROWSERCONTROLLER");
        TopBarController topBar = ReflectionHelpers.getField(videos, "topBar");
        // Selecting home media puts the browser on a home-media server before the search is made.
        layout.onHomeMediaSelected();
        ShadowLooper.idleMainLooper();

        CLAutoCompleteTextView search = videos.getRootView().findViewById(R.id.TopEditSearch);
        search.setText("holiday");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
        // On that source, Enter sends no library search request, but the bar still moves to
        // Result.
        assertNull(page.script("huf.VideoBrowserController.onSearchRequest"));
        assertEquals(TopBarController.SearchState.Result, topBar.searchState);
    }
}
