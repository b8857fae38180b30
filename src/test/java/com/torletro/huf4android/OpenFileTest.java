/*
 * Starts the page with a VIEW intent and reads the single JSON argument the host passed to
 * huf.setupPage. With consent recorded, the argument gives the media path, single-playback mode
 * and a UPnP class chosen from the MIME type. Without consent, it is an empty string.
 */
package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.net.Uri;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Job 2: a VIEW intent from another app gives the page its launch parameters. */
@RunWith(AppTestRunner.class)
public class OpenFileTest {

    /** The consent a previous run recorded. */
    static void acceptConsent() {
        // commit rather than apply, so the preference is written before Page.start reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("clgdpr", 0).edit()
                .putBoolean("accepted_PowerMediaPlayer Mobile for Android", true).commit();
    }

    static Intent view(String uri, String type) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), type);
    }

    /** The single argument the host passed to huf.setupPage. */
    static String setupArgument(Page page) throws Exception {
        String script = page.script("huf.setupPage");
        assertNotNull(page.scripts().toString(), script);
        // 14 is the length of "huf.setupPage(", so the slice runs from just after the open
        // parenthesis to the last ");}catch". JSONTokener reads the first value: an object's
        // toString gives its JSON, and a JSON string comes back unquoted, so an empty string
        // argument yields "".
        String args = script.substring(script.indexOf("huf.setupPage(") + 14, script.lastIndexOf(");}catch"));
        return new org.json.JSONTokener(args).nextValue().toString();
    }

    @Test
    public void viewIntentForAnAudioFileGivesThePageItsPathAndClass() throws Exception {
        acceptConsent();
        // The path's space and quotes must arrive intact in mediaResource, which shows the host
        // escapes them correctly in the javascript call.
        Page page = Page.start(view("file:///sdcard/Music/My \"Song\".mp3", "audio/mpeg"));

        JSONObject params = new JSONObject(setupArgument(page));
        assertEquals("/sdcard/Music/My \"Song\".mp3", params.getString("mediaResource"));
        assertEquals(true, params.getBoolean("singlePlayback"));
        assertEquals("object.item.audioItem", params.getString("upnpClass"));
    }

    @Test
    public void contentUrisStayWholeImageWinsAndNoConsentGivesNoParameters() throws Exception {
        acceptConsent();
        // A content: URI no provider resolves is handed on as it is; a type naming image and video
        // counts as an image.
        Page page = Page.start(view("content://other.app/items/7", "image/video"));
        JSONObject params = new JSONObject(setupArgument(page));
        assertEquals("content://other.app/items/7", params.getString("mediaResource"));
        assertEquals("object.item.imageItem", params.getString("upnpClass"));

        // Clearing the preferences removes the consent, so the next start passes an empty
        // argument.
        RuntimeEnvironment.getApplication().getSharedPreferences("clgdpr", 0).edit().clear().commit();
        Page refused = Page.start(view("file:///sdcard/Movies/a.mp4", "video/mp4"));
        assertEquals("", setupArgument(refused));
    }
}
