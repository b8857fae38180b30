/*
 * Drives the two preference objects a started page exposes under HUFPREFERENCESVIDEO and
 * HUFPREFERENCESUPNP, and clears their static instance fields before each test so that every test
 * begins as a new process would. Video resume points are keyed by the path followed directly by
 * the number given as the second argument, so "/m/a.mp4" with 12 is looked up as "/m/a.mp412". The
 * first test also tears the page down, clears the instances by hand and starts a new page, so
 * anything it reads back at that point can only come from stored preferences. The other tests pin
 * which saved positions leave no record and what the UPnP settings start as.
 */
package com.torletro.wonton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

/** Job 6: the page's preference bridges, HUFPREFERENCESVIDEO and HUFPREFERENCESUPNP. */
@RunWith(AppTestRunner.class)
public class PreferenceBridgesTest {

    @Before
    public void freshProcess() {
        // Each test stands for a new process: the shared instances start unset.
        ReflectionHelpers.setStaticField(VideoPositionPreferences.class, "instance", null);
        ReflectionHelpers.setStaticField(UpnpPreferences.class, "instance", null);
    }

    @Test
    public void resumePointsAndPlayedPathsAreKeptAndDropped() throws Exception {
        Page page = Page.start(null);
        VideoPositionPreferences video = page.js("HUFPREFERENCESVIDEO");

        assertFalse(video.isRecordExist("/m/a.mp412"));
        video.saveResumePoint("/m/a.mp4", 12, 600000, 5000);
        assertEquals(5000, video.getResumePoint("/m/a.mp412"));
        assertTrue(video.isRecordExist("/m/a.mp412"));
        assertEquals(300, video.getResumeVideoMinimumDuration());

        video.savePlayedPath("PLAYED_FOLDER", "/m");
        // The key from getPlayedFileKey() is the one read back as "PLAYED_FILE" below.
        video.savePlayedPath(video.getPlayedFileKey(), "/m/a.mp4");
        assertEquals("/m", video.getPlayedPath("PLAYED_FOLDER"));
        assertEquals("/m/a.mp4", video.getPlayedPath("PLAYED_FILE"));
        video.deletePlayedPath("PLAYED_FOLDER");
        // A deleted path reads back as the string "-1", not as null or empty.
        assertEquals("-1", video.getPlayedPath("PLAYED_FOLDER"));

        // Kept across a restart of the app (same preferences file).
        page.controller.pause().stop().destroy();
        freshProcess();
        video = Page.start(null).js("HUFPREFERENCESVIDEO");
        assertEquals(5000, video.getResumePoint("/m/a.mp412"));
        assertEquals("/m/a.mp4", video.getPlayedPath("PLAYED_FILE"));
    }

    @Test
    public void startEndAndTooEarlyPositionsLeaveNoResumePoint() throws Exception {
        VideoPositionPreferences video = Page.start(null).js("HUFPREFERENCESVIDEO");

        video.saveResumePoint("/m/b.mp4", 1, 600000, 5000);
        // Saving 0 removes the 5000 record just made instead of storing 0.
        video.saveResumePoint("/m/b.mp4", 1, 600000, 0);
        assertFalse(video.isRecordExist("/m/b.mp41"));

        // Played to the end: nothing to resume.
        video.saveResumePoint("/m/c.mp4", 2, 600000, 5000);
        // 600500 is past the 600000 length given as the third argument, so the 5000 record from
        // the line above is removed.
        video.saveResumePoint("/m/c.mp4", 2, 600000, 600500);
        assertFalse(video.isRecordExist("/m/c.mp42"));

        // The first second is not worth a resume point; an earlier one stays.
        video.saveResumePoint("/m/d.mp4", 3, 600000, 700);
        assertFalse(video.isRecordExist("/m/d.mp43"));
        video.saveResumePoint("/m/d.mp4", 3, 600000, 9000);
        // Unlike the 0 above, 700 neither creates a record nor clears one.
        video.saveResumePoint("/m/d.mp4", 3, 600000, 700);
        assertEquals(9000, video.getResumePoint("/m/d.mp43"));
    }

    @Test
    public void upnpFriendlyNameDefaultsToTheModelAndFlagsAreKept() throws Exception {
        UpnpPreferences upnp = Page.start(null).js("HUFPREFERENCESUPNP");

        assertEquals(Build.MODEL, upnp.getMyFriendlyName());
        upnp.setMyFriendlyName("Living room");
        assertEquals("Living room", upnp.getMyFriendlyName());

        assertTrue(upnp.isDMREnabled());
        assertTrue(upnp.isDMSEnabled());
        upnp.setDMREnabled(false);
        upnp.setDMSEnabled(false);
        assertFalse(upnp.isDMREnabled());
        assertFalse(upnp.isDMSEnabled());

        assertTrue(upnp.getIsFirstBrowse());
        upnp.setIsFirstBrowse(false);
        assertFalse(upnp.getIsFirstBrowse());
        assertFalse(upnp.getIsCachedVisitedDMS());
        upnp.setIsCachedVisitedDMS(true);
        assertTrue(upnp.getIsCachedVisitedDMS());
    }
}
