package com.torletro.dms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.spark.browse2.DeleteAndShareTest;
import com.torletro.upnp.Loopback;
import com.torletro.upnp.MediaStoreHost;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 29: the page runs the media server through HufUPnPDMSPlugin; a control point on this machine
 * reads its description, browses the local photos over SOAP and streams one.
 */
@RunWith(AppTestRunner.class)
public class MediaServerTest {
    /**
     * Service type passed as the SOAP action namespace for every ContentDirectory call, Browse and
     * otherwise.
     */
    private static final String CDS = "urn:schemas-upnp-org:service:ContentDirectory:1";
    /**
     * The MacAddress header gives the server a way to name a loopback client, which no ARP table
     * lists; without it the server answers 501, as the first check after setAutoAllow shows.
     */
    private static final String[] CLIENT = {"MacAddress: 0a:1b:2c:3d:4e:5f"};
    /**
     * Assigned only after Page.start succeeds, so it stays null when a test fails earlier; that is
     * why stopServer checks it.
     */
    private NativeBridge dms;

    /**
     * Runs even after a failed assertion, so neither a running server nor loopback state reaches
     * the next test.
     */
    @After
    public void stopServer() {
        if (dms != null) {
            // Called whether or not the last start succeeded, so a failed start is also torn down.
            dms.callNativeUPnPMethod("uninit", "[]");
        }
        // Reset after uninit, so the plugin's shutdown still has the loopback it was started on.
        Loopback.reset();
    }

    /**
     * Browses the direct children of id with every field (Filter *), all items (RequestedCount 0)
     * and no sort. It returns the Exchange without waiting, so a caller can send a request that
     * the server holds and read response() later.
     */
    private static Loopback.Exchange browse(String root, String id, String[] headers) throws Exception {
        return Loopback.soap(root + "MediaServer_ContentDirectory/control", CDS, "Browse", headers,
                "ObjectID", id, "BrowseFlag", "BrowseDirectChildren", "Filter", "*", "StartingIndex", "0",
                "RequestedCount", "0", "SortCriteria", "");
    }

    /** The page asks the user about the device; the user answers with the dialog's button. */
    private static void answer(String button) throws Exception {
        // Waits until a dialog exists and is showing; the latest dialog may already be dismissed,
        // hence both checks.
        DeleteAndShareTest.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // press returns false when no view in the dialog shows the button's text, so a missing
        // button fails here instead of leaving the request held.
        assertTrue(DeleteAndShareTest.press(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button));
    }

    @Test
    public void startsServesDescriptionBrowsesAndStreamsLocalPhotosThenStops() throws Exception {
        // Loopback must be up before startDMS; refusesWhatTheRulesForbid shows that with it down
        // the start fails.
        Loopback.up();
        MediaStoreHost.install();
        Page page = Page.start(null);
        // js returns the object the page's scripts reach as HufUPnPDMSPlugin, so calls go through
        // the same entry point the page uses.
        dms = page.js("HufUPnPDMSPlugin");

        // Arguments are the friendly name and an empty second string; the name reappears in the
        // description below.
        dms.callNativeUPnPMethod("startDMS", "[\"Living Room\",\"\"]");
        // Starting is asynchronous: the outcome arrives as a page script containing "DMS Start",
        // so status is read only after this.
        String started = Loopback.await(page, "\"DMS Start\"");
        assertTrue(started, started.contains("Success"));
        Matcher location = Pattern.compile("127\\.0\\.0\\.1:(\\d+)").matcher(started);
        assertTrue(started, location.find());
        String root = "http://" + location.group() + "/";
        assertEquals("Started", dms.callNativeUPnPMethod("getDMSStatus", "[]"));

        // Returns the whole raw HTTP response as text, status line first, which is why checks use
        // startsWith on "HTTP/1.1".
        String description = Loopback.request(root, "GET", null);
        assertTrue(description, description.startsWith("HTTP/1.1 200"));
        assertTrue(description, description.contains("<friendlyName>Living Room</friendlyName>"));
        assertTrue(description, description.contains("<UDN>uuid:"));
        assertTrue(Loopback.request(root + "MediaServer_ContentDirectory/scpd.xml", "GET", null)
                .contains("<name>Browse</name>"));
        // The new name shows on the next description fetch, with no restart.
        dms.callNativeUPnPMethod("modifyServerName", "[\"Den\"]");
        assertTrue(Loopback.request(root, "GET", null).contains("<friendlyName>Den</friendlyName>"));

        // A client the server cannot name (no MacAddress header, loopback is in no ARP table): 501.
        dms.callNativeUPnPMethod("setAutoAllow", "[false]");
        // With auto-allow off, a client without an identity is refused at once instead of being
        // held for the user.
        assertTrue(browse(root, "0", new String[0]).response().contains("<errorCode>501</errorCode>"));
        // An unknown client's Browse waits for the user's answer.
        int mark = page.scripts().size();
        // Held open by the server until the user answers; calling response() now would block.
        Loopback.Exchange held = browse(root, "0", CLIENT);
        // mark is the script count before this Browse, so await only matches an AccessNotification
        // that this request caused.
        String asked = Loopback.await(page, "AccessNotification", mark);
        assertTrue(asked, asked.contains("0a:1b:2c:3d:4e:5f"));
        // The answer releases the held Browse, so response() on the next line can complete.
        answer("Allow");
        String children = held.response();
        // With every share flag on, root "0" lists three containers: Pictures, Music and Video.
        assertTrue(children, children.contains("<NumberReturned>3</NumberReturned>"));
        assertTrue(children, children.contains("Pictures") && children.contains("Music") && children.contains("Video"));

        // Now allowed, the same client browses the photos at once and streams the photo.
        String photos = browse(root, "1", CLIENT).response();
        // ObjectID "1" is Pictures; its one item is the photo with media store id 7, served at
        // root + "Pictures/7.jpg". No new prompt is raised here, because the client is now
        // allowed.
        assertTrue(photos, photos.contains("<TotalMatches>1</TotalMatches>"));
        String photoUrl = root + "Pictures/7.jpg";
        assertTrue(photos, photos.contains(photoUrl));
        // The protocolInfo names the JPEG_LRG profile that the server advertises for this photo.
        assertTrue(photos, photos.contains("http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG"));
        String stream = Loopback.request(photoUrl, "GET", null);
        assertTrue(stream, stream.startsWith("HTTP/1.1 200"));
        // The body follows the blank line that ends the headers; it is the content MediaStoreHost
        // holds for the photo.
        assertTrue(stream, stream.endsWith("\r\n\r\nJFIF photo bytes"));
        // Restarted, the server runs on and still serves its description.
        mark = page.scripts().size();
        // mark is taken first so await skips the earlier "DMS Start" scripts. After the "DMS Stop"
        // script, status is Started again and the same root still answers, so the port survives
        // the restart.
        dms.callNativeUPnPMethod("restartDMS", "[\"Den\"]");
        Loopback.await(page, "\"DMS Stop\"", mark);
        assertEquals("Started", dms.callNativeUPnPMethod("getDMSStatus", "[]"));
        assertTrue(Loopback.request(root, "GET", null).startsWith("HTTP/1.1 200"));

        // Share flags: videos leave the root, photos are no longer served.
        dms.callNativeUPnPMethod("setShareVideo", "[false]");
        dms.callNativeUPnPMethod("setShareImage", "[false]");
        // The stored false comes back even though [true] is passed as the argument.
        assertEquals("false", dms.callNativeUPnPMethod("getShareVideo", "[true]"));
        // With both flags off only one container is left under the root, and the photo's own URL
        // answers 404.
        assertTrue(browse(root, "0", CLIENT).response().contains("<NumberReturned>1</NumberReturned>"));
        assertTrue(Loopback.request(photoUrl, "GET", null).startsWith("HTTP/1.1 404"));

        // Stopped: the page is told; the server refuses everything but local play-to URLs.
        mark = page.scripts().size();
        // Stopping also reports through a "DMS Stop" script, read from mark on so the restart's
        // message does not match.
        dms.callNativeUPnPMethod("stopDMS", "[]");
        assertTrue(Loopback.await(page, "\"DMS Stop\"", mark).contains("Success"));
        assertEquals("Stopped", dms.callNativeUPnPMethod("getDMSStatus", "[]"));
        assertFalse(Loopback.request(root, "GET", null).startsWith("HTTP/1.1 200"));
        // Asks for the URL of image 7 even though the server is stopped and image sharing is off.
        String playTo = dms.callNativeUPnPMethod("getLocalPlayToUri", "[\"Image\",\"7\"]");
        // The result is a JSON string, quoted and with slashes escaped as \/, so the escapes are
        // undone before comparing.
        assertEquals("\"" + photoUrl + "?lpt=1\"", playTo.replace("\\/", "/")); // a JSON string
        // The lpt=1 query is still served after stop, unlike the description request above.
        assertTrue(Loopback.request(photoUrl + "?lpt=1", "GET", null).startsWith("HTTP/1.1 200"));
    }

    @Test
    public void refusesWhatTheRulesForbid() throws Exception {
        // No usable interface: the start fails and the page is told why.
        Loopback.down();
        // Media store and page are set up as in the first test; only the interface is missing.
        MediaStoreHost.install();
        Page page = Page.start(null);
        dms = page.js("HufUPnPDMSPlugin");
        dms.callNativeUPnPMethod("startDMS", "[\"Living Room\",\"\"]");
        // The failure comes through the same "DMS Start" script, carrying the reason text.
        assertTrue(Loopback.await(page, "\"DMS Start\"").contains("No available network interface"));
        assertEquals("Stopped", dms.callNativeUPnPMethod("getDMSStatus", "[]"));

        Loopback.up();
        // Taken before the second start, so await skips the failed "DMS Start" message.
        int mark = page.scripts().size();
        dms.callNativeUPnPMethod("startDMS", "[\"Living Room\",\"\"]");
        Matcher location = Pattern.compile("127\\.0\\.0\\.1:(\\d+)")
                .matcher(Loopback.await(page, "\"DMS Start\"", mark));
        assertTrue(location.find());
        String root = "http://" + location.group() + "/";
        String control = root + "MediaServer_ContentDirectory/control";
        // Auto-allow keeps the error checks below from being held for a user answer.
        dms.callNativeUPnPMethod("setAutoAllow", "[true]");
        assertEquals("true", dms.callNativeUPnPMethod("isAutoAllowAccess", "[]"));

        // Browse arguments: a bad flag (402), an unknown item (701), an unsupported sort (709).
        assertTrue(Loopback.soap(control, CDS, "Browse", CLIENT, "ObjectID", "0", "BrowseFlag", "Everything",
                "Filter", "*", "StartingIndex", "0", "RequestedCount", "0", "SortCriteria", "")
                .response().contains("<errorCode>402</errorCode>"));
        // "P99" names no object, so a BrowseMetadata on it fails with 701.
        assertTrue(Loopback.soap(control, CDS, "Browse", CLIENT, "ObjectID", "P99", "BrowseFlag", "BrowseMetadata",
                "Filter", "*", "StartingIndex", "0", "RequestedCount", "0", "SortCriteria", "")
                .response().contains("<errorCode>701</errorCode>"));
        // Browsing Pictures sorted on dc:publisher is refused with 709.
        assertTrue(Loopback.soap(control, CDS, "Browse", CLIENT, "ObjectID", "1", "BrowseFlag", "BrowseDirectChildren",
                "Filter", "*", "StartingIndex", "0", "RequestedCount", "0", "SortCriteria", "+dc:publisher")
                .response().contains("<errorCode>709</errorCode>"));
        // An action the service lacks (401), a POST without SOAPACTION (400).
        assertTrue(Loopback.soap(control, CDS, "DestroyObject", CLIENT, "ObjectID", "P7").response()
                .contains("<errorCode>401</errorCode>"));
        // Without a SOAPACTION header the POST is refused at the HTTP level with a 400 status, not
        // with a SOAP fault.
        assertTrue(Loopback.request(control, "POST", "<x/>").startsWith("HTTP/1.1 400"));

        // HTTP: a path out of the description folder (400), time seek (406), a range of a photo (406).
        assertTrue(Loopback.request(root + "MediaServer_ContentDirectory/../../DMS.xml", "GET", null)
                .startsWith("HTTP/1.1 400"));
        // Time seek is refused for the photo with 406.
        assertTrue(Loopback.request(root + "Pictures/7.jpg", "GET", null, "TimeSeekRange.dlna.org: npt=0-")
                .startsWith("HTTP/1.1 406"));
        // A byte range of the photo is also 406, while servesByteRangesOfASong shows the song gets
        // 206.
        assertTrue(Loopback.request(root + "Pictures/7.jpg", "GET", null, "Range: bytes=0-")
                .startsWith("HTTP/1.1 406"));
        // GENA: neither CALLBACK nor SID (412), renewal of an unknown SID (412).
        assertTrue(Loopback.request(root + "MediaServer_ContentDirectory/event", "SUBSCRIBE", null, "NT: upnp:event")
                .startsWith("HTTP/1.1 412"));
        // A SID the server never issued is refused with 412, the same as a request with neither
        // CALLBACK nor SID.
        assertTrue(Loopback.request(root + "MediaServer_ContentDirectory/event", "SUBSCRIBE", null,
                "SID: uuid:00000000-0000-0000-0000-000000000000").startsWith("HTTP/1.1 412"));

        // Without auto-allow an unknown client waits; the user denies it (501), it is not remembered.
        dms.callNativeUPnPMethod("setAutoAllow", "[false]");
        // Taken before the held Browse so the later awaits only see scripts from this access
        // round.
        mark = page.scripts().size();
        // The server holds this request until the user answers the dialog.
        Loopback.Exchange held = browse(root, "0", CLIENT);
        Loopback.await(page, "AccessNotification", mark);
        // A second request while one is held is refused at once.
        assertTrue(browse(root, "0", new String[] {"MacAddress: 0a:0a:0a:0a:0a:0a"}).response()
                .contains("<errorCode>501</errorCode>"));
        // Block answers the held request with 501.
        answer("Block");
        assertTrue(held.response().contains("<errorCode>501</errorCode>"));
        // The page is told about the decision through an "AllowRequest" script whose text contains
        // "return deny".
        assertTrue(Loopback.await(page, "\"AllowRequest\"", mark).contains("return deny"));
        // The argument names a page callback; the list comes back as a script calling it.
        dms.callNativeUPnPMethod("getAccessControlList", "[\"hufUPnPDMS.test.onList\"]");
        // indexOf gives -1 when the denied address is absent, so a denial is not stored in the
        // list.
        assertEquals(-1, Loopback.await(page, "hufUPnPDMS.test.onList").indexOf("0a:1b:2c:3d:4e:5f"));
    }

    @Test
    public void servesByteRangesOfASong() throws Exception {
        Loopback.up();
        MediaStoreHost.install();
        Page page = Page.start(null);
        dms = page.js("HufUPnPDMSPlugin");
        dms.callNativeUPnPMethod("startDMS", "[\"Living Room\",\"\"]");
        Matcher location = Pattern.compile("127\\.0\\.0\\.1:(\\d+)").matcher(Loopback.await(page, "\"DMS Start\""));
        assertTrue(location.find());
        // Auto-allow lets the Browse below answer at once.
        dms.callNativeUPnPMethod("setAutoAllow", "[true]");
        String root = "http://" + location.group() + "/";
        // Media store id 8 served under Music; ObjectID "2" is the Music container.
        String song = root + "Music/8.mp3";
        String music = browse(root, "2", CLIENT).response();
        // DLNA.ORG_OP=01 in the protocolInfo advertises byte seeking for the song.
        assertTrue(music, music.contains(song) && music.contains("DLNA.ORG_OP=01"));

        String part = Loopback.request(song, "GET", null, "Range: bytes=100-199");
        // The song is 3000 bytes long. bytes=100-199 is inclusive, so 100 bytes come back, equal
        // to SONG.substring(100, 200), with Content-Range "bytes 100-199/3000".
        assertTrue(part, part.startsWith("HTTP/1.1 206") && part.contains("Content-Range: bytes 100-199/3000\r\n"));
        assertTrue(part, part.endsWith("\r\n\r\n" + MediaStoreHost.SONG.substring(100, 200)));
        // An open end runs to the last byte: 2990- gives the final 10 bytes.
        assertTrue(Loopback.request(song, "GET", null, "Range: bytes=2990-")
                .endsWith("\r\n\r\n" + MediaStoreHost.SONG.substring(2990)));
        // A suffix range gives the last five bytes, which in SONG are "0599 ".
        assertTrue(Loopback.request(song, "GET", null, "Range: bytes=-5").endsWith("\r\n\r\n0599 "));
        String past = Loopback.request(song, "GET", null, "Range: bytes=3000-");
        assertTrue(past, past.startsWith("HTTP/1.1 416") && past.contains("Content-Range: bytes */3000\r\n"));
    }
}
