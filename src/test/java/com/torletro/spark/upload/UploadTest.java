/*
 * Drives uploads against a stub cloud server, started and stopped around each test. The first test
 * uploads a 16 MiB photo by hand through UploadFilesCallable and checks the progress dialog's
 * counts, the stored path, the bytes and the thumbnail. It then switches auto-upload on in cloud
 * settings and feeds the camera folder's file observer a close event. The second test clears the
 * server's sign-in tokens so the upload fails, then checks the last upload event. Helpers build
 * padded JPEGs, write files and read the messages of shown progress dialogs.
 */
package com.torletro.spark.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.data.MediaItem;
import com.torletro.huf4android.ProgressDialog;
import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.layout.LayoutManager;
import com.torletro.mediacloud.CloudHost;
import com.torletro.mediacloud.CloudManager;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.stubserver.CloudServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** Job 35: manual upload (chunked: two parts) and auto-upload of a new camera photo. */
@RunWith(AppTestRunner.class)
public class UploadTest {
    /**
     * Started by CloudHost for each test and handed back to CloudHost.stop afterwards.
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

    /** A JPEG padded to size (decoders stop at the image's end marker). */
    static byte[] photo(int size) {
        // A 64x48 bitmap compressed at quality 90 gives a real JPEG header and end marker.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Never shorter than the JPEG itself: photo(0) returns just the JPEG.
        byte[] bytes = Arrays.copyOf(jpeg.toByteArray(), Math.max(size, jpeg.size()));
        // Fills the tail with (byte) i rather than zeros. For a 1,000-byte JPEG padded to 16 MiB,
        // byte 1000 is (byte) 1000 = -24, so a part lost or misplaced in the upload changes the
        // data.
        for (int i = jpeg.size(); i < bytes.length; i++) bytes[i] = (byte) i;
        return bytes;
    }

    static File write(File file, byte[] bytes) throws Exception {
        // The public picture and DCIM folders may not exist yet in the test environment.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** The messages of the progress dialogs shown so far. */
    static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                // The dialog's layout is the first child of its content view, and the message is
                // that layout's second child.
                ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
                texts.add(((TextView) layout.getChildAt(1)).getText().toString());
            }
        }
        // In the order the dialogs were shown, so later lookups see every message so far.
        return texts;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void manualChunkedUploadAndCameraAutoUploadReachTheCloud() throws Exception {
        CloudHost.wifi();
        final Page page = Page.start(null);
        CloudManager cloud = CloudHost.signIn(page.activity, server);

        // Manual: the browser's upload action hands its checked items to UploadFilesCallable.
        final byte[] big = photo(16 * 1024 * 1024);   // over 15 MiB: two parts of the chunked upload
        MediaItem item = new MediaItem();
        item.filePath = write(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "big.jpg"), big).getPath();
        ArrayList<MediaItem> selection = new ArrayList<>();
        selection.add(item);
        LayoutManager layout = page.js("HUFLAYOUTMANAGER");
        layout.pushView("Home");
        layout.pushView("VideoBrowser");
        // Total 1 and done 0, so the dialog opens at (0/1) before the callable runs.
        layout.popUploadProgressDialog(1, 0);   // as the browser's upload action does
        UploadManager uploads = UploadManager.getInstance(page.activity);
        // Submitted straight to the manager's executor, the same way the browser's action hands
        // over its checked items.
        uploads.executor.submit(new UploadFilesCallable(uploads, selection, UploadJob.UploadMode.MANUAL, null));
        CloudHost.waitFor("manual upload", () -> server.findPath(CloudHost.EMAIL, "big.jpg") != null);
        // the progress dialog counts the uploaded files of the total: (0/1), then (1/1)
        String uploading = page.activity.getString(R.string.Uploading);
        CloudHost.waitFor("upload dialog", () -> dialogTexts().contains(uploading + " (1/1)"));
        // A (1/0) message would mean the uploaded and total counts were swapped.
        assertFalse(dialogTexts().toString(), dialogTexts().contains(uploading + " (1/0)"));
        String path = server.findPath(CloudHost.EMAIL, "big.jpg");
        assertTrue(path, path.startsWith("/PDVD/Photo/mobile_upload/"));
        // A full byte comparison shows both parts were joined in order with nothing lost.
        assertArrayEquals(big, server.fileData(CloudHost.EMAIL, path));
        // The thumbnail mirrors the path under /PDVD/.thumb with .jpg added. For example,
        // /PDVD/Photo/mobile_upload/big.jpg becomes /PDVD/.thumb/Photo/mobile_upload/big.jpg.jpg.
        assertEquals("/PDVD/.thumb" + path.substring("/PDVD".length()) + ".jpg", server.findPath(CloudHost.EMAIL, "big.jpg.jpg"));

        // Auto: switched on in cloud settings, a photo the camera writes to DCIM is uploaded.
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        layout.pushView("CloudSetting");
        CloudHost.waitFor("settings", () -> page.activity.findViewById(R.id.AutoUploadPhotosEnable).isShown());
        page.activity.findViewById(R.id.AutoUploadPhotosEnable).performClick();
        // Clicking toggles the switch; its selected state shows the setting was taken.
        CloudHost.waitFor("switched on", () -> page.activity.findViewById(R.id.AutoUploadPhotosEnable).isSelected());
        final AutoUploader auto = AutoUploader.getInstance(page.activity);
        // Only once an observer is registered under the camera folder's path can the event below
        // reach it.
        CloudHost.waitFor("watching", () -> ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers
                .getField(auto, "observers")).containsKey(camera.getAbsolutePath()));
        // A bare JPEG with no padding, enough for a single-part upload.
        write(new File(camera, "IMG_0001.jpg"), photo(0));
        // The kernel's part (inotify), which Robolectric's FileObserver does not give: the close event.
        ((java.util.Map<String, android.os.FileObserver>) org.robolectric.util.ReflectionHelpers.getField(auto, "observers"))
                .get(camera.getAbsolutePath()).onEvent(android.os.FileObserver.CLOSE_WRITE, "IMG_0001.jpg");
        CloudHost.waitFor("auto upload", () -> server.findPath(CloudHost.EMAIL, "IMG_0001.jpg") != null);
        cloud.release();
    }

    @Test
    public void aFailedLastUploadEndsTheBatchWithAProgressThatCanBeShown() throws Exception {
        CloudHost.wifi();
        final Page page = Page.start(null);
        CloudManager cloud = CloudHost.signIn(page.activity, server);
        // The sign-in has ended on the server: the upload request fails for good.
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getField(server, "tokens")).clear();
        MediaItem item = new MediaItem();
        item.filePath = write(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "small.jpg"), photo(0)).getPath();
        ArrayList<MediaItem> selection = new ArrayList<>();
        selection.add(item);
        // Events arrive on upload threads while this thread reads the list, so a copy-on-write
        // list avoids concurrent modification.
        final List<UploadManager.UploadEvent> events = new java.util.concurrent.CopyOnWriteArrayList<>();
        UploadManager uploads = UploadManager.getInstance(page.activity);
        uploads.addObserver((observable, event) -> events.add((UploadManager.UploadEvent) event));
        uploads.executor.submit(new UploadFilesCallable(uploads, selection, UploadJob.UploadMode.MANUAL, null));
        // Waits for an event flagged as the end of the batch.
        CloudHost.waitFor("batch end", () -> !events.isEmpty() && events.get(events.size() - 1).finished);
        UploadManager.UploadEvent last = events.get(events.size() - 1);
        assertEquals(1, last.failed);
        // A progress figure taken as a ratio with a zero denominator, such as 0f/0f, would be NaN
        // and fail here.
        assertFalse(String.valueOf(last.progress), Float.isNaN(last.progress) || Float.isInfinite(last.progress));
        cloud.release();
    }
}
