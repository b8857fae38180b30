/*
 * Abstract activity base that shows an HTML user interface in a WebView and connects it to native
 * features in both directions. onCreate builds the WebView, registers PalCore and a dialog
 * controller as JavaScript interfaces, lets subclasses add more, and loads the page the subclass
 * names; each finished page load then calls huf.setupPage. JavaScript reaches native code through
 * PalCore (config flags, dialogs, toasts, HTTP requests, screen metrics, permissions), and native
 * code answers through CallJSFunction, which builds a try/catch-wrapped script under a shared lock
 * and either runs it at once on the main thread or posts it to the handler. The host also handles
 * GDPR consent with one-time module setup, volume and media keys, runtime permission requests with
 * one automatic retry, and a locked list of checked file paths, and tears the WebView and its
 * bridges down in onDestroy.
 */
package com.torletro.huf4android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TableLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.torletro.upnp.util.DebugLog;
import com.torletro.clgdpr.GdprManager;
import com.torletro.jsbridge.HostRegistry;
import com.torletro.jsbridge.JsBridge;
import com.torletro.jsbridge.WebViewBridge;
import com.torletro.layout.LayoutManager;
import com.torletro.layout.VideoPlayerController;
import com.torletro.player.AudioPlayer;
import com.torletro.player.MediaNotification;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.spark.browse2.RelayService;
import com.torletro.util.AdStatsManager;
import com.torletro.util.FileNames;
import com.torletro.util.FlurryAnalytics;
import com.torletro.util.MediaResourceHelper;
import com.torletro.util.permission.PermissionCallback;
import com.torletro.util.permission.PermissionHelper;
import com.torletro.util.permission.PermissionType;
import com.torletro.widget.DialogController;
import com.torletro.widget.MediaKeyRelay;
import com.torletro.wonton.AppPreferences;
import com.torletro.wonton.PreferenceUtil;
import com.torletro.wonton.ProductActivation;
import com.google.firebase.messaging.FirebaseMessaging;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the layout id, the page URL and the reactions to volume and headset changes.
 * Every WebViewBridge call (CallJSFunction, AddJSFunction, InsertJSFunction) ends in the
 * three-argument CallJSFunction, so script building and thread handling live in one place.
 */
public abstract class HufHost extends Activity implements WebViewBridge {
    static final String             TAG                     = HufHost.class.getSimpleName();

    public static final String		INTENT_OPENWEBPAGE_EXTRA	= "openwebpage";

    /**
     * Request codes for startActivityForResult, kept distinct so each result can be told apart.
     * Within this class only VIDEOPLAYBACK_ACTIVITY_REQUEST_CODE (playVideo) and
     * ACTION_GO_TO_APP_SETTINGS_REQUEST_CODE (the settings dialog) are used; a new code must not
     * reuse one of these values.
     */
    public final static int         FACE_REQUEST_CODE                           = 666;
    public final static int         CAPTURE_ACTIVITY_REQUEST_CODE               = 100;
    public final static int         VIDEOPLAYBACK_ACTIVITY_REQUEST_CODE         = 101;
    public final static int         WIFI_SETTINGS_REQUEST_CODE                  = 102;
    public final static int         USER_GUIDE_ACTIVITY_REQUEST_CODE            = 103;
    public final static int         MIRACAST_SETTINGS_REQUEST_CODE              = 104;
    public final static int         LICENSE_PAGE_ACTIVITY_REQUEST_CODE          = 105;
    public final static int         PLAYLIST_REORDER_ACTIVITY_REQUEST_CODE      = 106;
    public final static int         VIDEO_PLAYLIST_REORDER_ACTIVITY_REQUEST_CODE= 107;
    public final static int         PHOTO_PLAYLIST_REORDER_ACTIVITY_REQUEST_CODE= 108;
    public final static int         ACTION_GO_TO_APP_SETTINGS_REQUEST_CODE      = 109;
    public final static int         CAST_ACTIVITY_REQUEST_CODE                  = 110;

    /**
     * Created in onCreate on the UI thread. CallJSFunction posts scripts here when it is called
     * from any other thread, so it must exist before the first off-thread call.
     */
    public Handler                  mHandler                    = null;
    /**
     * Id of the thread that ran onCreate. CallJSFunction compares the calling thread with it to
     * decide whether a script may run at once or must be posted.
     */
    private long                    mainThreadId;
    private PalCore                 hufPalCore                  = null;

    /* audio related variables */
    protected AudioManager          audioManager                = null;

    protected AudioPlayer           audioPlayer                 = null;
    /**
     * Both fields are static, so every host instance and thread shares one builder slot and one
     * lock. The builder is handed to FileNames.obtainBuilder only while jsLock is held.
     */
    private static Object           jsLock                      = new Object();
    private static StringBuilder    jsBuffer                 ;
    /**
     * The lock is static but the list belongs to each instance, so all hosts serialize on the same
     * monitor even though each edits its own list. Every access below goes through this lock.
     */
    private static Object           checkedPathsLock            = new Object();
    private ArrayList<String>       checkedFilePaths            = new ArrayList<String>();
    /**
     * Static, so module setup happens at most once per process, even across several hosts or a
     * recreated activity.
     */
    private static boolean          modulesInitialized          = false;

    /* layout variables */
    protected LayoutManager         layoutManager               = null;

    /* webview */
    private WebView                 webView                     = null;
    private WebSettings             webSettings                 = null;

    /* keyboardManager */
    protected MediaKeyRelay         keyboardManager             = null;


    /**
     * At most one ringer-mode receiver is registered at a time; null means none is registered.
     */
    private BroadcastReceiver       ringerModeReceiver          = null;
    /**
     * Set only for MainPage instances. onDestroy uses null to skip unregistering a component that
     * was never registered.
     */
    private ComponentName           mediaButtonComponent        = null;

    private NoisyAudioReceiver		noisyAudioReceiver          = null;
    /**
     * Reacts only to ACTION_AUDIO_BECOMING_NOISY, the platform broadcast sent when audio output is
     * about to move back to the speaker, and hands it to the subclass through onHeadsetChanged.
     * onCreate creates it, but this class never registers it; getNoisyAudioReceiver exposes it.
     */
    public final class NoisyAudioReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                onHeadsetChanged();
            }
        }
    }
    /**
     * Optional argument for huf.setupPage. When non-null it is sent as the only argument; when
     * null the function is called with no arguments.
     */
    protected String                pageParam                   = null;
    /**
     * Set by onBackPressed and never cleared here. Once set, setupPage does nothing, so page loads
     * after a back press do not rerun the page setup.
     */
    boolean                         backPressed                 = false;
    private boolean                 backToMusicPlayer           = false;

    /**
     * The callback and the rationale flag are recorded when a permission is requested.
     * onRequestPermissionsResult compares the flag with the rationale state after the user answers
     * to tell a fresh denial from a permanent one.
     */
    private PermissionCallback      permissionCallback          = null;
    private boolean                 permissionRationale         = false;
    /**
     * Runnable stored for the activity-result path. requestStoragePermission installs one that
     * clears itself and reports to the page when the settings detour ends.
     */
    protected Runnable              onActivityResultListener    = null;

    private boolean                 inBackground                = false;

    /**
     * Interfaces registered on the WebView, keyed by the JavaScript name.
     * releaseJavaScriptInterface walks this map to release each bridge and remove it from the
     * WebView.
     */
    private Map<String, JsBridge>   javascriptInterfaces        = new HashMap<String, JsBridge>();

    protected abstract int getContentViewId();

    protected abstract String getWebPageUrl();

    protected abstract void onVolumeChanged();

    protected abstract void onHeadsetChanged();

    /**
     * Hook run after the GDPR policy is accepted and initModules has finished; it does nothing by
     * default.
     */
    protected void onGdprAccepted() {
    }

    /**
     * Called from onPageFinished, so it runs after every page load in this WebView. Example: with
     * pageParam "music" the page runs huf.setupPage(...) with that value as its only argument;
     * with null it runs huf.setupPage().
     */
    protected void setupPage() {
        if (backPressed)
            return;

    	String[] args = {pageParam};
        if (pageParam != null) {
            CallJSFunction("huf.setupPage", args);
        } else {
            CallJSFunction("huf.setupPage", null);
        }
    }

    /**
     * Replaces any earlier receiver: the old one is unregistered first, so a second call never
     * leaves two receivers active.
     */
    public void regRingerModeChangedReceiver(BroadcastReceiver receiver) {
        if (ringerModeReceiver != null) {
            unregRingerModeChangedReceiver();
        }

        IntentFilter ringerModeChangedFilter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
        ringerModeReceiver = receiver;
        registerReceiver(ringerModeReceiver, ringerModeChangedFilter);
    }

    /**
     * Safe to call when nothing is registered, which onDestroy relies on. The field is cleared so
     * a repeated call does nothing.
     */
    public void unregRingerModeChangedReceiver() {
        if (ringerModeReceiver == null) {
            return;
        }
        unregisterReceiver(ringerModeReceiver);
        ringerModeReceiver = null;
    }

    /**
     * Runs when GdprManager reports that the policy is ready. The order matters: acceptance is
     * saved first, modules start next, and only then does the subclass hook run, so the hook can
     * rely on analytics and messaging being set up.
     */
    private GdprManager.Listener gdprCallback = new GdprManager.Listener() {
        @Override
        public final void onPolicyReady() {
            AppPreferences.getInstance(getApplicationContext()).setGDPRAccepted(true);
            initModules();
            onGdprAccepted();
        }
    };

    /**
     * Returns true only when the privacy state is PrivacyState.None; any other state counts as not
     * accepted. The result is also written to AppPreferences, so a later failed check overwrites
     * an earlier acceptance.
     */
    protected final boolean checkGdprConsent() {
        // Configure the GDPR dialog before checking the privacy state.
        GdprManager.setProductName("PowerMediaPlayer Mobile for Android");
        GdprManager.setBackgroundMode(GdprManager.BackgroundMode.MODE_BOTH);
        GdprManager.setProductDisplayName(getString(R.string.PowerDVD_Android));
        GdprManager.setProductDescription(getString(R.string.All_in_One_Player_for_Movies_Photos_n_Music));
        GdprManager.setScreenMode(GdprManager.ScreenMode.MODE_BOTH);
        GdprManager.setDefaultPortraitBackground();
        GdprManager.setDefaultLandscapeBackground();

        // updateDebugMode receives this activity and returns the current privacy state; comparing
        // with equals means an unexpected state also yields false.
        final boolean isAccepted = GdprManager.updateDebugMode(this).equals( GdprManager.PrivacyState.None );
        AppPreferences.getInstance(getApplicationContext()).setGDPRAccepted(isAccepted);
        return isAccepted;
    }

    /**
     * Starts analytics, crash reporting, messaging auto-init and the face detector. The static
     * guard makes repeated calls, such as one from the GDPR callback after an earlier direct call,
     * do nothing.
     */
    public void initModules() {
        if (modulesInitialized) {
            return;
        }
        modulesInitialized = true;
        FlurryAnalytics.init(this.getApplicationContext());
        // Crash reporting is started only when App reports a non-debuggable build.
        if (!App.isDebuggable()) {
            Fabric.with(this.getApplicationContext(), new Crashlytics());
        }
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        // Init faceMe Detector
        App.getFaceDetector().requestInit();
    }

    /**
     * Set-up order matters here: the GDPR listener is set first, the content view comes before
     * findViewById, the handler and main-thread id exist before any script call, and every
     * JavaScript interface is registered before loadUrl so the page finds them on its first run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else so a policy event raised while the activity is still being
        // built reaches this host.
        GdprManager.setListener(gdprCallback);

        if (App.isDebuggable()) {
            HostRegistry.getInstance(this).register(this);
        }

        setContentView(getContentViewId());

        // permitAll switches off every StrictMode check for this thread, so disk or network work
        // on the main thread is no longer flagged.
        if (Build.VERSION.SDK_INT >= 11) {
            Log.d(TAG, "Disable the detection of everything of StrictMode");
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        Log.i("DeviceInfo", "density: " + getResources().getDisplayMetrics().density);
        Log.i("DeviceInfo", "screen: (S:1, N:2, L:3, XL:4): " + (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK));
        Log.i("DeviceInfo", "densityDpi (TV:213, XH:320, H:240, M:160, L:120): " + getResources().getDisplayMetrics().densityDpi );
        Log.i("DeviceInfo", "MODEL: " + Build.MODEL );
        Log.i("DeviceInfo", "PRODUCT: " + Build.PRODUCT );
        Log.i("DeviceInfo", "MANUFACTURER: " + Build.MANUFACTURER );
        Log.i("DeviceInfo", "BRAND: " + Build.BRAND );
        Log.i("DeviceInfo", "DEVICE: " + Build.DEVICE );

        // Instantiate Pal Core
        hufPalCore = new PalCore(this);
        // Both are captured on the thread running onCreate, the UI thread. CallJSFunction uses
        // them to decide between running a script at once and posting it.
        mHandler = new Handler();
        mainThreadId = Thread.currentThread().getId();

        noisyAudioReceiver = new NoisyAudioReceiver();

        // init audio manager
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        // Only the MainPage subclass claims media-button events, so a second host on top of it
        // does not register the component again.
        if (this instanceof MainPage) {
            // register to our receiver so that we can get all events
            mediaButtonComponent = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
            audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
            // MediaNotification.registerMediaButton is used only on Ice Cream Sandwich and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                MediaNotification.registerMediaButton(mediaButtonComponent);
            }
        }

        // Init web view
        webView = new WebView(this);
        webSettings = webView.getSettings();
        FileNames.configureWebSettings(webSettings);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Log.v(TAG, message + " - " + sourceID + " line " + lineNumber);
            }
        });
        // onReceivedError only logs, so a failed load leaves whatever the WebView shows.
        // onPageFinished drives setupPage for each page that finishes loading.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(TAG, description + " - err_code:" + errorCode);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                setupPage();
            }
        });
        // Each interface is stored in javascriptInterfaces as well as on the WebView.
        // registerExtraJavascriptInterface is the subclass hook and must run before loadUrl so its
        // objects exist when the page's scripts start.
        addJavascriptInterface(hufPalCore, "HUFPALCORE");
        addJavascriptInterface(new DialogController(this), "HUFPALWIDGET");
        registerExtraJavascriptInterface();
        final String url = getWebPageUrl();
        webView.loadUrl(url);

        AdStatsManager adStatsManager = AdStatsManager.getInstance();
        // Needs setContentView above, because the table is looked up in the layout from
        // getContentViewId.
        adStatsManager.init((TableLayout) findViewById(R.id.adLogLayout));

        // set language code while language is different form before
        if (! PreferenceUtil.getString2("LanguageCode", "", this).equals(Locale.getDefault().toString())) {
            App app = App.getInstance();
            if (app.cacheEntry != null && app.cacheEntry.second != null) {
                PreferenceUtil.setNoticeLastModified(app, 0L);
                PreferenceUtil.setString("LanguageCode", Locale.getDefault().toString(), app);
            }
        }
    }

    public NoisyAudioReceiver getNoisyAudioReceiver() {
        return noisyAudioReceiver;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        // Each pause clears the flag that came from a notification, so it only holds from
        // onNewIntent up to the next pause; inBackground stays true until onResume.
        backToMusicPlayer = false;
        inBackground = true;
        super.onPause();
    }

    public boolean isBackToMusicPlayer() {
        return backToMusicPlayer;
    }

    public boolean isInBackGround () {
        return inBackground;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        // The flag is read only when the intent carries extras, and a missing extra counts as
        // false.
        if (intent != null && intent.getExtras() != null) {
            backToMusicPlayer = intent.getBooleanExtra("NOTIFICATION_TO_MUSICPLAYER", false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        inBackground = false;

        if (App.isDebuggable()) {
            HostRegistry.getInstance(this).onHostResumed(this);
        }

        // Restarts the WebView's JavaScript timers; the check covers a resume after onDestroy has
        // cleared the field.
        if (webView != null) {
            webView.resumeTimers();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (App.isDebuggable()) {
            HostRegistry.getInstance(this).unregister(this);
        }

        // Teardown order: JavaScript is turned off, bridges are released and removed while the
        // WebView still exists, the clients are cleared so late callbacks do not reach this
        // activity, a blank document replaces the page, then the view is destroyed. The field is
        // nulled last, which makes posted script tasks log a warning instead of touching a
        // destroyed view.
        if (webView != null) {
            webSettings.setJavaScriptEnabled(false);
            webSettings = null;
            releaseJavaScriptInterface();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            final String blankDocument = "";
            webView.loadData(blankDocument , "text/html", null);
            webView.freeMemory();
            webView.destroy();
            webView = null;
        }

        // audioManager is always set in onCreate, and the component only for MainPage.
        if (mediaButtonComponent != null) {
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);
        }

        hufPalCore = null;
        // Drops the PalCore reference without calling its release; PalCore's bridge was already
        // released through releaseJavaScriptInterface above.
        unregRingerModeChangedReceiver();
    }

    @Override
    @JavascriptInterface
    public void onBackPressed() {
        // The default back action (finishing the activity) is not run. The page receives
        // huf.pal.popHostActivity and decides; PalCore.popHostActivity is what calls finish. The
        // flag also stops setupPage from running on later page loads.
        backPressed = true;
        CallJSFunction("huf.pal.popHostActivity", null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown " + keyCode);
        // Volume keys change the music stream with the system volume UI shown, then call
        // onVolumeChanged so the subclass can update its own display. Returning true consumes the
        // key; every other key goes on to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            {
                // always using STREAM_MUSIC
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                onVolumeChanged();

                return true;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            {
                // always using STREAM_MUSIC
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                onVolumeChanged();

                return true;
            }
            default:
                // ignore key event and pass the event
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyUp " + keyCode);
        // The key manager sees the key code first; when it returns true the key is consumed,
        // otherwise, or when there is no manager, default handling runs.
        if(keyboardManager != null)
        {
            if (keyboardManager.onDispatchKeyEvent(keyCode)) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Debug mode comes from an integer resource; any non-zero value means on.
     */
    public boolean isDebugMode() {
        return App.getInteger(R.integer.CONFIG_DEBUGMODE) != 0;
    }

    /**
     * A null view or script is logged and dropped, which makes calls after the WebView is
     * destroyed harmless. On KitKat and later the script is run by evaluateJavascript with no
     * result callback; earlier versions load it as a javascript: URL. The same
     * "javascript:try{...}" string works both ways, because in JavaScript source the leading
     * "javascript:" parses as a statement label.
     */
    private static void evaluateJavascript(WebView webView, String jsFunc) {
        if (webView == null || jsFunc == null) {
            Log.i(TAG, new StringBuilder("evaluateJavascriptWrap()")
                    .append(webView == null ? " WebView is null!!" : "")
                    .append(jsFunc == null ? " script is null!!" : "").toString());
            return;
        }
        Log.d(TAG, "@@@@ HufHost: evaluateJavascript: " + jsFunc);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(jsFunc, null);
        } else {
            webView.loadUrl(jsFunc);
        }
    }

    /**
     * Builds "javascript:try{" + funcName + "(" + each parameter written by
     * FileNames.appendQuoted, separated by commas, + ");}catch(e){console.log(e)}", so an
     * exception in the page is logged to the console instead of being thrown. Example: funcName
     * "huf.setupPage" with no parameters gives
     * "javascript:try{huf.setupPage();}catch(e){console.log(e)}". A null paramArray means zero
     * parameters.
     */
    public void CallJSFunction(String funcName, String paramArray[], boolean insert2ProcessFront) {
        int numParams = 0, totalLength = 0;
        if (paramArray != null) {
            numParams = paramArray.length;
        }

        // Null parameters add nothing to the length sum; appendQuoted still receives them below.
        for (int i = 0; i < numParams; i ++) {
            if (paramArray[i] != null) {
                totalLength += paramArray[i].length();
            }
        }

        // The shared static builder is reused across every host and thread, so building and
        // handing off the script must stay inside this lock. Each task captures its own String
        // before the lock is gone.
        synchronized (jsLock) {
            // The capacity hint is 1.1 times the total parameter length, cut to an int. Example:
            // parameters "abc" and "de" give 5 characters, so 5.5 becomes 5.
            final StringBuilder jsFunc = FileNames.obtainBuilder(jsBuffer, (int)(totalLength*1.1));

            final String head = "javascript:try{";
            final String tail = ");}catch(e){console.log(e)}";

            jsFunc.append(head);
            jsFunc.append(funcName);
            jsFunc.append("(");

            for (int i = 0; i < numParams; i ++) {
                if (i > 0) {
                    jsFunc.append(",");
                }
                FileNames.appendQuoted(paramArray[i],jsFunc);
            }

            jsFunc.append(tail);
            final String script = jsFunc.toString();

            // Runs at once only on the UI thread and while the WebView exists. Every other case,
            // including a call from PalCore's worker threads or the JavaScript bridge thread, is
            // posted to mHandler so the WebView is only touched on the UI thread.
            if (mainThreadId == Thread.currentThread().getId() && webView != null) {
                evaluateJavascript(webView, script);
            } else {
                Runnable jsTask = new Runnable() {

                    @Override
                    public void run() {
                        // The WebView is checked again when the task runs, because onDestroy may
                        // have cleared it between posting and running.
                        if (HufHost.this.webView != null) {
                            evaluateJavascript(HufHost.this.webView, script);
                        } else {
                            Log.w(TAG, "A callback to JS comes after WebView was destroyed.");
                        }
                    }
                };
                // Front-of-queue posting lets InsertJSFunction results run ahead of tasks already
                // waiting; CallJSFunction and AddJSFunction append to the end, so their scripts
                // keep the order in which they were posted.
                if (insert2ProcessFront) {
                    mHandler.postAtFrontOfQueue(jsTask);
                } else {
                    mHandler.post(jsTask);
                }
            }
        }
    }

    public PalCore getHufPalCore() {
        return hufPalCore;
    }

    @Override
    public void CallJSFunction(String funcName, String paramArray[]) {
        CallJSFunction(funcName, paramArray, false);
    }

    /**
     * Behaves the same as CallJSFunction: the script is appended at the end of the handler queue.
     */
    @Override
    public void AddJSFunction(String funcName, String paramArray[]) {
        CallJSFunction(funcName, paramArray, false);
    }

    /**
     * Same script, but when called off the UI thread it is placed at the front of the handler
     * queue.
     */
    @Override
    public void InsertJSFunction(String funcName, String paramArray[]) {
        CallJSFunction(funcName, paramArray, true);
    }

    /**
     * Needs the WebView, so it works only between onCreate and onDestroy. Registering a name again
     * replaces the map entry, so releaseJavaScriptInterface will release only the newest bridge
     * for that name.
     */
    @SuppressLint("JavascriptInterface")
    public void addJavascriptInterface(JsBridge jsInterface, String name) {
        webView.addJavascriptInterface(jsInterface, name);
        javascriptInterfaces.put(name, jsInterface);
    }

    public JsBridge getJavaScriptInterface(String name) {
        return javascriptInterfaces.get(name);
    }

    /**
     * Each bridge's release runs before it is removed from the WebView; removal is skipped below
     * API 11. The map is emptied afterwards, so a second call does nothing.
     */
    public void releaseJavaScriptInterface() {
        for (String name : javascriptInterfaces.keySet()) {
            javascriptInterfaces.get(name).release();
            if (Build.VERSION.SDK_INT >= 11) {
                webView.removeJavascriptInterface(name);
            }
        }
        javascriptInterfaces.clear();
    }

    /**
     * True when at least one activity accepts a plain intent with this action under
     * MATCH_DEFAULT_ONLY.
     */
    public boolean isIntentAvailable(Context context, String action) {
        return context.getPackageManager().queryIntentActivities(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * Null-tolerant form for callers holding a host that may already be gone; a null host drops
     * the call silently.
     */
    public static void callJSFunction(HufHost host, String funcName, String paramArray[]) {
        if (host == null) {
            return;
        }
        host.CallJSFunction(funcName, paramArray);
    }

    /**
     * Same null check as callJSFunction, then the standard Activity.runOnUiThread.
     */
    public static void runOnUiThread(HufHost host, Runnable runnable) {
        if (host == null) {
            return;
        }
        host.runOnUiThread(runnable);
    }

    public final class PalCore implements JsBridge {
        HufHost                 host                        = null;
        private ExecutorService executor;

        public PalCore(HufHost host) {
            this.host = host;
            // Up to ten HTTP requests from sendXmlHttpRequest run at the same time; more wait in
            // the pool's queue.
            executor = Executors.newFixedThreadPool(10);
        }

        /**
         * Stops every queued and running request and drops the host reference. After this, methods
         * that read host without a check fail; popHostActivity is the only method that checks host
         * for null. The current progress dialog is closed so it does not outlive the page.
         */
        @Override
        public final void release() {
            executor.shutdownNow();
            executor = null;
            host = null;
            dismissProgressDialog();
        }

        /**
         * Covers a PalCore that is collected without release having run; after release the
         * executor is null and nothing happens here.
         */
        @Override
        protected final void finalize() throws Throwable {
            if (executor != null)
                executor.shutdownNow();
            super.finalize();
        }

        /**
         * The config string resource is parsed as an integer and only the value 1 means true; a
         * non-numeric value throws NumberFormatException to the caller. isAudio, isSubtitle,
         * isPlaybackRepeatedly and both resume checks below follow the same rule.
         */
        @JavascriptInterface
        public final boolean isCLDMSOnly () {
            String configValue = host.getString(R.string.CONFIG_ISCLDMSONLY);
            return Integer.parseInt(configValue) == 1;
        }

        @JavascriptInterface
        public final boolean isEnabledDMR() {
            return App.getBoolean(R.bool.CONFIG_ENABLE_DMR);
        }

        @JavascriptInterface
        public final boolean isEnabledDMS() {
            return App.getBoolean(R.bool.CONFIG_ENABLE_DMS);
        }

        @JavascriptInterface
        public final boolean isEnabledDMC() {
            return App.getBoolean(R.bool.CONFIG_ENABLE_DMC);
        }

        /**
         * True only when both the DMS and DMC flags are on; the DMR flag is not consulted.
         */
        @JavascriptInterface
        public final boolean isEnabledPlayToDMR() {
            return isEnabledDMS() && isEnabledDMC();
        }

        @JavascriptInterface
        public final boolean isEnableCLCloud() {
            // Compared with the literal on the left, so a null cloud type gives false instead of
            // throwing.
            return "cloud".equals(ProductActivation.getCloudType());
        }

        @JavascriptInterface
        public final boolean isEnabledDTSDecoder() {
            return App.getInteger(R.integer.CONFIG_ENABLE_DTS_DECODER) != 0;
        }

        @JavascriptInterface
        public final boolean isEnabledAC3Decoder() {
            return App.getInteger(R.integer.CONFIG_ENABLE_AC3_DECODER) != 0;
        }

        @JavascriptInterface
        public final boolean isEnabledEAC3Decoder() {
            return App.getInteger(R.integer.CONFIG_ENABLE_EAC3_DECODER) != 0;
        }

        /**
         * True when the build enables purchasing through the resource, or when the stored
         * preference enables it; either one alone is enough.
         */
        @JavascriptInterface
        public final boolean isEnabledDTSPurchase() {
            AppPreferences pref = AppPreferences.getInstance(host.getApplicationContext());
            return App.getInteger(R.integer.CONFIG_ENABLE_DTS_IN_APP_PURCHASE) != 0
                    || pref.isEnableDTSIAP();
        }

        @JavascriptInterface
        public final boolean isAudio () {
            String configValue = host.getString(R.string.CONFIG_AUDIO);
            return Integer.parseInt(configValue) == 1;
        }

        @JavascriptInterface
        public final boolean isSubtitle () {
            String configValue = host.getString(R.string.CONFIG_SUBTITLE);
            return Integer.parseInt(configValue) == 1;
        }

        @JavascriptInterface
        public final boolean isPlaybackRepeatedly() {
            String configValue = host.getString(R.string.CONFIG_PLAYBACKREPEATEDLY);
            return Integer.parseInt(configValue) == 1;
        }

        @JavascriptInterface
        public final boolean isResumeVideoFromHome() {
            String configValue = host.getString(R.string.CONFIG_RESUMEVIDEO_FROMHOME);
            return Integer.parseInt(configValue) == 1;
        }

        @JavascriptInterface
        public final boolean isResumeVideoFromBack() {
            String configValue = host.getString(R.string.CONFIG_RESUMEVIDEO_FROMBACK);
            return Integer.parseInt(configValue) == 1;
        }

        /**
         * Hands the URL to whatever activity handles ACTION_VIEW for it. Failures such as no
         * matching activity are caught and logged, so the page gets no error back.
         */
        @JavascriptInterface
        public final void browseUrl(String url) {
            Log.v("HufPalCore", "HufPalCore.browseUrl: " + url);

            Uri uri = Uri.parse(url);
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
            try {
                host.startActivity(intent);
            } catch (Exception e) {
                Log.e("HufPalCore", e.getLocalizedMessage());
            }
        }

        @JavascriptInterface
        public final void playAudio(String initFile) {
            Log.v("HufPalCore", "HufPalCore.playAudio: " + initFile);

            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(initFile), "audio/*");

            try {
                host.startActivity(intent);
            } catch (Exception e) {
                Log.e("HufPalCore", e.getLocalizedMessage());
            }
        }

        /**
         * The JSON is not put in the intent; it is stored in the static VideoJsonHolder, so each
         * call overwrites the previous value and the player must read it before the next call.
         * REORDER_TO_FRONT brings an existing player instance forward instead of stacking a new
         * one; its result returns under VIDEOPLAYBACK_ACTIVITY_REQUEST_CODE.
         */
        @JavascriptInterface
        public final void playVideo(String videoItemJson) {
            Log.v("HufPalCore", "HufPalCore.playVideo: " + videoItemJson);

            Intent intent = new Intent(host, VideoPlayerController.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            Log.v("HufPalCore", "HufPalCore.playVideo: putExtra jsonVideos");
            VideoJsonHolder.videoJson = videoItemJson;
            host.startActivityForResult(intent, VIDEOPLAYBACK_ACTIVITY_REQUEST_CODE);
        }

        /**
         * Window flags may only be changed on the UI thread, so the change is posted there; the
         * call returns before the flag is set.
         */
        @JavascriptInterface
        public final void setKeepScreenOn(final boolean screenOn) {
            Log.v("HufPalCore", "HufPalCore.setKeepScreenOn: " + screenOn);

            HufHost.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (screenOn) {
                        HufHost.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        HufHost.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            });
        }

        /**
         * Ends the host activity, which completes the back navigation that onBackPressed hands to
         * the page. Exceptions are logged rather than sent back to JavaScript.
         */
        @JavascriptInterface
        public final void popHostActivity() {
            try {
                if (host != null) {
                    Log.v("HufPalCore", "HufPalCore.popHostActivity()");
                    host.finish();
                }
            } catch (Exception e) {
                Log.w("HufPalCore", "Unexpected exception occurred", e);
            }
        }

        /**
         * The toast is centered and its margins are passed to Toast.setMargin, which reads them as
         * fractions of the container size; for example 0.0 and 0.1 push it down by a tenth of the
         * height.
         */
        @JavascriptInterface
        public final void showToast(final String text, final int duration, final float marginX, final float marginY) {
            HufHost.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast toast = Toast.makeText(PalCore.this.host.getApplicationContext(), text, duration);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.setMargin(marginX, marginY);
                    toast.show();
                }
            });
        }

        @JavascriptInterface
        public final void showToast(final String text, final int duration) {
            HufHost.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(PalCore.this.host.getApplicationContext(), text, duration).show();
                }
            });
        }

        /**
         * Builds and shows an input dialog on the UI thread. Each button runs the caller's
         * listener when present and then dismisses the dialog. cancelable must equal "true"
         * exactly to be on, so "True" or "1" count as off. The owner activity and the
         * cancel-callback flag are set before show.
         */
        @JavascriptInterface
        public final void showNativeDialog(final String title,
                                        final String message,
                                        final String cancelable,
                                        final String text,
                                        final int minInputLength,
                                        final int maxInputLength,
                                        final String positiveText,
                                        final String negativeText,
                                        final boolean hasCancelCallback,
                                        final DialogInterface.OnClickListener positiveListener,
                                        final DialogInterface.OnClickListener negativeListener) {
            HufHost.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    InputDialog.InputDialogBuilder builder = new InputDialog.InputDialogBuilder(HufHost.this);
                    builder.setTitle(title)
                            .setMessage(message, cancelable.equals("true"))
                            .setText(text, minInputLength, maxInputLength)
                            .setPositiveButton(positiveText,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (positiveListener != null) {
                                            positiveListener.onClick(dialog, which);
                                        }
                                        dialog.dismiss();
                                    }
                                })
                            .setNegativeButton(negativeText,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (negativeListener != null) {
                                            negativeListener.onClick(dialog, which);
                                        }
                                        dialog.dismiss();
                                    }
                                });
                    InputDialog dialog = builder.create();
                    dialog.ownerActivity = host;
                    dialog.hasCancelCallback = hasCancelCallback;
                    dialog.show();

                    // The positive button starts disabled when the initial text is shorter than
                    // minInputLength. Example: minimum 3 and text "ab" (length 2) gives a disabled
                    // button; "abc" enables it. This runs after show, so the button exists.
                    if (text.toString().length() < minInputLength) {
                        dialog.positiveButton.setEnabled(false);
                    } else {
                        dialog.positiveButton.setEnabled(true);
                    }

                    // Asks for the soft keyboard to be shown whenever the dialog window has focus,
                    // so input can start at once.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            });
        }

        /**
         * Form for the page: both buttons report the dialog's current input text back to
         * JavaScript, OK to huf.pal.onDlgCallback and cancel to huf.pal.onDlgCancelCallback. The
         * casts rely on the click handlers receiving the InputDialog itself.
         */
        @JavascriptInterface
        public final void showNativeDialog(final String title,
                                        final String message,
                                        final String cancelable,
                                        final String text,
                                        final int minInputLength,
                                        final int maxInputLength,
                                        final String positiveText,
                                        final String negativeText,
                                        final boolean hasCancelCallback) {
            showNativeDialog(title, message, cancelable,
                    text, minInputLength, maxInputLength,
                    positiveText, negativeText, hasCancelCallback,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final InputDialog inputDialog = (InputDialog)dialog;
                            final String[] args = {inputDialog.getInputText()};
                            host.CallJSFunction("huf.pal.onDlgCallback", args);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final InputDialog inputDialog = (InputDialog)dialog;
                            final String[] args = {inputDialog.getInputText()};
                            host.CallJSFunction("huf.pal.onDlgCancelCallback", args);
                        }
                    });
        }

        /**
         * Closes whatever progress dialog is current; also called from release.
         */
        @JavascriptInterface
        public final void dismissProgressDialog() {
            ProgressDialog.dismissCurrent();
        }

        /**
         * Shows a progress dialog titled with the PowerDVD string resource. A button is added only
         * for a listener that is present: the hide listener becomes the positive button, the
         * cancel listener the negative one, and each click runs the listener and then dismisses
         * the dialog.
         */
        @JavascriptInterface
        public final void showProgressNativeDialog( final String message,
                                                    final String progressMessage,
                                                    final double progress,
                                                    final DialogInterface.OnClickListener hiddenListener,
                                                    final DialogInterface.OnClickListener cancelListener) {
            HufHost.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ProgressDialog.ProgressDialogBuilder builder = new ProgressDialog.ProgressDialogBuilder(HufHost.this);
                    builder.setTitle(HufHost.this.getResources().getString(R.string.PowerDVD))
                            .setMessage(message)
                            .setProgressMessage(progressMessage)
                            .setProgress(Math.min((int)progress, 100));
                    if (hiddenListener != null) {
                        String hiddenStr = HufHost.this.getResources().getString(R.string.Hide);
                        DialogInterface.OnClickListener hiddenClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                hiddenListener.onClick(dialog, which);
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        };

                        builder.setPositiveButton(hiddenStr, hiddenClickListener);
                    }

                    if (cancelListener != null) {
                        String cancelStr = HufHost.this.getResources().getString(R.string.Cancel);
                        DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cancelListener.onClick(dialog, which);
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        };

                        builder.setNegativeButton(cancelStr, cancelClickListener);
                    }
                    builder.create().show();
                }
            });
        }

        /**
         * Welcome dialog for the page: both buttons send WelcomeDialog.defaultMessage() as the
         * only argument, positive to huf.pal.onDlgCallback and negative to
         * huf.pal.onDlgCancelCallback, then dismiss. The title goes straight into the builder
         * field, and cancelOnBackPressed takes hasCancelCallback.
         */
        @JavascriptInterface
        public final void showWelcomeNativeDialog(  final String okMessage,
                                                    final String message,
                                                    final String hidden,
                                                    final String cancelable,
                                                    final String positiveText,
                                                    final String negativeText,
                                                    final boolean hasCancelCallback) {
            HufHost.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    WelcomeDialog.WelcomeDialogBuilder builder = new WelcomeDialog.WelcomeDialogBuilder(HufHost.this);
                    builder.title = okMessage;
                    builder.setMessage(message, cancelable.equals("true"))
                            .setLinkEnabled(hidden)
                            .setNegativeButton(negativeText,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        final String[] args = {WelcomeDialog.defaultMessage()};
                                        host.CallJSFunction("huf.pal.onDlgCancelCallback", args);
                                        dialog.dismiss();
                                    }
                                })
                            .setPositiveButton(positiveText,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        final String[] args = {WelcomeDialog.defaultMessage()};
                                        host.CallJSFunction("huf.pal.onDlgCallback", args);
                                        dialog.dismiss();
                                    }
                                });
                    WelcomeDialog dialog = builder.create();
                    dialog.activity = host;
                    dialog.cancelOnBackPressed = hasCancelCallback;
                    dialog.show();
                }
            });
        }

        /**
         * Delegates to the full version with bIsFacebookOn set to false, so the builder's
         * closeEnabled stays false.
         */
        @JavascriptInterface
        public final void showWelcomeNativeDialogJAVA(  final String title,
                                                        final String message,
                                                        final String hidden,
                                                        final String cancelable,
                                                        final String positiveText,
                                                        final String negativeText,
                                                        final boolean hasCancelCallback,
                                                        final DialogInterface.OnClickListener negativeListener,
                                                        final DialogInterface.OnClickListener positiveListener
        ) {
            showWelcomeNativeDialogJAVA(title, message, hidden, cancelable, positiveText, negativeText,
                                        hasCancelCallback, negativeListener, positiveListener , false);
        }

        /**
         * Java-side variant whose buttons only dismiss the dialog; nothing is reported to
         * JavaScript.
         */
        @JavascriptInterface
        public final void showWelcomeNativeDialogJAVA(  final String title,
                                                        final String message,
                                                        final String hidden,
                                                        final String cancelable,
                                                        final String positiveText,
                                                        final String negativeText,
                                                        final boolean hasCancelCallback) {
            DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };

            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };

            showWelcomeNativeDialogJAVA(title, message, hidden, cancelable, positiveText, negativeText, hasCancelCallback, negativeListener, positiveListener);

        }

        public final void showWelcomeNativeDialogJAVA(  final String title,
                                                        final String message,
                                                        final String hidden,
                                                        final String cancelable,
                                                        final String positiveText,
                                                        final String negativeText,
                                                        final boolean hasCancelCallback,
                                                        final DialogInterface.OnClickListener negativeListener,
                                                        final DialogInterface.OnClickListener positiveListener,
                                                        final boolean bIsFacebookOn) {
            HufHost.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    WelcomeDialog.WelcomeDialogBuilder builder = new WelcomeDialog.WelcomeDialogBuilder(HufHost.this);
                    builder.title = title;
                    builder.setMessage(message, cancelable.equals("true"))
                            .setLinkEnabled(hidden)
                            .setNegativeButton(negativeText,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if ( negativeListener != null ) {
                                                negativeListener.onClick(dialog, which);
                                            }
                                            dialog.dismiss();
                                        }
                                    })
                            .setPositiveButton(positiveText,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if ( positiveListener != null ) {
                                                positiveListener.onClick(dialog, which);
                                            }
                                            dialog.dismiss();
                                        }
                                    });
                    builder.closeEnabled = bIsFacebookOn;
                    WelcomeDialog dialog = builder.create();
                    dialog.activity = host;
                    dialog.cancelOnBackPressed = hasCancelCallback;
                    dialog.show();
                }
            });
        }

        /**
         * Shows the connection type, IP, MAC and gateway strings exactly as given; the single
         * close button only dismisses.
         */
        @JavascriptInterface
        public final void showNetworkNativeDialog(  final String cur_conn,
                                                    final String ip,
                                                    final String mac,
                                                    final String gateway) {
            HufHost.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    SingleButtonDialog.SingleButtonBuilder builder = new SingleButtonDialog.SingleButtonBuilder(HufHost.this);
                    builder.setConnection(cur_conn)
                            .setIpAddress(ip)
                            .setMacAddress(mac)
                            .setGateway(gateway)
                            .setCloseListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                            });
                    builder.create().show();
                }
            });
        }

        @SuppressWarnings("unchecked")
        public final void sendXmlHttpRequest(   final int requestIdx,
                                                final String url,
                                                final String method,
                                                final String header,
                                                final String body,
                                                final String customHeader) {
            HttpUriRequest request = null;
            HashMap<String, String> customHeaderMap = new HashMap<String, String>();
            JSONObject cHeaderJson = null;
            // customHeader should be a JSON object of header names to string values, such as
            // {"Accept":"text/plain"}. Text that does not parse as JSON leaves the map empty and
            // the request goes on without extra headers.
            try {
                cHeaderJson = new JSONObject(customHeader);
                Iterator<String> cHeaderItr = cHeaderJson.keys();
                while (cHeaderItr.hasNext()) {
                    String key = cHeaderItr.next();
                    String value = cHeaderJson.getString(key);
                    customHeaderMap.put(key, value);
                }
            } catch (JSONException e) {
                // do nothing for normal request
            }
            // The method name is compared ignoring case. Only POST sends the body, the
            // Content-Type header (when header is non-empty) and the custom headers; any other
            // method, for example "PUT", is sent as a plain GET without body or custom headers.
            if (method.equalsIgnoreCase("post")) {
                HttpPost postReq = new HttpPost(url);
                try {
                    postReq.setEntity(new StringEntity(body, "UTF-8"));
                    if (header.length() > 0) {
                        postReq.addHeader("Content-Type", header);
                    }
                    request = postReq;
                } catch (java.nio.charset.UnsupportedCharsetException e) {
                    e.printStackTrace();
                }
                Set<Map.Entry<String, String>> iterSet = customHeaderMap.entrySet();
                for (Map.Entry<String, String> entry : iterSet) {
                    postReq.addHeader(entry.getKey(), entry.getValue());
                }
            } else {
                request = new HttpGet(url);
            }

            // One task per request, carrying the request, its id and the bridge to answer through.
            // The answer is delivered with CallJSFunction from a pool thread, so it is always
            // posted to the UI handler rather than run at once.
            class HttpRequestTask implements Runnable {
                Integer requestId;
                HttpUriRequest request;
                WebViewBridge jsHost;
                HttpClient client;

                /**
                 * Digits and letters (any script) pass unchanged. Other characters below 256
                 * become "%" plus two lowercase hex digits, for example space becomes "%20" and a
                 * line feed "%0a". Higher characters become "%u" plus four hex digits, padded when
                 * needed: U+0100 becomes "%u0100" and U+20AC becomes "%u20ac". These are the %XX
                 * and %uXXXX forms JavaScript's unescape decodes.
                 */
                private String escape(String text) {
                    int i;
                    char ch;
                    StringBuffer escaped = new StringBuffer();
                    escaped.ensureCapacity(text.length() * 6);
                    for (i = 0; i < text.length(); i++) {
                        ch = text.charAt(i);
                        if (Character.isDigit(ch) || Character.isLowerCase(ch) || Character.isUpperCase(ch)) {
                            escaped.append(ch);
                        } else if (ch < 256) {
                            escaped.append("%");
                            if (ch < 16) {
                                escaped.append("0");
                            }
                            escaped.append(Integer.toString(ch, 16));
                        } else {
                            escaped.append("%u");
                            if (ch < 4096) {
                                escaped.append("0");
                            }
                            escaped.append(Integer.toString(ch, 16));
                        }
                    }
                    return escaped.toString();
                }

                public HttpRequestTask(WebViewBridge inJsHost, Integer requestId, HttpUriRequest request) {
                    this.jsHost = inJsHost;
                    this.requestId = requestId;
                    this.request = request;
                    // Both timeouts are given to MediaResourceHelper.createHttpClient; each task
                    // gets its own client.
                    this.client = MediaResourceHelper.createHttpClient(30000, 30000);
                }

                /**
                 * Any response, whatever its status code, is returned with that code and the
                 * escaped body text. Protocol and I/O failures are reported as status "500" with
                 * an empty body, so the page always gets a callback for those errors.
                 */
                @Override
                public void run() {
                    try {
                        HttpResponse response = client.execute(request);
                        int httpCode = response.getStatusLine().getStatusCode();
                        String responseText = EntityUtils.toString(response.getEntity());
                        responseText = escape(responseText);
                        final String[] args = {"" + requestId, String.valueOf(httpCode), responseText};
                        jsHost.CallJSFunction("huf.pal._httpCallback", args);
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                        final String[] args = {"" + requestId, "500", ""};
                        jsHost.CallJSFunction("huf.pal._httpCallback", args);
                    } catch (IOException e) {
                        e.printStackTrace();
                        final String[] args = {"" + requestId, "500", ""};
                        jsHost.CallJSFunction("huf.pal._httpCallback", args);
                    }
                }
            }
            HttpRequestTask requestTask = new HttpRequestTask(host, requestIdx, request);
            executor.execute(requestTask);
        }

        /**
         * Size of the window's decor view; before the first layout pass both values are 0.
         */
        public final Point getWindowSize() {
            final HufHost activity = PalCore.this.host;
            final Window window = activity.getWindow();
            final View windowDecorView = window.getDecorView();
            return new Point(windowDecorView.getWidth(), windowDecorView.getHeight());
        }

        /**
         * From HONEYCOMB_MR2 on the size comes from Display.getSize; earlier versions use getWidth
         * and getHeight, which take the older Display getters.
         */
        public final Point getDisplaySize() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                return getRealDisplaySize();
            }

            return new Point(getWidth(), getHeight());
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
        private Point getRealDisplaySize() {
            Point size = new Point();
            final HufHost activity = PalCore.this.host;
            final Display display = activity.getWindowManager().getDefaultDisplay();
            display.getSize(size);
            return size;
        }

        /**
         * getWidth and getHeight each query the display again, so a rotation between two calls can
         * pair a width and a height from different orientations.
         */
        @JavascriptInterface
        public final int getWidth() {
            int width = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point displaySize = getRealDisplaySize();
                width = displaySize.x;
            } else {
                width = host.getWindowManager().getDefaultDisplay().getWidth();
            }
            return width;
        }

        @JavascriptInterface
        public final int getHeight() {
            int height = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point displaySize = getRealDisplaySize();
                height = displaySize.y;
            } else {
                height = host.getWindowManager().getDefaultDisplay().getHeight();
            }
            return height;
        }

        @JavascriptInterface
        public final float getDensity() {
            // Density is the display's dpi divided by 160; a 320 dpi screen gives 2.0.
            DisplayMetrics metrics = new DisplayMetrics();
            HufHost.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            return metrics.density;
        }

        /**
         * Any orientation other than landscape, including undefined, gives 1.
         */
        @JavascriptInterface
        public final int getRotation() {
            if(HufHost.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return 0; // Surface.ROTATION_0
            }
            else {
                return 1; // Surface.ROTATION_90
            }
        }

        @JavascriptInterface
        public final boolean isDebuggable() {
            // Reads the FLAG_DEBUGGABLE bit from this package's ApplicationInfo and logs which way
            // it went.
            int flags = HufHost.this.getApplicationInfo().flags;
            if ( (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ) {
                Log.d("HufPalCore", "FLAG_DEBUGGABLE = true");
                return true;
            } else {
                Log.d("HufPalCore", "FLAG_DEBUGGABLE = false");
                return false;
            }
        }

        /**
         * Releases the WebView's memory and cache and deletes its two database files by name. It
         * reads the host's WebView field directly, so it must run before onDestroy clears it.
         */
        public final void freeMemory() {
            DebugLog.log("HufPalCore", "invoke WebRuntime.freeMemory()");
            HufHost.this.webView.freeMemory();
            HufHost.this.webView.clearCache(true);
            HufHost.this.deleteDatabase("webview.db");
            HufHost.this.deleteDatabase("webviewCache.db");
            HufHost.this.webView.destroyDrawingCache();
        }

        /**
         * Returns the port field of the RelayService singleton as it stands.
         */
        @JavascriptInterface
        public final int getTcpRelayPort() {
            RelayService service = RelayService.getInstance();

            return service.port;
        }

        @JavascriptInterface
        public final boolean isUSBShared() {
            // MEDIA_SHARED means external storage is currently shared over USB mass storage, so
            // the app cannot use it.
            String state = Environment.getExternalStorageState();

            return state.equals(Environment.MEDIA_SHARED);
        }

        @JavascriptInterface
        public final String getStringFromResource(final String name) {
            String resourceName = name.replaceAll("[\\(\\)\\[\\].:\u00a9]", "");
            resourceName = resourceName.replaceAll("[- ?!,/??]", "_");
            // Collapse double underscores
            resourceName = resourceName.replace("__", "_");
            // Only the first underscore goes, so a name that still starts with two underscores
            // keeps one.
            if (resourceName.startsWith("_")) {
                resourceName = resourceName.replaceFirst("_", "");
            }

            // getIdentifier returns 0 for an unknown name; that case is logged and yields an empty
            // string instead of throwing.
            int id  = HufHost.this.getResources().getIdentifier(resourceName, "string", HufHost.this.getPackageName());
            if (id == 0) {
                Log.e("HufPalCore", "MULTI-LANG: getStringFromResource() cannot find string= " + resourceName + ", ID= " + id);
                return "";
            } else {
                String resourceStr = HufHost.this.getString(id);
                return resourceStr;
            }
        }

        /**
         * Ends the whole app process at once, skipping the normal activity lifecycle.
         */
        @JavascriptInterface
        public final void killSelfProcess() {
            Log.e("HufPalCore", "killSelfProcess: kill the process for wrong behavior");
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        @JavascriptInterface
        public final boolean hasStoragePermission() {
            return PermissionHelper.hasPermission(PermissionType.STORAGE, host);
        }

        /**
         * Reports to hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI with "onPermissionResult" as
         * the first argument. When storage is already granted the report is sent at once and no
         * request is made.
         */
        @JavascriptInterface
        public final void requestStoragePermission() {
            if (PermissionHelper.hasPermission(PermissionType.STORAGE, host)) {
                CallJSFunction("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", new String[]{"onPermissionResult", "true"});
                return;
            }

            PermissionHelper.requestPermission(PermissionType.STORAGE, new PermissionCallback() {
                @Override
                public void onGranted() {
                    CallJSFunction("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", new String[]{"onPermissionResult", "true"});
                }

                @Override
                public void onDenied(boolean shouldShowRationale) {
                    // onDenied gets true only when onRequestPermissionsResult found the rationale
                    // off both before and after the request. In that case the settings dialog is
                    // shown, and the page is told only when the dialog closes or the
                    // activity-result listener runs; the listener clears itself so it fires once.
                    if (shouldShowRationale == false) {
                        CallJSFunction("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", new String[]{"onPermissionResult", "true"});
                    } else {
                        Runnable onGoToSettingDialogClose = new Runnable() {
                            @Override
                            public void run() {
                                host.setOnActivityResultListener(null);
                                CallJSFunction("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", new String[]{"onPermissionResult", "true"});
                            }
                        };
                        host.setOnActivityResultListener(onGoToSettingDialogClose);
                        host.showGoToSettingsDialog(PermissionType.STORAGE, onGoToSettingDialogClose);
                    }
                }
            }, host);
        }

        /**
         * Fixed state values for the page: highlighted is 1 and normal is 0. needsBrowseHighlight
         * below always answers false.
         */
        @JavascriptInterface
        public final int getHighlightState() { return 1; }

        @JavascriptInterface
        public final int getNormalState() { return 0; }

        public final boolean needsBrowseHighlight() {
            return false;
        }
    }

    public Handler getHandler() {
        return mHandler;
    }

    /*
     * for audio player
     */
    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    /**
     * Flurry sessions are opened here and closed in onStop, so they follow the visible span of the
     * activity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        FlurryAnalytics.startSession(this);
    }

    /**
     * Ad statistics are saved each time the activity stops, so they are on disk before the process
     * may be killed in the background.
     */
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAnalytics.endSession(this);
        AdStatsManager.getInstance().save();
    }

    public int getCheckedFilePathSize() {
        synchronized (checkedPathsLock) {
            return checkedFilePaths.size();
        }
    }

    /**
     * The list keeps no duplicates: adding a path already present does nothing. The lookup is a
     * linear indexOf, so cost grows with the list size.
     */
    public void addCheckedFilePath(String path) {
        synchronized (checkedPathsLock) {
            if (checkedFilePaths.indexOf(path) == -1) {
                checkedFilePaths.add(path);
            }
        }
    }

    /**
     * Removes by index so the first match goes; a path that is not in the list is ignored.
     */
    public void removeCheckedFilePath(String path) {
        synchronized (checkedPathsLock) {
            int index = checkedFilePaths.indexOf(path);
            if (index != -1) {
                checkedFilePaths.remove(index);
            }
        }
    }

    public void clearCheckedFilePath() {
        synchronized (checkedPathsLock) {
            checkedFilePaths.clear();
        }
    }

    /**
     * Returns -1 when the path is not present.
     */
    public int getIndexOfCheckedFilePath(String path) {
        synchronized (checkedPathsLock) {
            return checkedFilePaths.indexOf(path);
        }
    }

    @SuppressLint("NewApi")
    public void requestPermission(PermissionType permissionType, PermissionCallback callback) {
        this.permissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissionType.getPermission());
        this.permissionCallback = callback;
        requestPermissions(new String[] { permissionType.getPermission() }, permissionType.getRequestCode());
    }

    @SuppressLint("NewApi")
    public void requestPermissions(PermissionType[] permissionTypes, PermissionCallback callback) {
        this.permissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissionTypes[0].getPermission());
        this.permissionCallback = callback;
        List<String> listPermissionsNeeded = new ArrayList<String>();
        for (int i = 0; i < permissionTypes.length; i++) {
            if (checkSelfPermission(permissionTypes[i].getPermission()) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(permissionTypes[i].getPermission());
            }
        }
        if (listPermissionsNeeded.isEmpty()) {
            callback.onGranted();
            return;
        }
        requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), PermissionHelper.getRequestCode(permissionTypes));
    }

    /**
     * True while an interrupted request has been sent again and no real answer has come back.
     */
    private boolean askingAgain;

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionCallback == null) {
            return;
        }

        // An empty result means the request was interrupted. For storage and location it is asked
        // again with the same code, once until a result comes: Android answers a request made
        // while another is showing with an empty result, so asking again from that answer would
        // never end. Other codes are dropped without calling the callback.
        if (grantResults.length > 0) {
            askingAgain = false;
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionCallback.onGranted();
            } else {
                // True only when the rationale is off now and was also off before the request.
                // Traces: a first-ever denial goes from false to true, giving false; a request
                // that the system rejects at once after "don't ask again" goes from false to
                // false, giving true; a denial that sets "don't ask again" goes from true to
                // false, giving false.
                boolean isDenyWithDontAskAgain = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]) == false
                        && (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]) == permissionRationale);
                permissionCallback.onDenied(isDenyWithDontAskAgain);
            }
        } else if (!askingAgain) {
            askingAgain = true;
            if (PermissionType.STORAGE.getRequestCode() == requestCode) {
                requestPermissions(new String[] { PermissionType.STORAGE.getPermission() }, requestCode);
            } else if (PermissionType.LOCATION.getRequestCode() == requestCode) {
                requestPermissions(new String[] { PermissionType.LOCATION.getPermission() }, requestCode);
            }
        }
    }

    public void setOnActivityResultListener(Runnable onActivityResultListener) {
        this.onActivityResultListener = onActivityResultListener;
    }

    public void showGoToSettingsDialog(PermissionType denyPermission) {
        showGoToSettingsDialog(denyPermission, null);
    }

    /**
     * Warns with the storage text unless the permission is location. Yes opens the app's system
     * settings under ACTION_GO_TO_APP_SETTINGS_REQUEST_CODE without calling onDialogClose.
     */
    public void showGoToSettingsDialog(PermissionType denyPermission, final Runnable onDialogClose) {
        String permissionDeniedWarning = this.getString(R.string.permission_warning_storage_permission_in_setting);
        int requestCode = denyPermission.getRequestCode();
        if (requestCode == PermissionType.LOCATION.getRequestCode()) {
            permissionDeniedWarning = this.getString(R.string.permission_warning_location_permission_in_setting);
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, 2);
        alertDialogBuilder.setMessage(permissionDeniedWarning);
        alertDialogBuilder.setTitle(this.getString(R.string.permission_warning_need_permission_title));
        alertDialogBuilder.setPositiveButton(this.getString(R.string.Yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                goToAPPSettings(ACTION_GO_TO_APP_SETTINGS_REQUEST_CODE);
            }
        });

        // The neutral No button gets no listener when onDialogClose is null; the platform then
        // only closes the dialog.
        alertDialogBuilder.setNeutralButton(this.getString(R.string.No),
            onDialogClose == null ? null : new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    onDialogClose.run();
                }
            }
        );

        // Cancelling with back or an outside touch also runs onDialogClose, so the caller hears of
        // every way the dialog closes except Yes.
        if (onDialogClose != null) {
            alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onDialogClose.run();
                }
            });
        }

        alertDialogBuilder.show();
    }

    /**
     * Opens this app's detail page in system settings; the package: URI selects the app, and the
     * result comes back under the given request code.
     */
    public void goToAPPSettings(int actionRequestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivityForResult(intent, actionRequestCode);
    }

    /**
     * Meets WebViewBridge by returning the host itself.
     */
    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Hook for subclasses to call addJavascriptInterface; onCreate runs it after the two built-in
     * interfaces and before the page loads. The three IAP handlers below are empty hooks as well.
     */
    protected void registerExtraJavascriptInterface() {
    }

    public void handleIAPCheckGoogleAccountAction() {
    }

    public void handleIAPUpgradeAction() {
    }

    public void handleIAPNoAction() {
    }

    /*
     * MediaButtonIntentReceiver for remote controller
     */
    public static class MediaButtonIntentReceiver extends BroadcastReceiver {
        /**
         * Handles media-button broadcasts for the component registered in onCreate; other actions,
         * and intents without a key event, are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                return;
            }

            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return;
            }

            // Acts only on key release, so a single press is not handled twice. Previous,
            // play/pause and next each map to their own MediaNotification pending intent; other
            // keys leave it null and nothing is sent. A cancelled pending intent is ignored.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                PendingIntent pendingIntent = null;
                switch(event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                    pendingIntent = MediaNotification.getPendingIntent(1);
                    break;
                }

                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:  {
                    pendingIntent = MediaNotification.getPendingIntent(2);
                    break;
                }

                case KeyEvent.KEYCODE_MEDIA_NEXT: {
                    pendingIntent = MediaNotification.getPendingIntent(3);
                    break;
                }
                }
                if (pendingIntent != null) {
                    try {
                        pendingIntent.send();
                    }
                    catch (PendingIntent.CanceledException ce) {
                        // DO NOTHING
                    }
                }
            }
        }
    }

    /**
     * Static holder that playVideo fills before starting the player, in place of an intent extra.
     * Only one video JSON is held at a time, and it starts as an empty string.
     */
    public static final class VideoJsonHolder {
        public static String videoJson = "";
    }
}
