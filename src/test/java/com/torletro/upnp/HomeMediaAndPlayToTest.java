/*
 * Tests two user flows on the page against the app's own media renderer and media server on
 * loopback. In the first, checked videos are played to a renderer found by search and controlled
 * from the play-to page. In the second, a found server is browsed from the drawer's Home media
 * entry across a Wi-Fi drop, and one of its videos is played. Local videos come from a registered
 * MediaProvider, and answerSearch plays each device by sending a unicast SSDP reply to the control
 * point's socket. The renderer's real state is read over SOAP through state() rather than from the
 * page. DeleteAndShareTest helpers poll and tap, and stop() ends the activity and resets the
 * loopback after every test.
 */
package com.torletro.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.MediaProvider;
import com.torletro.launch.Page;
import com.torletro.launch.ScriptWebView;
import com.torletro.layout.VideoBrowserPage;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.spark.browse2.DeleteAndShareTest;
import com.torletro.upnp.network.NetworkChangeTest;
import com.torletro.upnp.ssdp.SsdpMulticastClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Job 31: home media browses a server the control point found; play to a found renderer from the play-to page. */
@RunWith(AppTestRunner.class)
public class HomeMediaAndPlayToTest {
    /**
     * AVTransport service type, used for the renderer's SOAP queries in state() and GetMediaInfo.
     */
    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    /**
     * Stays null when a test fails before starting the page, so stop() checks it first.
     */
    private Page page;

    @After
    public void stop() {
        if (page != null) {
            // Runs the activity through pause, stop and destroy so its players and servers are
            // shut down before the loopback is reset.
            page.controller.pause().stop().destroy();
        }
        Loopback.reset();
    }

    /** The renderer's transport state, asked over SOAP as any control point would. */
    private static String state(String avt) throws Exception {
        // Calls GetTransportInfo for instance 0 and takes the raw response body.
        String answer = Loopback.soap(avt, AVT, "GetTransportInfo", new String[0], "InstanceID", "0").response();
        Matcher m = Pattern.compile("<CurrentTransportState>(\\w+)<").matcher(answer);
        // Falls back to the whole answer when there is no CurrentTransportState, so a failed
        // assertEquals shows what the renderer said.
        return m.find() ? m.group(1) : answer;
    }

    /** The renderer asks the user before it plays (its own page); the user allows. */
    private void allow() throws Exception {
        // The renderer's confirmation shows up first as a "PlayNotification" script, and only then
        // is its dialog the latest one shown.
        DeleteAndShareTest.until(() -> page.ran("\"PlayNotification\"") != null);
        DeleteAndShareTest.press(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Allow");
    }

    @Test
    public void checkedVideoPlaysOnAFoundRendererAndThePlayToPageDrivesIt() throws Exception {
        Loopback.up();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaProvider media = MediaProvider.register();
        media.add(new File(Environment.getExternalStorageDirectory(), "Movies/a.mp4"), 3, "video/mp4", "", 100);
        // The id returned for b.mp4 names its file in the renderer's media URL, which is checked
        // after Next.
        long second = media.add(new File(Environment.getExternalStorageDirectory(), "Movies/b.mp4"), 3, "video/mp4", "", 101);
        page = Page.start(null);
        // The "DMR Start" script carries the renderer's address; its description at the root gives
        // the UDN.
        Matcher location = Pattern.compile("127\\.0\\.0\\.1:\\d+").matcher(Loopback.await(page, "\"DMR Start\""));
        assertTrue(location.find());
        String root = "http://" + location.group() + "/";
        Matcher udn = Pattern.compile("<UDN>([^<]+)</UDN>").matcher(Loopback.request(root, "GET", null));
        assertTrue(udn.find());
        // The renderer's AVTransport control URL, queried directly throughout.
        String avt = root + "MediaRenderer_AVTransport/control";

        // Two checked videos, "play to": the device popup lists the renderer once it answers the search.
        ViewGroup list = DeleteAndShareTest.browser(page, "VideoBrowser", R.id.music_listView, 1);
        list.getChildAt(0).performClick();
        // Opening the first row lists both videos, titled a and b.
        DeleteAndShareTest.until(() -> DeleteAndShareTest.titles(list).equals("a b "));
        // A long press on the first row and a tap on the second check both, with the page's
        // scripts settled after each.
        list.getChildAt(0).performLongClick();
        ScriptWebView.settle();
        list.getChildAt(1).performClick();
        ScriptWebView.settle();
        DeleteAndShareTest.tap(page, R.id.btn_playto);
        // The USN pairs the renderer's UDN with its device type; answerSearch takes the ST from
        // the part after "::".
        answerSearch(page.js("HufUPnPDMCPlugin"), udn.group(1) + "::urn:schemas-upnp-org:device:MediaRenderer:1", root);
        VideoBrowserPage videos = page.js("HUFVIDEOBROWSERCONTROLLER");
        // The popup fills only after the answer is processed, and exactly one device is expected.
        DeleteAndShareTest.until(() -> videos.getBottomBar().listItems.size() == 1);
        PopupWindow popup = ReflectionHelpers.getField(videos.getBottomBar(), "listPopup");
        ListView devices = popup.getContentView().findViewById(R.id.itemlist);
        String renderer = videos.getBottomBar().listItems.get(0);
        // Choosing position 0 sends the checked videos to that renderer, which then asks to play.
        devices.performItemClick(null, 0, 0);
        ScriptWebView.settle();

        // The renderer gets the video and plays it; the play-to page names it.
        allow();
        DeleteAndShareTest.until(() -> page.ran("\"Play\"") != null);
        // The transport state is read from the renderer itself, not from the page.
        assertEquals("PLAYING", state(avt));
        assertEquals(renderer, ((TextView) page.activity.findViewById(R.id.textViewPlayToDevice)).getText().toString());

        // The page's buttons: the one shown while playing pauses, the other plays again. Each follows
        // the renderer's answer, which the page hears a moment later.
        DeleteAndShareTest.until(() -> "true".equals(page.eval("huf.VideoPlayerDMRController.session.playing")));
        DeleteAndShareTest.tap(page, R.id.ImageButtonPlay);
        DeleteAndShareTest.until(() -> page.ran("\"Pause\"") != null);
        assertEquals("PAUSED_PLAYBACK", state(avt));
        // The page hears the pause a moment after the renderer, so the Pause button is tapped only
        // once the flag turns false.
        DeleteAndShareTest.until(() -> "false".equals(page.eval("huf.VideoPlayerDMRController.session.playing")));
        DeleteAndShareTest.tap(page, R.id.ImageButtonPause);
        // SOAP errors while the renderer switches count as not yet playing, so the poll continues.
        DeleteAndShareTest.until(() -> {
            try {
                return state(avt).equals("PLAYING");
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("PLAYING", state(avt));

        // Next: the renderer plays the second video.
        DeleteAndShareTest.tap(page, R.id.ImageButtonNext);
        // A one-element array lets the lambda keep the last answer for the failure message.
        String[] info = new String[1];
        DeleteAndShareTest.until(() -> {
            try {
                info[0] = Loopback.soap(avt, AVT, "GetMediaInfo", new String[0], "InstanceID", "0").response();
                // Both the media URL of the second video and the PLAYING state must hold, since
                // the URL can change before playback resumes.
                return info[0].contains("/" + second + ".mp4") && state(avt).equals("PLAYING");
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(info[0], info[0].contains("/" + second + ".mp4"));
        assertEquals("PLAYING", state(avt));

        // Back leaves the play-to page and ends its session; the renderer plays on.
        page.activity.onBackPressed();
        ScriptWebView.settle();
        // Back clears the play-to session and leaves the VideoPlayerDMR layout, yet the renderer
        // keeps playing.
        assertEquals("null", page.eval("huf.VideoPlayerDMRController.session"));
        assertFalse("\"VideoPlayerDMR\"".equals(page.eval("huf.LayoutManager.current")));
        assertEquals("PLAYING", state(avt));
    }

    /** Taps the row with the title in the list shown. */
    private void open(String title) throws Exception {
        // A one-element array lets the polling lambda hand out the list it found.
        ViewGroup[] shown = new ViewGroup[1];
        DeleteAndShareTest.until(() -> {
            ViewGroup list = shown[0] = page.activity.findViewById(R.id.music_listView);
            // The titles come back space-separated with a trailing space, so padding a leading
            // space matches whole titles only: " a b " contains " a " but not " ab ".
            return list != null && (" " + DeleteAndShareTest.titles(list)).contains(" " + title + " ");
        });
        ViewGroup list = shown[0];
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.videoListViewFileTitle);
            if (text != null && text.getText().toString().equals(title)) {
                list.getChildAt(i).performClick();
                ScriptWebView.settle();
                return;
            }
        }
        // Fails with the titles that were shown.
        throw new AssertionError(title + " not in " + DeleteAndShareTest.titles(list));
    }

    @Test
    public void homeMediaListsAFoundServerForgetsItWhileWifiIsDownBrowsesItAndPlaysItsVideo() throws Exception {
        Loopback.up();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaProvider.register().add(new File(Environment.getExternalStorageDirectory(), "Movies/a.mp4"), 3, "video/mp4", "", 100);
        page = Page.start(null);
        Matcher location = Pattern.compile("127\\.0\\.0\\.1:\\d+").matcher(Loopback.await(page, "\"DMS Start\""));
        assertTrue(location.find());
        String root = "http://" + location.group() + "/";
        Matcher device = Pattern.compile("<UDN>([^<]+)</UDN>").matcher(Loopback.request(root, "GET", null));
        // The description is fetched twice, once for each pattern, and both must match.
        Matcher name = Pattern.compile("<friendlyName>([^<]+)</friendlyName>").matcher(Loopback.request(root, "GET", null));
        assertTrue(device.find() && name.find());
        // The server lets every device of the network browse it (its own setting).
        ((com.torletro.dms.server.NativeBridge) page.js("HufUPnPDMSPlugin")).callNativeUPnPMethod("setAutoAllow", "[true]");
        DeleteAndShareTest.browser(page, "VideoBrowser", R.id.music_listView, 1);

        // The drawer's Home media: the servers the control point finds are listed.
        VideoBrowserPage videos = page.js("HUFVIDEOBROWSERCONTROLLER");
        // The drawer opens from the top bar's More button and lives in a popup reached by
        // reflection.
        videos.getRootView().findViewById(R.id.TopButtonMore).performClick();
        ScriptWebView.settle();
        ListView drawer = (ListView) ReflectionHelpers.<PopupWindow>getField(
                ReflectionHelpers.getField(videos, "topBar"), "drawerWindow").getContentView();
        // Builds the drawer's first row from the adapter and presses its Home media button.
        drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.BtnHomeMedia).performClick();
        ScriptWebView.settle();
        String usn = device.group(1) + "::urn:schemas-upnp-org:device:MediaServer:1";
        // An answer whose description cannot be read lists nothing; the server's next answer lists it.
        int port;
        // Binds a free port and closes it, so the first answer's description cannot be fetched.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        // Records how many scripts have run, so the await below starts after them.
        int mark = page.scripts().size();
        answerSearch(page.js("HufUPnPDMCPlugin"), usn, "http://" + Loopback.HOST + ":" + port + "/");
        // The failed description request comes back under an id starting with "desc-" followed by
        // the USN.
        Loopback.await(page, "hufUPnPDMC.pal._onResponse(\"desc-" + usn, mark);
        answerSearch(page.js("HufUPnPDMCPlugin"), usn, root);
        ViewGroup servers = videos.getRootView().findViewById(R.id.music_listView);
        // After the answer with the real location, the list shows only the server's friendly name.
        DeleteAndShareTest.until(() -> DeleteAndShareTest.titles(servers).equals(name.group(1) + " "));
        assertEquals(name.group(1) + " ", DeleteAndShareTest.titles(servers));

        // Wi-Fi goes: the list forgets the server. Back, the control point finds it again.
        mark = page.scripts().size();
        // Takes the loopback down and reports Wi-Fi off, after which the list is hidden.
        Loopback.down();
        NetworkChangeTest.wifi(false);
        DeleteAndShareTest.until(() -> !servers.isShown());
        assertFalse(servers.isShown()); // its empty text instead
        Loopback.up();
        NetworkChangeTest.wifi(true);
        // The server starts again when Wi-Fi returns, possibly on a new port, so its location is
        // read from scripts run after the mark and root is rebuilt.
        location = Pattern.compile("127\\.0\\.0\\.1:\\d+").matcher(Loopback.await(page, "\"DMS Start\"", mark));
        assertTrue(location.find());
        root = "http://" + location.group() + "/";
        ((com.torletro.dms.server.NativeBridge) page.js("HufUPnPDMSPlugin")).callNativeUPnPMethod("setAutoAllow", "[true]");
        // A fresh answer with the new root makes the control point find the server again.
        answerSearch(page.js("HufUPnPDMCPlugin"), usn, root);

        // The server's All tab lists its videos from every folder; its folders tab, the folders.
        open(name.group(1));
        DeleteAndShareTest.tap(page, R.id.btn_group_remote_all);
        // The All tab shows the one video, from whichever folder holds it.
        DeleteAndShareTest.until(() -> DeleteAndShareTest.titles(servers).equals("a "));
        assertEquals("a ", DeleteAndShareTest.titles(servers));
        // The folders tab lists the server's folders, from which Video and then a are opened.
        DeleteAndShareTest.tap(page, R.id.btn_group_remote_folder);
        // A video of a folder played from the server.
        open("Video");
        open("a");
        android.content.Intent played = shadowOf(page.activity).getNextStartedActivity();
        // Playing the remote video starts the video player activity.
        assertEquals("com.torletro.layout.VideoPlayerController", played.getComponent().getClassName());
        // The player's JSON must point at the server's Video folder under the new root.
        assertTrue(com.torletro.huf4android.HufHost.VideoJsonHolder.videoJson,
                com.torletro.huf4android.HufHost.VideoJsonHolder.videoJson.contains(root + "Video/"));
    }

    /** The renderer answers the control point's M-SEARCH by unicast to the port it searched from. */
    private static void answerSearch(UPnPWrapper dmc, String usn, String location) throws Exception {
        // Same wait as ControlPointTest's send, but settles the page's scripts on each poll so
        // that the plugin can open its socket.
        SsdpMulticastClient search = null;
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ScriptWebView.settle();
            search = ReflectionHelpers.getField(ReflectionHelpers.getField(dmc.mUPnPDiscovery, "ssdpClient"), "ssdpSocket");
            if (search != null && ReflectionHelpers.<java.util.Map<?, ?>>getField(search, "handlers").size() == 2) {
                break;
            }
        }
        // The ST is whatever follows "::" in the USN, so
        // "uuid:x::urn:schemas-upnp-org:device:MediaRenderer:1" answers with the renderer type.
        byte[] data = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: " + location + "\r\n"
                + "ST: " + usn.substring(usn.indexOf("::") + 2) + "\r\nUSN: " + usn + "\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII);
        // Sends once from a free loopback port to the control point's search port, then closes.
        try (DatagramSocket device = new DatagramSocket(0, InetAddress.getByName(Loopback.HOST))) {
            device.send(new DatagramPacket(data, data.length, InetAddress.getByName(Loopback.HOST),
                    search.socket.getLocalPort()));
        }
    }
}
