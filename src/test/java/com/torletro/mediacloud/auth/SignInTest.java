/*
 * Walks the cloud sign-in flow. From the About page's cloud settings button it starts
 * SignInActivity; the test itself loads the page the activity's WebView points at and hands its
 * title to the WebView's chrome client. After the activity finishes with RESULT_OK, the result is
 * fed back to the page, which shows the account email and a Sign Out button. Confirming sign-out
 * in the dialog must clear both the signed-in user row in the cache database and the manager's
 * user id.
 */
package com.torletro.mediacloud.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.layout.LayoutManager;
import com.torletro.mediacloud.CloudHost;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.cache.UsersSchema;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.stubserver.CloudServer;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 33: sign in (SignInActivity), the account in cloud settings, sign out. */
@RunWith(AppTestRunner.class)
public class SignInTest {
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        server = CloudHost.startServer();
    }

    @After
    public void tearDown() {
        CloudHost.stop(server);
    }

    /** What the WebView would do: load the page and report its title. */
    static String titleOf(String url) throws Exception {
        // The WebView here loads nothing, so the test fetches the page over HTTP itself.
        try (InputStream in = new URL(url).openStream()) {
            String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            // Returns the text between the title tags; (?s) spans line breaks, and a page without
            // a title comes back whole.
            return html.replaceAll("(?s).*<title>(.*)</title>.*", "$1");
        }
    }

    @Test
    public void cloudSettingsSignsInThroughTheSignInPageShowsTheAccountAndSignsOut() throws Exception {
        final Page page = Page.start(null);
        LayoutManager layout = page.js("HUFLAYOUTMANAGER");
        layout.pushView("About");
        // The button lookup throws until the About view exists, and waitFor treats that as not
        // ready yet.
        CloudHost.waitFor("About", () -> page.activity.findViewById(R.id.AboutPageCloudSettingButton).isShown());
        page.activity.findViewById(R.id.AboutPageCloudSettingButton).performClick();

        // Not signed in: the sign-in activity is started for result.
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the lambda saves the first
        // non-null one for the assertions and for receiveResult.
        CloudHost.waitFor("sign-in intent", () -> (started[0] = shadowOf(page.activity).getNextStartedActivity()) != null);
        assertEquals(SignInActivity.class.getName(), started[0].getComponent().getClassName());

        // setup takes the activity through create, start and resume with the captured intent.
        ActivityController<SignInActivity> signIn = Robolectric.buildActivity(SignInActivity.class, started[0]).setup();
        // getActionBar is null: the activity has no framework action bar.
        assertNull(signIn.get().getActionBar()); // it draws its own top bar
        final WebView web = signIn.get().findViewById(R.id.webViewSignInPage);
        CloudHost.waitFor("sign-in page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        // The URL must point at the local server on port 18080; otherwise titleOf would reach some
        // other host.
        assertTrue(url, url.startsWith("http://127.0.0.1:18080/"));
        // The chrome client's onReceivedTitle is called directly with the page's title, as the
        // WebView would report it; the activity takes the sign-in result from there.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, titleOf(url));
        final SignInActivity activity = signIn.get();
        // Finishing shows the activity has processed the title and set its result.
        CloudHost.waitFor("signed in", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Back on the page: the post-sign-in step opens cloud settings with the account.
        shadowOf(page.activity).receiveResult(started[0], Activity.RESULT_OK, null);
        final TextView account = page.activity.findViewById(R.id.Account_email);
        CloudHost.waitFor("account shown", () -> account.isShown() && CloudHost.EMAIL.equals(account.getText().toString()));
        Button sign = page.activity.findViewById(R.id.buttonSign);
        // Once signed in, the sign button reads the SignOut string.
        assertEquals(page.activity.getString(R.string.SignOut), sign.getText().toString());

        // Sign out, confirmed in the dialog: the user row is signed out.
        sign.performClick();
        CloudHost.waitFor("confirm", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The dialog's confirm button is found by its OK text under the dialog's decor view and
        // then clicked.
        CloudHost.findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                page.activity.getString(R.string.OK)).performClick();
        final CloudManager cloud = CloudManager.getInstance(page.activity);
        // Both the cached users table and the manager's user id must show the sign-out; -1 means
        // no user.
        CloudHost.waitFor("signed out", () -> UsersSchema.getSignInUser(cloud.cache.database) == null
                && cloud.getUserId() == -1);
        // The manager reference from getInstance is released, and the sign-in activity is
        // destroyed.
        cloud.release();
        signIn.destroy();
    }
}
