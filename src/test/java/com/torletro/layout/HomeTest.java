/*
 * Checks the Home page's tiles. Storage permission is asked for before a library browser opens,
 * and a denial keeps Home. Thumbnails handed over by the page, or found in a registered media
 * store, appear on the tiles. A notice badge changes the about button. Each test starts a Page,
 * pushes Home and idles the main looper, so the posted view work is done before views are looked
 * up.
 */
package com.torletro.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import com.torletro.content.ExtendMediaManager;
import com.torletro.huf4android.App;
import com.torletro.launch.AppTestRunner;
import com.torletro.launch.MediaProvider;
import com.torletro.launch.Page;
import com.torletro.launch.Screen;
import com.torletro.launch.ScriptWebView;
import com.torletro.powerdvd.PMA140804_01.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Job 12: Home tiles, thumbnails, settings button and badge. */
@RunWith(AppTestRunner.class)
public class HomeTest {
    /**
     * Pushing Home needs an idle before its views can be found.
     */
    private static Page home() throws Exception {
        Page page = Page.start(null);
        LayoutManager layout = page.js("HUFLAYOUTMANAGER");
        layout.pushView("Home");
        ShadowLooper.idleMainLooper();
        return page;
    }

    @Test
    public void tilesAskForStorageScanAndOpenTheBrowserThumbnailsSettingsAndBadgeShow() throws Exception {
        Page page = home();

        // The photo tile asks for storage first; the user grants it.
        page.activity.findViewById(R.id.imagePhoto).performClick();
        // No browser opens yet; the tile's permission request is read back from the activity's
        // shadow.
        ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Granting takes two steps: the shadow application gets the permission, then the
        // activity's result callback is called by hand with the request's own code.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        // The photo tile sets media type 1 before navigating.
        assertEquals(1, ExtendMediaManager.getInstance().currentMediaType);
        assertNotNull(page.scripts().toString(), page.ran("huf.LayoutManager.onNavigateCallback(\"PhotoBrowser\""));

        // Granted now: the video tile opens its browser at once, Home popped first.
        LayoutManager layout = page.js("HUFLAYOUTMANAGER");
        // popView("Home") returns to Home so its tiles can be clicked again.
        layout.popView("Home");
        ShadowLooper.idleMainLooper();
        // No permission request this time, since the grant above still holds.
        page.activity.findViewById(R.id.imageVideo).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, ExtendMediaManager.getInstance().currentMediaType);
        assertNotNull(page.ran("huf.LayoutManager.onNavigateCallback(\"VideoBrowser\""));

        // Thumbnail from the page.
        layout.popView("Home");
        ShadowLooper.idleMainLooper();
        // A solid red 64 × 64 PNG in the cache directory serves as the thumbnail file the page
        // passes in.
        File png = new File(page.activity.getCacheDir(), "thumb.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The home controller is reached through its script name and given the file path for the
        // Music tile.
        HomeController homeController = page.js("HUFHOMECONTROLLER");
        homeController.setIcon("Music", png.getPath());
        ShadowLooper.idleMainLooper();
        ImageView thumb = page.activity.findViewById(R.id.ImageViewMusic1);
        assertTrue(thumb.getDrawable() instanceof BitmapDrawable);
        // The tile is not one flat colour: its border leaves the middle to the picture.
        Bitmap shown = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
        // Pixel (1, 1) falls in the tile's border and the centre falls in the picture, so the two
        // values must differ.
        assertTrue(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) != shown.getPixel(1, 1));

        // A new notice badge marks the settings button, which opens About.
        App.getFaceDetector().notifyBadgeAdded();
        ShadowLooper.idleMainLooper();
        ImageView about = page.activity.findViewById(R.id.imageButtonAbout);
        // The badge swaps the about button's background to the state_btn_about_new drawable.
        assertEquals(R.drawable.state_btn_about_new, shadowOf(about.getBackground()).getCreatedFromResId());
        about.performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(page.ran("huf.LayoutManager.onNavigateCallback(\"About\""));
    }

    @Test
    public void deniedStorageKeepsHome() throws Exception {
        Page page = home();
        // The music tile makes the same permission request, which is answered with a denial and no
        // grant on the shadow application.
        page.activity.findViewById(R.id.imageMusic).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        // No navigation call to the music browser was run, and the tile is still on screen.
        assertNull(page.ran("huf.LayoutManager.onNavigateCallback(\"MusicBrowser\""));
        assertTrue(page.activity.findViewById(R.id.imageMusic).isShown());
    }

    /** Writes a real photo over the file the media store lists. */
    private static void paint(File file) throws Exception {
        // A blank 64 × 64 bitmap, compressed as JPEG at quality 90, gives the listed file readable
        // image content.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void thePhotoTileShowsTheLibrarysNewestPhoto() throws Exception {
        // External storage must report mounted and both storage permissions must be granted before
        // the page starts, so its scan of the library can run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaProvider media = MediaProvider.register();
        File root = Environment.getExternalStorageDirectory();
        File older = new File(root, "DCIM/Camera/older.jpg");
        File newer = new File(root, "DCIM/Camera/newer.jpg");
        // The two entries differ only in the last argument, 100 against 200; the id returned for
        // the second is the one the page must pick as newest.
        media.add(older, 1, "image/jpeg", null, 100);
        long newest = media.add(newer, 1, "image/jpeg", null, 200);
        paint(older);
        paint(newer);
        Page page = Page.start(null);

        // Home shows: the page finds each library's newest item and gives its tile the thumbnail,
        // which fades in over the default art.
        HomeController home = page.js("HUFHOMECONTROLLER");
        // Polls for up to 500 × 10 ms, about five seconds, settling the script web view each round
        // until the controller's photoIcon field is set.
        for (int i = 0; i < 500 && ReflectionHelpers.getField(home, "photoIcon") == null; i++) {
            Thread.sleep(10);
            ScriptWebView.settle();
        }
        ImageView thumb = page.activity.findViewById(R.id.ImageViewPhoto2);
        Screen.assertSeen(thumb);
        assertTrue(thumb.getDrawable() instanceof BitmapDrawable);
        // The page's own record of the newest photo must carry the id of the later entry.
        assertEquals(String.valueOf(newest), page.eval("huf.HomeController.newest.Photo.id"));
    }
}
