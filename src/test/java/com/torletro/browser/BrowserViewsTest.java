/*
 * Robolectric tests of the native browser views that the page script drives. Each test opens a
 * browser through the page's layout manager and makes the calls the script would make on the
 * registered controller. It then idles the main looper so the posted view work runs. Finally it
 * reads the controller's private views by reflection, checks rows, checks and text, and uses
 * page.ran to check the calls the views send back to the script. The phone-screen tests start the
 * app as a user would and use Screen to check that controls are seen and apart.
 */
package com.torletro.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.MediaProvider;
import com.torletro.launch.Page;
import com.torletro.launch.Scripts;
import com.torletro.launch.Screen;
import com.torletro.launch.ScriptWebView;
import com.torletro.layout.LayoutManager;
import com.torletro.layout.MusicBrowserController;
import com.torletro.layout.PhotoBrowserController;
import com.torletro.layout.VideoBrowserPage;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.spark.browse2.DeleteAndShareTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 17: browser views fed by addData; taps, paging, selection, now playing, empty text; the
 * browsers' now-playing bar and song rows as drawn on a phone.
 */
@RunWith(AppTestRunner.class)
public class BrowserViewsTest {
    /**
     * MediaProvider is registered before the page starts, so the browser's first query is answered
     * by it. Waiting for one _onBrowse lets that root answer arrive before a test adds its own
     * items.
     */
    private static Page open(String browser) throws Exception {
        MediaProvider.register();
        Page page = Page.start(null);
        LayoutManager layout = page.js("HUFLAYOUTMANAGER");
        layout.pushView("Home");
        layout.pushView(browser);
        // The page opens the browser at its root and shows the library's answer; the test's items come after.
        Scripts.await(page, "huf." + browser + "Controller._onBrowse", 1);
        page.scripts();
        return page;
    }

    @Test
    public void photoGridShowsTheItemsPagesOnAndReportsTapsAndSelection() throws Exception {
        Page page = open("PhotoBrowser");
        PhotoBrowserController photos = page.js("HUFPHOTOBROWSERCONTROLLER");
        photos.setBrowserType("grid");
        photos.setType("photo_file");
        // The reload passes "2" and two items follow; the adapter count of 2 and the
        // endOfDataHandler("2" call checked below both come from these.
        photos.reloadBrowser("2", "false");
        photos.addData(false, 0, "{\"filePath\":\"/sdcard/DCIM/a.jpg\",\"type\":\"photo_file\",\"title\":\"a\"}");
        photos.addData(true, 0, "{\"filePath\":\"/sdcard/DCIM/b.jpg\",\"type\":\"photo_file\",\"title\":\"b\"}");
        // Runs the UI work the controller posts; without it the grid would not yet hold the items.
        ShadowLooper.idleMainLooper();

        // The grid is a private field of the controller, read by reflection.
        NativeGridView grid = ReflectionHelpers.getField(photos, "nativeGridView");
        assertEquals(2, grid.gridView.getAdapter().getCount());
        // Paging: the page is asked for the items after the two it sent.
        assertNotNull(page.scripts().toString(), page.ran("huf.PhotoBrowserController.endOfDataHandler(\"2\""));

        // A tap reports the index and whether it is checked.
        View cell = grid.gridView.getAdapter().getView(1, null, grid.gridView);
        cell.performClick();
        // The expected call text stops after the index and checked flag, leaving any further
        // arguments unchecked.
        assertNotNull(page.ran("huf.PhotoBrowserController.onClickedItemByIndex(\"1\",\"false\""));

        // Edit mode: a checked item is kept for the host and reported checked.
        photos.toggleEditMode("true");
        photos.setCheckedData("1", "true");
        ShadowLooper.idleMainLooper();
        // Checking goes by index: setCheckedData("1") checks the second item, whose file path the
        // checked data then holds.
        assertTrue(grid.isChecked(1));
        assertEquals(1, grid.getCheckedData().size());
        assertEquals("/sdcard/DCIM/b.jpg", grid.getCheckedData().get(0).filePath);
        grid.gridView.getAdapter().getView(1, null, grid.gridView).performClick();
        // Tapping the checked cell reports "true" as its flag, unlike the unchecked tap above.
        assertNotNull(page.ran("huf.PhotoBrowserController.onClickedItemByIndex(\"1\",\"true\""));

        // Empty text.
        photos.showTextView("there_are_no_media_items", null);
        ShadowLooper.idleMainLooper();
        // The key passed to showTextView is shown as the matching string resource in the browser's
        // text view.
        assertEquals(View.VISIBLE, photos.getRootView().findViewById(R.id.browserTextViewRoot).getVisibility());
        assertEquals(page.activity.getString(R.string.There_are_no_media_items),
                ((TextView) photos.getRootView().findViewById(R.id.browserTextView)).getText().toString());
    }

    @Test
    public void musicListMarksTheSongNowPlaying() throws Exception {
        Page page = open("MusicBrowser");
        MusicBrowserController music = page.js("HUFMUSICBROWSERCONTROLLER");
        music.setBrowserType("list");
        music.setType("music_file");
        music.setTotalDataLength(2);
        music.addData(false, 0, "{\"title\":\"One\",\"filePath\":\"/sdcard/Music/1.mp3\",\"type\":\"music_file\"}");
        music.addData(true, 1, "{\"title\":\"Two\",\"filePath\":\"/sdcard/Music/2.mp3\",\"type\":\"music_file\"}");
        // The playing row is chosen by file path: only the second song's indicator is shown, and
        // the first's stays INVISIBLE.
        music.setOnPlaying("0", "/sdcard/Music/2.mp3");
        ShadowLooper.idleMainLooper();

        MusicListView list = ReflectionHelpers.getField(music, "listView");
        // Rows are built straight from the adapter, so the test does not depend on the list having
        // laid them out.
        View second = list.adapter.getView(1, null, list.listView);
        assertEquals("Two", ((TextView) second.findViewById(R.id.musicListViewTitle)).getText().toString());
        assertEquals(View.VISIBLE, second.findViewById(R.id.musicListViewPlaying).getVisibility());
        View first = list.adapter.getView(0, null, list.listView);
        assertEquals(View.INVISIBLE, first.findViewById(R.id.musicListViewPlaying).getVisibility());

        first.performClick();
        assertNotNull(page.ran("huf.MusicBrowserController.onClickedItemByIndex(\"0\""));

        // The top bar keeps the title, search and menu inside the page.
        music.setTitle("Songs");
        ShadowLooper.idleMainLooper();
        // Setting the title must not push the search or menu button out of view; each of the three
        // is checked with Screen.assertSeen.
        for (int id : new int[] {R.id.TopTextViewTitle, R.id.TopButtonSearch, R.id.TopButtonMore}) {
            Screen.assertSeen(music.getRootView().findViewById(id));
        }
    }

    @Test
    public void videoListRowsShowTheirTitlesUnderTheTabBar() throws Exception {
        Page page = open("VideoBrowser");
        VideoBrowserPage videos = page.js("HUFVIDEOBROWSERCONTROLLER");
        videos.setBrowserType("list");
        videos.setType("video_file");
        videos.reloadBrowser("1", "false");
        videos.showTextView(null, "");
        videos.addData(true, 0, "{\"title\":\"alps.mp4\",\"filePath\":\"/sdcard/Movies/alps.mp4\",\"type\":\"video_file\"}");
        LayoutManager layout = page.js("HUFLAYOUTMANAGER");
        // The bottom tab bar is made visible before the check, so the row's title must still be
        // seen with the bar shown.
        layout.setDomVisibility("this.doms.bottomTabDiv", true);
        ShadowLooper.idleMainLooper();

        VideoListView list = ReflectionHelpers.getField(videos, "listViewVideo");
        TextView title = firstRow(list.listView).findViewById(R.id.videoListViewFileTitle);
        assertEquals("alps.mp4", title.getText().toString());
        Screen.assertSeen(title);
    }

    /**
     * The list's first row, once the list shows it: a list is shown by a thread of its own once
     * its rows are in, so the main looper is idled until the row is laid out (at most 10 s).
     */
    private static View firstRow(ListView list) throws InterruptedException {
        // The sleep gives the list's thread time between rounds, and the loop ends as soon as a
        // first child exists.
        for (int i = 0; i < 1000 && list.getChildAt(0) == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertNotNull("no row shown", list.getChildAt(0));
        return list.getChildAt(0);
    }

    /** The app started as a user starts it, its storage mounted and its storage permission granted. */
    private static Page started() throws Exception {
        // Mounted storage and both storage permissions are set before Page.start, so the app finds
        // them at launch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        return Page.start(null);
    }

    @Test
    @Config(qualifiers = Screen.PHONE)
    public void theMusicAndVideoBrowsersNowPlayingBarGivesEachControlRoom() throws Exception {
        MediaProvider.register();
        Page page = started();
        // Widths are compared in pixels: at density 2.0 the 48 dp minimum is 96 px and the 120 dp
        // volume minimum is 240 px.
        float dp = page.activity.getResources().getDisplayMetrics().density;
        int[] tiles = {R.id.imageMusic, R.id.imageVideo};
        String[] browsers = {"HUFMUSICBROWSERCONTROLLER", "HUFVIDEOBROWSERCONTROLLER"};
        for (int i = 0; i < tiles.length; i++) {
            // Each tile opens its browser from Home, and ScriptWebView.settle runs after the click
            // before the controller is fetched.
            page.activity.findViewById(tiles[i]).performClick();
            ScriptWebView.settle();
            ContentBrowserView browser = page.js(browsers[i]);
            // the bar music playing shows (no page calls this; the registered object is called)
            browser.setMusicControlBarVisible("true");
            View root = browser.getRootView();
            int[] buttons = {R.id.btnNowplayingMusicPlayPause, R.id.btnMusicPrevious, R.id.btnMusicPlayPause,
                    R.id.btnMusicNext, R.id.btnMusicShuffle, R.id.btnMusicRepeat, R.id.btnEqualizer};
            // Seven buttons, then the album art at index 7 and the volume bar at index 8, all
            // passed together to Screen.assertSeenApart.
            View[] controls = new View[buttons.length + 2];
            for (int b = 0; b < buttons.length; b++) {
                controls[b] = root.findViewById(buttons[b]);
            }
            controls[buttons.length] = root.findViewById(R.id.btnAlbumArt);
            controls[buttons.length + 1] = root.findViewById(R.id.seekBarVolume);
            Screen.assertSeenApart(controls);
            // a button and the art are as wide as their art and frame (48 dp), or wider
            for (int b = 0; b <= buttons.length; b++) {
                assertTrue(controls[b] + " " + controls[b].getWidth(), controls[b].getWidth() >= 48 * dp);
            }
            assertTrue("volume " + controls[buttons.length + 1].getWidth(), controls[buttons.length + 1].getWidth() >= 120 * dp);
            // back on Home, for the next tile
            root.findViewById(R.id.TopImageButtonHomePage).performClick();
            ScriptWebView.settle();
        }
    }

    @Test
    @Config(qualifiers = Screen.PHONE)
    public void songRowsShowTheirTrackAndDurationBesideTheirTitles() throws Exception {
        MediaProvider media = MediaProvider.register();
        File root = Environment.getExternalStorageDirectory();
        // The expected row text below shows how these become a row: title from the file name
        // without extension, track "1." and duration "1:00".
        media.add(new File(root, "Music/heron.mp3"), 2, "audio/mpeg", "Marsh|Ann", 100); // track 1, 1 min
        media.add(new File(root, "Music/loam.mp3"), 2, "audio/mpeg", "Plain|Bo", 101);
        Page page = started();
        page.activity.findViewById(R.id.imageMusic).performClick();
        ScriptWebView.settle();
        ListView list = (ListView) DeleteAndShareTest.songsTab(page, 2);

        View row = firstRow(list);
        TextView title = row.findViewById(R.id.musicListViewTitle);
        TextView track = row.findViewById(R.id.musicListViewTrack);
        TextView duration = row.findViewById(R.id.musicListViewDuration);
        // Title, track and duration are joined with spaces so one assertion covers all three.
        assertEquals("heron 1. 1:00", title.getText() + " " + track.getText() + " " + duration.getText());
        // The title's parent is checked rather than the title itself, together with the track and
        // duration views.
        Screen.assertSeenApart((View) title.getParent(), track, duration);
        // The duration view must be at least as wide as the rendered "1:00", so the text is not
        // cut.
        assertTrue(duration.getWidth() >= duration.getPaint().measureText("1:00"));
    }

    @Test
    public void browsingByFolderOnlyPhotoFilesCanBeChecked() throws Exception {
        Page page = open("PhotoBrowser");
        PhotoBrowserController photos = page.js("HUFPHOTOBROWSERCONTROLLER");
        photos.setBrowserType("grid");
        // With the browse-by-folder type the grid holds a folder at index 0 and a file at index 1.
        photos.setType("photo_browseByFolder");
        photos.reloadBrowser("2", "false");
        photos.addData(false, 0, "{\"filePath\":\"/sdcard/DCIM\",\"type\":\"photo_folder\"}");
        photos.addData(true, 0, "{\"filePath\":\"/sdcard/c.jpg\",\"type\":\"photo_file\"}");
        photos.toggleEditMode("true");
        photos.setCheckedData("0", "true");
        photos.setCheckedData("1", "true");
        ShadowLooper.idleMainLooper();

        NativeGridView grid = ReflectionHelpers.getField(photos, "nativeGridView");
        // Both indexes were set checked, yet only the file at 1 is; the folder at 0 is refused, so
        // the checked data holds one item.
        assertFalse(grid.isChecked(0));
        assertTrue(grid.isChecked(1));
        assertEquals(1, grid.getCheckedData().size());
    }
}
