/*
 * Tests the media renderer the page starts, reached over loopback HTTP the way a control point
 * would reach it. Each test reads the address from the page's "DMR Start" script and sends
 * description GETs, GENA subscriptions and SOAP actions to it. It then checks both the HTTP
 * replies and the scripts the page is given, playing the page's part through NativeUPnPWrapper
 * calls where needed. The tests set the dmr, upnp and sink fields so stopRenderer can undo them
 * after each test. A test takes page.scripts().size() as a mark before an action so that the
 * awaits after it only match scripts run later.
 */
package com.torletro.dmr.avtransport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

import com.torletro.huf4android.DialogsTest;
import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.launch.ScriptWebView;
import com.torletro.player.AudioPlayer;
import com.torletro.player.MusicPlaybackTest;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.upnp.Loopback;
import com.torletro.wonton.UpnpPreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 30: the page runs the renderer through HufUPnPDMRPlugin; a control point on this machine
 * reads its description, subscribes to its events, sets a URI, asks to play (held until the user
 * allows it in the page's dialog), sets the volume, seeks and mutes the music the page plays.
 */
@RunWith(AppTestRunner.class)
public class MediaRendererTest {
    /**
     * Service type sent as the SOAP action's namespace on the AVTransport control URL; RCS below
     * plays the same role for RenderingControl.
     */
    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RCS = "urn:schemas-upnp-org:service:RenderingControl:1";
    /**
     * Prefix of the script through which the renderer hands an action to the page's UI; tests
     * append the action name, as in UI + "(\"Play\"".
     */
    private static final String UI = "hufUPnPDMR.pal.UPnPMediaRenderer._onCallbackForUI";
    /**
     * Empty String[] passed in the same place in every Loopback.soap call of this class.
     */
    private static final String[] NONE = new String[0];
    /**
     * Set by each test as it goes; stay null if a test fails before reaching them, which is why
     * stopRenderer checks each one.
     */
    private NativeUPnPWrapper dmr;
    private UpnpPreferences upnp;
    private Loopback.EventSink sink;

    /** The user switches the renderer in the media server settings (About, then its settings page). */
    private static void switchRenderer(Page page, int times) {
        // Click path for toggling the renderer: About, then the media server settings button, then
        // the renderer's enable switch.
        int[] ids = {R.id.imageButtonAbout, R.id.AboutPageDMSSettingButton, R.id.DMSSettingRendererEnable};
        // Runs ids.length - 1 + times clicks. Math.min pins every click past the second on the
        // last id. With times = 2 that is About, settings, switch, switch: off and then on again.
        for (int i = 0; i < ids.length - 1 + times; i++) {
            page.activity.findViewById(ids[Math.min(i, ids.length - 1)]).performClick();
            // Lets the page's scripts for each click run before the next view is looked up.
            ScriptWebView.settle();
        }
    }

    /**
     * Runs even after a failed assertion, so a renderer left running by one test cannot hold its
     * port or state into the next one.
     */
    @After
    public void stopRenderer() throws Exception {
        if (upnp != null) {
            upnp.setDMREnabled(true); // the setting outlives the test in the preferences' singleton
        }
        if (dmr != null) {
            // The state comes back as a JSON string, hence the escaped quotes. stopDMR is only
            // sent when the renderer is not already stopped.
            if (!"\"Stopped\"".equals(dmr.callNativeUPnPMethod("getDMRState", "[]"))) {
                dmr.callNativeUPnPMethod("stopDMR", "[]");
            }
            // uninit is sent whatever the state was.
            dmr.callNativeUPnPMethod("uninit", "[]");
        }
        if (sink != null) {
            sink.close();
        }
        // Reset last, after the sink and the renderer have let go of their loopback endpoints.
        Loopback.reset();
    }

    @Test
    public void rendererAnswersDescriptionEventsTransportAndVolumeAndHoldsPlayForTheUser() throws Exception {
        // The loopback network must be up before the page starts. Otherwise the renderer's start
        // reports "No available network interface", as the last test shows.
        Loopback.up();
        Page page = Page.start(null);
        dmr = page.js("HufUPnPDMRPlugin");
        upnp = page.js("HUFPREFERENCESUPNP");

        // The page's setup starts the renderer under the user's friendly name.
        String started = Loopback.await(page, "\"DMR Start\"");
        assertTrue(started, started.contains("Success"));
        Matcher location = Pattern.compile("127\\.0\\.0\\.1:(\\d+)").matcher(started);
        assertTrue(started, location.find());
        String root = "http://" + location.group() + "/";
        assertEquals("\"Started\"", dmr.callNativeUPnPMethod("getDMRState", "[]"));
        String description = Loopback.request(root, "GET", null);
        // The description must carry the friendly name the preferences hold.
        assertTrue(description, description.contains("<friendlyName>" + upnp.getMyFriendlyName() + "</friendlyName>"));
        assertTrue(description, description.contains("urn:schemas-upnp-org:device:MediaRenderer:1"));
        assertTrue(Loopback.request(root + "MediaRenderer_AVTransport/scpd.xml", "GET", null)
                .contains("<name>SetAVTransportURI</name>"));

        // GENA: a subscriber gets its SID and at once the current state.
        sink = new Loopback.EventSink();
        // A GENA SUBSCRIBE whose callback is the local sink; the renderer sends its events there.
        String subscribed = Loopback.request(root + "MediaRenderer_AVTransport/event", "SUBSCRIBE", null,
                "CALLBACK: <" + sink.url() + ">", "NT: upnp:event", "TIMEOUT: Second-1800");
        // Header names are case-insensitive in HTTP, hence (?i). The SID value runs to the end of
        // its line.
        Matcher sid = Pattern.compile("(?i)SID: *(uuid:[^\\r\\n]+)").matcher(subscribed);
        assertTrue(subscribed, subscribed.startsWith("HTTP/1.1 200") && sid.find());
        // The first event must arrive unprompted, carry the TransportState, and name the
        // subscription's SID.
        assertTrue(sink.next("TransportState").contains("SID: " + sid.group(1)));

        // SetAVTransportURI: the page is told, the subscriber sees the new URI.
        String video = "http://127.0.0.1:1/clip.mp4";
        // response() waits for the HTTP reply; the page sees the action only through the script
        // awaited below.
        String set = Loopback.soap(root + "MediaRenderer_AVTransport/control", AVT, "SetAVTransportURI", NONE,
                "InstanceID", "0", "CurrentURI", video, "CurrentURIMetaData", "").response();
        assertTrue(set, set.startsWith("HTTP/1.1 200") && set.contains("SetAVTransportURIResponse"));
        assertTrue(Loopback.await(page, "\"SetAVTransportURI\"").contains("clip.mp4"));
        // The next event the sink receives must mention the new URI.
        sink.next("clip.mp4");

        // Play is held while the renderer page is not running; the user allows it.
        int mark = page.scripts().size();
        // response() is not called yet: the reply stays pending until the user answers the dialog.
        Loopback.Exchange play = Loopback.soap(root + "MediaRenderer_AVTransport/control", AVT, "Play", NONE,
                "InstanceID", "0", "Speed", "1");
        Loopback.await(page, "\"PlayNotification\"", mark);
        ScriptWebView.settle();
        // The dialog has to be clicked before play.response() is read. Read first, the reply would
        // wait on the dialog.
        DialogsTest.click(ShadowDialog.getLatestDialog(), "Allow");
        String played = play.response();
        assertTrue(played, played.startsWith("HTTP/1.1 200") && played.contains("PlayResponse"));
        assertTrue(Loopback.await(page, "\"AllowRequest\"", mark).contains("Success: 200 OK"));
        // Only after the user allows it does Play reach the page's UI callback.
        Loopback.await(page, UI + "(\"Play\"", mark);

        // RenderingControl: SetVolume goes to the page, which reports the new volume back.
        String volume = Loopback.soap(root + "MediaRenderer_RenderingControl/control", RCS, "SetVolume", NONE,
                "InstanceID", "0", "Channel", "Master", "DesiredVolume", "30").response();
        assertTrue(volume, volume.startsWith("HTTP/1.1 200"));
        assertTrue(Loopback.await(page, "\"SetVolume\"").contains("30"));
        // The test stands in for the page, which reports the applied volume back. getVolume then
        // answers "\"30\"" and GetVolume answers 30.
        dmr.callNativeUPnPMethod("setVolume", "[30]");
        assertEquals("\"30\"", dmr.callNativeUPnPMethod("getVolume", "[\"\"]"));
        String got = Loopback.soap(root + "MediaRenderer_RenderingControl/control", RCS, "GetVolume", NONE,
                "InstanceID", "0", "Channel", "Master").response();
        assertTrue(got, got.contains("<CurrentVolume>30</CurrentVolume>"));

        // A change made while the last event is still being sent goes out in the next event.
        sink.hold = new java.util.concurrent.CountDownLatch(1);
        dmr.callNativeUPnPMethod("setPlayMode", "[\"REPEAT_ALL\"]");
        sink.next("REPEAT_ALL");
        dmr.callNativeUPnPMethod("setPlayMode", "[\"SHUFFLE\"]");
        sink.hold.countDown();
        sink.next("SHUFFLE");

        // New mark so the await below matches only the stop caused by the switch, not any earlier
        // renderer script.
        mark = page.scripts().size();
        // The user leaves the photo page the renderer opened and turns the renderer off.
        assertEquals("\"PhotoPlayer\"", page.eval("huf.LayoutManager.current"));
        page.activity.onBackPressed();
        ScriptWebView.settle();
        // times = 1 gives three clicks, which toggle the renderer switch once: off.
        switchRenderer(page, 1);
        assertTrue(Loopback.await(page, "\"DMR Stop\"", mark).contains("Success"));
        assertEquals("\"Stopped\"", dmr.callNativeUPnPMethod("getDMRState", "[]"));
    }

    @Test
    public void aControlPointSeeksAndMutesTheMusicThePagePlays() throws Exception {
        String song = "http://127.0.0.1:8200/song.mp3";
        // Storage permission is granted before the page starts, so the music player is not held up
        // by a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Tells Robolectric's player that this URL is a 180000 ms song with a preparation delay of
        // 10. The seek target and position checks below depend on that length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(song), null),
                new ShadowMediaPlayer.MediaInfo(180000, 10));
        Loopback.up();
        Page page = Page.start(null);
        dmr = page.js("HufUPnPDMRPlugin");
        AudioPlayer audio = page.js("HUFPALAUDIOPLAYER");
        Matcher location = Pattern.compile("127\\.0\\.0\\.1:(\\d+)").matcher(Loopback.await(page, "\"DMR Start\""));
        assertTrue(location.find());
        String avt = "http://" + location.group() + "/MediaRenderer_AVTransport/control";
        String rcs = "http://" + location.group() + "/MediaRenderer_RenderingControl/control";
        // With requests allowed up front, Play goes straight through, with no dialog as in the
        // first test.
        dmr.callNativeUPnPMethod("allowRequest", "[true]");
        Loopback.soap(avt, AVT, "SetAVTransportURI", NONE, "InstanceID", "0", "CurrentURI", song,
                "CurrentURIMetaData", "object.item.audioItem.musicTrack").response();
        Loopback.soap(avt, AVT, "Play", NONE, "InstanceID", "0", "Speed", "1").response();
        Loopback.await(page, UI + "(\"Play\"");
        ScriptWebView.settle();
        MusicPlaybackTest.after(audio, 300);
        assertEquals("Playing", audio.getCurStatus());

        // Seek: the page tells the renderer the song's length, seeks the song and reports the position.
        Loopback.await(page, "onTimerNotifiyPlayingPos");
        ScriptWebView.settle();
        // REL_TIME 0:01:30 is 90 s, so afterwards the player's position must be at least 90000 ms.
        String seek = Loopback.soap(avt, AVT, "Seek", NONE, "InstanceID", "0", "Unit", "REL_TIME", "Target", "0:01:30")
                .response();
        assertTrue(seek, seek.startsWith("HTTP/1.1 200"));
        Loopback.await(page, UI + "(\"Seek\"");
        ScriptWebView.settle();
        assertTrue(String.valueOf(audio.getCurrentPos()), audio.getCurrentPos() >= 90000);
        // 0:01:3\d lets the reported position drift up to nine seconds past the target while
        // playback continues.
        assertTrue(Loopback.soap(avt, AVT, "GetPositionInfo", NONE, "InstanceID", "0").response()
                .matches("(?s).*<RelTime>0:01:3\\d</RelTime>.*"));

        // SetMute silences the music and is reported back; unmuting gives the volume back.
        ((AudioManager) page.activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        Loopback.soap(rcs, RCS, "SetMute", NONE, "InstanceID", "0", "Channel", "Master", "DesiredMute", "1").response();
        // Muting reaches the page as a volume of 0.0.
        Loopback.await(page, "onVolumeChange(\"0.0\")");
        ScriptWebView.settle();
        assertTrue(Loopback.soap(rcs, RCS, "GetMute", NONE, "InstanceID", "0", "Channel", "Master").response()
                .contains("<CurrentMute>true</CurrentMute>"));
        int mark = page.scripts().size();
        Loopback.soap(rcs, RCS, "SetMute", NONE, "InstanceID", "0", "Channel", "Master", "DesiredMute", "0").response();
        // Unmuting is reported to the page as 0.5 rather than staying at 0.0. The mark keeps the
        // earlier 0.0 report from matching.
        assertTrue(Loopback.await(page, "onVolumeChange", mark).contains("(\"0.5\")"));
    }

    @Test
    public void rendererRefusesWhatTheRulesForbid() throws Exception {
        // Starts the page with the network down, so the renderer's start fails and its state stays
        // Stopped.
        Loopback.down();
        Page page = Page.start(null);
        dmr = page.js("HufUPnPDMRPlugin");
        upnp = page.js("HUFPREFERENCESUPNP");
        assertTrue(Loopback.await(page, "\"DMR Start\"").contains("No available network interface"));
        assertEquals("\"Stopped\"", dmr.callNativeUPnPMethod("getDMRState", "[]"));

        // With the network up, the user turns the renderer off and on again.
        Loopback.up();
        int mark = page.scripts().size();
        // times = 2 gives four clicks: the switch goes off and then on, and the renderer starts
        // again now that the network is up.
        switchRenderer(page, 2);
        Matcher location = Pattern.compile("127\\.0\\.0\\.1:(\\d+)")
                .matcher(Loopback.await(page, "\"DMR Start\"", mark));
        assertTrue(location.find());
        String avt = "http://" + location.group() + "/MediaRenderer_AVTransport/control";
        String rcs = "http://" + location.group() + "/MediaRenderer_RenderingControl/control";

        // Nothing to play (701); while the player plays, the URI cannot change (705).
        dmr.callNativeUPnPMethod("allowRequest", "[true]");
        // Only the play state the test sets decides the answers. NO_MEDIA_PRESENT refuses Play
        // with 701, PLAYING refuses a new URI with 705, and STOPPED accepts it.
        dmr.callNativeUPnPMethod("setPlayState", "[\"NO_MEDIA_PRESENT\"]");
        assertTrue(Loopback.soap(avt, AVT, "Play", NONE, "InstanceID", "0", "Speed", "1").response()
                .contains("<errorCode>701</errorCode>"));
        dmr.callNativeUPnPMethod("setPlayState", "[\"PLAYING\"]");
        assertTrue(Loopback.soap(avt, AVT, "SetAVTransportURI", NONE, "InstanceID", "0", "CurrentURI",
                "http://127.0.0.1:1/b.mp4", "CurrentURIMetaData", "").response().contains("<errorCode>705</errorCode>"));
        dmr.callNativeUPnPMethod("setPlayState", "[\"STOPPED\"]");
        assertTrue(Loopback.soap(avt, AVT, "SetAVTransportURI", NONE, "InstanceID", "0", "CurrentURI",
                "http://127.0.0.1:1/b.mp4", "CurrentURIMetaData", "").response().startsWith("HTTP/1.1 200"));

        // The page not running: Play waits; Stop meanwhile is refused; the user denies Play.
        dmr.callNativeUPnPMethod("allowRequest", "[false]");
        mark = page.scripts().size();
        Loopback.Exchange play = Loopback.soap(avt, AVT, "Play", NONE, "InstanceID", "0", "Speed", "1");
        Loopback.await(page, "\"PlayNotification\"", mark);
        // Stop sent while Play is still waiting for the user is refused with 501.
        assertTrue(Loopback.soap(avt, AVT, "Stop", NONE, "InstanceID", "0").response()
                .contains("<errorCode>501</errorCode>"));
        ScriptWebView.settle();
        // Cancel denies the Play. Its held reply carries "Play Deny", and the page's AllowRequest
        // script reports the deny.
        DialogsTest.click(ShadowDialog.getLatestDialog(), "Cancel");
        assertTrue(play.response().contains("Play Deny"));
        assertTrue(Loopback.await(page, "\"AllowRequest\"", mark).contains("return deny"));

        // RenderingControl: volume out of range (402), another instance (718), unknown action (401).
        assertTrue(Loopback.soap(rcs, RCS, "SetVolume", NONE, "InstanceID", "0", "Channel", "Master",
                "DesiredVolume", "101").response().contains("<errorCode>402</errorCode>"));
        assertTrue(Loopback.soap(rcs, RCS, "GetVolume", NONE, "InstanceID", "1", "Channel", "Master")
                .response().contains("<errorCode>718</errorCode>"));
        assertTrue(Loopback.soap(rcs, RCS, "SetLoudness", NONE, "InstanceID", "0").response()
                .contains("<errorCode>401</errorCode>"));
        // None of the refused RenderingControl calls may reach the page as a SetVolume script.
        assertEquals(-1, page.scripts().toString().indexOf("\"SetVolume\""));
    }
}
