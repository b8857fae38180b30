/*
 * Tests the page's UPnP control point plugin against the app's own media server and against
 * throwaway HTTP devices, all on the loopback interface that Loopback.up() prepares. The test acts
 * as each device by sending SSDP datagrams straight to the control point's search socket, which it
 * reaches by reflection. It checks every outcome by waiting for a script the page ran
 * (Loopback.await). Requests go through callNativeUPnPMethod with a JSON array of arguments, and
 * answers come back through the CB callback with the request id first, so each await matches its
 * own request. After each test, stop() releases the control point, uninitialises the server and
 * resets the loopback.
 */
package com.torletro.upnp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.torletro.dms.server.NativeBridge;
import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.upnp.ssdp.SsdpMulticastClient;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 31: the page's control point (HufUPnPDMCPlugin) discovers a media server that answers its
 * search on this machine, browses it over SOAP with the answer turned to JSON, subscribes to its
 * events and passes the server's event on to the page. The server is the app's own DMS.
 */
@RunWith(AppTestRunner.class)
public class ControlPointTest {
    /**
     * ContentDirectory service type, used both as the SOAP body namespace and in the SOAPACTION
     * header.
     */
    private static final String CDS = "urn:schemas-upnp-org:service:ContentDirectory:1";
    /**
     * The page function that sendXmlHttpRequest answers through; awaits match on CB followed by
     * the quoted request id.
     */
    private static final String CB = "hufUPnPDMC.pal.test._onResponse";
    /**
     * Left null when a test ends before creating it, which is why stop() checks before releasing.
     */
    private UPnPWrapper dmc;
    /**
     * Only the tests that start the media server set this, and only then does stop() uninitialise
     * it.
     */
    private NativeBridge dms;

    @After
    public void stop() {
        if (dmc != null) {
            dmc.release();
        }
        if (dms != null) {
            // Shuts the media server down with an empty argument array, after the control point is
            // released.
            dms.callNativeUPnPMethod("uninit", "[]");
        }
        Loopback.reset();
    }

    /** The page, with storage readable, so that its setup starts the media server. */
    private static Page withServer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Page.start(null);
    }

    @Test
    public void discoversTheServerBrowsesItAndReceivesItsEvents() throws Exception {
        Loopback.up();
        Page page = withServer();
        dms = page.js("HufUPnPDMSPlugin");
        Matcher port = Pattern.compile("127\\.0\\.0\\.1:(\\d+)").matcher(Loopback.await(page, "\"DMS Start\""));
        assertTrue(port.find());
        String server = "http://" + port.group() + "/";
        // Auto-allow is turned on before any browse is sent to the server.
        dms.callNativeUPnPMethod("setAutoAllow", "[true]");

        dmc = page.js("HufUPnPDMCPlugin");
        dmc.callNativeUPnPMethod("startDiscovery", "[\"3\"]");
        String events = Loopback.await(page, "hufUPnPDMC.pal._httpServerCallback");
        Matcher sink = Pattern.compile("\"127\\.0\\.0\\.1\",\"(\\d+)\"").matcher(events);
        assertTrue(events, sink.find());

        // The server answers the control point's M-SEARCH by unicast to the port it searched from.
        answerSearch(dmc, "uuid:shelf::urn:schemas-upnp-org:device:MediaServer:1", server);
        String found = Loopback.await(page, "uuid:shelf::urn:schemas-upnp-org:device:MediaServer:1");
        assertTrue(found, found.contains("hufUPnPDMC.pal.UPnPDiscovery._onSSDPRspAdd("));
        // The page's add call must carry the location from the answer, which holds the server's
        // port.
        assertTrue(found, found.contains(port.group()));
        // A server whose answer names its system with a backslash: the page can read that answer.
        send(dmc, "HTTP/1.1 200 OK\r\nLOCATION: " + server + "\r\nSERVER: Windows\\NT UPnP/1.0\r\n"
                + "ST: urn:schemas-upnp-org:device:MediaServer:1\r\nUSN: uuid:nt::urn:schemas-upnp-org:device:MediaServer:1\r\n\r\n");
        String nt = Loopback.await(page, "uuid:nt::");
        // 14 is the length of "_onSSDPRspAdd(", so this cuts out exactly the argument text up to
        // the ");}catch" that ends the call.
        String json = nt.substring(nt.indexOf("_onSSDPRspAdd(") + 14, nt.indexOf(");}catch"));
        // Parses the argument inside the page itself; the Java literal holds two backslashes, so
        // the check expects the one backslash in the answer to come back escaped from eval.
        assertTrue(nt, String.valueOf(page.eval("JSON.parse(" + json + ").server")).contains("Windows\\\\NT"));

        // Browse of the root: the DIDL-Lite answer comes back to the page as JSON.
        String browse = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + "><s:Body><u:Browse xmlns:u=\"" + CDS + "\"><ObjectID>0</ObjectID><BrowseFlag>BrowseDirectChildren"
                + "</BrowseFlag><Filter>*</Filter><StartingIndex>0</StartingIndex><RequestedCount>0</RequestedCount>"
                + "<SortCriteria></SortCriteria></u:Browse></s:Body></s:Envelope>";
        // Argument order is request id, URL, method, content type, body, a single-quoted header
        // object, callback name, then a flag; RequestedCount 0 asks for all children.
        dmc.callNativeUPnPMethod("sendXmlHttpRequest", new org.json.JSONArray().put("browse-1")
                .put(server + "MediaServer_ContentDirectory/control").put("post").put("text/xml; charset=\"utf-8\"")
                .put(browse).put("{'SOAPACTION':'\"" + CDS + "#Browse\"'}").put(CB).put(true).toString());
        String browsed = Loopback.await(page, CB + "(\"browse-1\"");
        // Status codes reach the page as quoted strings.
        assertTrue(browsed, browsed.contains("\"200\""));
        // The root of the app's server holds Pictures, Music and Video containers.
        assertTrue(browsed, browsed.contains("Pictures") && browsed.contains("Music") && browsed.contains("Video"));

        // Event subscription: the SID comes back as JSON; the server's event reaches the page.
        dmc.callNativeUPnPMethod("enableHttpServerCallback", "[\"Yes\"]");
        // A SUBSCRIBE with no content type or body; CALLBACK points at the sink port read above
        // and the timeout asks for 1800 seconds.
        dmc.callNativeUPnPMethod("sendXmlHttpRequest", new org.json.JSONArray().put("sub-1")
                .put(server + "MediaServer_ContentDirectory/event").put("subscribe").put("").put("")
                .put("{'CALLBACK':'<http://127.0.0.1:" + sink.group(1) + "/>','NT':'upnp:event',"
                        + "'TIMEOUT':'Second-1800'}").put(CB).put(true).toString());
        String subscribed = Loopback.await(page, CB + "(\"sub-1\"");
        // The SID is the first "uuid:" token in the answer.
        Matcher sid = Pattern.compile("(uuid:[0-9a-fA-F-]+)").matcher(subscribed);
        assertTrue(subscribed, subscribed.contains("\"200\"") && sid.find());
        String event = Loopback.await(page, "hufUPnPDMC.pal._subscriptionNotifyCallback");
        // The first notification must carry the same SID and the SystemUpdateID variable, so it
        // came from this subscription.
        assertTrue(event, event.contains(sid.group(1)) && event.contains("SystemUpdateID"));
    }

    @Test
    public void reportsAMonitoredDeviceGoneOnceItsDescriptionNoLongerAnswers() throws Exception {
        Loopback.up();
        Page page = Page.start(null);
        dmc = page.js("HufUPnPDMCPlugin");
        dmc.callNativeUPnPMethod("startDiscovery", "[\"1\"]");
        Loopback.await(page, "hufUPnPDMC.pal._httpServerCallback");
        // Two description servers on ephemeral ports; only the first stays up.
        com.sun.net.httpserver.HttpServer[] devices = {device(), device()};
        String[] usns = {"uuid:up-device", "uuid:gone-device"};
        for (int i = 0; i < 2; i++) {
            // Registers each device with the alive monitor under its USN and description URL.
            dmc.callNativeUPnPMethod("addDeviceToAliveMonitor", new org.json.JSONArray().put(usns[i])
                    .put("http://127.0.0.1:" + devices[i].getAddress().getPort() + "/").toString());
        }
        // A zero delay closes the second server at once, so its description request fails.
        devices[1].stop(0);
        // A new search runs the monitor at once: devices that do not answer it are asked for their
        // description; the one whose server is gone is reported removed.
        dmc.callNativeUPnPMethod("startDiscovery", "[\"1\"]");
        String removed = Loopback.await(page, "hufUPnPDMC.pal.UPnPDiscovery._onSSDPRspRemove(");
        assertTrue(removed, removed.contains("uuid:gone-device"));
        // Waits up to 10 s until the alive check is over and no thread still runs
        // checkAliveByHttpRequest, so the next assertion cannot be beaten by a late report about
        // the first device.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && (dmc.mUPnPDiscovery.aliveCheckRunning
                || Thread.getAllStackTraces().keySet().toString().contains("checkAliveByHttpRequest")); ) {
            Thread.sleep(20);
        }
        // The device whose description still answers was never reported.
        assertFalse(page.scripts().toString().contains("uuid:up-device"));
        devices[0].stop(0);
    }

    /** A device whose description answers 200 on this machine. */
    private static com.sun.net.httpserver.HttpServer device() throws Exception {
        // Port 0 picks a free port; a backlog of 0 leaves the queue length to the system default.
        com.sun.net.httpserver.HttpServer device = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(Loopback.HOST, 0), 0);
        device.createContext("/", exchange -> {
            // A length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        device.start();
        return device;
    }

    /** Answers the control point's search, once it listens for answers, as a server would. */
    private static void answerSearch(UPnPWrapper dmc, String usn, String location) throws Exception {
        // A search answer with an 1800-second lifetime whose ST is the media server device type.
        send(dmc, "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: " + location + "\r\n"
                + "ST: urn:schemas-upnp-org:device:MediaServer:1\r\nUSN: " + usn + "\r\n\r\n");
    }

    /** Sends an SSDP message to the port the control point searched from. */
    private static void send(UPnPWrapper dmc, String message) throws Exception {
        SsdpMulticastClient search = null;
        // Polls every 20 ms for up to 10 s; the sleep sits in the loop's update step.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Reflection reaches the SsdpMulticastClient held by the discovery's ssdpClient.
            search = ReflectionHelpers.getField(ReflectionHelpers.getField(dmc.mUPnPDiscovery, "ssdpClient"),
                    "ssdpSocket");
            // Two registered handlers are taken as the sign that the client is listening for
            // answers.
            if (search != null && ReflectionHelpers.<java.util.Map<?, ?>>getField(search, "handlers").size() == 2) {
                break;
            }
        }
        byte[] data = message.getBytes(StandardCharsets.US_ASCII);
        // The fake device sends from a free loopback port to the control point's search port;
        // try-with-resources closes it after one packet.
        try (DatagramSocket device = new DatagramSocket(0, InetAddress.getByName(Loopback.HOST))) {
            device.send(new DatagramPacket(data, data.length, InetAddress.getByName(Loopback.HOST),
                    search.socket.getLocalPort()));
        }
    }

    /**
     * Builds the same argument array as the inline Browse above, with the SOAP action passed in.
     */
    private static String post(String ref, String url, String action, String body) {
        return new org.json.JSONArray().put(ref).put(url).put("post").put("text/xml; charset=\"utf-8\"")
                .put(body).put("{'SOAPACTION':'\"" + CDS + "#" + action + "\"'}").put(CB).put(true).toString();
    }

    @Test
    public void holdsSsdpWhileNotifyIsOffAndReportsFailedRequests() throws Exception {
        Loopback.up();
        Page page = withServer();
        dms = page.js("HufUPnPDMSPlugin");
        Matcher port = Pattern.compile("127\\.0\\.0\\.1:(\\d+)").matcher(Loopback.await(page, "\"DMS Start\""));
        assertTrue(port.find());
        String server = "http://" + port.group() + "/";
        dmc = page.js("HufUPnPDMCPlugin");
        dmc.callNativeUPnPMethod("startDiscovery", "[\"3\"]");
        Loopback.await(page, "hufUPnPDMC.pal._httpServerCallback");

        // While the page has SSDP notifications off, search answers are dropped and alive
        // notifications are kept until it turns them on again.
        answerSearch(dmc, "uuid:first::urn:schemas-upnp-org:device:MediaServer:1", server);
        Loopback.await(page, "uuid:first::");
        // From here on, search answers are dropped and alive notifications are held until
        // enableSSDPNotify.
        dmc.callNativeUPnPMethod("disableSSDPNotify", "[]");
        answerSearch(dmc, "uuid:muted::urn:schemas-upnp-org:device:MediaServer:1", server);
        send(dmc, "NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nLOCATION: " + server + "\r\n"
                + "NT: urn:schemas-upnp-org:device:MediaServer:1\r\nNTS: ssdp:alive\r\n"
                + "USN: uuid:kept::urn:schemas-upnp-org:device:MediaServer:1\r\n\r\n");
        // The live set of held notifications, which the control point's thread fills while this
        // loop reads it.
        java.util.Set<?> kept = ReflectionHelpers.getField(dmc.mUPnPDiscovery, "pendingNotifications");
        // Up to 10 s at 20 ms steps; toString on the live set can throw
        // ConcurrentModificationException, which is caught and retried.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            try {
                if (kept.toString().contains("uuid:kept::")) {
                    break; // and the answer sent before it was dropped
                }
            } catch (java.util.ConcurrentModificationException e) {
                // an announcement from elsewhere is being kept right now
            }
        }
        // While held, the announcement has not reached the page.
        assertFalse(page.scripts().toString().contains("uuid:kept::"));
        dmc.callNativeUPnPMethod("enableSSDPNotify", "[]");
        // Turning notifications back on delivers the held announcement to the page.
        Loopback.await(page, "uuid:kept::");
        // The answer sent while off was dropped, not held.
        assertFalse(page.scripts().toString().contains("uuid:muted::"));

        // A UPnP error answer (500) reaches the page as "code description".
        String browse = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + "><s:Body><u:Browse xmlns:u=\"" + CDS + "\"><ObjectID>0</ObjectID><BrowseFlag>Everything"
                + "</BrowseFlag><Filter>*</Filter><StartingIndex>0</StartingIndex><RequestedCount>0</RequestedCount>"
                + "<SortCriteria></SortCriteria></u:Browse></s:Body></s:Envelope>";
        // "Everything" is not a valid BrowseFlag, so the server answers with a UPnP fault.
        dms.callNativeUPnPMethod("setAutoAllow", "[true]");
        dmc.callNativeUPnPMethod("sendXmlHttpRequest", post("bad-1", server + "MediaServer_ContentDirectory/control",
                "Browse", browse));
        String fault = Loopback.await(page, CB + "(\"bad-1\"");
        // The page gets the HTTP status and then the UPnP error code and description joined by a
        // space.
        assertTrue(fault, fault.contains("\"500\",\"402 BrowseFlag is invalid.\""));
        // A server that is gone: the request fails with 9999.
        int closed;
        // Binds a free port and closes it at once, so a later connect to that port finds nothing
        // listening.
        try (java.net.ServerSocket gone = new java.net.ServerSocket(0, 1, InetAddress.getByName(Loopback.HOST))) {
            closed = gone.getLocalPort();
        }
        dmc.callNativeUPnPMethod("sendXmlHttpRequest", post("gone-1", "http://127.0.0.1:" + closed + "/control",
                "Browse", browse));
        // The failed connection reaches the page as status "9999".
        assertTrue(Loopback.await(page, CB + "(\"gone-1\"").contains("\"9999\""));
    }
}
