/*
 * Tests DownloadManager saving cloud items into the public Music directory from a stub
 * CloudServer, which is started before each test and stopped after it. Each test first stores
 * files on the server, then turns on wifi, starts the page, signs in and waits for the download
 * service before using the manager. Pausing MANUAL mode holds a queued download until
 * resumeDownloads. The files are found by their metadata name and checked once their full length
 * has arrived.
 */
package com.torletro.spark.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.os.Environment;

import com.torletro.callback.Callback;
import com.torletro.data.MediaItem;
import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.mediacloud.CloudHost;
import com.torletro.mediacloud.CloudManager;
import com.torletro.stubserver.CloudServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 36: "save to" of a cloud item (DownloadManager), held while downloads are paused, done on resume. */
@RunWith(AppTestRunner.class)
public class DownloadTest {
    /**
     * Created fresh in setUp for each test and stopped in tearDown.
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
    public void pausedDownloadWaitsAndResumedDownloadSavesTheCloudFile() throws Exception {
        final byte[] song = new byte[4000];
        Arrays.fill(song, (byte) 5);
        // The stored path has "Gamma Ray.mp3", but the metadata name is "Gamma.mp3", which is the
        // name searched for on disk. thumbPath points to the thumbnail entry stored next.
        server.putFile(CloudHost.EMAIL, "/PDVD/Music/Gamma Ray.mp3", "Music", "audio/mpeg", new JSONObject()
                .put("title", "Gamma").put("name", "Gamma.mp3").put("albumTitle", "Road").put("artist", "Gus").put("thumbPath", "/PDVD/.thumb/Music/Gamma Ray.mp3.jpg"), song);
        // The thumbnail entry points back to the song through refPath.
        server.putFile(CloudHost.EMAIL, "/PDVD/.thumb/Music/Gamma Ray.mp3.jpg", "Photo", "image/jpeg",
                new JSONObject().put("refPath", "/PDVD/Music/Gamma Ray.mp3"), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        CloudHost.wifi();
        Page page = Page.start(null);
        CloudManager cloud = CloudHost.signIn(page.activity, server);
        DownloadManager downloads = DownloadManager.getInstance();
        CloudHost.awaitDownloadService();

        // The pause comes before the enqueue, so the new download is held from the start.
        downloads.pauseDownloads(DownloadTask.DownloadMode.MANUAL);
        MediaItem item = new MediaItem();
        item.filePath = "http-cld:///PDVD/Music/Gamma Ray.mp3";   // a blank in the name
        final boolean[] queued = new boolean[1];
        // The callback only marks the item as queued, not saved.
        downloads.downloadMediaFiles(Collections.singletonList(item), DownloadTask.DownloadMode.MANUAL, new Callback<Void, Void>() {
            @Override
            public void onComplete(Void result) {
                queued[0] = true;
            }
        });
        CloudHost.waitFor("queued", () -> queued[0]);
        final File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        Thread.sleep(300);   // a running download of 4 kB from loopback would be done by now
        File early = CloudHost.find(music, "Gamma.mp3");
        // If a file is found this early, the message shows its path and length.
        assertNull(early == null ? null : early + " " + early.length(), early);

        downloads.resumeDownloads(DownloadTask.DownloadMode.MANUAL);
        // The wait covers the full length, because a file being written exists before it is
        // complete.
        CloudHost.waitFor("saved", () -> CloudHost.find(music, "Gamma.mp3") != null && CloudHost.find(music, "Gamma.mp3").length() == song.length);
        assertArrayEquals(song, Files.readAllBytes(CloudHost.find(music, "Gamma.mp3").toPath()));
        downloads.release();
        cloud.release();
    }

    @Test
    public void aSongWithNoAlbumArtIsSaved() throws Exception {
        final byte[] song = new byte[3000];
        Arrays.fill(song, (byte) 7);
        // No thumbPath is given, so this song has no album art entry.
        server.putFile(CloudHost.EMAIL, "/PDVD/Music/Delta.mp3", "Music", "audio/mpeg",
                new JSONObject().put("title", "Delta").put("name", "Delta.mp3").put("albumTitle", "Dune").put("artist", "Dee"), song);
        CloudHost.wifi();
        Page page = Page.start(null);
        CloudManager cloud = CloudHost.signIn(page.activity, server);
        DownloadManager downloads = DownloadManager.getInstance();
        CloudHost.awaitDownloadService();

        MediaItem item = new MediaItem();
        item.filePath = "http-cld:///PDVD/Music/Delta.mp3";
        // The callback overrides nothing, so completion is found on disk only.
        downloads.downloadMediaFiles(Collections.singletonList(item), DownloadTask.DownloadMode.MANUAL, new Callback<Void, Void>() {
        });
        final File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        CloudHost.waitFor("saved", () -> CloudHost.find(music, "Delta.mp3") != null && CloudHost.find(music, "Delta.mp3").length() == song.length);
        downloads.release();
        cloud.release();
    }

    @Test
    public void cancellingTheLastManualDownloadEndsTheBatch() throws Exception {
        CloudHost.wifi();
        Page page = Page.start(null);
        DownloadManager downloads = DownloadManager.getInstance();
        CloudHost.awaitDownloadService();
        final List<DownloadManager.DownloadEvent> events = new CopyOnWriteArrayList<>();
        // Events may come from other threads and are read by the waitFor lambda, hence the
        // copy-on-write list.
        downloads.addObserver((o, arg) -> events.add((DownloadManager.DownloadEvent) arg));

        downloads.pauseDownloads(DownloadTask.DownloadMode.MANUAL);
        // The url is never fetched, because the queue is paused and the entry cancelled before the
        // resume.
        String url = "http://127.0.0.1:9/never.mp3";
        downloads.enqueueFile(url, new File(page.activity.getCacheDir(), "never.mp3"),
                DownloadTypes.DownloadType.MUSIC, DownloadTask.DownloadMode.MANUAL, null);
        downloads.cancelDownloads(url);
        // Cancelling the only MANUAL download must end with an event whose finished flag is set.
        CloudHost.waitFor("final report", () -> !events.isEmpty() && events.get(events.size() - 1).finished);
        downloads.resumeDownloads(DownloadTask.DownloadMode.MANUAL);
        downloads.release();
    }
}
