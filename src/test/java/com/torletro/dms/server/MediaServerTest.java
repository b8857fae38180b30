package com.torletro.dms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.upnp.Loopback;
import com.torletro.upnp.MediaStoreHost;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 29: the page runs the media server through HufUPnPDMSPlugin; a control point on this machine
 * reads its description, browses the local photos over SOAP and streams one.
 */
@RunWith(AppTestRunner.class)
public class MediaServerTest {
    private static final String CDS = "urn:schemas-upnp-org:service:ContentDirectory:1";
    private static final String[] CLIENT = {"MacAddress: 0a:1b:2c:3d:4e:5f"};
    private NativeBridge dms;

    @After
    public void stopServer() {
        if (dms != null) {
            dms.callNativeUPnPMethod("uninit", "[]");
        }
        Loopback.down();
    }

    private static Loopback.Exchange browse(String root, String id, String[] headers) throws Exception {
        return Loopback.soap(root + "MediaServer_ContentDirectory/control", CDS, "Browse", headers,
                "ObjectID", id, "BrowseFlag", "BrowseDirectChildren", "Filter", "*", "StartingIndex", "0",
                "RequestedCount", "0", "SortCriteria", "");
    }

    @Test
    public void startsServesDescriptionBrowsesAndStreamsLocalPhotosThenStops() throws Exception {
        Loopback.up();
        MediaStoreHost.install();
        Page page = Page.start(null);
        dms = page.js("HufUPnPDMSPlugin");

        dms.callNativeUPnPMethod("startDMS", "[\"Living Room\",\"\"]");
        String started = Loopback.await(page, "\"DMS Start\"");
        assertTrue(started, started.contains("Success"));
        Matcher location = Pattern.compile("127\\.0\\.0\\.1:(\\d+)").matcher(started);
        assertTrue(started, location.find());
        String root = "http://" + location.group() + "/";
        assertEquals("Started", dms.callNativeUPnPMethod("getDMSStatus", "[]"));

        String description = Loopback.request(root, "GET", null);
        assertTrue(description, description.startsWith("HTTP/1.1 200"));
        assertTrue(description, description.contains("<friendlyName>Living Room</friendlyName>"));
        assertTrue(description, description.contains("<UDN>uuid:"));
        assertTrue(Loopback.request(root + "MediaServer_ContentDirectory/scpd.xml", "GET", null)
                .contains("<name>Browse</name>"));
        dms.callNativeUPnPMethod("modifyServerName", "[\"Den\"]");
        assertTrue(Loopback.request(root, "GET", null).contains("<friendlyName>Den</friendlyName>"));

        // A client the server cannot name (no MacAddress header, loopback is in no ARP table): 501.
        dms.callNativeUPnPMethod("setAutoAllow", "[false]");
        assertTrue(browse(root, "0", new String[0]).response().contains("<errorCode>501</errorCode>"));
        // An unknown client's Browse waits for the user's answer.
        int mark = page.scripts().size();
        Loopback.Exchange held = browse(root, "0", CLIENT);
        String asked = Loopback.await(page, "AccessNotification", mark);
        assertTrue(asked, asked.contains("0a:1b:2c:3d:4e:5f"));
        dms.callNativeUPnPMethod("allowRequest", "[true]");
        String children = held.response();
        assertTrue(children, children.contains("<NumberReturned>3</NumberReturned>"));
        assertTrue(children, children.contains("Pictures") && children.contains("Music") && children.contains("Video"));

        // Now allowed, the same client browses the photos at once and streams the photo.
        String photos = browse(root, "1", CLIENT).response();
        assertTrue(photos, photos.contains("<TotalMatches>1</TotalMatches>"));
        String photoUrl = root + "Pictures/7.jpg";
        assertTrue(photos, photos.contains(photoUrl));
        assertTrue(photos, photos.contains("http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG"));
        String stream = Loopback.request(photoUrl, "GET", null);
        assertTrue(stream, stream.startsWith("HTTP/1.1 200"));
        assertTrue(stream, stream.endsWith("\r\n\r\nJFIF photo bytes"));

        // Share flags: videos leave the root, photos are no longer served.
        dms.callNativeUPnPMethod("setShareVideo", "[false]");
        dms.callNativeUPnPMethod("setShareImage", "[false]");
        assertEquals("false", dms.callNativeUPnPMethod("getShareVideo", "[true]"));
        assertTrue(browse(root, "0", CLIENT).response().contains("<NumberReturned>1</NumberReturned>"));
        assertTrue(Loopback.request(photoUrl, "GET", null).startsWith("HTTP/1.1 404"));

        // Stopped: the page is told; the server refuses everything but local play-to URLs.
        mark = page.scripts().size();
        dms.callNativeUPnPMethod("stopDMS", "[]");
        assertTrue(Loopback.await(page, "\"DMS Stop\"", mark).contains("Success"));
        assertEquals("Stopped", dms.callNativeUPnPMethod("getDMSStatus", "[]"));
        assertFalse(Loopback.request(root, "GET", null).startsWith("HTTP/1.1 200"));
        String playTo = dms.callNativeUPnPMethod("getLocalPlayToUri", "[\"Image\",\"7\"]");
        assertEquals("\"" + photoUrl + "?lpt=1\"", playTo.replace("\\/", "/")); // a JSON string
        assertTrue(Loopback.request(photoUrl + "?lpt=1", "GET", null).startsWith("HTTP/1.1 200"));
    }
}
