/*
 * Checks, against a stub notice server started before each test, what the user sees of notices.
 * Starting the page and accepting the consent dialog must set the notice item flag and the notice
 * badge time. NoticeActivity must then list three notices with readable rows and a visible
 * new-notice icon that the group arrow does not cover, and opening it clears the flag. An
 * extra-download notice's action must start an activity carrying that download's URL. The consent
 * click has to come before the waits, since nothing is fetched until it.
 */
package com.torletro.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.torletro.browser.NoticeAdapter;
import com.torletro.huf4android.App;
import com.torletro.huf4android.NoticeActivity;
import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.launch.Screen;
import com.torletro.mediacloud.CloudHost;
import com.torletro.network.observer.NetworkObserver;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.spark.cache.NoticeItem;
import com.torletro.stubserver.NoticeServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Job 42: notices from the notice server (NoticeActivity), as the user sees them, and the notice badge. */
@RunWith(AppTestRunner.class)
public class NoticeTest {
    /**
     * Made fresh in setUp and stopped in tearDown, so each test gets its own server on the fixed
     * port.
     */
    private NoticeServer server;

    @Before
    public void setUp() throws Exception {
        // The port of the app's CONFIG_NOTICE_SERVER_URL setting.
        server = new NoticeServer(18081, new File("stubs/server/notices.json"));
    }

    @After
    public void tearDown() {
        // Stopped first so the next test's server can take the same port again.
        server.stop();
        // The page's start made cloud singletons; the next cloud test starts without them.
        CloudHost.stop(null);
    }

    @Test
    public void newNoticeRaisesTheBadgeAndNoticeActivityListsThemReadablyAndClearsIt() throws Exception {
        Page page = Page.start(null);
        // The user accepts the consent dialog; the web service starts after consent.
        android.app.AlertDialog consent = org.robolectric.util.ReflectionHelpers.getStaticField(
                com.torletro.clgdpr.GdprManager.class, "dialog");
        // Without this click the wait below would run to its timeout.
        consent.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        final NetworkManager network = App.getFaceDetector();
        // The flag reads null or false until the dispatcher has handled the fetched notices, and
        // true once one is new.
        CloudHost.waitFor("notice badge", () -> network.dispatcher.itemFlags.get(NetworkObserver.ItemType.NoticeItem));
        // A fixed badge time, expected from the stub's notice data.
        assertEquals(1765670400L, (long) network.dispatcher.badgeTimes.get(NetworkObserver.BadgeType.Notice));

        // setup() takes the activity through create, start and resume, so its views exist at once.
        ActivityController<NoticeActivity> notices = Robolectric.buildActivity(NoticeActivity.class).setup();
        assertNull(notices.get().getActionBar()); // it draws its own top bar
        final ExpandableListView list = notices.get().findViewById(R.id.noticeExpandableListView);
        // Both counts are needed: the adapter may already have three groups before the list has
        // laid out the three rows the loop below reads.
        CloudHost.waitFor("notices", () -> list.getExpandableListAdapter().getGroupCount() == 3 && list.getChildCount() == 3);
        NoticeItem first = (NoticeItem) list.getExpandableListAdapter().getGroup(0);
        // Either title is accepted as the first group; on failure the message shows the first
        // notice's short and full text.
        assertTrue(first.shortDesc + "/" + first.desc, first.shortDesc.equals("Welcome") || first.shortDesc.equals("Cloud sync"));

        // The rows read on the page's background; the list's group arrow, if it has one, is drawn
        // down each group row between these edges: not over a new notice's icon.
        Drawable arrow = ReflectionHelpers.getField(list, "mGroupIndicator");
        // The indicator bounds are measured inside the list's padding, so the left padding is
        // added to put them on the same axis as the row positions.
        int arrowLeft = list.getPaddingLeft() + (int) ReflectionHelpers.getField(list, "mIndicatorLeft");
        int arrowRight = list.getPaddingLeft() + (int) ReflectionHelpers.getField(list, "mIndicatorRight");
        int newIcons = 0;
        for (int row = 0; row < list.getChildCount(); row++) {
            View group = list.getChildAt(row);
            Screen.assertReadable((TextView) group.findViewById(R.id.NoticeItemDate));
            Screen.assertReadable((TextView) group.findViewById(R.id.NoticeItemFeature));
            View icon = group.findViewById(R.id.NoticeItemNewIcon);
            if (icon.getVisibility() == View.VISIBLE) {
                newIcons++;
                Screen.assertSeen(icon);
                // Icon position within the list, summing only one parent level. For example, group
                // 0, parent 16 and icon 8 give 24; with width 20 the icon spans 24..44, so an
                // arrow at 0..20 passes and one at 30..50 fails.
                int left = group.getLeft() + ((View) icon.getParent()).getLeft() + icon.getLeft();
                assertFalse("group arrow at " + arrowLeft + ".." + arrowRight + " over the new icon at " + left + ".."
                        + (left + icon.getWidth()), arrow != null && arrowLeft < left + icon.getWidth() && arrowRight > left);
            }
        }
        // At least one row must show the icon, or the overlap check above proved nothing.
        assertTrue("a new notice shows its icon", newIcons > 0);
        // FALSE, not null: opening the list marks the notices as seen.
        assertEquals(Boolean.FALSE, network.dispatcher.itemFlags.get(NetworkObserver.ItemType.NoticeItem));

        // An extra-download notice's action asks for that download.
        for (int group = 0; group < 3; group++) {
            // getChildView builds a fresh child row with no view to reuse. Its second child is the
            // action button.
            if (((NoticeItem) list.getExpandableListAdapter().getGroup(group)).actionUrl.startsWith("ycp://extra")) {
                ViewGroup child = (ViewGroup) list.getExpandableListAdapter().getChildView(group, 0, true, null, list);
                assertTrue(child.getChildAt(1).isEnabled());
                child.getChildAt(1).performClick();
            }
        }
        // The earliest activity started since the list opened, so with more than one extra notice
        // only the first click is checked.
        Intent asked = shadowOf(notices.get()).getNextStartedActivity();
        assertEquals(NoticeAdapter.extraDownloadAction, asked.getAction());
        assertEquals("ycp://extra/effects", asked.getDataString());
        // Takes the activity through the rest of its lifecycle before tearDown.
        notices.pause().stop().destroy();
    }
}
