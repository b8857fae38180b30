/*
 * Walks the first-run activation flow through the app's real dialogs. The showing helper idles the
 * main looper and returns the newest dialog of a given type that is still on screen. Each step
 * therefore clicks a button and then looks up the dialog that replaced the previous one.
 * ProductActivation is checked after every step and stays unactivated, because every key is
 * refused. Starting the page a second time shows that the welcome dialog is only shown on the
 * first run.
 */
package com.torletro.wonton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.huf4android.ActivateDialog;
import com.torletro.huf4android.WelcomeDialog;
import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.powerdvd.PMA140804_01.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 10: first-run welcome and serial number entry; the licence check refuses, the app runs unactivated. */
@RunWith(AppTestRunner.class)
public class ActivationTest {

    /** The newest showing dialog of the given type, or null. */
    static <T extends Dialog> T showing(Class<T> type) {
        // Pending show calls run first, so dialogs opened by the last click are counted.
        ShadowLooper.idleMainLooper();
        T found = null;
        // Shown dialogs come in the order they were shown, so keeping the last showing match gives
        // the newest one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) {
                found = type.cast(dialog);
            }
        }
        return found;
    }

    static String text(Dialog dialog, int id) {
        // The id must name a TextView in the dialog. If it is missing, the cast and the getText
        // call throw.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void firstRunOffersSerialEntryWhichRefusesTheKeyAndTheAppRunsUnactivated() throws Exception {
        Page page = Page.start(null);
        assertFalse(ProductActivation.isProductActivated());

        WelcomeDialog welcome = showing(WelcomeDialog.class);
        assertNotNull(welcome);
        assertEquals("Welcome", text(welcome, R.id.welcomedialog_title));
        assertEquals("Yes, I have a serial number", text(welcome, R.id.welcomedialog_positiveButton));
        welcome.findViewById(R.id.welcomedialog_positiveButton).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(welcome.isShowing());

        ActivateDialog entry = showing(ActivateDialog.class);
        assertEquals("Please enter your serial number.", text(entry, R.id.message));
        Button activate = (Button) entry.findViewById(R.id.positiveButton);
        // Activate stays disabled until every serial field holds text. Putting "a" in each field
        // enables it.
        assertFalse(activate.isEnabled());
        LinearLayout fields = (LinearLayout) entry.findViewById(R.id.linearLayoutEditText);
        for (int i = 0; i < fields.getChildCount(); i++) {
            ((EditText) fields.getChildAt(i)).setText("a");
        }
        assertTrue(activate.isEnabled());
        activate.performClick();
        ShadowLooper.idleMainLooper();

        // Refused: asked again, in red; still unactivated.
        ActivateDialog again = showing(ActivateDialog.class);
        assertNotNull(again);
        assertFalse(entry.isShowing());
        TextView message = (TextView) again.findViewById(R.id.message);
        assertEquals("The serial number is not valid. Please enter it again.", message.getText().toString());
        assertEquals(Color.RED, message.getCurrentTextColor());
        assertFalse(ProductActivation.isProductActivated());
        again.findViewById(R.id.negativeButton).performClick();
        // Pressing the negative button closes the entry dialog and leaves none of that type open.
        assertNull(showing(ActivateDialog.class));

        // The app runs on, and the welcome is not shown again.
        Page.start(null);
        assertNull(showing(WelcomeDialog.class));
        assertFalse(ProductActivation.isProductActivated());
    }

    @Test
    public void everyKeyIsRefusedAndWithoutASerialTheWelcomeSaysKeepUsing() throws Exception {
        Page page = Page.start(null);
        // Both the empty key and a key in grouped form get a negative result from activate.
        for (String key : new String[] {"", "abcd-efgh-ijkl-mnop-qrst-uvwx"}) {
            assertTrue(key, ProductActivation.activate(key) < 0);
        }
        assertFalse(ProductActivation.isProductActivated());

        WelcomeDialog welcome = showing(WelcomeDialog.class);
        // Declining the serial number shows a second WelcomeDialog with the "Keep using" message.
        // No entry dialog opens, and the activity keeps running.
        welcome.findViewById(R.id.welcomedialog_negativeButton).performClick();
        WelcomeDialog notice = showing(WelcomeDialog.class);
        assertNotNull(notice);
        assertEquals("Keep using", text(notice, R.id.welcomedialog_message));
        assertNull(showing(ActivateDialog.class));
        assertFalse(ProductActivation.isProductActivated());
        assertFalse(page.activity.isFinishing());
    }
}
