/*
 * Tests a person's album (PhotoFragment), reached by tapping the first row of the faces grid. The
 * album is built from real JPEG files in the app's files dir and face DB rows seeded with
 * FaceGridTest.addPerson. It covers grid order, the wrap-around preview pager and slideshow,
 * sharing through a media store provider, deleting, moving a face to a new person, setting a
 * cover, the face-frame toggle taken from preferences, and the jump-to-top button. DB calls run on
 * one worker thread through db. Fragment results arrive later, so checks wait in await. tearDown
 * drops the DB and the static loadTask exactly as FaceGridTest does.
 */
package com.torletro.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.torletro.face.database.AppDatabase;
import com.torletro.face.database.DatabaseHolder;
import com.torletro.face.service.FaceScanTest;
import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.launch.Screen;
import com.torletro.powerdvd.PMA140804_01.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Job 41: a person's album: grid, preview pager, slideshow, share, delete, not this person, set cover, face frame. */
@RunWith(AppTestRunner.class)
public class PersonAlbumTest {
    /**
     * One worker keeps the DB calls ordered and off the main thread.
     */
    private final ExecutorService dbThread = Executors.newSingleThreadExecutor();

    private <T> T db(Callable<T> call) {
        try {
            // Failures become AssertionError, so db can be called inside await's BooleanSupplier
            // without a try block.
            return dbThread.submit(call).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, pumping the main looper each round.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    @After
    public void tearDown() {
        dbThread.shutdown();
        // the face DB outlives the app under test: close and drop it, as a fresh install would have none
        DatabaseHolder.getInstance().close();
        ReflectionHelpers.setStaticField(DatabaseHolder.class, "instance", null);
        RuntimeEnvironment.getApplication().deleteDatabase("pmpfacedb");
        ReflectionHelpers.setStaticField(FaceFragment.class, "loadTask", null);
    }

    private static String photo(File dir, String name, long modified) throws Exception {
        // Writes a blank 40x40 JPEG at quality 90 and sets its modified time. The album orders by
        // that time, newest first; the returned absolute path is the face's photo path in the DB.
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        file.setLastModified(modified);
        return file.getAbsolutePath();
    }

    /** Opens the faces grid and taps its first person, as the user does. */
    private static PhotoFragment openAlbum(Page page) throws InterruptedException {
        FaceFragment faces = FaceGridTest.openFaces(page);
        // Assumes exactly one person is seeded; the album opened is row 0's.
        await(() -> faces.faces.size() == 1);
        FaceGridTest.row(page.activity.findViewById(R.id.face_recycler_view), 0).performClick();
        ShadowLooper.idleMainLooper();
        final PhotoFragment album = (PhotoFragment) page.activity.getFragmentManager().findFragmentByTag("Photo");
        // adapter is set once the album's photos have loaded.
        await(() -> album.adapter != null);
        return album;
    }

    @Test
    public void albumPreviewsSharesDeletesMovesAndSetsCover() throws Exception {
        Page page = Page.start(null);
        // Set before the album opens, so the face-frame toggle starts selected; the next test
        // leaves it unset and the button is GONE.
        page.activity.getSharedPreferences("FaceDetectService", 0).edit().putBoolean("FaceRect", true).commit();
        File dir = page.activity.getFilesDir();
        // newest first in the album: c, b, a
        final String a = photo(dir, "a.jpg", 1_000_000L);
        final String b = photo(dir, "b.jpg", 2_000_000L);
        final String c = photo(dir, "c.jpg", 3_000_000L);
        final AppDatabase store = DatabaseHolder.getInstance();
        db(() -> {
            FaceGridTest.addPerson(store, 1, "Ann", a, b, c);
            return null;
        });

        final PhotoFragment album = openAlbum(page);
        RecyclerView grid = album.rootView.findViewById(R.id.face_recycler_view);
        assertEquals(3, grid.getAdapter().getItemCount());
        // c has the latest modified time, so it is first.
        assertEquals(c, album.photos.get(0).filePath);
        // the grid and its photos have the room below the title
        Screen.assertSeen(grid);
        Screen.assertSeen(grid.getChildAt(0).findViewById(R.id.img_face));

        // face frame on (pref), toggled off
        assertTrue(album.faceRectButton.isSelected());
        album.rootView.findViewById(R.id.btn_face_rect).performClick();
        assertFalse(album.faceRectButton.isSelected());
        // tap b: the wrap-around pager (5 pages) opens on it; next goes to a; the slideshow wraps on
        FaceGridTest.row(grid, 1).performClick();
        assertEquals(View.VISIBLE, album.previewLayout.getVisibility());
        // Three photos make a five-page pager with one extra page at each end, so photo index i is
        // page i + 1. Tapping b (index 1) opens page 2; next goes to page 3 (a); one slideshow
        // step reaches page 4 (c).
        assertEquals(2, album.viewPager.getCurrentItem());
        // the screen draws the shown page until its photo has loaded: no spinner then covers it
        ShadowLooper.idleMainLooper();
        View shown = album.viewPager.getChildAt(0);
        SubsamplingScaleImageView image = shown.findViewById(R.id.img);
        // A canvas for drawing the root, which makes the shown page start loading its photo.
        Canvas screen = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        // Up to 300 rounds of 10 ms, drawing and pumping the looper until the photo has decoded.
        for (int i = 0; i < 300 && !image.isImageLoaded(); i++) {
            album.rootView.draw(screen);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(image.isImageLoaded());
        assertFalse(shown.findViewById(R.id.loading_cursor).isShown());
        album.rootView.findViewById(R.id.btn_next).performClick();
        assertEquals(3, album.viewPager.getCurrentItem());
        album.rootView.findViewById(R.id.btn_play_or_pause).performClick();
        assertTrue(album.playButton.isSelected());
        // Moves the main looper 1000 ms ahead, enough for one slideshow step.
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(4, album.viewPager.getCurrentItem());
        album.rootView.findViewById(R.id.btn_play_or_pause).performClick();
        assertFalse(album.playButton.isSelected());

        // share the shown photo (page 4 = c), as the media store knows it
        MatrixCursor known = new MatrixCursor(new String[] {MediaStore.Images.Media._ID});
        // Media store id 7 for the shown photo; the shared URI appends that id to the external
        // images URI.
        known.addRow(new Object[] {7});
        FaceScanTest.MediaStoreHost.rows = known;
        // Registers the provider under the media store authority, so the share looks up the photo
        // there.
        Robolectric.buildContentProvider(FaceScanTest.MediaStoreHost.class).create(MediaStore.AUTHORITY);
        album.rootView.findViewById(R.id.btn_share).performClick();
        Intent share = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));

        // delete it: file gone, its face cleaned from the face DB
        album.rootView.findViewById(R.id.btn_delete).performClick();
        // The popup's confirm button does the delete; the first click only opens it.
        album.deletePopup.getContentView().findViewById(R.id.btn_delete_item).performClick();
        assertFalse(new File(c).exists());
        assertEquals(2, album.photos.size());
        // The face row is removed in the background, so the check waits for getByPath to come back
        // empty.
        await(() -> db(() -> store.faceDao().getByPath(c)).isEmpty());
        // Closes the preview, so the grid's rows get the clicks that follow.
        album.hidePreview();

        // not this person: the face of b moves to a new person of its own
        final long faceB = album.photos.get(0).photoId;
        // After c is deleted the album is b then a, so row 0 is b.
        FaceGridTest.row(grid, 0).performLongClick();
        assertTrue(album.selectMode);
        album.rootView.findViewById(R.id.btn_not_this_person).performClick();
        // The face's clusterId becomes -1, and a person row with id -1 exists.
        await(() -> db(() -> store.faceDao().getById(faceB).clusterId) == -1L);
        assertNotNull(db(() -> store.clusterDao().getById(-1)));

        // set cover: the remaining face of a becomes the person's avatar
        await(() -> album.photos.size() == 1);
        // Only a is left once b has moved.
        final long faceA = album.photos.get(0).photoId;
        FaceGridTest.row(grid, 0).performLongClick();
        album.rootView.findViewById(R.id.btn_set_cover).performClick();
        // The cover path is stored in type; it ends with "face-" plus the face id, followed by
        // ".jpg".
        await(() -> db(() -> store.clusterDao().getById(1).type).endsWith("face-" + faceA + ".jpg"));
    }

    @Test
    public void albumKeepsOnePhotoAndACoverNeedsExactlyOneSelected() throws Exception {
        Page page = Page.start(null);
        File dir = page.activity.getFilesDir();
        final String a = photo(dir, "a.jpg", 1_000_000L);
        final String b = photo(dir, "b.jpg", 2_000_000L);
        final AppDatabase store = DatabaseHolder.getInstance();
        db(() -> {
            FaceGridTest.addPerson(store, 1, "Ann", a, b);
            return null;
        });
        PhotoFragment album = openAlbum(page);
        RecyclerView grid = album.rootView.findViewById(R.id.face_recycler_view);
        // face frame off (pref): its toggle is not offered
        assertEquals(View.GONE, album.faceRectButton.getVisibility());

        // every photo selected: "not this person" is refused, nothing moves
        FaceGridTest.row(grid, 0).performLongClick();
        // In select mode a plain click adds a row to the selection.
        FaceGridTest.row(grid, 1).performClick();
        assertEquals(2, album.selectedIds.size());
        // Set cover is offered only for a single selection; here two rows are selected.
        assertEquals(View.GONE, album.rootView.findViewById(R.id.btn_set_cover).getVisibility());
        album.rootView.findViewById(R.id.btn_not_this_person).performClick();
        // Moving every photo is refused with a toast; select mode ends and both faces stay under
        // person 1.
        assertEquals("At least one pic in this group.", ShadowToast.getTextOfLatestToast());
        assertFalse(album.selectMode);
        assertEquals(2, db(() -> store.faceDao().getByClusterId(1)).size());

        // two selected: set cover leaves the cover as it was
        FaceGridTest.row(grid, 0).performLongClick();
        FaceGridTest.row(grid, 1).performClick();
        // performClick still fires the hidden button; with two rows selected the cover stays
        // unchanged.
        album.rootView.findViewById(R.id.btn_set_cover).performClick();
        assertFalse(album.selectMode);
        ShadowLooper.idleMainLooper();
        // Still the path addPerson gave person 1.
        assertEquals("/faces/face-1.jpg", db(() -> store.clusterDao().getById(1).type));
    }

    @Test
    public void aLongAlbumsJumpToTopShowsClearOfTheTitleBar() throws Exception {
        Page page = Page.start(null);
        final String[] photos = new String[30];
        // Thirty photos with distinct modified times, 1,000,000 ms apart, so the order is fixed
        // and the list is longer than one screen.
        for (int i = 0; i < photos.length; i++) {
            photos[i] = photo(page.activity.getFilesDir(), i + ".jpg", 1_000_000L * (i + 1));
        }
        final AppDatabase store = DatabaseHolder.getInstance();
        db(() -> {
            FaceGridTest.addPerson(store, 1, "Ann", photos);
            return null;
        });
        PhotoFragment album = openAlbum(page);
        RecyclerView grid = album.rootView.findViewById(R.id.face_recycler_view);
        // down the album, then a quick move back up shows the button, below the title's menu button
        grid.scrollBy(0, 600);
        grid.scrollBy(0, -100);
        View jump = album.rootView.findViewById(R.id.jump_to_top);
        Screen.assertSeen(jump);
        // The button's top is at or below the title bar's bottom, so the title does not cover it.
        assertTrue(jump.getTop() >= album.rootView.findViewById(R.id.top_bar).getBottom());
    }
}
