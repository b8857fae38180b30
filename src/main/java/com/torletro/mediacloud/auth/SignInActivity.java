/*
 * Hosts a web sign-in page for the cloud service and turns its outcome into an activity result.
 * onCreate checks the launching intent, builds the views, and attaches a WebChromeClient, a
 * WebViewClient and a layout listener to the WebView, then enters the LOADING state.
 * switchPageLayout runs on the UI thread and shows or hides the loading panel, retry panel and
 * WebView. Panel changes from the retry button, the web callbacks, the CloudManager callbacks and
 * a 15-second timer all go through it. The sign-in URL is fetched once from CloudManager and
 * cached in signInUrl. A page title starting with "Login Success" carries the token handed to
 * CloudManager.authorize, whose success finishes the activity with RESULT_OK.
 */
package com.torletro.mediacloud.auth;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.callback.Callback;
import com.torletro.huf4android.App;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.ErrorCode;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.util.FileNames;
import com.torletro.wonton.AppPreferences;

import java.util.Timer;
import java.util.TimerTask;

public class SignInActivity extends Activity
{
    static final String TAG = SignInActivity.class.getSimpleName();

    CloudManager authManager;
    /**
     * Null until CloudManager.getSignInUrl completes; afterwards each LOADING reuses it instead of
     * fetching again, and onPageFinished compares the finished URL against it.
     */
    String signInUrl = null;
    WebView signInWebView;

    // Top bar
    private View topBackButton;

    // Panels
    private View retryButton;
    private View loadingLayout;
    private View retryLayout;

    // Panel texts
    private TextView loadingText;
    private TextView retryText;

    // String ID of the info texts
    private int loadingStringId;
    private int signingStringId;
    private int loadFailedStringId;
    private int connectFailedStringId;
    private int deprecatedStringId;
    private int errorCodeStringId;

    /**
     * Pending load timeout, created only when entering LOADING and cleared by cancelTimeout at the
     * start of every state switch and in onDestroy.
     */
    private Timer timeoutTimer;

    // Keep records of current UI state to avoid unneeded updates
    private boolean errorShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
        Intent intent = this.getIntent();

        // Sanity check
        int cseType = intent.getIntExtra("_intent_cse_sign_in_type_", -1);
        // The intent must carry "_intent_cse_sign_in_type_" set to exactly this value; a missing
        // extra reads as -1 and also fails. The activity then closes before any view is built,
        // leaving every field null, which the null checks in onDestroy rely on.
        if (cseType != 5203001)
        {
            // Destroy the activity
            finish();
            return;
        }

        // Initialize UI components
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        final View content= inflater.inflate(R.layout.activity_signin, null);
        AppPreferences theme = AppPreferences.getInstance(App.getAppContext());
        // A null preferences instance is treated like an unset background, so both cases fall back
        // to the default drawable.
        int backgroundResId = theme != null ? theme.getBackgroundID() : -1;
        if (backgroundResId == -1) {
            content.setBackgroundResource(R.drawable.medialocation_bg);
        } else {
            content.setBackgroundResource(backgroundResId);
        }
        setContentView(content);
        authManager = CloudManager.getInstance(this);
        signInWebView = (WebView)content.findViewById(R.id.webViewSignInPage);

        // Top bar
        topBackButton = content.findViewById(R.id.TopBackButton);
        // Panels
        retryButton = content.findViewById(R.id.btnSignInRetry);
        loadingLayout = content.findViewById(R.id.layoutSignInLoading);
        retryLayout = content.findViewById(R.id.layoutSignInRetry);
        // Panel texts
        loadingText = (TextView) content.findViewById(R.id.strSignInLoading);
        retryText = (TextView)content.findViewById(R.id.strSignInRetry);

        loadingStringId = R.string.Sign_in_loading;
        signingStringId = R.string.Signing_in_to_CL_Drive;
        loadFailedStringId = R.string.Sign_in_load_failed_Check_connection;
        connectFailedStringId = R.string.Cannot_connect_to_CL_Drive;
        deprecatedStringId = R.string.Warning_cloud_api_deprecated;
        errorCodeStringId = R.string.Error_code_;

        // Top bar
        if (topBackButton != null) {
            topBackButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    Log.v(TAG, "Back button clicked");
                    // Result code 0 equals Activity.RESULT_CANCELED, so the caller sees a
                    // cancelled sign-in.
                    setResult(0);
                    finish();
                }
            });
        }

        // Panel buttons
        if (retryButton != null) {
            retryButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    Log.v(TAG, "Retry button clicked");
                    // Re-entering LOADING restarts the timeout and reuses signInUrl if it was
                    // already fetched, so retrying after a failed page load only reloads the page.
                    switchPageLayout(PageState.LOADING, null);
                }
            });
        }

        FileNames.configureWebSettings(signInWebView.getSettings());

        signInWebView.setWebChromeClient(new WebChromeClient() {
            public void onReceivedTitle(WebView view, String title) {
                String delims = "[&]";
                // The success title is split on '&'; for example "Login Success&abc" gives "Login
                // Success" and "abc", and "abc" becomes the token for authorize. A title with the
                // exact success prefix but another number of parts is ignored, and so is any other
                // title.
                String[] tokens = title.split(delims);
                if (tokens.length > 0 && "Login Success".equals(tokens[0]))
                {
                    // Make it a 2 token format
                    if (tokens.length != 2) {
                        return;
                    }
                    // SIGNING cancels the load timeout and hides the WebView behind the signing
                    // message while authorize runs.
                    switchPageLayout(PageState.SIGNING, null);

                    // Authorize CloudLink
                    authManager.authorize(tokens[1], new Callback() {
                        @Override
                        public final void onError(Object result) {
                            // The error is cast to CloudException and its numeric code is shown on
                            // the retry panel; retrying from there goes back to LOADING with the
                            // cached URL.
                            CloudException ce = (CloudException) result;
                            switchPageLayout(PageState.SIGN_ERROR, ce.code.code);
                        }

                        @Override
                        public final void onComplete(Object result) {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    });
                }
            }
        });

        signInWebView.setWebViewClient(new WebViewClient() {

            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                Log.v(TAG, "onReceivedError");
                // A load error shows the retry panel and sets errorShown, so a later
                // onPageFinished for the same load cannot bring the WebView back.
                switchPageLayout(PageState.LOAD_ERROR, null);
                webView.stopLoading();
            }

            public void onPageFinished(WebView webView, String url) {
                Log.v(TAG, "onPageFinished");
                if (url == null)
                    return;
                // Only the cached sign-in URL finishing reveals the page; any other finished URL
                // leaves the panels unchanged, and a null URL is ignored.
                if (url.equals(signInUrl)) {
                    switchPageLayout(PageState.PAGE_LOADED, null);
                    webView.requestFocus();
                }
            }
        });
        // Transparent so the themed background set on the content view shows through while the
        // page draws.
        signInWebView.setBackgroundColor(Color.TRANSPARENT);

        // Start to show GetSignInUrl page
        switchPageLayout(PageState.LOADING, null);
        // Detects the soft keyboard by comparing the root view height with the visible window
        // frame. While the keyboard counts as shown, the WebView is limited to the visible height
        // instead of filling its parent.
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private int lastRootHeight = -1;
            private int lastVisibleHeight = -1;
            private KeyboardState keyboardState = KeyboardState.HIDDEN;

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                content.getWindowVisibleDisplayFrame(r);
                int visibleHeight = r.bottom - r.top;
                int rootHeight = content.getRootView().getHeight();
                // For example a root height of 1920 with a visible frame of 1200 gives 720, which
                // marks the keyboard as shown; only a difference of exactly 0 marks it hidden.
                int heightDiff = rootHeight - visibleHeight;
                // While the keyboard stays shown, a change in root height or in visible height
                // resizes the WebView to the new visible height. The last heights are remembered,
                // so repeated layout passes with unchanged sizes do nothing here.
                if (lastRootHeight != rootHeight) {
                    lastRootHeight = rootHeight;
                    if (keyboardState == KeyboardState.SHOWN) {
                        signInWebView.setLayoutParams(new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, visibleHeight));

                    }
                } else {
                    if (lastVisibleHeight != visibleHeight) {
                        lastVisibleHeight = visibleHeight;
                        if (keyboardState == KeyboardState.SHOWN) {
                            signInWebView.setLayoutParams(new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT, visibleHeight));
                        }
                    }
                }
                // Entering SHOWN sets the WebView height once. Only a difference of exactly 0
                // returns it to MATCH_PARENT, so a difference that stays positive keeps the state
                // shown.
                if (heightDiff > 0 && keyboardState != KeyboardState.SHOWN) {
                    keyboardState = KeyboardState.SHOWN;
                    signInWebView.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, visibleHeight));
                    Log.d(TAG, "Soft-keyboard show");
                } else if (keyboardState != KeyboardState.HIDDEN && heightDiff == 0) {
                    keyboardState = KeyboardState.HIDDEN;
                    Log.d(TAG, "Soft-keyboard hide");
                    signInWebView.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                }
            }
        });
    }

    /**
     * Sets the string resource on tv and, when errorCode is non-null, appends it in parentheses
     * after the error-code label; for example code 42 gives "<message> (<label>42)". Does nothing
     * when the view is missing from the layout.
     */
    private void setTextWithErrorCode(TextView tv, int resId, Integer errorCode)
    {
        if (tv != null) {
            String strError = getString(resId);
            tv.setText(strError);
            if (errorCode != null)
                tv.append(" (" + getString(errorCodeStringId) + errorCode + ")");
        }
    }

    /**
     * Posts to the UI thread because it is also called from the Timer's background thread. Every
     * state first cancels any pending timeout, so only LOADING leaves a live timer. errorShown is
     * set by the three error states and cleared by LOADING and SIGNING.
     */
    final void switchPageLayout(final PageState state, final Integer errorCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "switchPageLayout: " + String.valueOf(state));
                cancelTimeout();
                switch (state) {
                    case LOADING:
                        errorShown = false;
                        // A new Timer is built each time because cancelTimeout cancels and
                        // discards the old one; if nothing switches state within 15000 ms, the
                        // timer thread moves the page to LOAD_ERROR.
                        timeoutTimer = new Timer("SignInTimer");
                        timeoutTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Log.w(TAG, "Sign-in loaded failed. Timed out!");
                                switchPageLayout(PageState.LOAD_ERROR, null);
                            }
                        }, 15000L);
                        setTextWithErrorCode(loadingText, loadingStringId, null);
                        if (loadingLayout != null)
                            loadingLayout.setVisibility(View.VISIBLE);
                        if (retryLayout != null)
                            retryLayout.setVisibility(View.GONE);
                        if (signInWebView != null)
                            signInWebView.setVisibility(View.GONE);

                        if (signInWebView != null && authManager != null) {
                            // If signInUrl is available, just load the web page.
                            if (signInUrl != null) {
                                Log.v(TAG, "Assign the signInUrl to WebView");
                                signInWebView.loadUrl(signInUrl);
                                // With a cached URL the fetch is skipped; break leaves the switch
                                // with the timer still running until onPageFinished, an error or
                                // the timeout.
                                break;
                            }
                            authManager.getSignInUrl(new Callback<String, CloudException>() {
                                @Override
                                public void onError(CloudException error) {
                                    // API_UNSUPPORTED gets its own panel. Any other error,
                                    // including a null one, shows the load-failed panel, with a
                                    // code only when an error object is present.
                                    if (error != null && error.code == ErrorCode.API_UNSUPPORTED) {
                                        switchPageLayout(PageState.API_DEPRECATED, null);
                                        return;
                                    }
                                    switchPageLayout(PageState.LOAD_ERROR, error == null ? null : error.code.code);
                                }

                                @Override
                                public void onComplete(String url) {
                                    // Cached before loading so that onPageFinished can recognise
                                    // this URL and later retries skip the fetch.
                                    signInUrl = url;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (signInWebView != null) {
                                                Log.v(TAG, "Get and assign the signInUrl to WebView");
                                                signInWebView.loadUrl(signInUrl);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                        break;
                    case PAGE_LOADED:
                        // Ignored while an error panel is up, so a late onPageFinished after
                        // onReceivedError or a timeout does not replace the retry panel; the
                        // timeout was still cancelled above.
                        if (errorShown) // An error is already shown
                            return;
                        if (loadingLayout != null)
                            loadingLayout.setVisibility(View.GONE);
                        if (retryLayout != null)
                            retryLayout.setVisibility(View.GONE);
                        if (signInWebView != null)
                            signInWebView.setVisibility(View.VISIBLE);
                        break;
                    case LOAD_ERROR:
                        errorShown = true;
                        setTextWithErrorCode(retryText, loadFailedStringId, errorCode);
                        if (loadingLayout != null)
                            loadingLayout.setVisibility(View.GONE);
                        if (retryLayout != null)
                            retryLayout.setVisibility(View.VISIBLE);
                        if (signInWebView != null)
                            signInWebView.setVisibility(View.GONE);
                        break;
                    case SIGNING:
                        errorShown = false;
                        setTextWithErrorCode(loadingText, signingStringId, null);
                        if (loadingLayout != null)
                            loadingLayout.setVisibility(View.VISIBLE);
                        if (retryLayout != null)
                            retryLayout.setVisibility(View.GONE);
                        if (signInWebView != null)
                            signInWebView.setVisibility(View.GONE);
                        break;
                    case SIGN_ERROR:
                        errorShown = true;
                        setTextWithErrorCode(retryText, connectFailedStringId, errorCode);
                        if (loadingLayout != null)
                            loadingLayout.setVisibility(View.GONE);
                        if (retryLayout != null)
                            retryLayout.setVisibility(View.VISIBLE);
                        if (signInWebView != null)
                            signInWebView.setVisibility(View.GONE);
                        break;
                    case API_DEPRECATED:
                        errorShown = true;
                        setTextWithErrorCode(retryText, deprecatedStringId, errorCode);
                        if (loadingLayout != null)
                            loadingLayout.setVisibility(View.GONE);
                        // Unlike the other error states the retry button is hidden, leaving the
                        // top back button as the way off this screen.
                        if (retryButton != null)
                            retryButton.setVisibility(View.GONE);
                        if (retryLayout != null)
                            retryLayout.setVisibility(View.VISIBLE);
                        if (signInWebView != null)
                            signInWebView.setVisibility(View.GONE);
                        break;
                }
            }
        });
    }

    /**
     * Each value selects one arrangement of the loading panel, retry panel and WebView in
     * switchPageLayout.
     */
    enum PageState {
        LOADING,
        LOAD_ERROR,
        PAGE_LOADED,
        SIGNING,
        SIGN_ERROR,
        API_DEPRECATED,
    }

    /**
     * cancel stops the timer thread and drops its scheduled task, purge clears cancelled tasks
     * from its queue, and nulling the field makes later calls no-ops.
     */
    private void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
            timeoutTimer = null;
        }
    }

    /**
     * Releases the CloudManager and tears down the WebView and button listeners. Nulled fields
     * make later callbacks skip the WebView and panel updates in switchPageLayout and the URL load
     * in getSignInUrl's completion, and the timeout is cancelled so it cannot fire after
     * destruction.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.v(TAG, "onDestroy");

        if (authManager != null) {
            authManager.release();
            authManager = null;
        }

        // Removes webView from the view tree before destroying it.
        if (signInWebView != null) {
            ViewGroup parent = (ViewGroup)signInWebView.getParent();
            if (parent != null) {
                // removeAllViews detaches every child of the WebView's parent, not just the
                // WebView, before freeMemory and destroy are called.
                parent.removeAllViews();
            }
            signInWebView.freeMemory();
            signInWebView.destroy();
            signInWebView = null;
        }

        // Top bar
        if (topBackButton != null) {
            topBackButton.setOnClickListener(null);
            topBackButton = null;
        }

        // Panel buttons
        if (retryButton != null) {
            retryButton.setOnClickListener(null);
            retryButton = null;
        }

        loadingLayout = null;
        retryLayout = null;

        cancelTimeout();
    }
    /**
     * Used by the layout listener so the WebView is resized on transitions between the two states,
     * not on every layout pass.
     */
    enum KeyboardState {
        SHOWN,
        HIDDEN,
    }

}
