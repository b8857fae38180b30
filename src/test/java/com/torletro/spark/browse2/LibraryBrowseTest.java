/*
 * Tests library browsing over a provider of real files, and checks every result through the browse
 * helper. The helper sends a request with ticket "t" plus the request count, and waits for the
 * shared callback CB to have fired once more. It then checks the ticket and each id's prefix, and
 * flattens the reply to "errCode total: title ...". Requests must run one at a time, because the
 * counter ties each ticket to one callback result. Folder tests switch the prefix check off before
 * browsing, and the date test swaps the default time zone for its duration.
 */
package com.torletro.spark.browse2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.List;
import java.util.TimeZone;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.MediaProvider;
import com.torletro.launch.Page;
import com.torletro.launch.Scripts;
import com.torletro.util.MediaStoreUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 16: the page browses the local library through HUFPALLOCALDEVICEBROWSE (music by all, album,
 * artist and folder; videos; photos; paging; search filter; thumbnails; cancel), over a media
 * provider holding real files.
 */
@RunWith(AppTestRunner.class)
public class LibraryBrowseTest {
    /**
     * One callback name serves every browse, so its results pile up in order and are told apart by
     * count.
     */
    private static final String CB = "huf.MusicBrowserController._onBrowse";
    private Page page;
    /**
     * Counts the browse requests sent so far. It names the next ticket and the number of callback
     * results to wait for.
     */
    private int calls;
    /** Folder entries carry the folder's own media id, not one under the browsed path. */
    private boolean prefixedIds = true;

    /** Android ends the activity, which releases the page's interfaces. */
    @After
    public void finish() {
        if (page != null) {
            page.controller.pause().stop().destroy();
        }
    }

    /** Browses path as the page does; returns "errCode total: title ..." of the callback. */
    private String browse(String path, String start, String count, String filter) throws Exception {
        MediaBrowser browser = page.js("HUFPALLOCALDEVICEBROWSE");
        browser.browse(path, start, count, "t" + calls, CB, "0", "0", filter);
        // After the increment this asks for calls results and reads the last. For example, the
        // third browse sends t2, waits for 3 results and reads index 2.
        JSONObject result = Scripts.await(page, CB, ++calls).get(calls - 1);
        assertEquals("t" + (calls - 1), result.getString("ticket"));
        // totalMatches is the full count, not the page size. At start 1 and count 1 the reply
        // still reads "BROWSE_OK 3: b song".
        StringBuilder text = new StringBuilder(result.getString("errCode") + " " + result.getString("totalMatches") + ":");
        JSONArray items = result.getJSONArray("result");
        for (int i = 0; i < items.length(); i++) {
            JSONObject entry = items.getJSONObject(i);
            // Each id must extend the browsed path with "_", unless prefixedIds has been cleared.
            assertTrue(!prefixedIds || entry.getJSONObject("attributes").getString("id").startsWith(path + "_"));
            text.append(' ').append(entry.getJSONObject("metadata").getString("title"));
        }
        return text.toString();
    }

    @Test
    public void pageBrowsesMusicVideosAndPhotosWithPagingSearchThumbnailsAndCancel() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaProvider media = MediaProvider.register();
        File root = Environment.getExternalStorageDirectory();
        media.add(new File(root, "Music/Rock/b song.mp3"), 2, "audio/mpeg", "Blue|Ann", 100);
        media.add(new File(root, "Music/Rock/a song.mp3"), 2, "audio/mpeg", "Blue|Ann", 101);
        media.add(new File(root, "Music/Jazz/c tune.mp3"), 2, "audio/mpeg", "Green|Bob", 102);
        media.add(new File(root, "Movies/Trip/v1.mp4"), 3, "video/mp4", null, 103);
        long p1 = media.add(new File(root, "DCIM/Camera/p1.jpg"), 1, "image/jpeg", null, 104);
        media.add(new File(root, "DCIM/Camera/p2.jpg"), 1, "image/jpeg", null, 105);
        page = Page.start(null);

        String music = "id_medialibrary_music_localmedia_";
        // Titles come back in title order, not the order they were added.
        assertEquals("BROWSE_OK 3: a song b song c tune", browse(music + "all", "0", "10", ""));
        assertEquals("BROWSE_OK 3: b song", browse(music + "all", "1", "1", ""));
        assertEquals("BROWSE_OK 1: c tune",
                browse(music + "all", "0", "10", "{\"searchType\":\"Title\",\"searchValue\":\"tun\"}"));
        assertEquals("BROWSE_OK 2: Blue Green", browse(music + "album", "0", "10", ""));
        long blue = media.idOf("album", "Blue");
        assertEquals("BROWSE_OK 2: a song b song", browse(music + "album_" + blue, "0", "10", ""));
        assertEquals("BROWSE_OK 2: Ann Bob", browse(music + "artist", "0", "10", ""));
        // Only the status is checked, because the folder listing may hold more than the added
        // folders.
        assertTrue(browse("id_medialibrary_music_browsebyfolder", "0", "10", "").startsWith("BROWSE_OK"));
        assertEquals("BROWSE_OK 1: v1.mp4", browse("id_medialibrary_video_all", "0", "10", ""));
        assertEquals("BROWSE_OK 1: Trip", browse("id_medialibrary_video_localmedia", "0", "10", ""));
        assertEquals("BROWSE_OK 2: p1 p2", browse("id_medialibrary_image_all", "0", "10", ""));
        assertEquals("BROWSE_OK 1: Camera", browse("id_medialibrary_image_localmedia", "0", "10", ""));
        // An unknown path is not an error: it gives BROWSE_OK with zero items.
        assertEquals("BROWSE_OK 0:", browse("id_medialibrary_nothing", "0", "10", ""));

        // thumbnails come back one batch per callback, written to the app's thumbnail cache
        MediaBrowser browser = page.js("HUFPALLOCALDEVICEBROWSE");
        browser.getThumbnails("[\"id_medialibrary_image_all_" + p1 + "\"]", "th", "huf.PhotoBrowserController._onBrowse", "1");
        JSONObject thumbs = Scripts.await(page, "huf.PhotoBrowserController._onBrowse", 1).get(0);
        assertEquals("th", thumbs.getString("ticket"));
        assertTrue(thumbs.getBoolean("bThumbnailUpdate"));
        String art = thumbs.getJSONArray("result").getJSONObject(0).getJSONObject("metadata").getString("albumArtURI");
        // The art path must contain image_thumbnails/ followed by p1 and "_", and be an existing
        // file. The path itself is the failure message.
        assertTrue(art, art.contains("image_thumbnails/" + p1 + "_") && new File(art).isFile());

        // a request that has already ended is reported as interrupted
        browser.cancelRequest("gone", "huf.PhotoBrowserController._onCancel");
        JSONObject cancel = Scripts.await(page, "huf.PhotoBrowserController._onCancel", 1).get(0);
        // "gone" was never issued as a ticket, yet it gets a callback with that ticket and
        // BROWSE_INTERRUPTED.
        assertEquals("BROWSE_INTERRUPTED gone", cancel.getString("errCode") + " " + cancel.getString("ticket"));
    }

    @Test
    public void photosAndMusicBrowseByFolderFromTheStorageRootDown() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaProvider media = MediaProvider.register();
        File root = Environment.getExternalStorageDirectory();
        media.add(new File(root, "DCIM/Camera/p1.jpg"), 1, "image/jpeg", null, 104);
        media.add(new File(root, "DCIM/Camera/p2.jpg"), 1, "image/jpeg", null, 105);
        media.add(new File(root, "Music/a song.mp3"), 2, "audio/mpeg", "Blue|Ann", 100);
        // The folder ids looked up next come from the provider after this call.
        media.addFolders();
        page = Page.start(null);
        long dcim = MediaStoreUtils.getMediaId2(page.activity.getContentResolver(), new File(root, "DCIM").getPath());
        long camera = MediaStoreUtils.getMediaId2(page.activity.getContentResolver(), new File(root, "DCIM/Camera").getPath());

        prefixedIds = false;
        String photos = "id_medialibrary_image_browsebyfolder";
        String top = browse(photos, "0", "10", "");
        // The top level has two entries. Only the first, "Internal storage", is checked.
        assertTrue(top, top.startsWith("BROWSE_OK 2: Internal storage"));
        // the storage root lists its folders (the app's own cache folder among them), each folder
        // its subfolders and then its photos
        String storage = browse(photos + "_65537", "0", "10", "");
        // Only the end is checked, because other folders such as the app's cache folder come
        // before DCIM and Music.
        assertTrue(storage, storage.endsWith(" DCIM Music"));
        assertEquals("BROWSE_OK 1: Camera", browse(photos + "_" + dcim, "0", "10", ""));
        assertEquals("BROWSE_OK 2: p1 p2", browse(photos + "_" + camera, "0", "10", ""));
        // Music folder browsing must give exactly the same top level and root listing as photos.
        assertEquals(top, browse("id_medialibrary_music_browsebyfolder", "0", "10", ""));
        assertEquals(storage, browse("id_medialibrary_music_browsebyfolder_65537", "0", "10", ""));
    }

    @Test
    public void searchMatchesEveryWordLiterally() throws Exception {
        MediaProvider media = MediaProvider.register();
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        // With LIKE wildcards, "100%" would also match "1000 hits" and "a_b" would also match
        // "axb", so each search below expecting one hit proves literal matching.
        for (String name : new String[] {"100% hits", "1000 hits", "a_b", "axb"}) {
            media.add(new File(music, name + ".mp3"), 2, "audio/mpeg", "Blue|Ann", 100);
        }
        page = Page.start(null);
        String all = "id_medialibrary_music_localmedia_all";

        // % and _ are searched as text, not as LIKE wildcards
        assertEquals("BROWSE_OK 1: 100% hits", browse(all, "0", "10", "{\"searchValue\":\"100%\"}"));
        assertEquals("BROWSE_OK 1: a_b", browse(all, "0", "10", "{\"searchValue\":\"a_b\"}"));
        // each word must appear, in any order
        assertEquals("BROWSE_OK 1: 1000 hits", browse(all, "0", "10", "{\"searchValue\":\"hits 1000\"}"));
        // One word that appears nowhere empties the result, even though "hits" alone would match
        // two songs.
        assertEquals("BROWSE_OK 0:", browse(all, "0", "10", "{\"searchValue\":\"hits zzz\"}"));
    }

    @Test
    public void thumbnailsComeOnceStorageIsMountedAfterTheStart() throws Exception {
        MediaProvider media = MediaProvider.register();
        long photo = media.add(new File(Environment.getExternalStorageDirectory(), "DCIM/p.jpg"), 1, "image/jpeg", null, 100);
        // Storage is removed after the file is added and before the start, so the page starts
        // without mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        page = Page.start(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        page.activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        // Idling the main looper runs the mount broadcast's receivers before the thumbnail request
        // below.
        ShadowLooper.idleMainLooper();

        MediaBrowser browser = page.js("HUFPALLOCALDEVICEBROWSE");
        browser.getThumbnails("[\"id_medialibrary_image_all_" + photo + "\"]", "th", "huf.onThumbs", "1");
        JSONObject thumbs = Scripts.await(page, "huf.onThumbs", 1).get(0);
        String art = thumbs.getJSONArray("result").getJSONObject(0).getJSONObject("metadata").getString("albumArtURI");
        assertTrue(art, new File(art).isFile());
    }

    @Test
    public void aMusicOrVideoFolderOpensBeforeTheStorageRootIsListed() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaProvider media = MediaProvider.register();
        File root = Environment.getExternalStorageDirectory();
        media.add(new File(root, "Music/a song.mp3"), 2, "audio/mpeg", "Blue|Ann", 100);
        media.add(new File(root, "Movies/v1.mp4"), 3, "video/mp4", null, 103);
        media.addFolders();
        page = Page.start(null);

        prefixedIds = false;
        String music = browse("id_medialibrary_music_browsebyfolder_65537", "0", "10", "");
        assertTrue(music, music.startsWith("BROWSE_OK") && music.endsWith(" Movies Music"));
        String video = browse("id_medialibrary_video_browsebyfolder_65537", "0", "10", "");
        assertTrue(video, video.startsWith("BROWSE_OK") && video.endsWith(" Movies Music"));
    }

    @Test
    public void videoDateBucketsAreNamedByTheirDayAndOpenToTheirVideos() throws Exception {
        // The old default is saved and restored in finally, because bucket names depend on the
        // default zone.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            MediaProvider media = MediaProvider.register();
            File trip = new File(Environment.getExternalStorageDirectory(), "Movies/Trip");
            media.add(new File(trip, "v1.mp4"), 3, "video/mp4", null, 1700000000L);   // 2023-11-14 22:13 UTC
            media.add(new File(trip, "v2.mp4"), 3, "video/mp4", null, 1700001000L);
            media.add(new File(trip, "v3.mp4"), 3, "video/mp4", null, 1700100000L);   // 2023-11-16 02:00 UTC
            page = Page.start(null);

            // The folder's id is the hashCode of its lower-cased absolute path, followed by
            // "_date".
            String days = "id_medialibrary_video_localmedia_" + trip.getAbsolutePath().toLowerCase().hashCode() + "_date";
            // Two buckets, newest first. v1 and v2 share one bucket, and v3 has its own.
            assertEquals("BROWSE_OK 2: 2023-11-16 2023-11-14", browse(days, "0", "10", ""));
            // A bucket id is seconds divided by 86400. That is 19675 for both 1700000000 and
            // 1700001000, and 19677 for 1700100000, so this bucket holds v1 and v2.
            assertEquals("BROWSE_OK 2: v1.mp4 v2.mp4", browse(days + "_" + (1700000000L / 86400), "0", "10", ""));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
