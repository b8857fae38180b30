/*
 * Runs one flow end to end against the local cloud server. It seeds two songs, a thumbnail for one
 * of them and a playlist, then signs in. It deletes one song through CloudManager.deleteFiles and
 * checks that the server and the page's browse listing both lose it. Finally it downloads the
 * playlist and compares the downloaded bytes. setUp and tearDown go through CloudHost, so the test
 * starts with a fresh server and no singletons left from earlier tests.
 */
package com.torletro.mediacloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.torletro.callback.ResultCallback;
import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.mediacloud.dlna.CloudBrowsePlugin;
import com.torletro.stubserver.CloudServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 37: delete cloud files (DeleteClickListener's call); download a cloud playlist's files. */
@RunWith(AppTestRunner.class)
public class DeleteAndPlaylistTest {
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        server = CloudHost.startServer();
    }

    @After
    public void tearDown() {
        CloudHost.stop(server);
    }

    @Test
    public void deletedFilesLeaveCloudAndLibraryAndPlaylistFilesAreDownloaded() throws Exception {
        // Beta gets 3000 bytes of value 7, so its downloaded copy can be checked by size and
        // content, unlike the 10 zero bytes of Alpha.
        byte[] beta = new byte[3000];
        Arrays.fill(beta, (byte) 7);
        server.putFile(CloudHost.EMAIL, "/PDVD/Music/Alpha.mp3", "Music", "audio/mpeg",
                new JSONObject().put("title", "Alpha").put("name", "Alpha.mp3"), new byte[10]);
        server.putFile(CloudHost.EMAIL, "/PDVD/Music/Beta.mp3", "Music", "audio/mpeg",
                new JSONObject().put("title", "Beta").put("name", "Beta.mp3")
                        .put("thumbPath", "/PDVD/.thumb/Music/Beta.mp3.jpg"), beta);
        // The thumbnail is linked both ways: Beta's thumbPath names it, and its refPath names
        // Beta.
        server.putFile(CloudHost.EMAIL, "/PDVD/.thumb/Music/Beta.mp3.jpg", "Photo", "image/jpeg",
                new JSONObject().put("refPath", "/PDVD/Music/Beta.mp3"), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        // The playlist is a folder path with no content type and no data; its mediaList names only
        // Beta.
        server.putFile(CloudHost.EMAIL, "/PDVD/.playlist/Mix/", "Playlist", null, new JSONObject()
                .put("name", "Mix").put("playlistType", "music")
                .put("mediaList", new JSONArray().put("/PDVD/Music/Beta.mp3")), null);
        // Wi-Fi is set before the page starts and signs in.
        CloudHost.wifi();
        final Page page = Page.start(null);
        CloudManager cloud = CloudHost.signIn(page.activity, server);

        final Object[] deleted = new Object[1];
        // deleted holds "ok" or the error text, so a failure shows up in the assertEquals message.
        cloud.deleteFiles(new ResultCallback<Object, Object, Object>() {
            @Override
            public void onComplete(Object result) {
                deleted[0] = "ok";
            }

            @Override
            public void onError(Object error) {
                deleted[0] = "error " + error;
            }
        }, Arrays.asList("/PDVD/Music/Alpha.mp3"));
        CloudHost.waitFor("deleted", () -> deleted[0] != null);
        assertEquals("ok", deleted[0]);
        // The server side must have removed Alpha.
        assertFalse(server.exists(CloudHost.EMAIL, "/PDVD/Music/Alpha.mp3"));
        CloudBrowsePlugin browse = page.js("HUFPALCLOUDDEVICEBROWSE");
        // The reply goes to the page's script under the name onSongs, which page.script reads back
        // once it arrives.
        browse.browse("id_cloud_music_media_all", "0", "30", "t", "onSongs", "BrowseDirectChildren", "");
        CloudHost.waitFor("songs", () -> page.script("onSongs") != null);
        // Alpha must be gone from the app's own listing too, not only from the server.
        assertTrue(page.script("onSongs"), page.script("onSongs").contains("Beta") && !page.script("onSongs").contains("Alpha"));

        // DownloadManager drops downloads until its service is bound, so the test waits for it
        // before starting the playlist download.
        CloudHost.awaitDownloadService();
        cloud.downloadPlaylist("/PDVD/.playlist/Mix/");
        final File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // The wait needs both the file and its full 3000-byte length, because the file can exist
        // while it is still being written.
        CloudHost.waitFor("playlist file", () -> CloudHost.find(music, "Beta.mp3") != null && CloudHost.find(music, "Beta.mp3").length() == beta.length);
        assertArrayEquals(beta, Files.readAllBytes(CloudHost.find(music, "Beta.mp3").toPath()));
        // This release pairs with the getInstance call inside CloudHost.signIn.
        cloud.release();
    }
}
