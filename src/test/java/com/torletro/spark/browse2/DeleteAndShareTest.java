/*
 * Tests the page's delete and share paths over a provider of real files: interface calls for
 * deleting items, listing send-to targets, sending and sharing, and UI paths through the music bar
 * and the photo player. Each test marks storage mounted, registers MediaProvider and adds files
 * before Page.start, so the page's first queries already see them. The test keeps the page in a
 * field so finish can tear the activity down afterwards. The static helpers drive the UI by
 * repeatedly settling ScriptWebView until a view or a count appears, then clicking it and settling
 * again.
 */
package com.torletro.spark.browse2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.MediaProvider;
import com.torletro.launch.Page;
import com.torletro.launch.ScriptWebView;
import com.torletro.launch.Scripts;
import com.torletro.layout.LayoutManager;
import com.torletro.layout.PhotoPlayerController;
import com.torletro.powerdvd.PMA140804_01.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Job 19: the page deletes local media files, lists send-to targets and shares files. */
@RunWith(AppTestRunner.class)
public class DeleteAndShareTest {
    /**
     * Set by each test and read by finish. It stays null when a test fails before Page.start,
     * which finish checks.
     */
    private Page page;

    /** Android ends the activity, which releases the page's interfaces. */
    @After
    public void finish() {
        if (page != null) {
            // Runs the steps in the order an ending activity goes through them.
            page.controller.pause().stop().destroy();
        }
    }

    @Test
    public void pageDeletesLocalFilesFromDiskAndLibrary() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaProvider media = MediaProvider.register();
        File root = Environment.getExternalStorageDirectory();
        File song = new File(root, "Music/a.mp3");
        File kept = new File(root, "Music/b.mp3");
        // The returned id becomes the suffix of the item ids built below. As LibraryBrowseTest's
        // album and artist listings show, "Blue|Ann" gives album Blue and artist Ann.
        long a = media.add(song, 2, "audio/mpeg", "Blue|Ann", 100);
        long b = media.add(kept, 2, "audio/mpeg", "Blue|Ann", 101);
        page = Page.start(null);
        List<Uri> changes = new ArrayList<>();
        // The observer watches the whole media URI tree, with descendants included, and records
        // every change the deletion sends.
        page.activity.getContentResolver().registerContentObserver(Uri.parse("content://media"), true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        changes.add(uri);
                    }
                });
        MediaBrowser browser = page.js("HUFPALLOCALDEVICEBROWSE");

        String all = "id_medialibrary_music_localmedia_all";
        // Item ids are the browsed path, "_" and the media id. The list names song a plus a media
        // id 999 that was never added, so the request must still end with one callback carrying
        // ticket "t".
        browser.destroyObject(all, "[\"" + all + "_" + a + "\",\"" + all + "_999\"]", "t", "huf.onDelete");
        JSONObject done = Scripts.await(page, "huf.onDelete", 1).get(0);
        assertEquals("t", done.getString("ticket"));
        assertFalse(song.exists());
        assertTrue(kept.exists());
        // Arguments are path, start "0", count "10", ticket "b" and callback, followed by the same
        // trailing "0", "0" and empty filter used by every browse in these tests.
        browser.browse(all, "0", "10", "b", "huf.onBrowse", "0", "0", "");
        JSONObject left = Scripts.await(page, "huf.onBrowse", 1).get(0);
        // Expects "1 <all>_<b>": the total has dropped to one, and the only item left is the kept
        // song's id.
        assertEquals("1 " + all + "_" + b, left.getString("totalMatches") + " "
                + left.getJSONArray("result").getJSONObject(0).getJSONObject("attributes").getString("id"));
        // Exactly one notification for the whole request, even though two ids were sent.
        assertEquals(1, changes.size());
    }

    @Test
    public void pageListsSendToTargetsAndSharesOnlyThroughAnOfferedOne() throws Exception {
        MediaProvider.register();
        page = Page.start(null);
        // The target is built by hand with the app's own package and application info, so a label
        // and icon can be loaded for it. It is registered only for ACTION_SEND of image/jpeg.
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = RuntimeEnvironment.getApplication().getPackageName();
        target.activityInfo.name = "com.example.Mail";
        target.activityInfo.applicationInfo = RuntimeEnvironment.getApplication().getApplicationInfo();
        target.nonLocalizedLabel = "Mail";
        shadowOf(page.activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/jpeg"), target);
        MediaBrowser browser = page.js("HUFPALLOCALDEVICEBROWSE");

        browser.getSendToList("image/jpeg", "1", "s1", "huf.onSendTo");
        JSONObject list = Scripts.await(page, "huf.onSendTo", 1).get(0);
        assertEquals("s1", list.getString("ticket"));
        JSONObject mail = list.getJSONArray("launchables").getJSONObject(0);
        assertEquals("Mail com.example.Mail", mail.getString("label") + " " + mail.getString("className"));
        // The icon comes back as a file path, and that file must already hold data.
        assertTrue(new File(mail.getString("icon")).length() > 0);

        String url = "content://media/external/images/media/5";
        // Sends through the offered class. The started intent must be ACTION_SEND to that class,
        // carrying the url as EXTRA_STREAM.
        browser.startSendTo(target.activityInfo.packageName, "com.example.Mail", "image/jpeg", url);
        Intent sent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " com.example.Mail " + url, sent.getAction() + " "
                + sent.getComponent().getClassName() + " " + sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // a target that does not take this type is not launched; two files go as SEND_MULTIPLE
        browser.startSendTo("com.example", "com.example.Other", "image/jpeg", url);
        // getNextStartedActivity removes what it returns, so the earlier send is already gone and
        // null here means nothing new was started.
        assertNull(shadowOf(page.activity).getNextStartedActivity());
        // The urls are joined by ";". Two copies of the same url still count as two streams, hence
        // the size of 2 below.
        browser.getShareSysChooser("image/jpeg", url + ";" + url);
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND_MULTIPLE + " 2", chooser.getAction() + " "
                + share.getAction() + " " + share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    /** Settles the page until the condition holds (at most 10 s). */
    public static void until(BooleanSupplier done) throws InterruptedException {
        // The cap is 1000 rounds of 10 ms, which gives 10 s. On timeout the method returns
        // quietly, so callers assert the condition again afterwards.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ScriptWebView.settle();
            Thread.sleep(10);
        }
    }

    /** The page on a browser, its items listed in the view with the given id. */
    public static ViewGroup browser(Page page, String name, int listId, int count) throws Exception {
        LayoutManager layout = page.js("HUFLAYOUTMANAGER");
        layout.pushView(name);
        // A one-element array lets the lambda hand back the view it found, since a captured local
        // must be effectively final.
        ViewGroup[] list = new ViewGroup[1];
        until(() -> (list[0] = page.activity.findViewById(listId)) != null && list[0].getChildCount() >= count);
        return list[0];
    }

    /**
     * The music browser (it opens on its bar's first tab, Albums), then its Songs tab, once the
     * list shows that many songs.
     */
    public static ViewGroup songs(Page page, int count) throws Exception {
        // A count of 1 only waits for the opening tab to show a row before switching to Songs.
        browser(page, "MusicBrowser", R.id.music_listView, 1);
        return songsTab(page, count);
    }

    /** The music browser's Songs tab tapped, once the list shows that many songs. */
    public static ViewGroup songsTab(Page page, int count) throws Exception {
        // Waits for the tab button first, because the bar may appear after the activity does.
        until(() -> page.activity.findViewById(R.id.btn_songs) != null);
        tap(page, R.id.btn_songs);
        ViewGroup[] list = new ViewGroup[1];
        // Counts song rows rather than children, because album rows from the previous tab can
        // still be in the list.
        until(() -> (list[0] = page.activity.findViewById(R.id.music_listView)) != null && songRows(list[0]) >= count);
        return list[0];
    }

    /** The rows of songs a music list shows (a song's row shows its duration, an album's none). */
    private static int songRows(ViewGroup list) {
        int songs = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            View duration = list.getChildAt(i).findViewById(R.id.musicListViewDuration);
            // isShown is true only when the view and all its ancestors are visible, so a row with
            // a hidden duration view is not counted.
            songs += duration != null && duration.isShown() ? 1 : 0;
        }
        return songs;
    }

    /** Clicks the button under root that shows the text. */
    public static boolean press(View root, String text) {
        // Matches only a TextView that has a click listener and exactly equal text, so a plain
        // label with the same text is passed over.
        if (root instanceof android.widget.TextView && root.hasOnClickListeners() && text.equals(((android.widget.TextView) root).getText().toString())) {
            root.performClick();
            ScriptWebView.settle();
            return true;
        }
        // Searches depth first, and the first match wins. The loop condition ends the loop at once
        // for views that are not groups.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (press(((ViewGroup) root).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The titles a list shows, each followed by a space. */
    public static String titles(ViewGroup list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.TextView title = list.getChildAt(i).findViewById(R.id.musicListViewTitle);
            // Falls back to the video title id. Rows with neither are skipped, so two music rows
            // "a" and "b" give "a b ".
            title = title != null ? title : list.getChildAt(i).findViewById(R.id.videoListViewFileTitle);
            if (title != null) {
                text.append(title.getText()).append(' ');
            }
        }
        return text.toString();
    }

    public static void tap(Page page, int id) {
        // Fails with a NullPointerException if the id is not in the activity's view tree.
        page.activity.findViewById(id).performClick();
        ScriptWebView.settle();
    }

    @Test
    public void barDeletesTheCheckedSongsOnceConfirmed() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaProvider media = MediaProvider.register();
        File root = Environment.getExternalStorageDirectory();
        File song = new File(root, "Music/a.mp3");
        File kept = new File(root, "Music/b.mp3");
        media.add(song, 2, "audio/mpeg", "Blue|Ann", 100);
        media.add(kept, 2, "audio/mpeg", "Blue|Ann", 101);
        page = Page.start(null);
        ViewGroup list = songs(page, 2);
        // Lists "a b " because song a sorts first, so child 0 below is a.
        assertEquals("a b ", titles(list));

        // A long press starts selecting: the bar offers the actions on the checked songs.
        list.getChildAt(0).performLongClick();
        ScriptWebView.settle();
        tap(page, R.id.btn_delete);
        // Deletion waits for the confirmation dialog. Its "Delete" button is found by text in the
        // dialog's own window.
        press(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete");
        // The file and the list change after the confirmation, not during the click, so each is
        // waited for before its assert.
        until(() -> !song.exists());
        assertFalse(song.exists());
        assertTrue(kept.exists());
        until(() -> titles(list).equals("b "));
        assertEquals("b ", titles(list));
    }

    @Test
    public void photoPlayerDeletesTheShownPhotoAndShowsTheNext() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaProvider media = MediaProvider.register();
        File root = Environment.getExternalStorageDirectory();
        File first = new File(root, "Pictures/a.jpg");
        File next = new File(root, "Pictures/b.jpg");
        media.add(first, 1, "image/jpeg", "", 100);
        media.add(next, 1, "image/jpeg", "", 101);
        page = Page.start(null);
        // The photos of the folder, as the photo browser lists them, shown in the player.
        MediaBrowser browser = page.js("HUFPALLOCALDEVICEBROWSE");
        // Both photos are in Pictures, so the folder listing's first entry is the folder that
        // holds them.
        browser.browse("id_medialibrary_image_localmedia", "0", "10", "f", "huf.onFolders", "0", "0", "");
        String folder = Scripts.await(page, "huf.onFolders", 1).get(0).getJSONArray("result")
                .getJSONObject(0).getJSONObject("attributes").getString("id");
        // Replaces the callback so the first two results open in the player at index 0, with each
        // converted by the page's toItem.
        page.eval("huf.onPhotos = function (json) { var r = JSON.parse(json).result;"
                + " huf.PhotoPlayerController.show([toItem(r[0], 'photo'), toItem(r[1], 'photo')], 0); }");
        browser.browse(folder, "0", "10", "p", "huf.onPhotos", "0", "0", "");
        Scripts.await(page, "huf.onPhotos", 1);
        ScriptWebView.settle();
        PhotoPlayerController player = page.js("HUFPHOTOPLAYERCONTROLLER");
        String shown = player.getCurrentMediaPath();
        // Which photo is shown first depends on listing order, so the test works out the deleted
        // and kept files from the shown path.
        File gone = shown.equals(first.getPath()) ? first : next;
        File kept = gone == first ? next : first;

        tap(page, R.id.btnDelete);
        // The popup is read from the private deletePopup field because it is not part of the
        // activity's view tree.
        PopupWindow popup = ReflectionHelpers.getField(player, "deletePopup");
        popup.getContentView().findViewById(R.id.btn_delete_item).performClick();
        // After deleting, the player moves to the remaining photo, so the test waits for that path
        // rather than for the file to vanish.
        until(() -> kept.getPath().equals(player.getCurrentMediaPath()));
        assertFalse(gone.exists());
        assertTrue(kept.exists());
        assertEquals(kept.getPath(), player.getCurrentMediaPath());
    }
}
