package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import com.torletro.clgdpr.GdprManager;
import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.launch.Screen;
import com.torletro.powerdvd.PMA140804_01.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1 and 10 as drawn: the first start's consent and welcome dialogs, read and tapped. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Screen.PHONE)
public class StartScreenTest {

    /** The newest showing dialog of the given type. */
    private static <T extends Dialog> T showing(Class<T> type) {
        ShadowLooper.idleMainLooper();
        T found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) {
                found = type.cast(dialog);
            }
        }
        assertNotNull(type.getSimpleName(), found);
        return found;
    }

    @Test
    public void theConsentReadsOnItsDarkBackgroundAndBothWelcomeAnswersHaveRoomForATap() throws Exception {
        Page page = Page.start(null);

        // Consent, on its dark background: the user reads what is accepted.
        AlertDialog consent = ReflectionHelpers.getStaticField(GdprManager.class, "dialog");
        assertTrue(consent.isShowing());
        int title = page.activity.getResources().getIdentifier("alertTitle", "id", "android");
        Screen.assertReadable((TextView) consent.findViewById(title));
        Screen.assertReadable((TextView) consent.findViewById(android.R.id.message));
        Screen.assertReadable(consent.getButton(DialogInterface.BUTTON_NEGATIVE));
        Screen.assertReadable(consent.getButton(DialogInterface.BUTTON_POSITIVE));
        Screen.tap(consent.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(consent.isShowing());

        // Welcome: it asks what its two buttons answer, and each answer shows whole.
        WelcomeDialog welcome = showing(WelcomeDialog.class);
        TextView message = welcome.findViewById(R.id.welcomedialog_message);
        assertEquals("Do you have a serial number for the upgrade?", message.getText().toString());
        Screen.assertReadable((TextView) welcome.findViewById(R.id.welcomedialog_title));
        Screen.assertReadable(message);
        Button no = welcome.findViewById(R.id.welcomedialog_negativeButton);
        Button yes = welcome.findViewById(R.id.welcomedialog_positiveButton);
        assertEquals("I don't have a serial number", no.getText().toString());
        assertEquals("Yes, I have a serial number", yes.getText().toString());
        Screen.assertTextHasRoom(no);
        Screen.assertTextHasRoom(yes);

        // A tap on yes opens the serial entry (job 10, activation).
        Screen.tap(yes);
        assertFalse(welcome.isShowing());
        ActivateDialog entry = showing(ActivateDialog.class);
        assertEquals("Please enter your serial number.", ((TextView) entry.findViewById(R.id.message)).getText().toString());
    }
}
