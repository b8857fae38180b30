/*
 * Base page controller that owns a top bar controller and a bottom bar for browser pages. It
 * creates both bars lazily in activate and throws the bottom bar away in deactivate.
 * Script-callable methods and setDomVisibility post their work through HufHost.runOnUiThread, and
 * each does nothing if the bar it needs is absent. Visibility changes for top-bar views are
 * recorded by view id, so activate can reapply them to the current root view. An overlay view
 * fades in and out while the bottom bar popup is showing, and subclasses supply the top-bar module
 * spec.
 */
package com.torletro.browser;

import android.os.Build;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.layout.BasePageController;
import com.torletro.layout.LayoutPage;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.widget.BottomBar;
import com.torletro.widget.TopBarController;
import com.torletro.widget.TopBarController.ModuleInfo;
import com.torletro.widget.TopBarController.SearchState;
import com.torletro.wonton.AppPreferences;

public abstract class BrowserPage extends BasePageController {
    private static final String logTag = "a";
    /**
     * Duration in milliseconds shared by both overlay fades.
     */
    private static long fadeDuration = 100;

    /**
     * Maps a view id to the last flag set through setDomVisibility. When applyVisibilities replays
     * it, true becomes VISIBLE and false becomes GONE.
     */
    protected SparseBooleanArray visibilities = new SparseBooleanArray();

    protected TopBarController topBar = null;
    public BottomBar mBottomBar = null;
    private Animation showAnimation = null;
    private Animation hideAnimation = null;
    /**
     * The last bottom-bar state requested through the bottomTabDiv dom name. Activate replays it
     * and deactivate clears it.
     */
    private boolean bottomBarShown = false;

    /**
     * Popup show and dismiss fade the overlay only on API 14 and above; below that both callbacks
     * return without touching it. A selection is forwarded to the subclass hook.
     */
    private BottomBar.PopupListener bottomBarListener = new BottomBar.PopupListener() {
        @Override
        public final void onPopupShown() {
            if (Build.VERSION.SDK_INT < 14) {
                return;
            }

            View blockRoot = getRootView().findViewById(R.id.viewBlockRootBrowser);
            if (blockRoot != null) {
                // Cancels any fade still in progress before the new one starts.
                blockRoot.clearAnimation();
                blockRoot.startAnimation(showAnimation);
                // Made visible at once so the fade-in is drawn; the showAnimation end callback
                // sets VISIBLE again.
                blockRoot.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public final void onPopupDismissed() {
            if (Build.VERSION.SDK_INT < 14) {
                return;
            }

            View blockRoot = getRootView().findViewById(R.id.viewBlockRootBrowser);
            if (blockRoot != null) {
                blockRoot.clearAnimation();
                // Visibility is left as is here; the overlay becomes GONE only in hideAnimation's
                // end callback, after the fade finishes.
                blockRoot.startAnimation(hideAnimation);

            }
        }

        @Override
        public final void onPopupSelected(boolean isHidden, String currentStyle) {
            onBottomBarStyleChanged(isHidden, currentStyle);
        }
    };

    public BrowserPage(HufHost host, LayoutPage layout) {
        super(host, layout);
        Log.v(logTag, "initAnimation");
        // Both animations are built once per page and reused for every popup show and dismiss.
        hideAnimation = new AlphaAnimation(1, 0);
        hideAnimation.setDuration(fadeDuration);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationEnd(Animation animation) {
                getRootView().findViewById(R.id.viewBlockRootBrowser).setVisibility(View.GONE);

            }

            @Override
            public final void onAnimationRepeat(Animation animation) {}

            @Override
            public final void onAnimationStart(Animation animation) {}
        });

        showAnimation = new AlphaAnimation(0, 1);
        showAnimation.setDuration(fadeDuration);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationEnd(Animation animation) {
                getRootView().findViewById(R.id.viewBlockRootBrowser).setVisibility(View.VISIBLE);

            }

            @Override
            public final void onAnimationRepeat(Animation animation) {}

            @Override
            public final void onAnimationStart(Animation animation) {}
        });
    }

    @Override
    public int getBGDrawable() {
        // -1 stands for no stored background or no preferences instance; in either case
        // R.drawable.bg is used, otherwise the stored id is returned unchanged.
        int backgroundId = -1;
        AppPreferences pref = AppPreferences.getInstance(App.getAppContext());
        if (pref != null) {
            backgroundId = pref.getBackgroundID();
        }
        if (backgroundId == -1) {
            return R.drawable.bg;
        }
        return backgroundId;
    }



    protected final void dismissContextMenu() {
        // Acts only when a bottom bar exists, the static bar style contains ContextMenu and the
        // bar is hidden.
        if (mBottomBar != null && BottomBar.barStyle.contains("ContextMenu") && mBottomBar.hidden) {
            // rebuild the options menu of the hosting activity
            BottomBar.host.onCreateOptionsMenu(null);
        }
    }

    @Override
    public void preConfigChanged() {
        // Closes the top bar popup and any context menu before the configuration change is
        // handled.
        if (topBar != null) {
            topBar.closePopup();
        }
        dismissContextMenu();
    }

    @Override
    public void postConfigChanged() {
    }

    @Override
    public void activate() {
        // The bottom bar is rebuilt after every deactivate, because deactivate nulls it. The top
        // bar is created once and only receives the new root view.
        if (mBottomBar == null) {
            mBottomBar = new BottomBar(mHufHost);
            mBottomBar.popupListener = bottomBarListener;
        }

        if (topBar == null) {
            topBar = new TopBarController(mHufHost);
            topBar.moduleInfo = getTopBarSpec();
        }

        topBar.setRootView(getRootView());
        showHideBottomBar(bottomBarShown);
        applyVisibilities();
    }

    @Override
    public void deactivate() {
        if (mBottomBar != null) {
            // Teardown order: join the bar into the root view, fade the overlay out via the
            // listener, request a hide, reset the stored state, then recycle the bar and drop it.
            mBottomBar.joinImmediately(getRootView());
            bottomBarListener.onPopupDismissed();
            showHideBottomBar(false);
            bottomBarShown = false;
            mBottomBar.recycle();
            mBottomBar = null;
        }
    }

    @Override
    public void setDomVisibility(final String domName, final boolean visible, final boolean needDoneBar) {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public final void run() {
                Log.v(logTag, "[setDomVisibility]: " + domName.toString());
                if (domName.compareTo("this.doms.bottomDevice") == 0) {
                    if (mBottomBar == null) {
                        return;
                    }
                    mBottomBar.showHideListPopup(getRootView(), visible);
                }
                else if (domName.compareTo("this.doms.bottomTabDiv") == 0) {

                    showHideBottomBar(visible);
                    bottomBarShown = visible;
                    if (topBar == null) {
                        return;
                    }
                    // Priority order: needDoneBar first; then a visible context-menu style, which
                    // shows the "Select items" title with only the cancel layout; then a visible
                    // AddNew style, which shows the done bar. Every other case, including every
                    // hide, restores the title.
                    if (needDoneBar) {
                        topBar.showDoneBar();
                    } else if(mBottomBar != null && BottomBar.getCurrentBarStyle().contains("BottomBarContextMenu") && visible) {
                        // The top bar is rearranged only when its title view is found.
                        TextView title = (TextView) topBar.getRootView().findViewById(R.id.TopTextViewTitle);
                        if (title != null) {
                            title.setText(mHufHost.getResources().getString(R.string.Select_items));
                            topBar.getRootView().findViewById(R.id.TopBarCombinedLayout).setVisibility(View.GONE);
                            topBar.getRootView().findViewById(R.id.TopButtonLeftGroup).setVisibility(View.INVISIBLE);
                            topBar.getRootView().findViewById(R.id.TopBarShowDoneLayout).setVisibility(View.GONE);
                            topBar.getRootView().findViewById(R.id.TopBarShowCancelLayout).setVisibility(View.VISIBLE);
                            topBar.getRootView().findViewById(R.id.TopSearchResultTitle).setVisibility(View.GONE);
                        }
                    } else if(mBottomBar != null && BottomBar.getCurrentBarStyle().contains("AddNew") && visible) {
                        topBar.showDoneBar();
                    }
                    else {
                        topBar.restoreTitle();
                    }
                }
                else {
                    if (topBar == null) {
                        return;
                    }

                    topBar.updateVisibility(domName, visible);

                    View view = getRootView();
                    int viewID = TopBarController.getViewIdByName(domName);
                    // A name with no mapped id (-1), or whose view is not in the current root, is
                    // neither applied nor recorded.
                    if (viewID != -1 && view.findViewById(viewID) != null) {
                        // While search layout is in any state other than Dismiss, the home div and
                        // detail title are forced GONE and the back div forced VISIBLE, whatever
                        // the visible flag says.
                        if (domName.compareTo("this.doms.topHomeDiv") == 0 && getSearchLayoutMode() != SearchState.Dismiss) {
                            view.findViewById(viewID).setVisibility(View.GONE);
                        } else if (domName.compareTo("this.doms.topBackDiv") == 0 && getSearchLayoutMode() != SearchState.Dismiss) {
                            view.findViewById(viewID).setVisibility(View.VISIBLE);
                        } else if (domName.compareTo("this.doms.topDetailTitle") == 0 && getSearchLayoutMode() != SearchState.Dismiss) {
                            view.findViewById(viewID).setVisibility(View.GONE);
                        } else if (domName.compareTo("this.doms.invisibleTopArrowButton") == 0) {
                            // This button keeps its layout space when hidden.
                            view.findViewById(viewID).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                        } else {
                            view.findViewById(viewID).setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                        // Records the requested flag, not any search-mode override applied above.
                        putVisibility(viewID, Boolean.valueOf(visible));
                    }
                }
            }
        });
    }

    /**
     * Synchronized with applyVisibilities, so a write cannot interleave with a replay.
     */
    protected final synchronized void putVisibility(int viewId, Boolean visibility) {
        visibilities.put(viewId, visibility);
    }

    private synchronized void applyVisibilities() {
        // Reapply the stored visibilities to the current root view
        final View view = getRootView();
        for (int i = 0; i < visibilities.size(); ++i) {
            try {
                int key = visibilities.keyAt(i);
                int visibility = visibilities.valueAt(i) ? View.VISIBLE : View.GONE;
                // An id missing from the current root makes findViewById return null; the
                // exception that follows is caught below.
                view.findViewById(key).setVisibility(visibility);
            } catch (Throwable e) {
                // skip views that cannot be updated
            }
        }
    }

    /**
     * WebView calls JavascriptInterface methods on a background thread, which is why the top bar
     * work is posted to the UI thread.
     */
    @JavascriptInterface
    public void resetTopBar() {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public final void run() {
                if (topBar == null) {
                    return;
                }
                topBar.reset();
            }
        });
    }

    @JavascriptInterface
    public void setTitle(final String title) {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public final void run() {
                if (topBar == null) {
                    return;
                }
                topBar.setTitle(title);
            }
        });
    }

    /**
     * Re-reads the subclass spec and reapplies it. It is a no-op before the first activate creates
     * the top bar.
     */
    public void initModule() {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run() {
                if (topBar != null) {
                    topBar.moduleInfo = getTopBarSpec();
                    topBar.applyModule();
                }
            }
        });
    }

    @JavascriptInterface
    public void setBottomBarStyle(final String style) {
        // The style is stored statically on BottomBar, not on this instance. It is set on the
        // calling thread and ignored while no bar exists.
        if (mBottomBar == null) {
            return;
        }
        BottomBar.setBarStyle(style);
    }

    @JavascriptInterface
    public void resetHighlightCommand() {
        // Clears the static current-tab id kept by BottomBar.
        BottomBar.resetCurrentTabId();
    }

    /**
     * Reports Dismiss when no top bar exists yet, so search-mode overrides do not apply.
     */
    public SearchState getSearchLayoutMode() {
        if (topBar == null) {
            return SearchState.Dismiss;
        } else {
            return topBar.searchState;
        }
    }

    @JavascriptInterface
    public String getBottomBarStyle() {
        // Returns an empty string when no bottom bar exists.
        if (mBottomBar == null) {
            return "";
        }
        return BottomBar.getCurrentBarStyle();
    }

    public BottomBar getBottomBar() {
        return mBottomBar;
    }

    @JavascriptInterface
    public void appendBottomListDataProvider(final String stringify) {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public final void run() {
                if (mBottomBar == null) {
                    return;
                }

                Log.i(logTag, "appendBottomListDataProvider(): " + stringify);
                mBottomBar.appendListData(stringify);
            }
        });
    }

    @JavascriptInterface
    public void setBottomListDataProvider(final String stringify) {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public final void run() {
                if (mBottomBar == null) {
                    return;
                }

                Log.i(logTag, "appendBottomListDataProvider(): " + stringify);
                // Replaces the whole list, unlike appendBottomListDataProvider, which adds to it.
                mBottomBar.setListData(stringify);
            }
        });
    }

    public void showHideBottomBar(final boolean show) {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public final void run() {
                if (mBottomBar == null) {
                    return;
                }

                // The parameter is passed straight through as the bar's shown state; true means
                // show, and it is forced to false while the top bar is in Search mode.
                boolean showBar = show;
                if (showBar && topBar != null && getSearchLayoutMode() == SearchState.Search) {
                    showBar = false;
                }
                // In Result mode the bar stays shown only for the photo or music context-menu
                // styles. For example, Result with "BottomBarContextMenuPhoto" shows the bar,
                // while Result with any other style hides it.
                if (showBar && topBar != null &&
                    getSearchLayoutMode() == SearchState.Result &&
                    !BottomBar.getCurrentBarStyle().equals("BottomBarContextMenuPhoto") &&
                    !BottomBar.getCurrentBarStyle().equals("BottomBarContextMenuMusic")) {
                    showBar = false;
                }

                Log.i(logTag, "showHideBottomBar(): " + showBar);
                // The module name comes from a fresh getTopBarSpec call each time.
                mBottomBar.showHideBottomBar(getRootView(), showBar, getTopBarSpec().moduleName);
            }
        });
    }

    @JavascriptInterface
    public void setBottomListDataProviderTopItem(final String stringify) {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public final void run() {
                if (mBottomBar == null) {
                    return;
                }

                Log.i(logTag, "setBottomListDataProviderTopItem(): " + stringify);
                // Marks the item described by the string as selected in the bottom bar list.
                mBottomBar.setSelectedItem(stringify);
            }
        });
    }

    /*
     * 所有實做本Class的Module都需要實做此Function, return 相對應需要的 TopBar style 的 ModuleInfo
     */
    public abstract ModuleInfo getTopBarSpec();

    /**
     * Default no-op hook, called when a bottom bar popup item is selected, with the bar's hidden
     * flag and the current style.
     */
    protected void onBottomBarStyleChanged(boolean isHidden, String currentStyle) {}
}
