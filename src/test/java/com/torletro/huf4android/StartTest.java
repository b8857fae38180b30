/*
 * Checks the app's first start from launch to teardown: the page is loaded, its setup has run,
 * every page interface is bound, and Home can be shown. It also covers the first-run dialogs: the
 * consent, then the welcome, then serial entry. Both tests begin with Page.start(null). Both idle
 * the main looper before checking views, because dialog shows and view changes are posted rather
 * than run at once. The runner closes each started page after the test, so the tests share no
 * page.
 */
package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torletro.clgdpr.GdprManager;
import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.launch.Screen;
import com.torletro.layout.LayoutManager;
import com.torletro.powerdvd.PMA140804_01.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Job 1: the app starts, the page is loaded and set up, its setup shows Home; the first start's dialogs. */
@RunWith(AppTestRunner.class)
public class StartTest {

    @Test
    public void mainPageLoadsThePageRegistersItsInterfacesAndShowsHome() throws Exception {
        Page page = Page.start(null);

        // The failure message lists every script the page has run, so a missing setup call shows
        // what ran instead.
        assertNotNull(page.scripts().toString(), page.script("huf.setupPage"));
        // Each name must be bound as a page interface; the name is also the assertion message, so
        // a failure reports the missing one.
        for (String name : new String[] {"HUFPALCORE", "HUFPALWIDGET", "HUFPALAUDIOPLAYER",
                "HUFPALLOCALDEVICEBROWSE", "HUFPALSYSUTIL", "HufUPnPDMCPlugin", "HufUPnPDMRPlugin",
                "HufUPnPDMSPlugin", "HufUPnPNetworkPlugin", "HUFPIPEMANAGER", "HUFBROADCASTMONITOR",
                "HUFPALDMRCONTROLLER", "HUFPIPECONTROLLER", "HUFANDROIDPROFILE", "HUFPREFERENCESVIDEO",
                "HUFPREFERENCESUPNP", "HUFPALCLOUDDEVICEBROWSE", "HUFPALPRECACHEMANAGER", "HUFPHOTOPLAYER",
                "HUFLAYOUTMANAGER"}) {
            assertNotNull(name, page.js(name));
        }

        LayoutManager layout = page.js("HUFLAYOUTMANAGER");
        // Pushing Home only posts UI work; idling the main looper runs it before the visibility
        // checks below.
        layout.pushView("Home");
        ShadowLooper.idleMainLooper();

        View pages = page.activity.findViewById(R.id.pagesLayer);
        assertEquals(View.VISIBLE, pages.getVisibility());
        assertTrue(page.activity.findViewById(R.id.imageButtonAbout).isShown());
        // The page must have been called back through the layout manager's navigate callback after
        // the push.
        assertNotNull(page.script("huf.LayoutManager.onNavigateCallback"));

        // The app closes (no media store here, so the library browser's start failed): its
        // interfaces are released.
        page.controller.pause().stop().destroy();
        // The lifecycle is driven in Android's order, and destroy must complete even though the
        // library browser never started.
        assertTrue(page.activity.isDestroyed());
    }

    /** The newest showing dialog of the given type. */
    private static <T extends Dialog> T showing(Class<T> type) {
        // Idling first lets a dialog posted by the previous step actually show before the search.
        ShadowLooper.idleMainLooper();
        T found = null;
        // Dismissed dialogs stay in the shown list, hence the isShowing check; a later match
        // replaces an earlier one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) {
                found = type.cast(dialog);
            }
        }
        // The assertion fails with the type's simple name when no dialog of that type is showing.
        assertNotNull(type.getSimpleName(), found);
        return found;
    }

    @Test
    public void theConsentReadsOnItsDarkBackgroundAndTheWelcomeAsksForASerialWithBothAnswersSeen() throws Exception {
        Page page = Page.start(null);

        // Consent, on its dark background: the user reads what is accepted.
        AlertDialog consent = ReflectionHelpers.getStaticField(GdprManager.class, "dialog");
        // The consent dialog is read from a private static field of GdprManager, and it must
        // already be showing when the page has started.
        assertTrue(consent.isShowing());
        // The platform's title view id is not in the public R class, so it is looked up by name in
        // the android package.
        int title = page.activity.getResources().getIdentifier("alertTitle", "id", "android");
        Screen.assertReadable((TextView) consent.findViewById(title));
        Screen.assertReadable((TextView) consent.findViewById(android.R.id.message));
        Screen.assertReadable(consent.getButton(DialogInterface.BUTTON_NEGATIVE));
        Screen.assertReadable(consent.getButton(DialogInterface.BUTTON_POSITIVE));
        Screen.tap(consent.getButton(DialogInterface.BUTTON_POSITIVE));
        // The positive tap must close the consent before the welcome is looked for.
        assertFalse(consent.isShowing());

        // Welcome: it asks what its two buttons answer, and both are seen (tap wants yes seen).
        WelcomeDialog welcome = showing(WelcomeDialog.class);
        assertEquals("Do you have a serial number for the upgrade?",
                ((TextView) welcome.findViewById(R.id.welcomedialog_message)).getText().toString());
        Button no = welcome.findViewById(R.id.welcomedialog_negativeButton);
        Button yes = welcome.findViewById(R.id.welcomedialog_positiveButton);
        assertEquals("I don't have a serial number", no.getText().toString());
        assertEquals("Yes, I have a serial number", yes.getText().toString());
        Screen.assertSeen(no);

        // A tap on yes opens the serial entry (job 10, activation).
        Screen.tap(yes);
        assertFalse(welcome.isShowing());
        // The activation dialog must be showing once the welcome closes; showing() idles the
        // looper first so its posted show has run.
        ActivateDialog entry = showing(ActivateDialog.class);
        assertEquals("Please enter your serial number.", ((TextView) entry.findViewById(R.id.message)).getText().toString());
    }
}
