/*
 * Tests the HUFPALCORE bridge the page queries. It covers feature flags, screen metrics,
 * label-to-string lookup, opening a URL, keeping the screen on and finishing the host activity. It
 * also covers the storage permission flow, checked by counting how often the host loads
 * PERMISSION_RESULT into the page. Android's answer to a permission request is simulated through
 * answer(), which the page never sees directly. Whether the request is granted, refused for good
 * with the settings offer declined, asked twice while showing, or interrupted, the page must get
 * exactly one answer per request.
 */
package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 4: what the page asks HUFPALCORE and the actions it starts through it. */
@RunWith(AppTestRunner.class)
public class PageQueriesTest {
    /**
     * Exact script the host loads to tell the page the permission request has ended. count()
     * matches it character for character.
     */
    static final String PERMISSION_RESULT = "javascript:try{hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI("
            + "\"onPermissionResult\",\"true\");}catch(e){console.log(e)}";

    @Test
    public void flagsScreenStringsUrlScreenOnAndPop() throws Exception {
        Page page = Page.start(null);
        HufHost.PalCore core = page.js("HUFPALCORE");

        // Every player and server role is on in this build. Only the cloud-only mode flag is off.
        assertTrue(core.isEnabledDMR() && core.isEnabledDMS() && core.isEnabledDMC() && core.isEnabledPlayToDMR());
        assertFalse(core.isCLDMSOnly());
        // Premium decoders stay off until purchased.
        assertFalse(core.isEnabledDTSDecoder() || core.isEnabledAC3Decoder() || core.isEnabledEAC3Decoder());

        DisplayMetrics metrics = page.activity.getResources().getDisplayMetrics();
        assertEquals(metrics.widthPixels, core.getWidth());
        assertEquals(metrics.heightPixels, core.getHeight());
        assertEquals(metrics.density, core.getDensity(), 0.001f);
        assertEquals(1, core.getRotation()); // portrait

        // A page label maps to its resource name: punctuation dropped, blanks to underscores.
        assertEquals("Yes, I have a serial number", core.getStringFromResource("Yes, I have PowerDVD Ultra"));
        assertEquals("Cancel", core.getStringFromResource("Cancel"));
        // A label with no resource gives an empty string, not null and not the label itself.
        assertEquals("", core.getStringFromResource("No such label"));

        core.browseUrl("http://127.0.0.1:9/help");
        Intent started = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("http://127.0.0.1:9/help"), started.getData());

        core.setKeepScreenOn(true);
        // Runs posted main-thread work before the window flags are read; the flag is only checked
        // after each idle.
        ShadowLooper.idleMainLooper();
        int flags = page.activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        core.setKeepScreenOn(false);
        ShadowLooper.idleMainLooper();
        assertEquals(0, page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        assertFalse(page.activity.isFinishing());
        core.popHostActivity();
        // popHostActivity finishes the host activity.
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void storagePermissionGrantedOrRefusedForGoodAlwaysAnswersThePage() throws Exception {
        Page page = Page.start(null);
        ((com.torletro.layout.LayoutManager) page.js("HUFLAYOUTMANAGER")).pushView("Home");
        HufHost.PalCore core = page.js("HUFPALCORE");
        ShadowActivity activity = shadowOf(page.activity);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        assertFalse(core.hasStoragePermission());
        core.requestStoragePermission();
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // No answer reaches the page while Android's request is still pending.
        assertNull(page.script("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI"));
        answer(page, request.requestCode, storage,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(PERMISSION_RESULT, page.script("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI"));

        // Refused with "don't ask again": the host offers the app's settings; the page hears
        // back once the offer is declined.
        int answers = count(page);
        core.requestStoragePermission();
        answer(page, activity.getLastRequestedPermission().requestCode, storage,
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // A refusal that offers the settings screen does not answer the page yet.
        assertEquals(answers, count(page));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The offer starts the app's details settings page for a result, addressed as
        // package:<this package>.
        Intent settings = activity.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + page.activity.getPackageName(), settings.getDataString());
        // Coming back from settings, whatever the result code, gives the page its one answer.
        shadowOf(page.activity).receiveResult(settings, 0, null);
        assertEquals(answers + 1, count(page));

        activity.grantPermissions(storage);
        assertTrue(core.hasStoragePermission());
        // With the permission already held, the request is answered at once without asking
        // Android, bringing the count to two past the baseline.
        core.requestStoragePermission();
        assertEquals(answers + 2, count(page));
    }

    @Test
    public void aStorageRequestMadeWhileOneIsShowingIsAnsweredWithIt() throws Exception {
        Page page = Page.start(null);
        HufHost.PalCore core = page.js("HUFPALCORE");
        core.requestStoragePermission();
        // A second request while the first is showing opens no new request. The single grant
        // answers both with one script, so the count is 1.
        core.requestStoragePermission();
        answer(page, shadowOf(page.activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, count(page));
    }

    @Test
    public void anInterruptedStorageRequestIsAskedAgainOnceUntilAnAnswerComes() throws Exception {
        Page page = Page.start(null);
        HufHost.PalCore core = page.js("HUFPALCORE");
        ShadowActivity activity = shadowOf(page.activity);
        core.requestStoragePermission();
        ShadowActivity.PermissionsRequest first = activity.getLastRequestedPermission();
        // Empty arrays stand for an interrupted request. The host then asks Android again, so a
        // new request object appears.
        answer(page, first.requestCode, new String[0], new int[0]);
        ShadowActivity.PermissionsRequest again = activity.getLastRequestedPermission();
        org.junit.Assert.assertNotSame(first, again);
        // A second interruption is not asked again: the last request stays the same object until a
        // real answer arrives.
        answer(page, again.requestCode, new String[0], new int[0]);
        org.junit.Assert.assertSame(again, activity.getLastRequestedPermission());
        answer(page, again.requestCode, again.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, count(page));
    }

    /** Android's answer to the pending request (it ends the request, then calls back). */
    static void answer(Page page, int code, String[] permissions, int[] results) {
        // Android's Activity clears this flag itself when a request ends. It is cleared here so
        // the host's next requestPermissions is taken as a new request.
        org.robolectric.util.ReflectionHelpers.setField(page.activity, "mHasCurrentPermissionsRequest", false);
        page.activity.onRequestPermissionsResult(code, permissions, results);
    }

    /**
     * Counts exact PERMISSION_RESULT scripts among every script the page has run, so each answer
     * given is counted once.
     */
    static int count(Page page) {
        int n = 0;
        for (String script : page.scripts()) {
            if (script.equals(PERMISSION_RESULT)) {
                n++;
            }
        }
        return n;
    }
}
