/*
 * Test helpers shared by the cloud tests. startServer and stop bracket each test. Both clear the
 * static instances of CloudManager, AutoUploader, UploadManager, DownloadManager, the preference
 * classes and CacheManager, so objects made in one test's application are not reused in the next.
 * signIn reads the server's sign-in page, takes the token from its title, and waits until
 * CloudManager is authorized and has synced. waitFor is the polling loop every test uses. The view
 * and file finders search depth-first and return the first match or null.
 */
package com.torletro.mediacloud;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.stubserver.CloudServer;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for the cloud jobs: the cloud server stand-in on the port the app's setting
 * names (CLOUD_DEVELOPING_URL, 127.0.0.1:18080), and fresh cloud singletons per test (the app keeps
 * them in static fields, which outlive one test's Application inside the shared sandbox).
 */
public final class CloudHost {
    /**
     * The account email the tests store server files under and expect to see once signed in.
     */
    public static final String EMAIL = "user@example.com";

    private CloudHost() {
    }

    public static CloudServer startServer() throws Exception {
        // Clearing leftovers before starting also covers a previous test whose tearDown never ran.
        dropCloudManager();
        // The device's shared storage is mounted (downloads check it).
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        return new CloudServer(18080);
    }

    public static void stop(CloudServer server) {
        // The page goes first: its stop makes the DownloadManager that is dropped below.
        com.torletro.launch.Page.close();
        dropCloudManager();
        // server is null when startServer failed in setUp, and stop still has to clear the
        // singletons.
        if (server != null) server.stop();
    }

    static void dropCloudManager() {
        // The private static field is read directly, because going through getInstance would
        // create a manager.
        CloudManager manager = ReflectionHelpers.getStaticField(CloudManager.class, "instance");
        if (manager != null) {
            // refCount is forced to 1, so this single release call matches the count no matter how
            // many holders earlier code registered.
            ReflectionHelpers.setStaticField(CloudManager.class, "refCount", 1);
            manager.release();
        }
        com.torletro.spark.upload.AutoUploader uploader =
                ReflectionHelpers.getStaticField(com.torletro.spark.upload.AutoUploader.class, "instance");
        if (uploader != null) {
            // Both upload kinds are stopped before the instance field is cleared below, so no
            // running upload is left holding the dropped object.
            uploader.stopPhotoUpload();
            uploader.stopVideoUpload();
        }
        // DownloadManager binds its service from its executor (also one that a finishing task of the
        // last test made): that bind lands now, in this test's application, with the service ready.
        com.torletro.spark.download.DownloadManager downloads =
                ReflectionHelpers.getStaticField(com.torletro.spark.download.DownloadManager.class, "instance");
        if (downloads != null) {
            try {
                com.torletro.launch.Host.prepare();
            } catch (Exception e) {
                // dropCloudManager declares no checked exceptions, so a failed prepare is rethrown
                // unchecked and still fails the test.
                throw new AssertionError(e);
            }
            // shutdown lets queued tasks run but takes no new ones. The 3-second wait's result is
            // ignored, so a task that takes longer is left running.
            downloads.executor.shutdown();
            try {
                downloads.executor.awaitTermination(3, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
        // The upload service reports a finished batch from a timer, through UploadManager: the timer
        // goes here, so no report makes a new UploadManager whose bind lands before the next test's
        // upload service is up.
        com.torletro.spark.upload.UploadManager uploads =
                ReflectionHelpers.getStaticField(com.torletro.spark.upload.UploadManager.class, "instance");
        // service is null when the upload manager never bound, and then there is no timer to
        // cancel.
        if (uploads != null && uploads.service != null) {
            // Every mode's timer is cancelled, because this code cannot tell which mode's report
            // is still pending.
            for (com.torletro.spark.upload.UploadJob.UploadMode mode : com.torletro.spark.upload.UploadJob.UploadMode.values()) {
                ReflectionHelpers.callInstanceMethod(uploads.service, "cancelTimer",
                        ReflectionHelpers.ClassParameter.from(com.torletro.spark.upload.UploadJob.UploadMode.class, mode));
            }
        }
        for (Class<?> type : new Class<?>[] {com.torletro.spark.upload.AutoUploader.class,
                com.torletro.spark.upload.UploadManager.class, com.torletro.spark.download.DownloadManager.class,
                com.torletro.wonton.CloudPreferences.class, com.torletro.wonton.MusicPreferences.class,
                com.torletro.cache.CacheManager.class}) {
            // With instance null, the next getInstance call builds a fresh object inside the new
            // test's application.
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        // CacheManager's count is reset to 0 together with its instance, so counting starts over.
        ReflectionHelpers.setStaticField(com.torletro.cache.CacheManager.class, "refCount", 0);
        // Album folders the downloads chose live in the app's preferences, new for each test.
        ReflectionHelpers.setStaticField(com.torletro.spark.download.DownloadManager.class, "musicFolderPathMap",
                new java.util.concurrent.ConcurrentHashMap<String, String>());
    }

    /**
     * Signs in as the sign-in page does (its token handed to CloudManager.authorize, as
     * SignInActivity does) and waits for the first sync to finish.
     */
    public static CloudManager signIn(android.content.Context context, CloudServer server) throws Exception {
        String html;
        // The page is fetched over plain HTTP in place of a WebView; the Scanner with delimiter
        // "\A" reads the whole stream as one token.
        try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:18080/signin").openStream()) {
            html = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        // The token is whatever follows "Login Success&" inside the title; (?s) lets .* run across
        // line breaks. If the title does not match, replaceAll returns the whole page unchanged.
        String token = html.replaceAll("(?s).*<title>Login Success&(.*)</title>.*", "$1");
        final CloudManager cloud = CloudManager.getInstance(context);
        // A one-element array lets the anonymous callback store its outcome, since captured locals
        // must be effectively final. It holds TRUE on success, or the CloudException.
        final Object[] done = new Object[1];
        cloud.authorize(token, new com.torletro.callback.Callback<Void, CloudException>() {
            @Override
            public void onComplete(Void result) {
                done[0] = Boolean.TRUE;
            }

            @Override
            public void onError(CloudException error) {
                done[0] = error;
            }
        });
        waitFor("authorized", () -> done[0] != null);
        // Any value other than TRUE is the reported error and goes into the failure message.
        if (done[0] != Boolean.TRUE) throw new AssertionError("sign-in failed: " + done[0]);
        // The caller gets the synced manager and is expected to release it at the end of the test.
        cloud.waitForSync();
        return cloud;
    }

    /** The device is on Wi-Fi (the app's auto-transfer rule asks for it). */
    /** DownloadManager binds its service half a second after it is made; until then it drops downloads. */
    public static void awaitDownloadService() throws Exception {
        waitFor("download service", () -> {
            Object downloads = ReflectionHelpers.getStaticField(com.torletro.spark.download.DownloadManager.class, "instance");
            // Until the service field is set, downloads are dropped, so both the instance and its
            // bound service must exist.
            return downloads != null && ReflectionHelpers.getField(downloads, "service") != null;
        });
    }

    public static void wifi() {
        android.net.ConnectivityManager cm = org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.net.ConnectivityManager.class);
        // A connected Wi-Fi NetworkInfo is set both as the Wi-Fi entry and as the active network.
        android.net.NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0,
                true, android.net.NetworkInfo.State.CONNECTED);
        org.robolectric.Shadows.shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, wifi);
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /** Runs the main looper until the condition holds (the app's work runs on its own threads). */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is 15 seconds of wall-clock time from the first call.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The main looper is idled before each check, so main-thread messages posted by
            // background work are handled, for example the callback that fills done in signIn.
            ShadowLooper.idleMainLooper();
            Boolean ok;
            try {
                ok = condition.call();
            } catch (RuntimeException e) {
                ok = false;
            }
            // Boolean.TRUE.equals treats a null result as false.
            if (Boolean.TRUE.equals(ok)) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // The short sleep gives the app's own threads time to run between checks.
            Thread.sleep(10);
        }
    }

    /** The visible view under root showing this text, or null. */
    public static View findByText(View root, String text) {
        // contentEquals compares the view's CharSequence, spans included, with the plain string.
        // isShown also requires every ancestor to be visible, so hidden copies of the text are
        // skipped.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                // Children are searched in index order, depth-first, so the first match in layout
                // order wins.
                View found = findByText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The file of that name under dir, at any depth, or null. */
    public static java.io.File find(java.io.File dir, String name) {
        java.io.File[] files = dir.listFiles();
        // listFiles returns null for a non-directory or an unreadable one, which ends this branch.
        if (files == null) return null;
        for (java.io.File file : files) {
            if (file.getName().equals(name)) return file;
            // The name is checked before descending, so a directory with that name also matches.
            java.io.File found = file.isDirectory() ? find(file, name) : null;
            if (found != null) return found;
        }
        return null;
    }
}
