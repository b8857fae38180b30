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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.MediaProvider;
import com.torletro.launch.Page;
import com.torletro.launch.Scripts;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 19: the page deletes local media files, lists send-to targets and shares files. */
@RunWith(AppTestRunner.class)
public class DeleteAndShareTest {
    private Page page;

    /** Android ends the activity, which releases the page's interfaces. */
    @After
    public void finish() {
        if (page != null) {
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
        long a = media.add(song, 2, "audio/mpeg", "Blue|Ann", 100);
        long b = media.add(kept, 2, "audio/mpeg", "Blue|Ann", 101);
        page = Page.start(null);
        List<Uri> changes = new ArrayList<>();
        page.activity.getContentResolver().registerContentObserver(Uri.parse("content://media"), true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        changes.add(uri);
                    }
                });
        MediaBrowser browser = page.js("HUFPALLOCALDEVICEBROWSE");

        String all = "id_medialibrary_music_localmedia_all";
        browser.destroyObject(all, "[\"" + all + "_" + a + "\",\"" + all + "_999\"]", "t", "huf.onDelete");
        JSONObject done = Scripts.await(page, "huf.onDelete", 1).get(0);
        assertEquals("t", done.getString("ticket"));
        assertFalse(song.exists());
        assertTrue(kept.exists());
        browser.browse(all, "0", "10", "b", "huf.onBrowse", "0", "0", "");
        JSONObject left = Scripts.await(page, "huf.onBrowse", 1).get(0);
        assertEquals("1 " + all + "_" + b, left.getString("totalMatches") + " "
                + left.getJSONArray("result").getJSONObject(0).getJSONObject("attributes").getString("id"));
        assertEquals(1, changes.size());
    }

    @Test
    public void pageListsSendToTargetsAndSharesOnlyThroughAnOfferedOne() throws Exception {
        MediaProvider.register();
        page = Page.start(null);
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
        assertTrue(new File(mail.getString("icon")).length() > 0);

        String url = "content://media/external/images/media/5";
        browser.startSendTo(target.activityInfo.packageName, "com.example.Mail", "image/jpeg", url);
        Intent sent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " com.example.Mail " + url, sent.getAction() + " "
                + sent.getComponent().getClassName() + " " + sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // a target that does not take this type is not launched; two files go as SEND_MULTIPLE
        browser.startSendTo("com.example", "com.example.Other", "image/jpeg", url);
        assertNull(shadowOf(page.activity).getNextStartedActivity());
        browser.getShareSysChooser("image/jpeg", url + ";" + url);
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND_MULTIPLE + " 2", chooser.getAction() + " "
                + share.getAction() + " " + share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }
}
