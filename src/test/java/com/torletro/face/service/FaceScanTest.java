/*
 * Checks the face-detection service's cleanup of the face database. The first test seeds rows for
 * a photo that no longer exists and publishes a new photo through a test media-store provider. It
 * then starts the service, drains the service's worker looper and checks that only the new photo
 * stays recorded and every row tied to the deleted one is gone. The second test calls cleanPhoto
 * directly and reads the Rect it returns as four counts. All database work goes through db(), and
 * tearDown closes and drops the database and clears the service's static index so each test starts
 * empty.
 */
package com.torletro.face.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.torletro.face.database.AppDatabase;
import com.torletro.face.database.DatabaseHolder;
import com.torletro.face.database.model.DetectedFace;
import com.torletro.face.database.model.IdPair;
import com.torletro.face.database.model.NamedId;
import com.torletro.face.database.model.Person;
import com.torletro.huf4android.App;
import com.torletro.huf4android.MainPage;
import com.torletro.launch.AppTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Job 39: the face scan service cleans deleted photos from the face DB; the licence stand-in finds no face. */
@RunWith(AppTestRunner.class)
public class FaceScanTest {
    /**
     * A single thread runs every db() call in the order it was submitted, so seeding always
     * finishes before any assertion reads.
     */
    private final ExecutorService dbThread = Executors.newSingleThreadExecutor();

    /** Room refuses the main thread, as the app's own tasks do; the test reaches it the same way. */
    private <T> T db(Callable<T> call) throws Exception {
        // get() blocks the test thread until the call ends and rethrows any failure wrapped in an
        // ExecutionException, so a failed insert fails the test.
        return dbThread.submit(call).get();
    }

    /** The system's media store: lists the images the test put there. */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself. The test sets the
         * cursor before create(), and every query returns this same cursor whatever its arguments.
         */
        public static Cursor rows;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return rows; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @After
    public void tearDown() {
        // shutdown lets calls already submitted finish, and no db() call may follow it.
        dbThread.shutdown();
        // the app keeps these per process; each test is a new process
        // the face DB outlives the app under test: close and drop it, as a fresh install would have none
        DatabaseHolder.getInstance().close();
        // Clearing the holder's static field makes the next getInstance() build a new database
        // instead of returning the closed one.
        ReflectionHelpers.setStaticField(DatabaseHolder.class, "instance", null);
        RuntimeEnvironment.getApplication().deleteDatabase("pmpfacedb");
        // Cleared for the same reason, so a later scan does not start from this test's index.
        ReflectionHelpers.setStaticField(FaceDetectService.class, "faceIndex", null);
    }

    @Test
    public void scanCleansDeletedPhotosAndFindsNoFaceWithoutLicence() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final AppDatabase store = DatabaseHolder.getInstance();
        final String gone = new File(app.getFilesDir(), "gone.jpg").getAbsolutePath();
        // an earlier scan found one face in a photo since deleted
        db(() -> {
            NamedId scanned = new NamedId();
            scanned.label = gone;
            store.sceneDao().insert(scanned);
            // The assertions below expect this face row, person 1 and the IdPair (1, 1) all to
            // vanish once the scan finds the photo gone.
            store.faceDao().insert(new DetectedFace(Arrays.asList(1f, 2f), 1, gone, Arrays.asList(0f, 0f, 10f, 10f), 0.99f));
            Person person = new Person("Ann", "/x/face-1.jpg", 100);
            person.personId = 1;
            store.clusterDao().insert(person);
            store.tagMapDao().insert(new IdPair(1, 1));
            return null;
        });
        // a new photo in DCIM, as the media store lists it
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        File photo = new File(dcim, "new.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 64x48 JPEG written to disk, matching the width and height in the cursor row,
            // so the service finds a readable file at the listed path.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The column names are those of MediaStore's image columns, and the single row lists the
        // new photo.
        MatrixCursor cursor = new MatrixCursor(new String[] {"_data", "width", "height", "mime_type"});
        cursor.addRow(new Object[] {photo.getAbsolutePath(), 64, 48, "image/jpeg"});
        MediaStoreHost.rows = cursor;
        // Registering under MediaStore.AUTHORITY routes the app's media-store queries to
        // MediaStoreHost.
        Robolectric.buildContentProvider(MediaStoreHost.class).create(MediaStore.AUTHORITY);

        App.startFaceDetectService();
        // Under Robolectric the start only records the intent, so the test checks its target and
        // then builds the service from that same intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FaceDetectService.class.getName(), started.getComponent().getClassName());
        ServiceController<FaceDetectService> service = Robolectric.buildService(FaceDetectService.class, started)
                .create().startCommand(0, 1);
        // The service's looper is read by its field name, and idling it runs the queued scan on
        // the test thread before the assertions run.
        Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
        shadowOf(worker).idle();

        List<String> scanned = db(() -> store.sceneDao().getAllPs());
        // Exactly one path remains: the deleted photo's record was removed and the new photo's
        // record was added.
        assertEquals(Arrays.asList(photo.getAbsolutePath()), scanned);
        assertNull(db(() -> store.clusterDao().getById(1)));
        assertNull(db(() -> store.tagMapDao().getByCid(1)));
        // The new photo yields no face row, so the face table ends empty.
        assertTrue(db(() -> store.faceDao().getAll()).isEmpty());
        // The counter must read exactly 1 after this single scan.
        assertEquals(1, MainPage.completedCount.get());
    }

    @Test
    public void cleaningAPhotoKeepsAPersonWithOtherPhotosAndMovesItsAvatar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final AppDatabase store = DatabaseHolder.getInstance();
        final String gone = new File(app.getFilesDir(), "gone.jpg").getAbsolutePath();
        File kept = new File(app.getFilesDir(), "kept.jpg");
        try (FileOutputStream out = new FileOutputStream(kept)) {
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        final long[] ids = db(() -> {
            for (String path : new String[] {gone, kept.getAbsolutePath()}) {
                NamedId scanned = new NamedId();
                scanned.label = path;
                store.sceneDao().insert(scanned);
            }
            // One face per photo, both with the same second argument 1; the generated ids are kept
            // so the avatar path can be checked later.
            long first = store.faceDao().insert(new DetectedFace(Arrays.asList(1f), 1, gone, Arrays.asList(0f, 0f, 8f, 8f), 0.99f));
            long second = store.faceDao().insert(new DetectedFace(Arrays.asList(1f), 1, kept.getAbsolutePath(), Arrays.asList(0f, 0f, 8f, 8f), 0.99f));
            // the person's avatar was cut from the face in the deleted photo
            Person person = new Person("Ann", "/faces/face-" + first + ".jpg", 64);
            person.personId = 1;
            store.clusterDao().insert(person);
            store.tagMapDao().insert(new IdPair(1, 1));
            return new long[] {first, second};
        });

        // cleanPhoto is expected to return (0, 0, 0, 1) here, with only the bottom field set. A
        // path the scan never recorded returns all zeros, as checked at the end.
        Rect counts = db(() -> FaceDetectService.cleanPhoto(gone));

        assertEquals(new Rect(0, 0, 0, 1), counts);
        assertNull(db(() -> store.sceneDao().findByPs(gone)));
        assertTrue(db(() -> store.faceDao().getByPath(gone)).isEmpty());
        // The person survives because the face in the kept photo still belongs to it.
        Person person = db(() -> store.clusterDao().getById(1));
        assertEquals("Ann", person.name);
        // person.type holds the avatar path, which must now name the kept photo's face. For
        // example, if the inserts returned ids 1 and 2, the path moves from face-1.jpg to
        // face-2.jpg. The assertion message prints the actual value on failure.
        assertTrue(person.type, person.type.endsWith("face-" + ids[1] + ".jpg"));
        // The pair for id 1 also survives, with secondId still 1.
        assertEquals(1, db(() -> store.tagMapDao().getByCid(1)).secondId);
        // a photo the scan never saw cleans nothing
        assertEquals(new Rect(), db(() -> FaceDetectService.cleanPhoto("/nowhere.jpg")));
    }
}
