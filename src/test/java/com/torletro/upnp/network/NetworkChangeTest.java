/*
 * Cuts and restores Wi-Fi through the system broadcasts while Loopback moves the interface
 * address, then checks through the page's scripts, the plugins' status calls and raw HTTP that the
 * media server and the renderer stop and start again. The three plugin bridges come from the page
 * by name and are released in @After, together with Loopback.reset(), so neither server threads
 * nor the static interface state reach other tests.
 */
package com.torletro.upnp.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

import com.torletro.dmr.avtransport.NativeUPnPWrapper;
import com.torletro.dms.server.NativeBridge;
import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.upnp.Loopback;
import com.torletro.upnp.UPnPWrapper;
import com.torletro.wonton.UpnpPreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Jobs 30-32: when Wi-Fi goes, the renderer and the media server stop and the control point's page
 * is told; when it comes back, so do they. When the page goes, they stop with it.
 */
@RunWith(AppTestRunner.class)
public class NetworkChangeTest {
    private NativeUPnPWrapper dmr;
    private NativeBridge dms;
    private UPnPWrapper dmc;

    @After
    public void stop() {
        if (dmc != null) {
            dmc.release();
        }
        if (dmr != null) {
            dmr.release();
        }
        if (dms != null) {
            dms.release();
        }
        Loopback.reset();
    }

    /** The system's broadcasts: the supplicant lost its network, then Wi-Fi's new connectivity. */
    public static void wifi(boolean connected) {
        if (!connected) {
            // A disconnect sends the supplicant DISCONNECTED broadcast first and the connectivity
            // broadcast second. A connect sends only the connectivity broadcast.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED));
        }
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // The detailed state is looked up by the same name as the state, so CONNECTED maps to
        // CONNECTED and DISCONNECTED to DISCONNECTED.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state)));
    }

    private static String location(String started) {
        Matcher location = Pattern.compile("127\\.0\\.0\\.1:\\d+").matcher(started);
        assertTrue(started, started.contains("Success") && location.find());
        return "http://" + location.group() + "/";
    }

    @Test
    public void serversFollowWifiAndStopWhenThePageGoes() throws Exception {
        // Storage may be read: the page's setup starts the server and the renderer.
        Loopback.up();
        // The permission is granted before Page.start, so the page's setup finds storage readable.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Page page = Page.start(null);
        dms = page.js("HufUPnPDMSPlugin");
        dmr = page.js("HufUPnPDMRPlugin");
        dmc = page.js("HufUPnPDMCPlugin");
        String name = "<friendlyName>" + page.<UpnpPreferences>js("HUFPREFERENCESUPNP").getMyFriendlyName() + "</friendlyName>";
        dmc.callNativeUPnPMethod("startDiscovery", "[\"3\"]");
        String server = location(Loopback.await(page, "\"DMS Start\""));
        String renderer = location(Loopback.await(page, "\"DMR Start\""));
        // Waits for the control point's HTTP server callback as well, so all three are running
        // before Wi-Fi drops.
        Loopback.await(page, "hufUPnPDMC.pal._httpServerCallback");

        // Wi-Fi goes: the page is told once, both servers stop and close their ports.
        int mark = page.scripts().size();
        // mark was taken before the interface goes down, so only scripts caused by this change
        // count.
        Loopback.down();
        wifi(false);
        Loopback.await(page, "\"DMR Stop\"", mark);
        Loopback.await(page, "\"DMS Stop\"", mark);
        Loopback.await(page, "\"HTTP Server Stop\"", mark);
        Loopback.await(page, "hufUPnPDMC.pal.UPnPDiscovery._onNetworkChange(\"false\")", mark);
        String told = page.scripts().subList(mark, page.scripts().size()).toString();
        // indexOf equal to lastIndexOf means exactly one _onNetworkChange call after the mark,
        // since the await above already found one.
        assertEquals(told, told.indexOf("_onNetworkChange("), told.lastIndexOf("_onNetworkChange("));
        // The renderer's state comes back as a JSON string in quotes, while the server's status
        // comes back plain.
        assertEquals("\"Stopped\"", dmr.callNativeUPnPMethod("getDMRState", "[]"));
        assertEquals("Stopped", dms.callNativeUPnPMethod("getDMSStatus", "[]"));
        assertClosed(server, renderer);

        // Wi-Fi comes back: the page is told, both servers start again under their names.
        mark = page.scripts().size();
        // The address is set before the broadcast, so the restarted servers find the loopback
        // interface.
        Loopback.up();
        wifi(true);
        Loopback.await(page, "hufUPnPDMC.pal.UPnPDiscovery._onNetworkChange(\"true\")", mark);
        // Both locations are read again because the restarted servers can listen on different
        // ports.
        renderer = location(Loopback.await(page, "\"DMR Start\"", mark));
        server = location(Loopback.await(page, "\"DMS Start\"", mark));
        // The root document served at each location has to carry the friendly name from the
        // preferences.
        assertTrue(Loopback.request(renderer, "GET", null).contains(name));
        assertTrue(Loopback.request(server, "GET", null).contains(name));
        assertEquals("Started", dms.callNativeUPnPMethod("getDMSStatus", "[]"));

        // The page goes away: the host releases its bridges and both servers stop with them.
        dmr.release();
        dms.release();
        assertClosed(server, renderer);
    }

    /** Each server refuses connections, once a thread still blocked in its accept has let go. */
    private static void assertClosed(String... roots) throws Exception {
        for (String root : roots) {
            // Each round sends a GET. A ConnectException means the port refuses connections, so
            // that root is done. A SocketException is a reset during closing and is retried. An
            // answer is also retried until 10 s have passed. ConnectException extends
            // SocketException, so it must be caught first.
            for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
                try {
                    Loopback.request(root, "GET", null);
                } catch (java.net.ConnectException e) {
                    break;
                } catch (java.net.SocketException e) {
                    // reset while the socket closes
                }
                assertTrue(root + " still answers", System.currentTimeMillis() < end);
            }
        }
    }
}
