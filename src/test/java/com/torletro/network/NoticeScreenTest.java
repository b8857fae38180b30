package com.torletro.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.torletro.clgdpr.GdprManager;
import com.torletro.huf4android.App;
import com.torletro.huf4android.NoticeActivity;
import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.launch.Screen;
import com.torletro.mediacloud.CloudHost;
import com.torletro.network.observer.NetworkObserver;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.stubserver.NoticeServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Job 42 as drawn: the notices' rows, their "new" icon and their text. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Screen.PHONE)
public class NoticeScreenTest {
    private NoticeServer server;

    @Before
    public void setUp() throws Exception {
        server = new NoticeServer(18081, new File("stubs/server/notices.json"));
    }

    @After
    public void tearDown() {
        server.stop();
        CloudHost.stop(null);
    }

    @Test
    public void aNewNoticesIconIsDrawnWithNothingOverItAndItsRowReads() throws Exception {
        Page page = Page.start(null);
        AlertDialog consent = ReflectionHelpers.getStaticField(GdprManager.class, "dialog");
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final NetworkManager network = App.getFaceDetector();
        CloudHost.waitFor("notice badge", () -> network.dispatcher.itemFlags.get(NetworkObserver.ItemType.NoticeItem));

        ActivityController<NoticeActivity> notices = Robolectric.buildActivity(NoticeActivity.class).setup();
        final ExpandableListView list = notices.get().findViewById(R.id.noticeExpandableListView);
        CloudHost.waitFor("notices", () -> list.getExpandableListAdapter().getGroupCount() == 2 && list.getChildCount() == 2);

        int newIcons = 0;
        for (int row = 0; row < list.getChildCount(); row++) {
            View group = list.getChildAt(row);
            Screen.assertReadable((TextView) group.findViewById(R.id.NoticeItemDate));
            Screen.assertReadable((TextView) group.findViewById(R.id.NoticeItemFeature));
            View icon = group.findViewById(R.id.NoticeItemNewIcon);
            if (icon.getVisibility() != View.VISIBLE) {
                continue;
            }
            newIcons++;
            Screen.assertSeen(icon);
            // The screen shows the icon as the icon alone draws it: no group arrow over it.
            Bitmap alone = Screen.shot(icon);
            Bitmap screen = Screen.shot(icon.getRootView());
            int[] at = new int[2];
            icon.getLocationInWindow(at);
            int covered = 0;
            for (int y = 0; y < icon.getHeight(); y++) {
                for (int x = 0; x < icon.getWidth(); x++) {
                    if (alone.getPixel(x, y) != screen.getPixel(at[0] + x, at[1] + y)) {
                        covered++;
                    }
                }
            }
            assertEquals("pixels of the new icon drawn over", 0, covered);
        }
        assertTrue("a new notice shows its icon", newIcons > 0);
        notices.pause().stop().destroy();
    }
}
