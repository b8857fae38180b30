/*
 * Tests the scan that copies a stub media store into ExtendMediaManager's own database and sets
 * each row's is_new flag. A row is flagged new when its added time is later than the last browse
 * time kept in AppPreferences. Each test forces SDK_INT to 27 only while getInstance creates the
 * manager, then restores it. restore clears the manager and NewContentTracker singletons and the
 * tracker's cached lastBrowseTime so no state crosses tests. isNew renders the files table in _id
 * order as "id=flag " text for exact comparison.
 */
package com.torletro.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.MediaProvider;
import com.torletro.launch.Page;
import com.torletro.wonton.AppPreferences;
import com.torletro.wonton.NewContentTracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 20: the media database scan (ExtendMediaManager) copies the media store into the app's own
 * database and tags files added since the last browse, which NewContentTracker reports as "new".
 * The app keeps that database only on Android 8.1 and older, so the host reports SDK 27.
 */
@RunWith(AppTestRunner.class)
public class MediaScanTest {
    /**
     * The host's real level, read once so each forced change and restore puts back the same value.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private Page page;

    @After
    public void restore() {
        // Null when a test failed before starting a page.
        if (page != null) {
            // The activity is torn down before the statics are cleared so nothing from it runs
            // against fresh singletons.
            page.controller.pause().stop().destroy();
        }
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        ReflectionHelpers.setStaticField(ExtendMediaManager.class, "instance", null);
        ReflectionHelpers.setStaticField(NewContentTracker.class, "instance", null);
        ReflectionHelpers.setStaticField(NewContentTracker.class, "lastBrowseTime", 0L);
    }

    @Test
    public void scanCopiesTheMediaStoreAndTagsFilesAddedSinceTheLastBrowse() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaProvider media = MediaProvider.register();
        File root = Environment.getExternalStorageDirectory();
        long old = media.add(new File(root, "Music/old.mp3"), 2, "audio/mpeg", "Blue|Ann", 1000);
        long fresh = media.add(new File(root, "Music/fresh.mp3"), 2, "audio/mpeg", "Blue|Ann", 3000);
        long photo = media.add(new File(root, "DCIM/p.jpg"), 1, "image/jpeg", null, 3000);
        page = Page.start(null);
        // 2000 sits between the added times used above: old (1000) gets is_new 0, while fresh and
        // the photo (3000) get 1.
        AppPreferences.getInstance(page.activity).setLastBrowseTime(2000L);

        // the manager decides at its creation, from the Android version, whether it keeps its own database
        ReflectionHelpers.setStaticField(ExtendMediaManager.class, "instance", null);
        ReflectionHelpers.setStaticField(NewContentTracker.class, "instance", null);
        ReflectionHelpers.setStaticField(NewContentTracker.class, "lastBrowseTime", 0L);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        ExtendMediaManager manager = ExtendMediaManager.getInstance();
        // Restored at once so only the manager's creation sees level 27.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        manager.hufHost = page.activity;
        scan(manager, false);
        long until;
        // Set once the copy into the app's database has finished.
        assertTrue(manager.dbSynced);
        // Worked case: ids in order with flags 0, 1, 1, since only old.mp3 was added before 2000.
        assertEquals(old + "=0 " + fresh + "=1 " + photo + "=1 ", isNew());

        // the music list asks for its first row (0), which loads the new ids, then for the others
        NewContentTracker tracker = NewContentTracker.getInstance(page.activity);
        String all = "id_medialibrary_music_localmedia_all_";
        // Keys are a list prefix plus the media id; the flags follow is_new, and the album key
        // below uses the album id from the provider and is true because the album holds a new
        // song.
        assertTrue(tracker.hasNewContentForKey(all + fresh, 0));
        assertFalse(tracker.hasNewContentForKey(all + old, 1));
        assertTrue(tracker.hasNewContentForKey("id_medialibrary_music_localmedia_album_" + media.idOf("album", "Blue"), 0));
        // An empty key matches no id, so it never reports new content.
        assertFalse(tracker.hasNewContentForKey("", 0));

        // opening a browser again scans what was added since the last browse and moves that time on
        long now = System.currentTimeMillis() / 1000;
        long added = media.add(new File(root, "Music/added.mp3"), 2, "audio/mpeg", "Red|Cy", now);
        tracker.requestBrowse();
        until = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for the browse to store a time at least now, running queued main-looper
        // work each turn.
        while (AppPreferences.getInstance(page.activity).getLastBrowseTime() < now && System.currentTimeMillis() < until) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(AppPreferences.getInstance(page.activity).getLastBrowseTime() >= now);
        // The added song has the highest id, so it ends the text with flag 1; the whole text is
        // the failure message.
        assertTrue(isNew(), isNew().endsWith(added + "=1 "));
        assertTrue(tracker.hasNewContentForKey(all + added, 0));
    }

    @Test
    public void aRescanDropsFilesGoneFromTheMediaStore() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaProvider media = MediaProvider.register();
        File root = Environment.getExternalStorageDirectory();
        long kept = media.add(new File(root, "Music/kept.mp3"), 2, "audio/mpeg", "Blue|Ann", 1000);
        long gone = media.add(new File(root, "Music/gone.mp3"), 2, "audio/mpeg", "Blue|Ann", 1000);
        page = Page.start(null);
        AppPreferences.getInstance(page.activity).setLastBrowseTime(2000L);
        ReflectionHelpers.setStaticField(ExtendMediaManager.class, "instance", null);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        ExtendMediaManager manager = ExtendMediaManager.getInstance();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        scan(manager, false);
        // Both were added at 1000, before the browse time 2000, so neither is new.
        assertEquals(kept + "=0 " + gone + "=0 ", isNew());

        // Removed straight from the provider so only the rescan can notice it is gone.
        page.activity.getContentResolver().delete(MediaStore.Files.getContentUri("external"), "_id = " + gone, null);
        // The first scan left STATE_DONE, which scan() waits for; setting idle makes the wait
        // below see the rescan finish instead of returning at once.
        manager.scanState = ExtendMediaManager.ScanState.STATE_IDLE;
        scan(manager, true);
        // The rescan drops the row whose file left the media store and keeps the other unchanged.
        assertEquals(kept + "=0 ", isNew());
    }

    @Test
    public void aScanStoppedByABrowseKeepsTheRowsItHadHandled() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaProvider media = MediaProvider.register();
        File root = Environment.getExternalStorageDirectory();
        for (int i = 0; i < 250; i++) {
            media.add(new File(root, "Music/s" + i + ".mp3"), 2, "audio/mpeg", "Blue|Ann", 1000);
        }
        media.add(new File(root, "Music/new.mp3"), 2, "audio/mpeg", "Blue|Ann", 3000);
        page = Page.start(null);
        AppPreferences.getInstance(page.activity).setLastBrowseTime(2000L);
        ReflectionHelpers.setStaticField(ExtendMediaManager.class, "instance", null);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        final ExtendMediaManager manager = ExtendMediaManager.getInstance();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        final NewContentTracker tracker = NewContentTracker.getInstance(page.activity);

        // a browser opens while the scan handles its 150th song: the scan stops, then resumes
        final int[] ends = new int[1];
        // The scan's log lines are caught through ShadowLog's stream; the real stream is put back
        // in the finally block even if waiting fails.
        PrintStream log = ShadowLog.stream;
        ShadowLog.stream = new PrintStream(new ByteArrayOutputStream()) {
            @Override
            public void println(String line) {
                // s149 is the 150th song counting from s0; the hook asks for a browse and spins
                // for up to 5 s until the manager's private stopped flag turns true, holding the
                // logging thread there.
                if (line.endsWith("CLMediaInfo.parse path:" + new File(root, "Music/s149.mp3"))) {
                    tracker.requestBrowse();
                    long until = System.currentTimeMillis() + 5000;
                    while (!(Boolean) ReflectionHelpers.getField(manager, "stopped") && System.currentTimeMillis() < until) {
                        Thread.yield();
                    }
                } else if (line.contains("scanTask() end")) {
                    ends[0]++;
                }
            }
        };
        try {
            // Started directly rather than through scan(), because the stop and resume are
            // followed by waiting on the end log line instead of STATE_DONE.
            manager.scanInternalAsync(false);
            long until = System.currentTimeMillis() + 20000;
            while (ends[0] == 0 && System.currentTimeMillis() < until) {
                Thread.sleep(5);
                ShadowLooper.idleMainLooper();
            }
        } finally {
            ShadowLog.stream = log;
        }
        // split drops the trailing empty string, so 251 pieces means one row per song: the rows
        // handled before the stop were kept and the rest followed after the resume.
        assertEquals(251, isNew().split(" ").length);
    }

    /** Runs a full scan and waits for it to end. */
    private static void scan(ExtendMediaManager manager, boolean rescan) throws Exception {
        manager.scanInternalAsync(rescan);
        // Up to 10 s, running main-looper work each turn; the assertion after the loop turns a
        // timeout into a failure.
        long until = System.currentTimeMillis() + 10000;
        while (manager.scanState != ExtendMediaManager.ScanState.STATE_DONE && System.currentTimeMillis() < until) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(ExtendMediaManager.ScanState.STATE_DONE, manager.scanState);
    }

    /**
     * Reads through the manager's static database, so it works whichever test created the manager.
     */
    private static String isNew() {
        StringBuilder text = new StringBuilder();
        try (Cursor rows = ExtendMediaManager.getDatabase().getReadableDatabase().rawQuery(
                "SELECT _id, is_new FROM files ORDER BY _id", null)) {
            while (rows.moveToNext()) {
                text.append(rows.getLong(0)).append('=').append(rows.getInt(1)).append(' ');
            }
        }
        return text.toString();
    }
}
