/*
 * Calls the page's native bridge objects directly and checks the dialogs and toasts they raise,
 * and the javascript each answer sends back to the page. latest() drains the main looper before
 * taking Robolectric's latest dialog, because the bridge posts its UI work. The text-based find
 * and click locate a button by its visible text in the dialog's decor view, while the class-based
 * find walks the views breadth first. The widget test also checks that back reports the Cancel
 * index, that hideDialog reports nothing, and that a malformed button list leaves no dialog while
 * the next request still works.
 */
package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.widget.DialogController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Job 3: the page's native dialogs and toasts (HUFPALCORE, HUFPALWIDGET). */
@RunWith(AppTestRunner.class)
public class DialogsTest {

    /**
     * Returns the last dialog created, whether or not it is still showing.
     */
    static Dialog latest() {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** The first view under root that is a TextView with the given text, or null. */
    public static TextView find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void click(Dialog dialog, String text) {
        TextView button = find(dialog.getWindow().getDecorView(), text);
        // The text doubles as the failure message, so a failure names the missing button.
        assertNotNull(text, button);
        button.performClick();
        // Idling after the click lets posted callbacks and script calls run before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void palCoreDialogsAnswerThePageAndToastsShow() throws Exception {
        Page page = Page.start(null);
        HufHost.PalCore core = page.js("HUFPALCORE");

        core.showNativeDialog("Rename", "New name", "true", "ab", 3, 10, "Save", "Cancel", true);
        InputDialog input = (InputDialog) latest();
        assertTrue(input.isShowing());
        // Save is expected disabled for the two-character "ab" and enabled for the three-character
        // "abc", so 3 acts as a minimum length here.
        assertFalse(input.positiveButton.isEnabled());
        input.inputField.setText("abc");
        assertTrue(input.positiveButton.isEnabled());
        click(input, "Save");
        assertFalse(input.isShowing());
        // The answer is JSON-quoted inside a try/catch wrapper that logs any script error to the
        // console.
        assertEquals("javascript:try{huf.pal.onDlgCallback(\"abc\");}catch(e){console.log(e)}",
                page.script("huf.pal.onDlgCallback"));

        core.showWelcomeNativeDialog("Hello", "Read this", "false", "false", "Go", "Later", false);
        Dialog welcome = latest();
        assertEquals("Hello", ((TextView) welcome.findViewById(R.id.welcomedialog_title)).getText().toString());
        click(welcome, "Later");
        assertFalse(welcome.isShowing());
        assertNotNull(page.script("huf.pal.onDlgCancelCallback"));

        core.showProgressNativeDialog("Copying", "3 of 10", 130.0, null, null);
        Dialog progress = latest();
        assertTrue(progress instanceof ProgressDialog);
        // The bar reads 100 although 130.0 was passed, so a value above the top is held at it.
        assertEquals(100, ((android.widget.ProgressBar) find(progress, android.widget.ProgressBar.class)).getProgress());
        core.dismissProgressDialog();
        assertFalse(progress.isShowing());

        core.showNetworkNativeDialog("Wi-Fi", "192.168.0.5", "aa:bb", "192.168.0.1");
        Dialog network = latest();
        assertTrue(network instanceof SingleButtonDialog);
        // The network values appear as four labelled lines joined by newlines.
        assertNotNull(find(network.getWindow().getDecorView(),
                "Connection: Wi-Fi\nIP address: 192.168.0.5\nMAC address: aa:bb\nGateway: 192.168.0.1"));

        core.showToast("Saved", 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    static View find(Dialog dialog, Class<?> type) {
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        views.add(dialog.getWindow().getDecorView());
        while (!views.isEmpty()) {
            // poll takes views from the head and children join at the tail, so views are checked
            // level by level and the shallowest match wins.
            View view = views.poll();
            if (type.isInstance(view)) {
                return view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    views.add(((ViewGroup) view).getChildAt(i));
                }
            }
        }
        return null;
    }

    @Test
    public void widgetDialogReportsTheButtonPressedAndCancelAsTheCancelButton() throws Exception {
        Page page = Page.start(null);
        DialogController widget = page.js("HUFPALWIDGET");

        // The buttons come as a JSON array of objects with a "text" key, and the message's <br/>
        // is shown as a line break.
        widget.showDialog("Remove", "Delete it?<br/>For good.", "true", "[{\"text\":\"Delete\"},{\"text\":\"Cancel\"}]");
        Dialog dialog = latest();
        assertTrue(widget.isVisible());
        assertNotNull(find(dialog.getWindow().getDecorView(), "Delete it?\nFor good."));
        click(dialog, "Delete");
        assertFalse(widget.isVisible());
        // Delete is button 0 of the array, so its index "0" is what the page receives.
        assertEquals("javascript:try{huf.pal.onDlgJAVACallback(\"0\");}catch(e){console.log(e)}",
                page.script("huf.pal.onDlgJAVACallback"));

        // Cancelling (back) reports the Cancel button's index; hideDialog closes without a report.
        widget.showDialog("Remove", "Again?", "false", "[{\"text\":\"Delete\"},{\"text\":\"Cancel\"}]");
        latest().onBackPressed();
        ShadowLooper.idleMainLooper();
        // Uses contains because earlier callbacks to the same function are also recorded; the
        // message lists all scripts on failure.
        assertTrue(page.scripts().toString(), page.scripts().contains(
                "javascript:try{huf.pal.onDlgJAVACallback(\"1\");}catch(e){console.log(e)}"));
        widget.showDialog("Note", "Just so", "false", "[{\"text\":\"OK\"}]");
        Dialog note = latest();
        // The script count taken before hideDialog must not grow, which proves no callback was
        // sent.
        int before = page.scripts().size();
        widget.hideDialog();
        assertFalse(note.isShowing());
        assertFalse(widget.isVisible());
        assertEquals(before, page.scripts().size());

        // Malformed buttons leave no dialog, and the next request is served.
        widget.showDialog("Bad", "x", "false", "not json");
        ShadowLooper.idleMainLooper();
        assertFalse(widget.isVisible());
        widget.showDialog("Good", "y", "false", "[{\"text\":\"OK\"}]");
        ShadowLooper.idleMainLooper();
        assertTrue(widget.isVisible());
    }
}
