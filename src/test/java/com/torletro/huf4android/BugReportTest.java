/*
 * Drives the About page through the real layout manager. Four taps on the version label must leave
 * the debug button hidden, and the fifth shows it and sets the debug-view preference. Clicking the
 * button starts BugReportActivity, which the test builds from that very intent. It then checks the
 * activity's list by position: a version row, a checkbox that mirrors the debug-view preference
 * and clears it when clicked, and a checkbox that mirrors the log-cache preference.
 */
package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.layout.LayoutManager;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.wonton.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Job 48: five taps on About's version show the debug button; it opens the debug screen, which sets the debug flags. */
@RunWith(AppTestRunner.class)
public class BugReportTest {

    @Test
    public void fiveVersionTapsShowDebugButtonWhichOpensTheDebugScreen() throws Exception {
        Page page = Page.start(null);
        LayoutManager layout = page.js("HUFLAYOUTMANAGER");
        layout.pushView("Home");
        // The main looper is idled after each navigation so that posted view changes land before
        // findViewById looks for them.
        ShadowLooper.idleMainLooper();
        page.activity.findViewById(R.id.imageButtonAbout).performClick();
        ShadowLooper.idleMainLooper();

        View version = page.activity.findViewById(R.id.aboutPageAPVersion);
        View debugButton = page.activity.findViewById(R.id.DebugSettingButton);
        for (int i = 0; i < 4; i++) {
            version.performClick();
        }
        // Checks only that the button is not VISIBLE, so both INVISIBLE and GONE pass.
        assertFalse(debugButton.getVisibility() == View.VISIBLE);
        version.performClick();
        // Idled before the check because the visibility change may be posted rather than applied
        // at once.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, debugButton.getVisibility());
        AppPreferences prefs = AppPreferences.getInstance(page.activity);
        assertTrue(prefs.isShowDebugView());

        debugButton.performClick();
        Intent started = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(BugReportActivity.class.getName(), started.getComponent().getClassName());
        BugReportActivity debug = Robolectric.buildActivity(BugReportActivity.class, started).setup().get();
        ViewGroup screen = (ViewGroup) debug.findViewById(android.R.id.content);
        // The content frame's first child is the list, and its rows are read by index, so
        // reordering the screen breaks these lookups.
        ViewGroup list = (ViewGroup) screen.getChildAt(0);
        assertTrue(((TextView) list.getChildAt(0)).getText().toString().startsWith("Version " + App.getVersionName()));
        CheckBox showDebug = (CheckBox) list.getChildAt(1);
        assertTrue(showDebug.isChecked());
        showDebug.performClick();
        assertFalse(prefs.isShowDebugView());
        assertEquals(prefs.isEnableLogCache(), ((CheckBox) list.getChildAt(2)).isChecked());
    }
}
