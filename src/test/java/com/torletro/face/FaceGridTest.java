/*
 * Drives the faces grid under Robolectric. The test seeds the face DB on one worker thread, as a
 * scan would, and opens the grid through the photo tile and the Faces tab. It then checks the
 * rows, the hide-unnamed menu and its preferences, naming through the name dialog, and name
 * removal in select mode. The fragment loads and writes in the background, so each check of its
 * state or of the DB waits in await, which pumps the main looper. tearDown closes and deletes the
 * DB and clears FaceFragment's static loadTask, so each test starts empty. openFaces, row, click
 * and addPerson are reused by PersonAlbumTest.
 */
package com.torletro.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import com.torletro.face.database.AppDatabase;
import com.torletro.face.database.DatabaseHolder;
import com.torletro.face.database.model.DetectedFace;
import com.torletro.face.database.model.IdPair;
import com.torletro.face.database.model.NamedId;
import com.torletro.face.database.model.Person;
import com.torletro.huf4android.MainPage;
import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.launch.Screen;
import com.torletro.launch.ScriptWebView;
import com.torletro.powerdvd.PMA140804_01.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Job 40: the faces grid shows the people of the face DB; hide unnamed, rename, select, remove name. */
@RunWith(AppTestRunner.class)
public class FaceGridTest {
    /**
     * One thread keeps the DB writes in submission order and off the main thread.
     */
    private final ExecutorService dbThread = Executors.newSingleThreadExecutor();

    /** Room refuses the main thread; the test writes as the scan does, from a worker. */
    private <T> T db(Callable<T> call) throws Exception {
        // get blocks until the call finishes and rethrows a failure inside ExecutionException.
        return dbThread.submit(call).get();
    }

    /** Lets the fragment's background loads and writes finish. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds; each round runs posted main-thread work
        // so results the fragment posts back get delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // One last idle settles the final state; the assertion fails the test if the condition
        // never held.
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    /** Lays the list out on a phone-sized screen, as the window would, and returns the row's view. */
    static View row(RecyclerView list, int position) {
        // Measures and lays out at 1080x1920 so rows get bound. findViewHolderForAdapterPosition
        // returns null for a position with no bound row, so position must fit on that screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks the view under root that shows the text. */
    public static boolean click(View root, String text) {
        // contentEquals compares characters only, so a styled CharSequence still matches a plain
        // String.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root.performClick();
        }
        if (root instanceof ViewGroup) {
            // Depth-first in child order; the first view whose click succeeds ends the search.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (click(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        // False when no view under root shows the text, or when every match's performClick
        // returned false.
        return false;
    }

    /** Photo tile, then the photo bar's Faces tab, as the user opens the faces grid. */
    static FaceFragment openFaces(Page page) throws InterruptedException {
        // Granted before any click, so the photo page starts with storage access already allowed.
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.activity.findViewById(R.id.imagePhoto).performClick();
        await(() -> {
            // Lets the page's scripts run each round, so the Faces tab can appear.
            ScriptWebView.settle();
            View tab = page.activity.findViewById(R.id.btn_face);
            return tab != null && tab.isShown();
        });
        page.activity.findViewById(R.id.btn_face).performClick();
        ShadowLooper.idleMainLooper();
        // Found by its "Face" tag; null when the tab did not add the fragment.
        return (FaceFragment) page.activity.getFragmentManager().findFragmentByTag("Face");
    }

    @After
    public void tearDown() {
        // Stops the worker; the following steps touch the DB from this thread.
        dbThread.shutdown();
        // the face DB outlives the app under test: close and drop it, as a fresh install would have none
        DatabaseHolder.getInstance().close();
        // With the static instance cleared, the next getInstance opens a new DB instead of the
        // closed one.
        ReflectionHelpers.setStaticField(DatabaseHolder.class, "instance", null);
        RuntimeEnvironment.getApplication().deleteDatabase("pmpfacedb");
        // loadTask is static, so a load started in this test would otherwise still be there in the
        // next.
        ReflectionHelpers.setStaticField(FaceFragment.class, "loadTask", null);
    }

    /** What the scan leaves for one person: a face per photo, the person, its tag link. */
    static void addPerson(AppDatabase store, long id, String name, String... photos) {
        // For each photo a face is stored under cluster id with a fixed 8x8 box and score 0.99,
        // plus a NamedId labelled with the photo path. Then comes one Person with photoCount equal
        // to the number of photos and an IdPair(id, id). For example, addPerson(store, 1, "Ann",
        // a, b) gives two faces and photoCount 2, which the grid shows as "2".
        for (String photo : photos) {
            store.faceDao().insert(new DetectedFace(Arrays.asList(1f), id, photo, Arrays.asList(0f, 0f, 8f, 8f), 0.99f));
            NamedId scanned = new NamedId();
            scanned.label = photo;
            store.sceneDao().insert(scanned);
        }
        // The avatar path follows the id, so id 1 gives "/faces/face-1.jpg", the cover
        // PersonAlbumTest expects to stay unchanged.
        Person person = new Person(name, "/faces/face-" + id + ".jpg", 64);
        person.personId = id;
        person.photoCount = photos.length;
        store.clusterDao().insert(person);
        store.tagMapDao().insert(new IdPair(id, id));
    }

    @Test
    public void gridShowsPeopleHidesUnnamedRenamesAndRemovesNames() throws Exception {
        Page page = Page.start(null);
        final AppDatabase store = DatabaseHolder.getInstance();
        db(() -> {
            addPerson(store, 1, "Ann", "/p/a.jpg", "/p/b.jpg");
            // An empty name marks the person as unnamed, which gives its row the add-name button.
            addPerson(store, 2, "", "/p/c.jpg");
            return null;
        });

        final FaceFragment faces = openFaces(page);
        // Two entries mean both seeded people have loaded.
        await(() -> faces.faces.size() == 2);
        RecyclerView grid = page.activity.findViewById(R.id.face_recycler_view);
        // the title bar leaves the grid the screen below it
        Screen.assertSeen(grid);
        // The title bar is shorter than the grid, so the grid is not hidden behind it.
        assertTrue(page.activity.findViewById(R.id.top_bar).getHeight() < grid.getHeight());
        Screen.assertSeen(grid.getChildAt(0).findViewById(R.id.img_face));
        assertEquals(2, grid.getAdapter().getItemCount());
        View ann = row(grid, 0);
        assertEquals("Ann", ((TextView) ann.findViewById(R.id.txt_name)).getText().toString());
        // The count shown is photoCount, 2 for Ann's two photos.
        assertEquals("2", ((TextView) ann.findViewById(R.id.txt_number)).getText().toString());
        View unnamed = row(grid, 1);
        assertEquals(View.VISIBLE, unnamed.findViewById(R.id.btn_top_bar_add_name).getVisibility());

        // menu: hide unnamed faces, kept in the preferences; show them again
        View menu = faces.menuPopup.getContentView();
        // Hiding drops person 2 from the adapter. It stores show=false and the hidden ids as
        // strings, here {"2"}.
        menu.findViewById(R.id.txt_hide).performClick();
        assertEquals(1, grid.getAdapter().getItemCount());
        SharedPreferences prefs = page.activity.getSharedPreferences("sp_face_pmp", 0);
        assertFalse(prefs.getBoolean("sp_face_pmp_show", true));
        assertEquals(Collections.singleton("2"), prefs.getStringSet("sp_face_pmp_hidden_set", null));
        menu.findViewById(R.id.txt_show).performClick();
        assertEquals(2, grid.getAdapter().getItemCount());
        // Runs pending work so the rebound rows are current before row() lays them out.
        ShadowLooper.idleMainLooper();

        // name the unnamed person through its add-name button and the name dialog
        row(grid, 1).findViewById(R.id.btn_top_bar_add_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = ReflectionHelpers.getField(dialog, "nameField");
        // Spaces around the name are stripped before storing: the DB ends up with "Bob".
        field.setText(" Bob ");
        click(dialog.getWindow().getDecorView(), dialog.getContext().getString(android.R.string.ok));
        await(() -> {
            try {
                // BooleanSupplier cannot throw checked exceptions, so a failed DB read becomes an
                // AssertionError.
                return "Bob".equals(db(() -> store.clusterDao().getById(2).name));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // long press selects Ann; the select-mode tab removes her name
        ShadowLooper.idleMainLooper();
        // Naming can reorder the list, so Ann's position is found by her id, 1.
        int annAt = faces.faces.get(0).id == 1 ? 0 : 1;
        row(grid, annAt).performLongClick();
        assertTrue(faces.selectMode);
        // selectedFaces is keyed by person id, so only Ann's id is there.
        assertEquals(Collections.singleton(1L), faces.selectedFaces.keySet());
        View tabs = page.activity.findViewById(R.id.tab_bar);
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.btn_rename).getVisibility());
        // Removing the name also ends select mode; the stored name becomes "".
        tabs.findViewById(R.id.btn_remove_tag).performClick();
        assertFalse(faces.selectMode);
        await(() -> {
            try {
                return "".equals(db(() -> store.clusterDao().getById(1).name));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aHiddenPersonWhosePhotosAreGoneHidesNoOneElse() throws Exception {
        // an earlier session hid unnamed faces, person 9 among them; its photos are gone since
        RuntimeEnvironment.getApplication().getSharedPreferences("sp_face_pmp", 0).edit()
                .putBoolean("sp_face_pmp_show", false)
                .putStringSet("sp_face_pmp_hidden_set", Collections.singleton("9")).commit();
        // The preferences are written before the page starts, so the fragment reads them on its
        // first load; id 9 matches no person in the DB.
        Page page = Page.start(null);
        final AppDatabase store = DatabaseHolder.getInstance();
        db(() -> {
            addPerson(store, 1, "Ann", "/p/a.jpg");
            return null;
        });

        final FaceFragment faces = openFaces(page);
        await(() -> faces.faces.size() == 1);
        RecyclerView grid = page.activity.findViewById(R.id.face_recycler_view);
        assertEquals(1, grid.getAdapter().getItemCount());
        // With the info text gone, Ann is shown and the stale hidden id 9 hid no one.
        assertEquals(View.GONE, page.activity.findViewById(R.id.txt_info).getVisibility());
    }

    @Test
    public void emptyGridTellsNoMediaThenNoFaceAndANamedHiddenFaceShowsAgain() throws Exception {
        // Both counters are static and outlive a test, so they are zeroed; with zero, the empty
        // grid reports no media items.
        MainPage.scannedCount.set(0);
        MainPage.completedCount.set(0);
        Page page = Page.start(null);
        // Opens the fragment directly, without the photo tile, since no people are seeded.
        page.activity.showFaceFragment();
        ShadowLooper.idleMainLooper();
        final FaceFragment faces = (FaceFragment) page.activity.getFragmentManager().findFragmentByTag("Face");
        TextView info = page.activity.findViewById(R.id.txt_info);
        assertEquals(page.activity.getString(R.string.There_are_no_media_items), info.getText().toString());
        // a scan went through photos (the licence stand-in finds no face in them)
        MainPage.completedCount.set(3);
        // updateEmptyView picks its text from the counters: with photos completed and still no
        // face, it shows the no-face message.
        faces.updateEmptyView();
        assertEquals(page.activity.getString(R.string.message_no_face_found), info.getText().toString());
        assertEquals(View.VISIBLE, info.getVisibility());

        // hidden unnamed faces sit at the end; naming one takes it out of the hidden set
        FaceFragment.FaceInfo named = faces.new FaceInfo(1, "", "/f1.jpg", 1);
        // FaceInfo is an inner class, so it needs the faces instance.
        FaceFragment.FaceInfo other = faces.new FaceInfo(2, "", "/f2.jpg", 5);
        List<FaceFragment.FaceInfo> list = new ArrayList<>(Arrays.asList(named, other));
        // With true, both unnamed entries go into hiddenIds as "1" and "2".
        faces.sortFaces(list, true);
        assertEquals(new HashSet<>(Arrays.asList("1", "2")), faces.hiddenIds);
        named.name = "Ann";
        // Once id 1 has a name, sorting with false takes it out of hiddenIds and puts it ahead of
        // the still hidden unnamed id 2.
        faces.sortFaces(list, false);
        assertEquals(Arrays.asList(named, other), list);
        assertEquals(Collections.singleton("2"), faces.hiddenIds);
        // Restored so the next test does not see completed photos.
        MainPage.completedCount.set(0);
    }
}
