/*
 * Exercises music and video playlists in two ways. The first is the page's local-device browse
 * object, whose createObject, updateObject, reorderObject, search and destroyObject calls answer
 * through named page callbacks. The second is the music and video browser views, driven by tapping
 * rows, bar buttons, the name dialog and the reorder screen's result. MediaProvider supplies the
 * media, and browse() reads a playlist or the playlist list back as "total: title ..." so each
 * step is checked as one string. The helpers share the page, a call counter that keeps browse
 * callback names unique, and the name of the browser whose views they read, which the video test
 * switches first.
 */
package com.torletro.spark.albumart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.io.File;

import com.torletro.browser.ContentBrowserView;
import com.torletro.browser.MusicPlaylistController;
import com.torletro.browser.SongInfo;
import com.torletro.browser.VideoListView;
import com.torletro.huf4android.PlaylistReorderActivity;
import com.torletro.launch.AppTestRunner;
import com.torletro.launch.MediaProvider;
import com.torletro.launch.Page;
import com.torletro.launch.Screen;
import com.torletro.launch.ScriptWebView;
import com.torletro.launch.Scripts;
import com.torletro.layout.MusicBrowserController;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.spark.browse2.DeleteAndShareTest;
import com.torletro.spark.browse2.MediaBrowser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Job 18: the page creates, fills, renames, reorders, finds and deletes a music playlist. */
@RunWith(AppTestRunner.class)
public class PlaylistsTest {
    /**
     * Container id for music playlists; a new playlist's id is this id plus _ and a number, _1 for
     * the first one made.
     */
    private static final String LISTS = "id_medialibrary_music_playlist";
    private Page page;
    /**
     * Counts awaited callbacks; browse() builds its callback name from this count.
     */
    private int calls;
    /** The browser whose views the helpers below read. */
    private String browser = "HUFMUSICBROWSERCONTROLLER";

    /** Android ends the activity, which releases the page's interfaces. */
    @After
    public void finish() {
        // page is still null when a test fails before Page.start, and then there is no activity to
        // end.
        if (page != null) {
            page.controller.pause().stop().destroy();
        }
    }

    /**
     * Waits for one call of the named page callback and returns its first argument; it also raises
     * calls, after the caller has already built the name.
     */
    private JSONObject last(String callback) throws Exception {
        calls++;
        return Scripts.await(page, callback, 1).get(0);
    }

    /** "total: title ..." of a browse of path. */
    private String browse(String path) throws Exception {
        MediaBrowser browser = page.js("HUFPALLOCALDEVICEBROWSE");
        // The callback name uses the current count, for example huf.B3 after three awaited
        // callbacks; last() raises the count only after the name is built, so no two browses share
        // a name.
        browser.browse(path, "0", "10", "b" + calls, "huf.B" + calls, "0", "0", "");
        JSONObject result = last("huf.B" + (calls));
        // Three songs a, b and c give "3: a b c"; an empty result gives "0:".
        StringBuilder text = new StringBuilder(result.getString("totalMatches") + ":");
        JSONArray items = result.getJSONArray("result");
        for (int i = 0; i < items.length(); i++) {
            text.append(' ').append(items.getJSONObject(i).getJSONObject("metadata").getString("title"));
        }
        return text.toString();
    }

    /**
     * Reads the id attribute of item i in a callback's result array.
     */
    private static String id(JSONObject result, int i) throws Exception {
        return result.getJSONArray("result").getJSONObject(i).getJSONObject("attributes").getString("id");
    }

    @Test
    public void pageCreatesFillsRenamesReordersFindsAndDeletesAPlaylist() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaProvider media = MediaProvider.register();
        File root = Environment.getExternalStorageDirectory();
        long a = media.add(new File(root, "Music/a.mp3"), 2, "audio/mpeg", "Blue|Ann", 100);
        long b = media.add(new File(root, "Music/b.mp3"), 2, "audio/mpeg", "Blue|Ann", 101);
        long c = media.add(new File(root, "Music/c.mp3"), 2, "audio/mpeg", "Blue|Ann", 102);
        page = Page.start(null);
        MediaBrowser browser = page.js("HUFPALLOCALDEVICEBROWSE");

        // The second argument is a JSON array of names; the first result item carries the new
        // playlist's id.
        browser.createObject(LISTS, "[\"Mix\"]", "t", "huf.onCreate");
        String mix = id(last("huf.onCreate"), 0);
        assertEquals(LISTS + "_1", mix);

        String all = "id_medialibrary_music_localmedia_all_";
        // Songs are named by the all-media prefix followed by the row id that MediaProvider.add
        // returned.
        browser.createObject(mix, "[\"" + all + a + "\",\"" + all + b + "\",\"" + all + c + "\"]", "t", "huf.onAdd");
        // The result holds one map row per added song, in add order; reorder and destroy below
        // take these rows, not the song ids.
        JSONObject added = last("huf.onAdd");
        assertEquals(3, added.getJSONArray("result").length());
        assertEquals("3: a b c", browse(mix));

        browser.updateObject(mix, "Road", "t", "huf.onRename");
        // The rename is checked through the playlist list below.
        last("huf.onRename");
        // reorder takes the map rows in their new order: c, a, b
        browser.reorderObject(mix, "[\"" + id(added, 2) + "\",\"" + id(added, 0) + "\",\"" + id(added, 1) + "\"]",
                "t", "huf.onReorder");
        last("huf.onReorder");
        assertEquals("3: c a b", browse(mix));
        // The playlist list holds the single playlist, now under its new name.
        assertEquals("1: Road", browse(LISTS));

        // search(objectID, query, start, count, ticket, callback) finds a playlist by its name
        browser.search(LISTS, "name=Road", "0", "10", "t", "huf.onFind");
        // name=Road matches the current name, so the old name Mix below finds nothing.
        JSONObject found = last("huf.onFind");
        assertEquals(mix, id(found, 0));
        browser.search(LISTS, "name=Mix", "0", "10", "t", "huf.onMiss");
        assertEquals(0, last("huf.onMiss").getJSONArray("result").length());

        // Map row 0 is song a, so removing it leaves c and b in their reordered order.
        browser.destroyObject(mix, "[\"" + id(added, 0) + "\"]", "t", "huf.onRemoveItem");
        last("huf.onRemoveItem");
        assertEquals("2: c b", browse(mix));
        // On the container, destroyObject takes the playlist id itself.
        browser.destroyObject(LISTS, "[\"" + mix + "\"]", "t", "huf.onDelete");
        last("huf.onDelete");
        assertEquals("0:", browse(LISTS));
    }

    @Test
    public void itemsAddedFromAnotherPlaylistAreItsMediaAndUnknownRowsAreSkipped() throws Exception {
        MediaProvider media = MediaProvider.register();
        long a = media.add(new File(Environment.getExternalStorageDirectory(), "Music/a.mp3"), 2, "audio/mpeg", "Blue|Ann", 100);
        page = Page.start(null);
        MediaBrowser browser = page.js("HUFPALLOCALDEVICEBROWSE");
        browser.createObject(LISTS, "[\"One\"]", "t", "huf.onOne");
        String one = id(last("huf.onOne"), 0);
        // The map row in this answer stands for song a inside playlist One.
        browser.createObject(one, "[\"id_medialibrary_music_localmedia_all_" + a + "\"]", "t", "huf.onAddA");
        String row = id(last("huf.onAddA"), 0);
        browser.createObject(LISTS, "[\"Two\"]", "t", "huf.onTwo");
        String two = id(last("huf.onTwo"), 0);

        // the map row of playlist One stands for its song; a row that does not exist adds nothing
        browser.createObject(two, "[\"" + row + "\",\"" + one + "_99\"]", "t", "huf.onCopy");
        // A single result: the copied row becomes its song, while One's _99 names no row and adds
        // nothing.
        assertEquals(1, last("huf.onCopy").getJSONArray("result").length());
        assertEquals("1: a", browse(two));
    }

    @Test
    public void barAddsCheckedSongsToAPickedPlaylistAndRenamesIt() throws Exception {
        MediaProvider media = MediaProvider.register();
        media.add(new File(Environment.getExternalStorageDirectory(), "Music/a.mp3"), 2, "audio/mpeg", "Blue|Ann", 100);
        page = Page.start(null);
        MediaBrowser browser = page.js("HUFPALLOCALDEVICEBROWSE");
        browser.createObject(LISTS, "[\"Mix\"]", "t", "huf.onCreate");
        String mix = id(last("huf.onCreate"), 0);
        // Waits for the songs list to show one row.
        ViewGroup list = DeleteAndShareTest.songs(page, 1);

        // Selected song, "add to": the list popup offers the playlists; picking one adds the song.
        list.getChildAt(0).performLongClick();
        // The long click selects the song and brings up the bar whose add-to button is tapped
        // next.
        ScriptWebView.settle();
        DeleteAndShareTest.tap(page, R.id.btn_add_to);
        MusicBrowserController music = page.js("HUFMUSICBROWSERCONTROLLER");
        // The bar sets its popup field only once it builds the list, so the field is polled.
        DeleteAndShareTest.until(() -> ReflectionHelpers.getField(music.getBottomBar(), "listPopup") != null);
        PopupWindow popup = ReflectionHelpers.getField(music.getBottomBar(), "listPopup");
        ListView lists = popup.getContentView().findViewById(R.id.itemlist);
        // One entry, for Mix, the only playlist.
        assertEquals(1, lists.getAdapter().getCount());
        // A null view at position 0 picks the first playlist.
        lists.performItemClick(null, 0, 0);
        // The page's _onChanged having run marks the add as finished.
        DeleteAndShareTest.until(() -> page.ran("huf.MusicBrowserController._onChanged") != null);
        assertEquals("1: a", browse(mix));

        // The playlists tab; a selected playlist is renamed from the bar.
        DeleteAndShareTest.tap(page, R.id.btn_playlists);
        // Waits until the playlists tab lists Mix alone.
        DeleteAndShareTest.until(() -> DeleteAndShareTest.titles(list).equals("Mix "));
        list.getChildAt(0).performLongClick();
        ScriptWebView.settle();
        DeleteAndShareTest.tap(page, R.id.btn_rename);
        name("Road");
        DeleteAndShareTest.until(() -> DeleteAndShareTest.titles(list).equals("Road "));
        assertEquals("1: Road", browse(LISTS));
    }

    /** The list the browser shows now (each view of its own, built afresh when the page switches). */
    private ViewGroup shown(String titles) throws Exception {
        ContentBrowserView music = page.js(browser);
        ViewGroup[] list = new ViewGroup[1];
        // The list view is replaced when the page switches, so it is looked up afresh on each
        // poll; the array lets the lambda keep the view it found, and titles are joined with a
        // trailing space, as in "a b c ".
        DeleteAndShareTest.until(() -> (list[0] = music.getRootView().findViewById(R.id.music_listView)) != null
                && DeleteAndShareTest.titles(list[0]).equals(titles));
        assertEquals(titles, DeleteAndShareTest.titles(list[0]));
        return list[0];
    }

    /** Types the name the page's text dialog asks for, and OK. */
    private static void name(String name) {
        android.app.Dialog input = ShadowDialog.getLatestDialog();
        // The latest dialog must be the page's name dialog, since these fields are its own.
        ReflectionHelpers.<android.widget.EditText>getField(input, "inputField").setText(name);
        ReflectionHelpers.<android.view.View>getField(input, "positiveButton").performClick();
    }

    /** Taps a button the browser shows. */
    private void tapShown(int id) throws InterruptedException {
        ContentBrowserView music = page.js(browser);
        View button = music.getRootView().findViewById(id);
        // a list view is shown again by a thread of its own once its rows are in
        DeleteAndShareTest.until(button::isShown);
        // Fails if the button is shown but cannot be seen on the screen.
        Screen.assertSeen(button);
        button.performClick();
        ScriptWebView.settle();
    }

    /**
     * The app started with these songs ("title|album|artist") on the music browser, which opens on
     * that many albums; its playlists tab's "New playlist" row makes one of that name.
     */
    private void newPlaylistOnAlbumsOf(int albums, String name, String... songs) throws Exception {
        // Each song string is split once on |, so "a|Blue|Ann" makes Music/a.mp3 and hands
        // "Blue|Ann" to the provider; the last argument rises from 100 by one per song.
        MediaProvider media = MediaProvider.register();
        for (int i = 0; i < songs.length; i++) {
            String[] song = songs[i].split("\\|", 2);
            media.add(new File(Environment.getExternalStorageDirectory(), "Music/" + song[0] + ".mp3"), 2, "audio/mpeg", song[1], 100 + i);
        }
        page = Page.start(null);
        // albums is the number of album rows the browser must open on, for example 2 for Blue and
        // Red.
        DeleteAndShareTest.browser(page, "MusicBrowser", R.id.music_listView, albums);
        DeleteAndShareTest.tap(page, R.id.btn_playlists);
        // No playlists yet, so the tab shows an empty list, whose titles are "".
        shown("");
        tapShown(R.id.musicPlaylistViewAddBtn);
        name(name);
    }

    private void tapRow(String titles, int row) throws Exception {
        // Rows come from shown(), so the tap waits until the list shows exactly these titles.
        shown(titles).getChildAt(row).performClick();
        ScriptWebView.settle();
    }

    @Test
    public void playlistsNewRowMakesAListWhoseAddSongsRowAddsTheSongsCheckedOnTheTabsAndWhoseReorderSavesTheNewOrder() throws Exception {
        // The playlists tab: its "New playlist" row asks a name.
        newPlaylistOnAlbumsOf(2, "Mix", "a|Blue|Ann", "b|Blue|Ann", "c|Red|Bo");
        // Opens the new playlist, which is still empty.
        tapRow("Mix ", 0);

        // In the playlist, "Add songs": a song checked on the songs tab, one in an album, Done.
        shown("");
        tapShown(R.id.musicPlaylistViewAddBtn);
        // Checks a on the songs tab.
        tapRow("a b c ", 0);
        tapShown(R.id.btn_add_new_song_albums);
        // Opens Red, row 1, and checks its only song, c.
        tapRow("Blue Red ", 1);
        tapRow("c ", 0);
        // Back on the songs tab, c shows checked: a song is one pick whichever tab shows it.
        tapShown(R.id.btn_add_new_song_songs);
        ViewGroup songs = shown("a b c ");
        // The check box is found by its tag and polled, because the tab's rows are rebuilt when it
        // is shown again.
        DeleteAndShareTest.until(() -> songs.findViewWithTag("chkbox_2") instanceof CheckBox
                && ((CheckBox) songs.findViewWithTag("chkbox_2")).isChecked());
        assertTrue(((CheckBox) songs.findViewWithTag("chkbox_2")).isChecked());
        tapShown(R.id.TopDoneButton);
        // Done adds a and c; b was never checked.
        shown("a c ");
        assertEquals("2: a c", browse(LISTS + "_1"));

        // Its reorder button: the reorder screen gets the rows and hands back c, a (its drag: PlaylistReorderTest).
        tapShown(R.id.musicPlaylistViewReorderBtnImage);
        Intent reorder = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(PlaylistReorderActivity.class.getName(), reorder.getComponent().getClassName());
        // The reorder result is taken from the static playlistItems, so the test swaps entries 0
        // and 1 there before handing back RESULT_OK.
        SparseArray<SongInfo> moved = new SparseArray<>();
        moved.put(0, MusicPlaylistController.playlistItems.get(1));
        moved.put(1, MusicPlaylistController.playlistItems.get(0));
        MusicPlaylistController.playlistItems = moved;
        // receiveResult delivers RESULT_OK for the recorded request, as the reorder screen would
        // on closing.
        shadowOf(page.activity).receiveResult(reorder, Activity.RESULT_OK, null);
        ScriptWebView.settle();
        shown("c a ");
        assertEquals("2: c a", browse(LISTS + "_1"));
    }

    /**
     * The title the list's item 0 shows in a row that showed another item at that position, handed
     * back to the list for reuse as the list does when it lays its rows out again.
     */
    private String reboundTitle(View row) {
        ContentBrowserView music = page.js(browser);
        ListView list = music.getRootView().findViewById(R.id.music_listView);
        // Passing the old row as convertView makes the adapter rebind it to item 0; the title must
        // come from item 0, not from what the row showed before.
        View bound = list.getAdapter().getView(0, row, list);
        return ((android.widget.TextView) bound.findViewById(R.id.musicListViewTitle)).getText().toString();
    }

    @Test
    public void rowsShowTheirOwnItemsAfterNewPlaylistsARenameAndTheAddSongsAlbumsTab() throws Exception {
        // Playlists all have the path "": each row shows its own name (they are listed by name).
        newPlaylistOnAlbumsOf(2, "Voyage", "heron|Marsh|Ann", "loam|Plain|Bo");
        // The Voyage row is kept so it can be rebound once Atlas sorts ahead of it.
        View voyage = shown("Voyage ").getChildAt(0);
        tapShown(R.id.musicPlaylistViewAddBtn);
        name("Atlas");
        ViewGroup lists = shown("Atlas Voyage ");
        assertEquals("Atlas", reboundTitle(voyage));

        // A renamed playlist shows its new name.
        View atlas = lists.getChildAt(0);
        // The long click selects Atlas for the bar's rename button.
        atlas.performLongClick();
        ScriptWebView.settle();
        DeleteAndShareTest.tap(page, R.id.btn_rename);
        name("Ember");
        shown("Ember Voyage ");
        assertEquals("Ember", reboundTitle(atlas));

        // Adding songs, the Albums tab shows the albums (each carries its first song's path).
        tapRow("Ember Voyage ", 0);
        tapShown(R.id.musicPlaylistViewAddBtn);
        // The first row of the songs tab, heron, kept to be rebound on the Albums tab.
        View heron = shown("heron loam ").getChildAt(0);
        tapShown(R.id.btn_add_new_song_albums);
        shown("Marsh Plain ");
        // The album row must show Marsh, not the song heron that its reused row showed before.
        assertEquals("Marsh", reboundTitle(heron));
    }

    @Test
    public void videoPlaylistsNewRowMakesAListWhoseAddVideosRowAddsVideosCheckedInAFolderAndWhoseReorderSavesTheNewOrder() throws Exception {
        MediaProvider media = MediaProvider.register();
        File root = Environment.getExternalStorageDirectory();
        media.add(new File(root, "Movies/a.mp4"), 3, "video/mp4", "", 100);
        media.add(new File(root, "Movies/b.mp4"), 3, "video/mp4", "", 101);
        page = Page.start(null);
        // Switches the helpers to the video browser before any of them run.
        browser = "HUFVIDEOBROWSERCONTROLLER";
        DeleteAndShareTest.browser(page, "VideoBrowser", R.id.music_listView, 1);

        DeleteAndShareTest.tap(page, R.id.btn_playlists);
        tapShown(R.id.musicPlaylistViewAddBtn);
        name("Clips");
        tapRow("Clips ", 0);

        // "Add videos": the video folders; in one, both videos checked; Done.
        tapShown(R.id.musicPlaylistViewAddBtn);
        // The add screen lists video folders; Movies holds both files.
        tapRow("Movies ", 0);
        // Rows 0 and 1 check a.mp4 and b.mp4 in turn.
        tapRow("a.mp4 b.mp4 ", 0);
        tapRow("a.mp4 b.mp4 ", 1);
        tapShown(R.id.TopDoneButton);
        shown("a.mp4 b.mp4 ");

        // Its reorder button: the reorder screen hands back b, a.
        tapShown(R.id.musicPlaylistViewReorderBtnImage);
        Intent reorder = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        SparseArray<com.torletro.browser.MediaItem> moved = new SparseArray<>();
        moved.put(0, VideoListView.playlistItems.get(1));
        moved.put(1, VideoListView.playlistItems.get(0));
        VideoListView.playlistItems = moved;
        shadowOf(page.activity).receiveResult(reorder, Activity.RESULT_OK, null);
        ScriptWebView.settle();
        shown("b.mp4 a.mp4 ");
        // Video playlists have their own container id, with the same _1 numbering for the first
        // one.
        assertEquals("2: b.mp4 a.mp4", browse("id_medialibrary_video_playlist_1"));
    }
}
