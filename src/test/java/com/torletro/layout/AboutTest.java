/*
 * Drives the About page through its settings pages, documents and activation dialog, checking what
 * each button stores, sends to the script or starts. Each step clicks a view and then idles the
 * main looper, so the posted navigation and script calls finish before the next lookup. The
 * helpers look views up on the layout manager's current controller, so they always see the page
 * pushed last.
 */
package com.torletro.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.webkit.WebView;

import com.torletro.huf4android.NoticeActivity;
import com.torletro.huf4android.App;
import com.torletro.huf4android.DialogsTest;
import com.torletro.huf4android.PureWebView;
import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.launch.Screen;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.wonton.AppPreferences;
import com.torletro.wonton.ProductActivation;
import com.torletro.wonton.VideoPositionPreferences;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 13: the About page and the settings pages it opens. */
@RunWith(AppTestRunner.class)
public class AboutTest {
    /**
     * Starts the page, pushes Home and taps its about button, idling after each step because the
     * push and the click's navigation are posted rather than run at once.
     */
    private static Page about() throws Exception {
        Page page = Page.start(null);
        LayoutManager layout = page.js("HUFLAYOUTMANAGER");
        layout.pushView("Home");
        ShadowLooper.idleMainLooper();
        page.activity.findViewById(R.id.imageButtonAbout).performClick();
        ShadowLooper.idleMainLooper();
        return page;
    }

    /** The current page shows its top bar: the back button is seen. */
    private static void barSeen(LayoutManager layout) {
        // Searches the current controller's root view rather than the activity, so it checks the
        // page on top of the stack.
        Screen.assertSeen(layout.getCurrentController().getRootView().findViewById(R.id.TopBackButton));
    }

    private static void click(Page page, int id) {
        // The idle after the click lets its posted work, such as a page push or a script call, run
        // before the caller's next assertion.
        page.activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The text view on the current page that shows the given text. */
    private static TextView text(LayoutManager layout, String text) {
        TextView found = DialogsTest.find(layout.getCurrentController().getRootView(), text);
        // The searched text doubles as the failure message, naming the label that was not found.
        assertNotNull(text, found);
        return found;
    }

    @Test
    @Config(qualifiers = Screen.PHONE)
    public void titlesLabelsAndSettingsOptionsReadOnThePagesDarkBackgrounds() throws Exception {
        // Built by hand rather than with about(), so the Home title can be checked before About
        // opens.
        Page page = Page.start(null);
        LayoutManager layout = page.js("HUFLAYOUTMANAGER");
        layout.pushView("Home");
        ShadowLooper.idleMainLooper();
        Screen.assertReadable(text(layout, "Home"));

        click(page, R.id.imageButtonAbout);
        Screen.assertReadable(text(layout, "About"));
        Screen.assertReadable((TextView) page.activity.findViewById(R.id.AboutPagePDVDVersion));
        Screen.assertReadable((TextView) page.activity.findViewById(R.id.AboutPageVersionNum));
        Screen.assertReadable(text(layout, "Background"));
        Screen.assertReadable(text(layout, "Notices"));

        click(page, R.id.AboutPageVideoButton);
        Screen.assertReadable(text(layout, "Resume playback"));
        // All four resume-duration choices must read on the background, not only the selected one.
        for (int id : new int[] {R.id.OptionNoSaveResume, R.id.OptionOver5Minutes,
                R.id.OptionOver15Minutes, R.id.OptionOver30Minutes}) {
            Screen.assertReadable((RadioButton) page.activity.findViewById(id));
        }
        // Returns to About first, because the background button is on the About page.
        click(page, R.id.TopBackButton);

        click(page, R.id.AboutPageBackgroundSettingButton);
        Screen.assertReadable((RadioButton) page.activity.findViewById(R.id.OptionWood));
    }

    @Test
    public void settingsPagesStoreTheChoicesAndTheDocumentsOpen() throws Exception {
        Page page = about();
        LayoutManager layout = page.js("HUFLAYOUTMANAGER");
        // The version label must match the installed package's versionName, read from the package
        // manager with no flags.
        String version = page.activity.getPackageManager()
                .getPackageInfo(page.activity.getPackageName(), 0).versionName;
        assertEquals(version, ((android.widget.TextView) page.activity.findViewById(R.id.AboutPageVersionNum)).getText().toString());
        barSeen(layout);

        // Cloud settings are offered (cloud build); signing in needs the cloud server, not used here.
        assertEquals(View.VISIBLE, page.activity.findViewById(R.id.AboutPageCloudSettingButton).getVisibility());

        // DMS settings: the page's switches go to the script.
        click(page, R.id.AboutPageDMSSettingButton);
        // The prefix ends right after the page name, so it matches exactly the navigation to
        // DMSSetting whatever arguments follow.
        assertNotNull(page.ran("huf.LayoutManager.onNavigateCallback(\"DMSSetting\""));
        barSeen(layout);
        click(page, R.id.DMSSettingMusicEnable);
        assertNotNull(page.script("huf.DMSSettingController.setShareAudio"));
        // popView with null leaves the DMS page for About, and the idle lets the pop finish before
        // the next click.
        layout.popView(null);
        ShadowLooper.idleMainLooper();

        // Video resume: at least 15 minutes.
        click(page, R.id.AboutPageVideoButton);
        barSeen(layout);
        click(page, R.id.OptionOver15Minutes);
        // The fifteen-minute choice is stored as 900, that is 15 × 60 seconds.
        assertEquals(900, VideoPositionPreferences.getInstance(page.activity).getResumeVideoMinimumDuration());
        click(page, R.id.TopBackButton);

        // Background picker.
        click(page, R.id.AboutPageBackgroundSettingButton);
        barSeen(layout);
        click(page, R.id.OptionNightSky);
        // The stored background is the drawable resource id itself, so it is compared with
        // R.drawable.bg_night_sky directly.
        assertEquals(R.drawable.bg_night_sky, AppPreferences.getInstance(App.getAppContext()).getBackgroundID());
        click(page, R.id.TopBackButton);
        // Cloud settings: the bar too.
        layout.pushView("CloudSetting");
        ShadowLooper.idleMainLooper();
        barSeen(layout);
        layout.popView(null);
        ShadowLooper.idleMainLooper();

        // User guide and licences in PureWebView, then notices.
        click(page, R.id.AboutPageUserGuideButton);
        Intent guide = shadowOf(page.activity).getNextStartedActivity();
        // The guide intent must carry 103 in its openwebpage extra; the same intent then starts
        // the PureWebView below.
        assertEquals(103, guide.getIntExtra("openwebpage", -1));
        // The started intent is replayed into a new PureWebView so the URL it loads can be read;
        // its WebView is the first child of the content frame.
        PureWebView guideView = Robolectric.buildActivity(PureWebView.class, guide).setup().get();
        WebView guideWeb = (WebView) ((android.view.ViewGroup) guideView.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(guideWeb).getLastLoadedUrl(), shadowOf(guideWeb).getLastLoadedUrl().endsWith("/help.htm"));

        click(page, R.id.AboutPageOpenSourceButton);
        Intent licences = shadowOf(page.activity).getNextStartedActivity();
        PureWebView licenceView = Robolectric.buildActivity(PureWebView.class, licences).setup().get();
        WebView licenceWeb = (WebView) ((android.view.ViewGroup) licenceView.findViewById(android.R.id.content)).getChildAt(0);
        // Licences load from the app's bundled assets at a fixed path.
        assertEquals("file:///android_asset/license/license.htm", shadowOf(licenceWeb).getLastLoadedUrl());

        click(page, R.id.AboutPageNoticeButton);
        assertEquals(NoticeActivity.class.getName(),
                shadowOf(page.activity).getNextStartedActivity().getComponent().getClassName());

        // Rate: the store page, if the button is offered in this build.
        if (page.activity.findViewById(R.id.AboutPageRateButton).getVisibility() == View.VISIBLE) {
            click(page, R.id.AboutPageRateButton);
            // The store intent is read from the application's queue of started activities, not the
            // activity's.
            Intent rate = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("market://details?id=" + page.activity.getPackageName(), rate.getDataString());
        }
    }

    @Test
    public void aWrongSerialIsRefusedAndTheDialogAsksAgain() throws Exception {
        Page page = about();
        // The product starts unactivated, so the activation button and its dialog are offered.
        assertFalse(ProductActivation.isProductActivated());
        click(page, R.id.AboutPageActivationButton);
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout fields = dialog.findViewById(R.id.linearLayoutEditText);
        // Every serial field, however many the dialog builds, gets the same four digits, and that
        // serial must not activate the product.
        for (int i = 0; i < fields.getChildCount(); i++) {
            ((EditText) fields.getChildAt(i)).setText("1234");
        }
        dialog.findViewById(R.id.positiveButton).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(ProductActivation.isProductActivated());
        Dialog again = ShadowDialog.getLatestDialog();
        // The refusal opens a new dialog instance, different from the first, and it is showing.
        assertTrue(again != dialog && again.isShowing());
        // The activation button stays on About because the product is still not activated.
        assertEquals(View.VISIBLE, page.activity.findViewById(R.id.AboutPageActivationButton).getVisibility());
    }
}
