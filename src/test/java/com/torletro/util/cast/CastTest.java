/*
 * Opens the music player through the layout manager and reads the page's CastHelper by reflection,
 * to check that the media router callback is registered and that the cast icon follows the routes
 * the router knows. The second test adds a route to the shared MediaRouter singleton before the
 * page opens and clears it afterwards.
 */
package com.torletro.util.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouter;
import android.view.View;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.layout.LayoutManager;
import com.torletro.powerdvd.PMA140804_01.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Job 46: the music player page looks for cast devices; the media router stand-in finds none, so no cast icon. */
@RunWith(AppTestRunner.class)
public class CastTest {

    @Test
    public void musicPlayerSearchesForCastDevicesAndHidesTheIconWhenNoneIsFound() throws Exception {
        Page page = Page.start(null);
        LayoutManager layout = page.js("HUFLAYOUTMANAGER");
        layout.pushView("Home");
        layout.pushView("MusicPlayer");
        ShadowLooper.idleMainLooper();

        // The helper belongs to the current controller, which is the music player after the two
        // pushes.
        CastHelper cast = ReflectionHelpers.getField(layout.getCurrentController(), "castHelper");
        // The field name is used exactly as the code spells it.
        assertTrue(ReflectionHelpers.<Boolean>getField(cast, "mIsMediaRouterCallbackRegisted"));
        View icon = page.activity.findViewById(R.id.imgCast);
        assertEquals(View.GONE, icon.getVisibility());
        // activating again keeps it hidden
        cast.activate();
        assertEquals(View.GONE, icon.getVisibility());
    }

    @Test
    public void aCastDeviceFoundBeforeThePageOpensShowsTheIcon() throws Exception {
        MediaRouter router = MediaRouter.getInstance(RuntimeEnvironment.getApplication());
        // The router is a singleton for the application, so this list is shared by every test that
        // uses it.
        List<MediaRouter.RouteInfo> routes = ReflectionHelpers.getField(router, "routes");
        // The route is built through its constructor with an id, an int and a category list. The
        // remote-playback category is what marks it as a cast target here.
        routes.add(ReflectionHelpers.callConstructor(MediaRouter.RouteInfo.class,
                ClassParameter.from(String.class, "Chromecast-1"), ClassParameter.from(int.class, 1),
                ClassParameter.from(List.class, Arrays.asList(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK))));
        try {
            Page page = Page.start(null);
            LayoutManager layout = page.js("HUFLAYOUTMANAGER");
            layout.pushView("Home");
            layout.pushView("MusicPlayer");
            ShadowLooper.idleMainLooper();
            assertEquals(View.VISIBLE, page.activity.findViewById(R.id.imgCast).getVisibility());
        } finally {
            // Cleared in finally so the added route does not stay in the singleton for later
            // tests, even when the assertion fails.
            routes.clear();
        }
    }
}
