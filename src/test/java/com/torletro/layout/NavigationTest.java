/*
 * Drives the layout manager that the page knows as HUFLAYOUTMANAGER through pushes, pops and a
 * return to home. It checks two things: the callback scripts that the manager sends back to the
 * page, and which views end up on screen. Each step is followed by idling the main looper, because
 * the page switch and its callback run from posted main-thread work. navigations then reads the
 * callback arguments back out of the page's recorded scripts, and the last entry is the newest
 * navigation.
 */
package com.torletro.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.powerdvd.PMA140804_01.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

/** Job 11: HUFLAYOUTMANAGER pushView/popView/scrollBackToHome, the pager, onNavigateCallback. */
@RunWith(AppTestRunner.class)
public class NavigationTest {

    private static List<String> navigations(Page page) {
        List<String> found = new ArrayList<>();
        for (String script : page.scripts()) {
            if (script.contains("huf.LayoutManager.onNavigateCallback(")) {
                // The constant 19 is the length of "onNavigateCallback(", so the cut starts just
                // after the opening parenthesis. It stops before the last ");}". For example, a
                // script ending in onNavigateCallback("About",...,"null");} yields
                // "About",...,"null" as one raw string, with the quotes still in it.
                found.add(script.substring(script.indexOf("onNavigateCallback(") + 19, script.lastIndexOf(");}")));
            }
        }
        return found;
    }

    @Test
    public void pushPopAndScrollBackToHomeMoveThePagerAndTellThePage() throws Exception {
        Page page = Page.start(null);
        LayoutManager layout = page.js("HUFLAYOUTMANAGER");

        layout.pushView("Home");
        layout.pushView("About");
        ShadowLooper.idleMainLooper();
        List<String> calls = navigations(page);
        // Three quoted arguments follow: the page switched to, then two JSON arrays passed as
        // escaped strings. The third is "null" on this push, and after the pop below it lists the
        // popped About. The whole string is compared, so any change in quoting or escaping fails
        // the test.
        assertEquals("\"About\",\"[\\\"Home\\\"]\",\"null\"", calls.get(calls.size() - 1));
        assertTrue(page.activity.findViewById(R.id.AboutPageVersionNum).isShown());
        // Only one pager page exists here, while PhotoBrowser below gives two, so the pager's size
        // depends on which page is pushed.
        assertEquals(1, layout.pager.getAdapter().getCount());

        layout.popView(null);
        ShadowLooper.idleMainLooper();
        calls = navigations(page);
        assertEquals("\"Home\",\"[\\\"About\\\"]\",\"[\\\"About\\\"]\"", calls.get(calls.size() - 1));
        assertTrue(page.activity.findViewById(R.id.imageButtonAbout).isShown());

        // A browser page sits behind Home in the pager while DMC is enabled (the build's config).
        layout.pushView("PhotoBrowser");
        ShadowLooper.idleMainLooper();
        assertEquals(2, layout.pager.getAdapter().getCount());
        // Moves to the second page without animation, so scrollBackToHome has something to return
        // from. The check that the current item is 0 runs only after idling.
        layout.pager.setCurrentItem(1, false);
        layout.scrollBackToHome();
        ShadowLooper.idleMainLooper();
        assertEquals(0, layout.pager.getCurrentItem());
    }

    @Test
    public void unknownPagesAndMissingTargetsLeaveNoPageBehind() throws Exception {
        Page page = Page.start(null);
        LayoutManager layout = page.js("HUFLAYOUTMANAGER");
        layout.pushView("Home");
        layout.pushView("About");
        ShadowLooper.idleMainLooper();
        // Counts the callbacks so far, so that each rejected push or pop can be shown to add none.
        int before = navigations(page).size();

        // An unknown label is rejected before the stack changes.
        layout.pushView("NoSuchPage");
        ShadowLooper.idleMainLooper();
        assertEquals(before, navigations(page).size());

        // Popping back to a page not on the stack empties it without a switch; the next pop then
        // leaves the host activity.
        layout.popView("NoSuchPage");
        ShadowLooper.idleMainLooper();
        assertEquals(before, navigations(page).size());
        // The pop to an unknown target has not finished the activity. The following pop on the
        // emptied stack does, and that is checked without idling the looper, so the finish happens
        // within the call itself.
        assertFalse(page.activity.isFinishing());
        layout.popView(null);
        assertTrue(page.activity.isFinishing());
    }
}
