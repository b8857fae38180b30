/*
 * Runs the real page script against a test media library and drives it like a user: taps on tiles,
 * buttons and rows, and the back key. @Before mounts external storage, grants storage permissions
 * and registers the MediaProvider that each test fills with files. open and list wait up to 10 s
 * for the visible browser list to reach an exact row count, which is how each step knows the page
 * has moved on. tap clicks a row through its adapter. The music tests install shadow extractor,
 * codec and speaker classes so that songs registered with MediaFiles decode with a set duration.
 */
package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.MediaFiles;
import com.torletro.launch.MediaProvider;
import com.torletro.launch.Page;
import com.torletro.launch.Screen;
import com.torletro.launch.Scripts;
import com.torletro.launch.ScriptWebView;
import com.torletro.layout.BasePageController;
import com.torletro.layout.VideoPlayerController;
import com.torletro.player.AudioPlayer;
import com.torletro.player.MusicPlaybackTest;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.upnp.Loopback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 11, 12, 16, 17, 21, 24, 26, 29 as a user starts them on the page, whose script runs. */
@RunWith(AppTestRunner.class)
public class PageFlowTest {
    private Page page;
    private MediaProvider media;
    private File root;

    @Before
    public void media() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        media = MediaProvider.register();
        root = Environment.getExternalStorageDirectory();
    }

    private String current() {
        // eval returns JSON text, which is why the expected strings carry their own quotes.
        return page.eval("huf.LayoutManager.current");
    }

    /** Taps a tile or button, then waits for the browser it opens to show that many rows. */
    private AbsListView open(int button, int rows) throws Exception {
        page.activity.findViewById(button).performClick();
        return list(rows);
    }

    /** The list or grid the browser page shows, once it shows that many rows (at most 10 s). */
    private AbsListView list(int rows) throws Exception {
        // Uses a wall-clock deadline because the page script runs on its own. Each pass sleeps 5
        // ms and calls page.scripts(), ignoring its result, before searching again.
        long until = System.currentTimeMillis() + 10000;
        AbsListView list;
        do {
            Thread.sleep(5);
            page.scripts();
            // find returns only shown views, so a list on a hidden page is passed over.
            list = find(page.activity.findViewById(R.id.pagesLayer), AbsListView.class);
        } while ((list == null || rows(list) != rows) && System.currentTimeMillis() < until);
        // After a timeout this assertion reports the last count seen; if no list ever appeared,
        // rows(null) throws instead.
        assertEquals(rows, rows(list));
        return list;
    }

    private static <T> T find(View view, Class<T> type) {
        // A matching view that is not shown is skipped, but its children are still searched.
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits, at most tenths times 100 ms, for the player to play the named song. */
    private static void awaitPlaying(AudioPlayer audio, String name, int tenths) throws Exception {
        // Ends early once the status is Playing and the URI ends with the name. Each pass advances
        // the player 100 ms, so 50 tenths allows at most 5 s.
        for (int i = 0; i < tenths && !("Playing".equals(audio.getCurStatus())
                && String.valueOf(audio.getPlayingUri()).endsWith(name)); i++) {
            MusicPlaybackTest.after(audio, 100);
        }
        assertEquals("Playing", audio.getCurStatus());
        assertTrue(audio.getPlayingUri(), audio.getPlayingUri().endsWith(name));
    }

    /** The items the list shows (a list's footer aside). */
    private static int rows(AbsListView list) {
        int count = list.getAdapter().getCount();
        // Footers count in a ListView's adapter, so an adapter count of 3 with one footer gives 2
        // rows.
        return list instanceof ListView ? count - ((ListView) list).getFooterViewsCount() : count;
    }

    /** Taps row i of the list as the user does. */
    private void tap(AbsListView list, int i) {
        Adapter adapter = list.getAdapter();
        // Builds a fresh row view. If the row has no click handler of its own, performClick
        // returns false and the tap goes to the list's item click with the row's position and id.
        View row = adapter.getView(i, null, list);
        if (!row.performClick()) {
            list.performItemClick(row, i, adapter.getItemId(i));
        }
        page.scripts();
    }

    @Test
    public void startShowsHomeAndTheVideoAndPhotoTilesListAndPlayTheirItems() throws Exception {
        media.add(new File(root, "Movies/Trip/v1.mp4"), 3, "video/mp4", null, 102);
        media.add(new File(root, "Movies/Trip/v2.mp4"), 3, "video/mp4", null, 103);
        for (int i = 1; i <= 3; i++) {
            media.add(new File(root, "DCIM/Camera/p" + i + ".jpg"), 1, "image/jpeg", null, 103 + i);
        }
        page = Page.start(null);
        assertEquals("\"Home\"", current());

        // Video: a folder, then its videos; a tap starts the player with them.
        AbsListView folders = open(R.id.imageVideo, 1);
        tap(folders, 0);
        AbsListView videos = list(2);
        tap(videos, 1);
        // The video player is started for result. The test builds it from that intent and reads
        // the player's list and index from the player's own web view.
        Intent player = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(VideoPlayerController.class.getName(), player.getComponent().getClassName());
        VideoPlayerController video = Robolectric.buildActivity(VideoPlayerController.class, player).setup().get();
        ScriptWebView.settle();
        assertEquals("[\"v1.mp4\",\"v2.mp4\"]", Page.eval(Page.webView(video),
                "player.list.map(function (v) { return v.title; })"));
        // Index "1" is the second video, the row that was tapped.
        assertEquals("1", Page.eval(Page.webView(video), "player.index"));

        // Back goes up to the folder list, then pops to Home.
        page.activity.onBackPressed();
        // list(1) waits until the folder list is back before the second back.
        list(1);
        page.activity.onBackPressed();
        page.scripts();
        assertEquals("\"Home\"", current());

        // Photos: a folder, then three photos; a tap loads one in the photo player.
        tap(open(R.id.imagePhoto, 1), 0);
        AbsListView photos = list(3);
        tap(photos, 2);
        assertEquals("\"PhotoPlayer\"", current());
        Loopback.await(page, "huf.pal.PhotoPlayer.onImgLoadComplete(");
        String shown = page.eval("huf.PhotoPlayerController.list[huf.PhotoPlayerController.index].filePath");
        // The photo shown must be the third item of the browser's list, the row that was tapped.
        assertEquals(page.eval("huf.PhotoBrowserController.items[2].filePath"), shown);
        assertTrue(shown, shown.endsWith(".jpg\""));
        // The enhance button is enabled for the loaded photo, and stays so when the screen turns.
        BasePageController photoPlayer = page.js("HUFPHOTOPLAYERCONTROLLER");
        // Simulates the screen turning, after which the enhance button must still be enabled.
        photoPlayer.postConfigChanged();
        page.scripts();
        assertTrue(photoPlayer.getRootView().findViewById(R.id.btnMagic).isEnabled());
    }

    @Test
    public void aPhotoFoldersDateTabListsItsDaysAndTheAllTabItsPhotos() throws Exception {
        media.add(new File(root, "DCIM/Camera/p1.jpg"), 1, "image/jpeg", null, 100);
        media.add(new File(root, "DCIM/Camera/p2.jpg"), 1, "image/jpeg", null, 200);
        // p1 and p2 share a day and p3 has its own, the latest, so the Date tab lists two rows
        // with p3's day first.
        media.add(new File(root, "DCIM/Camera/p3.jpg"), 1, "image/jpeg", null, 200000);
        page = Page.start(null);
        tap(open(R.id.imagePhoto, 1), 0);
        list(3);
        // The folder's bar: Date lists its two days, the latest first; a day lists its photos.
        tap(open(R.id.btn_group_date, 2), 0);
        list(1);
        assertEquals("\"p3\"", page.eval("huf.PhotoBrowserController.items[0].title"));
        // Switching back to All shows all three photos again.
        open(R.id.btn_group_all, 3);
    }

    /** Taps a button the photo browser shows. */
    private void tapSeen(int id) {
        // Looks the button up under the photo browser's root rather than the activity, and asserts
        // it is seen before clicking.
        View button = ((BasePageController) page.js("HUFPHOTOBROWSERCONTROLLER")).getRootView().findViewById(id);
        Screen.assertSeen(button);
        button.performClick();
        page.scripts();
    }

    @Test
    public void aPhotoPlaylistsAddPhotosRowAddsAPhotoCheckedOnAFoldersDateTab() throws Exception {
        media.add(new File(root, "DCIM/Camera/p1.jpg"), 1, "image/jpeg", null, 100);
        media.add(new File(root, "DCIM/Camera/p2.jpg"), 1, "image/jpeg", null, 200000);
        page = Page.start(null);
        open(R.id.imagePhoto, 1);
        open(R.id.btn_playlists, 0);
        tapSeen(R.id.photoPlaylistViewAddBtn);
        android.app.Dialog input = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The name dialog's inputField and positiveButton are reached by reflection through their
        // field names.
        org.robolectric.util.ReflectionHelpers.<android.widget.EditText>getField(input, "inputField").setText("Trip");
        org.robolectric.util.ReflectionHelpers.<View>getField(input, "positiveButton").performClick();
        // The new playlist is the only row, and opening it shows an empty list.
        tap(list(1), 0);

        // "Add photos": the folders; in one, its Date tab, the latest day's photo checked; Done.
        list(0);
        tapSeen(R.id.photoPlaylistViewAddBtn);
        tap(list(1), 0);
        list(2);
        tapSeen(R.id.btn_group_date);
        // the folder's photos were two rows too: its days once the page lists them
        for (long until = System.currentTimeMillis() + 10000; !"\"photo_folder\"".equals(
                page.eval("huf.PhotoBrowserController.items[0].type")) && System.currentTimeMillis() < until; ) {
            Thread.sleep(5);
        }
        tap(list(2), 0);
        AbsListView day = list(1);
        tap(day, 0);
        // the checked photo shows its check mark
        assertEquals(View.VISIBLE, day.getAdapter().getView(0, null, day).findViewById(R.id.checkBox).getVisibility());
        tapSeen(R.id.TopDoneButton);
        list(1);
        // The playlist now holds one photo, p2, the one on the latest day.
        assertEquals("\"p2\"", page.eval("huf.PhotoBrowserController.items[0].title"));
    }

    @Test
    @Config(shadows = {MediaFiles.Extractor.class, MediaFiles.Codec.class, MediaFiles.Speaker.class})
    public void theMusicTileListsTwoSongsWhichPlayOnNextAndStopAfterTheLast() throws Exception {
        for (String name : new String[] {"a song", "b song"}) {
            File song = new File(root, "Music/" + name + ".mp3");
            media.add(song, 2, "audio/mpeg", "Blue|Ann", 100);
            MediaFormat mp3 = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2);
            // KEY_DURATION is in microseconds, so each song lasts 4 s.
            mp3.setLong(MediaFormat.KEY_DURATION, 4000000);
            MediaFiles.add(song, mp3);
        }
        page = Page.start(null);
        // the tile opens the albums; the album lists its songs
        tap(open(R.id.imageMusic, 1), 0);
        // The album lists its two songs, and tapping the first opens the music player.
        tap(list(2), 0);
        assertEquals("\"MusicPlayer\"", current());
        AudioPlayer audio = page.js("HUFPALAUDIOPLAYER");
        awaitPlaying(audio, "a song.mp3", 50);

        // Next while a song plays plays the next one (well before the first could end, 4 s long).
        View player = ((BasePageController) page.js("HUFMUSICPLAYERCONTROLLER")).getRootView();
        player.findViewById(R.id.btnMusicNext).performClick();
        page.scripts();
        awaitPlaying(audio, "b song.mp3", 20);

        // Back on the songs, their page shows the music control bar while the song plays.
        page.activity.onBackPressed();
        page.scripts();
        View bar = ((BasePageController) page.js("HUFMUSICBROWSERCONTROLLER")).getRootView().findViewById(R.id.musicControlBar);
        Screen.assertSeen(bar);

        // Past the last song, with repeat off, the music stops.
        for (int i = 0; i < 80 && page.script("huf.pal.AudioPlayer.onPlayCompletion") == null; i++) {
            MusicPlaybackTest.after(audio, 100);
        }
        page.scripts();
        // A further 300 ms lets the stop take effect, so the status is Stopped while the last URI
        // stays on b song.
        MusicPlaybackTest.after(audio, 300);
        assertEquals("Stopped", audio.getCurStatus());
        assertTrue(audio.getPlayingUri().endsWith("b song.mp3"));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    @Config(shadows = {MediaFiles.Extractor.class, MediaFiles.Codec.class, MediaFiles.Speaker.class})
    public void backFromTheMusicPlayerTheSongsAreSeenAgainAndATapPlaysOne() throws Exception {
        // Each entry is "title|album". Splitting on the escaped pipe gives the file name and the
        // start of the metadata. a and b share an album and c is alone, so the tile lists two
        // albums.
        for (String name : new String[] {"a song|Blue", "b song|Blue", "c song|Red"}) {
            File song = new File(root, "Music/" + name.split("\\|")[0] + ".mp3");
            media.add(song, 2, "audio/mpeg", name.split("\\|")[1] + "|Ann", 100);
            MediaFormat mp3 = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2);
            mp3.setLong(MediaFormat.KEY_DURATION, 4000000);
            MediaFiles.add(song, mp3);
        }
        page = Page.start(null);
        AudioPlayer audio = page.js("HUFPALAUDIOPLAYER");
        View browser = ((BasePageController) page.js("HUFMUSICBROWSERCONTROLLER")).getRootView();
        // The player's Back: the album's songs are seen again (the browser's empty cover lifted).
        tap(open(R.id.imageMusic, 2), 0);
        tap(list(2), 0);
        awaitPlaying(audio, "a song.mp3", 50);
        ((BasePageController) page.js("HUFMUSICPLAYERCONTROLLER")).getRootView().findViewById(R.id.TopBackButton).performClick();
        page.scripts();
        AbsListView songs = list(2);
        assertFalse(browser.findViewById(R.id.browserTextViewRoot).isShown());
        // Screen.tap acts on the visible child view, unlike tap, which builds a fresh row.
        Screen.tap(songs.getChildAt(1));
        page.scripts();
        awaitPlaying(audio, "b song.mp3", 50);
        // the back key, to the album and from a song of the Songs tab
        page.activity.onBackPressed();
        page.scripts();
        // The Songs tab lists all three songs across both albums.
        songs = open(R.id.btn_songs, 3);
        tap(songs, 2);
        awaitPlaying(audio, "c song.mp3", 50);
        page.activity.onBackPressed();
        page.scripts();
        songs = list(3);
        assertFalse(browser.findViewById(R.id.browserTextViewRoot).isShown());
        Screen.tap(songs.getChildAt(0));
        page.scripts();
        awaitPlaying(audio, "a song.mp3", 50);
    }

    @Test
    @Config(shadows = {MediaFiles.Extractor.class, MediaFiles.Codec.class, MediaFiles.Speaker.class})
    public void aSongThatCannotPlayIsToldAndTheNextOnePlays() throws Exception {
        File bad = new File(root, "Music/a song.mp3"), good = new File(root, "Music/b song.mp3");
        media.add(bad, 2, "audio/mpeg", "Blue|Ann", 100);
        media.add(good, 2, "audio/mpeg", "Blue|Ann", 100);
        // The bad song is registered without a format. The test expects the "Playback fail" toast
        // and the 1.5 s good song to play next.
        MediaFiles.add(bad);
        MediaFormat mp3 = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2);
        mp3.setLong(MediaFormat.KEY_DURATION, 1500000);
        MediaFiles.add(good, mp3);
        page = Page.start(null);
        tap(open(R.id.imageMusic, 1), 0);
        tap(list(2), 0);
        AudioPlayer audio = page.js("HUFPALAUDIOPLAYER");
        awaitPlaying(audio, "b song.mp3", 50);
        assertEquals("Playback fail", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyLibraryShowsItsEmptyText() throws Exception {
        page = Page.start(null);
        page.activity.findViewById(R.id.imageMusic).performClick();
        // Waits until the page has called _onBrowse once before reading the empty text.
        Scripts.await(page, "huf.MusicBrowserController._onBrowse", 1);
        page.scripts();
        View browser = ((com.torletro.layout.MusicBrowserController) page.js("HUFMUSICBROWSERCONTROLLER")).getRootView();
        TextView empty = browser.findViewById(R.id.browserTextView);
        assertEquals(page.activity.getString(R.string.There_are_no_media_items), empty.getText().toString());
        assertTrue(empty.isShown());
    }

    @Test
    public void theMediaServerSettingsStopAndStartTheServer() throws Exception {
        page = Page.start(null);
        // Loopback.await waits for a script containing the text; the form with a mark at 926 only
        // counts scripts after that index, so the first start does not satisfy it.
        Loopback.await(page, "\"DMS Start\"");
        com.torletro.dms.server.NativeBridge dms = page.js("HufUPnPDMSPlugin");
        assertEquals("Started", dms.callNativeUPnPMethod("getDMSStatus", "[]"));
        page.activity.findViewById(R.id.imageButtonAbout).performClick();
        page.scripts();
        page.activity.findViewById(R.id.AboutPageDMSSettingButton).performClick();
        page.scripts();
        assertEquals("\"DMSSetting\"", current());

        // The enable switch toggles the server: the first click stops it and the second starts it
        // again.
        page.activity.findViewById(R.id.DMSSettingEnable).performClick();
        Loopback.await(page, "\"DMS Stop\"");
        assertEquals("Stopped", dms.callNativeUPnPMethod("getDMSStatus", "[]"));
        int mark = page.scripts().size();
        page.activity.findViewById(R.id.DMSSettingEnable).performClick();
        String start = Loopback.await(page, "\"DMS Start\"", mark);
        assertTrue(start, start.contains("127.0.0.1"));
        assertEquals("Started", dms.callNativeUPnPMethod("getDMSStatus", "[]"));
    }
}
