/*
 * Checks that a cloud song named in a precache list ends up as a local cache file holding exactly
 * the bytes the stub cloud server stores. setUp starts a fresh server and tearDown stops it. The
 * test stores a song and its thumbnail on the server, switches to wifi and signs the page in. It
 * then hands the song's path to the page's cache manager and polls getUrl with the server-assigned
 * revision until the whole file is there.
 */
package com.torletro.cache;

import static org.junit.Assert.assertArrayEquals;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.mediacloud.CloudHost;
import com.torletro.mediacloud.CloudManager;
import com.torletro.stubserver.CloudServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 38: cloud media for playing: a precached cloud item becomes a local cache file, found by path and revision. */
@RunWith(AppTestRunner.class)
public class CloudPlayTest {
    /**
     * Created before each test and stopped after it, so files stored on it never carry over to
     * another test.
     */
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
    public void precachedCloudMusicIsServedFromItsCacheFile() throws Exception {
        byte[] song = new byte[5000];
        Arrays.fill(song, (byte) 3);
        // getUrl is keyed by path plus revision, so every lookup below must use the revision the
        // server assigned here, turned from an int into the string getUrl takes.
        final String revision = String.valueOf(server.putFile(CloudHost.EMAIL, "/PDVD/Music/Beta.mp3", "Music", "audio/mpeg",
                new JSONObject().put("title", "Beta").put("name", "Beta.mp3").put("thumbPath", "/PDVD/.thumb/Music/Beta.mp3.jpg"),
                song).getInt("revision"));
        // The thumbnail's refPath points back at the song, matching the thumbPath stored with the
        // song.
        server.putFile(CloudHost.EMAIL, "/PDVD/.thumb/Music/Beta.mp3.jpg", "Photo", "image/jpeg",
                new JSONObject().put("refPath", "/PDVD/Music/Beta.mp3"), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        CloudHost.wifi();
        Page page = Page.start(null);
        CloudManager cloud = CloudHost.signIn(page.activity, server);

        final CacheManager precache = page.js("HUFPALPRECACHEMANAGER");
        precache.setPrecacheMusicItems(new String[] {"/PDVD/Music/Beta.mp3"});
        // A non-null URL only shows that the file exists, so the wait also requires all 5000 bytes
        // to be present before the contents are compared.
        CloudHost.waitFor("cached", () -> precache.getUrl("/PDVD/Music/Beta.mp3", revision) != null
                && new File(precache.getUrl("/PDVD/Music/Beta.mp3", revision)).length() == song.length);
        assertArrayEquals(song, Files.readAllBytes(new File(precache.getUrl("/PDVD/Music/Beta.mp3", revision)).toPath()));
        // Releases the CloudManager that signIn returned.
        cloud.release();
    }
}
