/*
 * A test helper that launches MainPage through Robolectric and reaches into the WebView the
 * activity hosts, to run scripts, read back the scripts the host ran and fetch the objects bound
 * into the page. Every launched controller goes into one static list, so close() can end all pages
 * at once, newest first. Each read first calls ScriptWebView.settle, which lets queued page
 * scripts, their callbacks and main-looper messages finish. Call start before any instance method.
 */
package com.torletro.launch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.MainPage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts MainPage as Android would; its page's script runs in ScriptWebView. A job that the page
 * starts goes through the page's script; a call that no page makes, a test makes on the registered
 * JS-interface object.
 */
public final class Page {
    public final ActivityController<MainPage> controller;
    public final MainPage activity;
    /** The pages a test started: AppTestRunner closes them when it ends, as the app keeps its servers in static fields. */
    private static final List<ActivityController<MainPage>> OPEN = new ArrayList<>();

    private Page(ActivityController<MainPage> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Launches MainPage from the given intent (null: the launcher's), page loaded and set up. */
    public static Page start(Intent intent) throws Exception {
        // Done before the activity is built, because setup() runs the activity's creation and
        // resume at once.
        Host.prepare();
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        // Any component the caller's intent names is replaced, so whatever intent is given,
        // MainPage receives it.
        intent.setClass(RuntimeEnvironment.getApplication(), MainPage.class);
        Page page = new Page(Robolectric.buildActivity(MainPage.class, intent).setup());
        // Recorded before settling, so a page whose load fails still gets closed.
        OPEN.add(page.controller);
        ScriptWebView.settle();
        return page;
    }

    /** The page goes, as when the user leaves the app: its bridges release what they started. */
    public static void close() {
        while (!OPEN.isEmpty()) {
            // Taking from the end ends pages in the reverse of their start order.
            OPEN.remove(OPEN.size() - 1).close();
        }
    }

    public static WebView webView(HufHost host) {
        // Reads the host's private field by reflection, so renaming that field breaks every test
        // that uses this.
        return ReflectionHelpers.getField(host, "webView");
    }

    public WebView webView() {
        return webView(activity);
    }

    /** The object the page reaches as window[name]. */
    @SuppressWarnings("unchecked")
    public <T> T js(String name) {
        // The shadow's record of registered objects; null when nothing is bound under that name.
        return (T) shadowOf(webView()).getJavascriptInterface(name);
    }

    /** Runs a script on the page, as a user's action there would, and gives its result as JSON. */
    public String eval(String script) {
        return eval(webView(), script);
    }

    public static String eval(WebView webView, String script) {
        // A one-slot array, because the callback lambda cannot assign a local variable.
        String[] result = new String[1];
        webView.evaluateJavascript(script, value -> result[0] = value);
        // The callback is posted to the main looper, so the value exists only after settling; the
        // result stays null if the script threw or settling timed out.
        ScriptWebView.settle();
        return result[0];
    }

    /** Every script the host ran on the page so far, in order. */
    public List<String> scripts() {
        ScriptWebView.settle();
        // The shadow's own live list is returned, so it keeps growing as the host runs more
        // scripts.
        return ((ScriptWebView) Shadow.extract(webView())).scripts;
    }

    /** The first script so far that calls the page function, or null. */
    public String script(String function) {
        // Matches by substring, so script("show") finds "show(1)" but also "reshow(1)".
        return ran(function + "(");
    }

    /** The first script so far that contains the text (a call with its first arguments), or null. */
    public String ran(String text) {
        for (String script : scripts()) {
            if (script.contains(text)) {
                return script;
            }
        }
        return null;
    }
}
