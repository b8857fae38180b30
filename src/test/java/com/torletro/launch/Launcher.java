/*
 * Builds an intent from system properties, prepares the host, sets up the named activity through
 * its full start, and prints the decor view tree. The print recurses depth-first over visible
 * views only, printing each view's class, resource id name and non-empty text.
 */
package com.torletro.launch;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts one activity the way Android would (an Intent to the named component) and prints the
 * screen: the visible views with their ids and texts. Not part of the test run; the README names
 * the command. System properties: launch.activity (default MainPage), launch.data (a URI: a VIEW
 * intent), launch.type (its MIME type).
 */
@RunWith(AppTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        String name = System.getProperty("launch.activity", "com.torletro.huf4android.MainPage");
        // By default the intent is a launcher MAIN; a non-empty launch.data replaces it with a
        // VIEW intent for that URI, whose type may be null when launch.type is unset.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        String data = System.getProperty("launch.data");
        if (data != null && !data.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(data), System.getProperty("launch.type"));
        }
        intent.setClassName(RuntimeEnvironment.getApplication(), name);
        // Host.prepare runs before setup so services and battery state exist when the activity's
        // create, start and resume run.
        Host.prepare();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        ScriptWebView.settle();
        Activity activity = controller.get();
        // The finishing mark shows an activity that finished itself during setup.
        System.out.println("== " + name + (activity.isFinishing() ? " (finishing)" : ""));
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // An invisible view is skipped along with its whole subtree, so only what can be on screen
        // is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // An id with no resource entry falls back to its number.
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level of children is indented two more spaces.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
