/*
 * Checks the answers HUFPALSYSUTIL gives the page: local IPv4 addresses, Wi-Fi state, a file path
 * for a content or file URI, file sizes, and a media scan reported back through a named script
 * callback. Two small providers stand in for another app's files and the device media store. They
 * return fixed rows, so every expected value below can be traced to them. The scan test registers
 * its provider before the page starts, then polls for the callback script because the scan answers
 * off the test thread.
 */
package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Job 5: HUFPALSYSUTIL answers the page's system questions. */
@RunWith(AppTestRunner.class)
public class SystemUtilsTest {

    /** Another app's provider that knows where its item lives. */
    public static class FilesProvider extends ContentProvider {
        /**
         * Every query, whatever its URI, returns one row whose _data column holds the same path;
         * the expected path for this authority comes from that column.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
            cursor.addRow(new Object[] {"/sdcard/DCIM/shot.jpg"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void ipListWifiStatePathsAndSizes() throws Exception {
        Page page = Page.start(null);
        DisplayUtils sys = page.js("HUFPALSYSUTIL");

        // The list arrives as JSON text of address strings; an empty list passes the loop, so only
        // the kind of each listed address is checked.
        JSONArray ips = new JSONArray(sys.getLocalIPList());
        for (int i = 0; i < ips.length(); i++) {
            InetAddress address = InetAddress.getByName(ips.getString(i));
            assertFalse(address.isLoopbackAddress());
            assertTrue(address instanceof Inet4Address);
        }

        WifiManager wifi = (WifiManager) page.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Toggling through WifiManager must change the state the system util reports, in both
        // directions.
        wifi.setWifiEnabled(false);
        assertEquals(WifiManager.WIFI_STATE_DISABLED, sys.getWifiState());
        wifi.setWifiEnabled(true);
        assertEquals(WifiManager.WIFI_STATE_ENABLED, sys.getWifiState());

        Robolectric.setupContentProvider(FilesProvider.class, "other.files");
        // A content URI resolves through its registered provider, and a file URI is
        // percent-decoded, so %20 becomes a space; an authority with no provider gives null.
        assertEquals("/sdcard/DCIM/shot.jpg", sys.getFilePathByUri("content://other.files/items/3"));
        assertEquals("/sdcard/Music/a b.mp3", sys.getFilePathByUri("file:///sdcard/Music/a%20b.mp3"));
        assertNull(sys.getFilePathByUri("content://nobody.here/items/3"));

        File file = new File(page.activity.getCacheDir(), "clip.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1234]);
        }
        // The size is the byte count written; a missing file and a directory both report 0.
        assertEquals(1234, sys.getFileSizeFromPath(file.getPath()));
        assertEquals(0, sys.getFileSizeFromPath(file.getPath() + ".gone"));
        assertEquals(0, sys.getFileSizeFromPath(page.activity.getCacheDir().getPath()));
    }

    /** The device's media store: scans files into images rows, one with a camera clock ahead. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static, so the test can read what the app wrote through the instance Robolectric built;
         * the test clears it before starting.
         */
        static final List<ContentValues> updates = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Only scan_file on an existing file returns a URI; a missing path gets an empty
            // bundle, so that scan completes with no URI.
            if ("scan_file".equals(method) && new File(arg).isFile()) {
                out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/5"));
            }
            return out;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The row for image 5 fills whatever single column is asked with a time 86,400,000 ms
            // (one day) past now, so its date taken lies in the future.
            if (uri.toString().endsWith("/images/media/5")) {
                cursor.addRow(new Object[] {System.currentTimeMillis() + 86400000L});
            } else if (uri.toString().contains("/thumbnails") && "image_id=5".equals(selection)) {
                cursor.addRow(new Object[] {"/thumbs/5.jpg"});
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        /**
         * Records each update's values and reports one row changed, so the test can count and
         * inspect corrections.
         */
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { updates.add(v); return 1; }
    }

    /**
     * Polls up to 300 times at 10 ms, about three seconds, because the scan answers on another
     * thread; it returns null if the callback never ran, which fails the comparison.
     */
    static String awaitScript(Page page, String function) throws InterruptedException {
        for (int i = 0; i < 300 && page.script(function) == null; i++) {
            Thread.sleep(10);
        }
        return page.script(function);
    }

    @Test
    public void scanningAFileAnswersTheCallbackWithItsUriAndThumbnail() throws Exception {
        MediaProvider.updates.clear();
        // Registered under the platform media authority before the page starts, so the app's media
        // store calls reach this provider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Page page = Page.start(null);
        DisplayUtils sys = page.js("HUFPALSYSUTIL");
        File file = new File(page.activity.getExternalFilesDir(null), "new.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }

        // Taken before the scan so the corrected date taken can be bounded on both sides.
        long now = System.currentTimeMillis();
        sys.scanMedia(file.getPath(), "huf.onScanned");
        // The callback receives its JSON as one escaped string argument inside try/catch; the uri
        // comes from the provider's call and albumArtURI from its thumbnail query.
        assertEquals("javascript:try{huf.onScanned(\"{\\\"path\\\":\\\"" + file.getPath()
                + "\\\",\\\"uri\\\":\\\"content://media/external/images/media/5\\\",\\\"albumArtURI\\\":\\\"/thumbs/5.jpg\\\"}\");}catch(e){console.log(e)}",
                awaitScript(page, "huf.onScanned"));
        // The photo's date taken lay in the future: it is set back to the scan time.
        assertEquals(1, MediaProvider.updates.size());
        long dateTaken = MediaProvider.updates.get(0).getAsLong(MediaStore.Images.ImageColumns.DATE_TAKEN);
        assertTrue(dateTaken >= now && dateTaken <= System.currentTimeMillis());

        // A path the scanner cannot scan completes with no URI: the callback is still answered.
        sys.scanMedia(file.getPath() + ".gone", "huf.onScannedGone");
        // With no URI the uri field is the string null and albumArtURI is empty, since no
        // thumbnail lookup matched.
        assertEquals("javascript:try{huf.onScannedGone(\"{\\\"path\\\":\\\"" + file.getPath()
                + ".gone\\\",\\\"uri\\\":\\\"null\\\",\\\"albumArtURI\\\":\\\"\\\"}\");}catch(e){console.log(e)}",
                awaitScript(page, "huf.onScannedGone"));
    }
}
