/*
 * Tests the page-facing bridges: pipes, the broadcast monitor, the OS profile and the
 * content-feature probe. Each bridge is taken from the page by its script name. The tests call it
 * as the page script would, then look for the javascript: call that came back. Delivery from
 * worker threads is waited for by polling the recorded scripts. Crashes on those threads are
 * caught by temporarily replacing the default uncaught-exception handler. start clears
 * DeviceEventMonitor's static instance and reference count before each page starts.
 */
package com.torletro.wonton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.sun.net.httpserver.HttpServer;
import com.torletro.huf4android.PipeControllerBridge;
import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Job 7: pipes, broadcast monitor, OS profile and the content-features probe. */
@RunWith(AppTestRunner.class)
public class PipesAndMonitorsTest {

    /** Waits (briefly) for a script a worker thread hands to the main thread. */
    static String await(Page page, String function) throws InterruptedException {
        // Polls 500 times at 10 ms, about 5 seconds, and returns null if the script never ran.
        for (int i = 0; i < 500 && page.script(function) == null; i++) {
            Thread.sleep(10);
        }
        return page.script(function);
    }

    static Page start() throws Exception {
        // A new process: no monitor left from another activity.
        ReflectionHelpers.setStaticField(DeviceEventMonitor.class, "instance", null);
        ReflectionHelpers.setStaticField(DeviceEventMonitor.class, "refCount", 0);
        return Page.start(null);
    }

    @Test
    public void pipesCarryMessagesBetweenPagesUntilUnbound() throws Exception {
        Page page = start();
        PipeManager pipes = page.js("HUFPIPEMANAGER");
        PipeControllerBridge controller = page.js("HUFPIPECONTROLLER");

        // bind returns the pipe id as a numeric string, so setMainPipeId can read it back as an
        // int.
        String id = pipes.bind();
        pipes.setOnNitifyCallback("huf.pipe.onNotify");
        controller.setMainPipeId(id);
        assertEquals(Integer.parseInt(id), controller.getMainPipeId());
        // An id that does not parse is kept as -1.
        controller.setVideoPipeId("not a number");
        assertEquals(-1, controller.getVideoPipeId());

        // The message arrives with the pipe id first and its quotes escaped, wrapped in try/catch
        // with console.log.
        pipes.write(String.valueOf(controller.getMainPipeId()), "{\"cmd\":\"play\"}");
        assertEquals("javascript:try{huf.pipe.onNotify(\"" + id + "\",\"{\\\"cmd\\\":\\\"play\\\"}\");}catch(e){console.log(e)}",
                await(page, "huf.pipe.onNotify"));

        // An unbound pipe delivers nothing; writes run in order, so once a later write to another
        // pipe has arrived the earlier ones are done.
        PipeManager.unbind(id);
        pipes.write(id, "late");
        // A write with no pipe id is dropped, and the writer thread does not die of it.
        List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on the writer thread are collected here instead of ending the test silently.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        // A write with an empty id must be dropped without throwing on the writer thread.
        pipes.write("", "late");
        String other = pipes.bind();
        // Writes run in order, so seeing this marker means the earlier "late" writes have already
        // been handled.
        pipes.write(other, "marker");
        String marker = "huf.pipe.onNotify(\"" + other + "\",\"marker\")";
        for (int i = 0; i < 500 && find(page, marker) == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull(find(page, marker));
        // The extra 200 ms gives any late script or exception time to show up before the checks.
        Thread.sleep(200);
        // The handler is restored before the assertion so that a failure does not leave it
        // replaced.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals("[]", uncaught.toString());
        for (String script : page.scripts()) {
            assertEquals(false, script.contains("late"));
        }
    }

    @Test
    public void broadcastsReachThePageCallbackUntilUnset() throws Exception {
        Page page = start();
        DeviceEventMonitor monitor = page.js("HUFBROADCASTMONITOR");
        monitor.setBroadcastReceivedCallback("huf.onBroadcast");

        // A media-mounted intent reaches the callback with only the action as its argument.
        page.activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:try{huf.onBroadcast(\"android.intent.action.MEDIA_MOUNTED\");}catch(e){console.log(e)}",
                page.script("huf.onBroadcast"));

        WifiManager wifi = (WifiManager) page.activity.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // A Wi-Fi state change also passes a JSON argument holding isConnected and wifiState,
        // taken from the network info and the enabled Wi-Fi.
        page.activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        ShadowLooper.idleMainLooper();
        assertNotNull(page.scripts().toString(), find(page,
                "huf.onBroadcast(\"android.net.wifi.STATE_CHANGE\",\"{\\\"isConnected\\\":true,\\\"wifiState\\\":3}\")"));

        // Once the callback is unset, a further broadcast adds no script, so the count stays the
        // same.
        monitor.unsetBroadcastReceivedCallback(null);
        int before = page.scripts().size();
        page.activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard")));
        ShadowLooper.idleMainLooper();
        assertEquals(before, page.scripts().size());

        VersionInfo profile = page.js("HUFANDROIDPROFILE");
        assertEquals(Build.VERSION.SDK_INT, profile.getVersionSDK());
        assertEquals(Build.VERSION.RELEASE, profile.getVersionRelease());
    }

    static String find(Page page, String part) {
        for (String script : page.scripts()) {
            if (script.contains(part)) {
                return script;
            }
        }
        return null;
    }

    @Test
    public void contentFeaturesOfAUrlCallTheTypeOrTheDefaultFunction() throws Exception {
        // Port 0 makes the server bind a free port, which is read back below to build the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/movie.mp4", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "video/mp4");
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        // The "/" context catches every other path, such as /gone.mp4, and answers 404.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        CountDownLatch reply = new CountDownLatch(1);
        // This handler holds its reply for up to 5 seconds, until the latch is released, so a
        // request is still running when the probe is released.
        server.createContext("/slow.mp4", exchange -> {
            try {
                reply.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // answer now
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            Page page = start();
            ContentFeatureBridge probe = page.js("HUFPALDMRCONTROLLER");
            String base = "http://127.0.0.1:" + server.getAddress().getPort();

            // getContentFeature returns the request id straight away. The type callback gets the
            // id and the content type, which keeps a leading space.
            assertEquals("7", probe.getContentFeature(7, base + "/movie.mp4", "huf.cf.onType", "huf.cf.onDefault"));
            assertEquals("javascript:try{huf.cf.onType(\"7\",\" video/mp4\");}catch(e){console.log(e)}",
                    await(page, "huf.cf.onType"));

            probe.getContentFeature(8, base + "/gone.mp4", "huf.cf.onType8", "huf.cf.onDefault8");
            String missing = await(page, "huf.cf.onDefault8");
            assertNotNull(missing);
            // A failed request calls the default function with the id and the response status
            // line, and never calls the type function.
            assertEquals(true, missing.contains("\"8\",\"HTTP/1.1 404"));
            assertNull(page.script("huf.cf.onType8"));

            // The page lets go of the probe while a request runs: the late answer is dropped, no crash.
            List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
            probe.getContentFeature(9, base + "/slow.mp4", "huf.cf.onType9", "huf.cf.onDefault9");
            // The probe is released before the slow server answers, so the reply arrives after the
            // release.
            probe.release();
            reply.countDown();
            // Waits up to about 1 second for a crash from the late answer, stopping early if one
            // is caught.
            for (int i = 0; i < 100 && uncaught.isEmpty(); i++) {
                Thread.sleep(10);
            }
            Thread.setDefaultUncaughtExceptionHandler(handler);
            assertEquals("[]", uncaught.toString());
        } finally {
            // Stopping with a delay of 0 closes the server at once, even when an assertion has
            // failed.
            server.stop(0);
        }
    }
}
