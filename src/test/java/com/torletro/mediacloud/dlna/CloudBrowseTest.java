/*
 * Tests browsing the cloud account through HUFPALCLOUDDEVICEBROWSE and through the music and photo
 * browsers. A stub cloud server is started before each test and stopped after it. A test puts
 * files, thumbnails and playlists on that server, signs in, and then calls browse or taps the
 * native browser views. Answers arrive asynchronously as page scripts named after the callback a
 * test passed, or as views the browsers fill in, so every check first polls with
 * CloudHost.waitFor. The tests cover what is synced (only /PDVD/), folder, album and playlist
 * listings, playing a cloud song, and the photo folder's Date and All tabs.
 */
package com.torletro.mediacloud.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.mediacloud.CloudHost;
import com.torletro.mediacloud.CloudManager;
import com.torletro.stubserver.CloudServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 34: sync from the cloud server, then HUFPALCLOUDDEVICEBROWSE browse/getPlaylistsContent. */
@RunWith(AppTestRunner.class)
public class CloudBrowseTest {
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server each test, so files put by one test never appear in another.
        server = CloudHost.startServer();
    }

    @After
    public void tearDown() {
        CloudHost.stop(server);
    }

    /**
     * Song metadata as the server stores it: the name is the title plus ".mp3", the album artist
     * equals the artist, and the duration is 180.
     */
    static JSONObject song(String title, String artist, String album) throws Exception {
        return new JSONObject().put("title", title).put("name", title + ".mp3").put("artist", artist)
                .put("albumTitle", album).put("albumArtist", artist).put("duration", 180);
    }

    @Test
    public void aBrowseThatCannotReachTheCloudIsStillAnswered() throws Exception {
        final Page page = Page.start(null);   // no one signed in
        CloudBrowsePlugin browse = page.js("HUFPALCLOUDDEVICEBROWSE");
        browse.browse("id_cloud_music_media_all", "0", "30", "t1", "onSongs", "BrowseDirectChildren", "");
        // The browse answers asynchronously under the callback name given, so the test polls for
        // that script rather than reading it at once.
        CloudHost.waitFor("answer", () -> page.script("onSongs") != null);
        // Without a signed-in account the browse still calls back, carrying BROWSE_FAILED.
        assertTrue(page.script("onSongs"), page.script("onSongs").contains("BROWSE_FAILED"));
    }

    @Test
    public void syncedCloudMusicFoldersAndPlaylistsAreBrowsedByThePage() throws Exception {
        server.putFile(CloudHost.EMAIL, "/PDVD/Music/Alpha.mp3", "Music", "audio/mpeg", song("Alpha", "Ann", "First"), new byte[10]);
        // Only Beta gets a thumbnail path. Its thumbnail file is listed with no data, so the
        // playlist holding Beta has a cover that cannot be fetched.
        server.putFile(CloudHost.EMAIL, "/PDVD/Music/Beta.mp3", "Music", "audio/mpeg", song("Beta", "Bob", "Second")
                .put("thumbPath", "/PDVD/.thumb/Music/Beta.mp3.jpg"), new byte[10]);
        // the cover of the playlist below cannot be fetched: its thumbnail is listed but holds no data
        server.putFile(CloudHost.EMAIL, "/PDVD/.thumb/Music/Beta.mp3.jpg", "Photo", "image/jpeg",
                new JSONObject().put("refPath", "/PDVD/Music/Beta.mp3"), null);
        server.putFile(CloudHost.EMAIL, "/PDVD/Video/Holiday/Trip.mp4", "Video", "video/mp4",
                new JSONObject().put("title", "Trip").put("name", "Trip.mp4"), new byte[10]);
        // Lies outside /PDVD/, so it must not show up in any listing.
        server.putFile(CloudHost.EMAIL, "/Other/Skip.mp3", "Music", "audio/mpeg", song("Skip", "X", "Y"), new byte[10]);
        // Playlist folder whose media list holds Beta alone; getPlaylistsContent must return only
        // Beta.
        server.putFile(CloudHost.EMAIL, "/PDVD/.playlist/Mix/", "Playlist", null, new JSONObject()
                .put("name", "Mix").put("playlistType", "music")
                .put("mediaList", new JSONArray().put("/PDVD/Music/Beta.mp3")), null);

        CloudHost.wifi();
        final Page page = Page.start(null);
        CloudManager cloud = CloudHost.signIn(page.activity, server);
        CloudBrowsePlugin browse = page.js("HUFPALCLOUDDEVICEBROWSE");

        browse.browse("id_cloud_music_media_all", "0", "30", "t1", "onSongs", "BrowseDirectChildren", "");
        CloudHost.waitFor("songs", () -> page.script("onSongs") != null);
        String songs = page.script("onSongs");
        assertTrue(songs, songs.contains("Alpha") && songs.contains("Beta"));
        assertFalse(songs, songs.contains("Skip"));   // only /PDVD/ is synced

        browse.browse("/PDVD/Video/", "0", "30", "t2", "onVideoFolders", "BrowseDirectChildren", "");
        CloudHost.waitFor("video folders", () -> page.script("onVideoFolders") != null);
        assertTrue(page.script("onVideoFolders"), page.script("onVideoFolders").contains("Holiday"));
        browse.browse("/PDVD/Video/Holiday/", "0", "30", "t3", "onVideos", "BrowseDirectChildren", "");
        CloudHost.waitFor("videos", () -> page.script("onVideos") != null);
        assertTrue(page.script("onVideos"), page.script("onVideos").contains("Trip"));

        browse.browse("id_cloud_music_media_album", "0", "30", "t4", "onAlbums", "BrowseDirectChildren", "");
        CloudHost.waitFor("albums", () -> page.script("onAlbums") != null);
        // The answer is JSON inside a script string with escaped quotes; dropping the backslashes
        // lets the plain "childCount":1 be matched.
        String albums = page.script("onAlbums").replace("\\", "");
        // Alpha and Beta are on different albums, First and Second, so every album must count one
        // song and none zero.
        assertTrue(albums, albums.contains("\"childCount\":1") && !albums.contains("\"childCount\":0"));

        CloudHost.awaitDownloadService();
        browse.browse("id_cloud_playlists_music", "0", "30", "t5", "onPlaylists", "BrowseDirectChildren", "");
        CloudHost.waitFor("playlists", () -> page.script("onPlaylists") != null);
        // Mix must still be listed even though its cover thumbnail holds no data.
        assertTrue(page.script("onPlaylists"), page.script("onPlaylists").contains("Mix"));

        // Playlists are asked for by their folder paths, passed as a JSON array string.
        browse.getPlaylistsContent("[\"/PDVD/.playlist/Mix/\"]", "onMix");
        CloudHost.waitFor("playlist", () -> page.script("onMix") != null);
        String mix = page.script("onMix");
        assertTrue(mix, mix.contains("Beta") && !mix.contains("Alpha"));
        // Signs the cloud manager out of its resources before the server is stopped in tearDown.
        cloud.release();
    }

    @Test
    public void drawersCloudListsTheCloudSongsInTheMusicBrowserAndPlaysOne() throws Exception {
        server.putFile(CloudHost.EMAIL, "/PDVD/Music/Alpha.mp3", "Music", "audio/mpeg", song("Alpha", "Ann", "First"), new byte[10]);
        server.putFile(CloudHost.EMAIL, "/PDVD/Music/Beta.mp3", "Music", "audio/mpeg", song("Beta", "Bob", "Second"), new byte[10]);
        server.putFile(CloudHost.EMAIL, "/PDVD/.playlist/Mix/", "Playlist", null, new JSONObject().put("name", "Mix")
                .put("playlistType", "music").put("mediaList", new JSONArray().put("/PDVD/Music/Beta.mp3")), null);
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Page page = Page.start(null);
        CloudManager cloud = CloudHost.signIn(page.activity, server);
        android.view.ViewGroup list = com.torletro.spark.browse2.DeleteAndShareTest.browser(page, "MusicBrowser",
                com.torletro.powerdvd.PMA140804_01.R.id.music_listView, 0);

        // The drawer's Cloud, then the bar's cloud songs tab: the cloud's songs are listed.
        drawersCloud(page.js("HUFMUSICBROWSERCONTROLLER"));
        // The cloud tabs are ready only once the page has selected the cloudAlbum view and the
        // cloud songs button is on screen.
        CloudHost.waitFor("cloud tabs", () -> page.ran("huf.MusicBrowserController.viewBySelected(\"cloudAlbum\"") != null
                && page.activity.findViewById(com.torletro.powerdvd.PMA140804_01.R.id.btn_cloud_songs) != null);
        com.torletro.spark.browse2.DeleteAndShareTest.tap(page, com.torletro.powerdvd.PMA140804_01.R.id.btn_cloud_songs);
        // One-element array so the lambdas below can store the list they find. A lambda can only
        // read effectively final locals.
        android.view.ViewGroup[] shown = new android.view.ViewGroup[1];
        // The list view is looked up again on every poll, since it may be replaced. It is ready
        // when its titles, in the form the helper joins them, read "Alpha Beta ".
        CloudHost.waitFor("cloud songs", () -> (shown[0] = page.activity.findViewById(com.torletro.powerdvd.PMA140804_01.R.id.music_listView)) != null
                && com.torletro.spark.browse2.DeleteAndShareTest.titles(shown[0]).equals("Alpha Beta "));

        // A cloud song plays from the cloud (the host's part: what Android's player finds there).
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(180000, 10));
        shown[0].getChildAt(0).performClick();
        com.torletro.launch.ScriptWebView.settle();
        com.torletro.player.AudioPlayer audio = page.js("HUFPALAUDIOPLAYER");
        // Waits for both the Alpha URI and the Playing status, since either can change first.
        CloudHost.waitFor("playing", () -> String.valueOf(audio.getPlayingUri()).contains("Alpha") && "Playing".equals(audio.getCurStatus()));
        assertTrue(audio.getPlayingUri(), audio.getPlayingUri().contains("Alpha"));
        assertEquals("Playing", audio.getCurStatus());

        // Back to the list; the bar's cloud playlists tab: a playlist opens, lists its song, which plays.
        page.activity.onBackPressed();
        com.torletro.launch.ScriptWebView.settle();
        com.torletro.spark.browse2.DeleteAndShareTest.tap(page, com.torletro.powerdvd.PMA140804_01.R.id.btn_cloud_playlists);
        // The list is looked up afresh after going back, and the wait ends once it shows the
        // single playlist Mix.
        CloudHost.waitFor("cloud playlists", () -> com.torletro.spark.browse2.DeleteAndShareTest.titles(shown[0] =
                page.activity.findViewById(com.torletro.powerdvd.PMA140804_01.R.id.music_listView)).equals("Mix "));
        shown[0].getChildAt(0).performClick();
        com.torletro.launch.ScriptWebView.settle();
        // Opening Mix lists only Beta, the one song in its media list.
        CloudHost.waitFor("playlist's songs", () -> com.torletro.spark.browse2.DeleteAndShareTest.titles(shown[0]).equals("Beta "));
        shown[0].getChildAt(0).performClick();
        com.torletro.launch.ScriptWebView.settle();
        CloudHost.waitFor("playing", () -> String.valueOf(audio.getPlayingUri()).contains("Beta") && "Playing".equals(audio.getCurStatus()));
        cloud.release();
    }

    /** Opens the browser's drawer and taps its Cloud row. */
    static void drawersCloud(com.torletro.layout.BasePageController browser) {
        // Opens the drawer, then reaches its ListView through the browser's topBar field and that
        // bar's drawerWindow popup.
        browser.getRootView().findViewById(com.torletro.powerdvd.PMA140804_01.R.id.TopButtonMore).performClick();
        com.torletro.launch.ScriptWebView.settle();
        android.widget.ListView drawer = (android.widget.ListView) org.robolectric.util.ReflectionHelpers
                .<android.widget.PopupWindow>getField(org.robolectric.util.ReflectionHelpers.getField(browser, "topBar"),
                        "drawerWindow").getContentView();
        // Row 0's view is built directly from the adapter rather than found among laid-out
        // children, then its Cloud button is clicked.
        drawer.getAdapter().getView(0, null, drawer).findViewById(com.torletro.powerdvd.PMA140804_01.R.id.BtnCLCloud).performClick();
    }

    /** Waits until the photo grid shows that many items, then taps item i (-1: none). */
    private static void grid(Page page, int count, int i) throws Exception {
        // The grid view is read through the controller's nativeGridView field; the one-element
        // array lets the wait below read it.
        Object shown = org.robolectric.util.ReflectionHelpers.getField(page.js("HUFPHOTOBROWSERCONTROLLER"), "nativeGridView");
        android.widget.AbsListView[] grid = {org.robolectric.util.ReflectionHelpers.getField(shown, "gridView")};
        // Waits for exactly count items, so a grid still holding the previous listing does not
        // pass.
        CloudHost.waitFor(count + " items", () -> grid[0].getCount() == count);
        if (i >= 0) {
            // Item i's view is built from the adapter and clicked, then the page's scripts are let
            // run.
            grid[0].getAdapter().getView(i, null, grid[0]).performClick();
            com.torletro.launch.ScriptWebView.settle();
        }
    }

    @Test
    public void aCloudPhotoFoldersDateTabListsItsDaysAndItsAllTabItsPhotos() throws Exception {
        // p1 and p2 share one takenDate and p3 has a later one, which the Date tab should group as
        // two entries.
        for (int i = 1; i <= 3; i++) {
            server.putFile(CloudHost.EMAIL, "/PDVD/Photo/Holiday/p" + i + ".jpg", "Photo", "image/jpeg", new JSONObject()
                    .put("title", "p" + i).put("name", "p" + i + ".jpg").put("takenDate", i < 3 ? 100000 : 300000), new byte[10]);
        }
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Page page = Page.start(null);
        CloudManager cloud = CloudHost.signIn(page.activity, server);
        com.torletro.spark.browse2.DeleteAndShareTest.browser(page, "PhotoBrowser", com.torletro.powerdvd.PMA140804_01.R.id.browserGridView, 0);

        // The drawer's Cloud lists the cloud's photo folder; in it the bar's Date lists its two days, the latest first.
        drawersCloud(page.js("HUFPHOTOBROWSERCONTROLLER"));
        // One folder (Holiday) is listed; tapping it must show its three photos.
        grid(page, 1, 0);
        grid(page, 3, -1);
        com.torletro.spark.browse2.DeleteAndShareTest.tap(page, com.torletro.powerdvd.PMA140804_01.R.id.btn_cloud_group_date);
        // The Date tab shows two days. Tapping the first, the latest, must list only p3.
        grid(page, 2, 0);
        grid(page, 1, -1);
        assertEquals("\"p3\"", page.eval("huf.PhotoBrowserController.items[0].title"));
        com.torletro.spark.browse2.DeleteAndShareTest.tap(page, com.torletro.powerdvd.PMA140804_01.R.id.btn_cloud_group_all);
        // The All tab lists all three photos again.
        grid(page, 3, -1);
        cloud.release();
    }
}
