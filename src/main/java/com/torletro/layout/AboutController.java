/*
 * Runs the About/settings page. Each activate() wires click handlers on the page's buttons, fills
 * in the version text and shows or hides buttons based on activation state, build flags and the
 * host's core settings, then refreshes the notice and wallpaper icons. The buttons push other
 * pages through the layout manager, start activities on the host, or open blocking dialogs through
 * the "HUFPALWIDGET" interface. The constructor registers this controller as a badge listener on
 * the NetworkManager from App.getFaceDetector(), and release() removes it. onNewBadgeAdded posts
 * its icon change to the UI thread.
 */
package com.torletro.layout;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.callback.Callback;
import com.torletro.huf4android.App;
import com.torletro.huf4android.BugReportActivity;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.NoticeActivity;
import com.torletro.huf4android.PureWebView;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.ErrorCode;
import com.torletro.network.NetworkManager;
import com.torletro.network.observer.NetworkObserver;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.util.AdStatsManager;
import com.torletro.util.NoticeDialogs;
import com.torletro.util.RateAppUtils;
import com.torletro.widget.DialogController;
import com.torletro.wonton.AppPreferences;
import com.torletro.wonton.ProductActivation;
import com.torletro.wonton.VideoPositionPreferences;

public class AboutController extends BasePageController implements NetworkManager.BadgeListener {

    static final String TAG = "a";
    private final int viewType = 1;

    /**
     * Placeholder only; the constructor replaces it with App.getVersionName() before any handler
     * reads it.
     */
    String versionName = "5.0.1";
    /**
     * Joined to versionName with a dot in the debug dialog. For example, "5.0.1" and 1234 give
     * "5.0.1.1234".
     */
    int buildNumber = 0;
    /**
     * Shared by the Cloud Settings handler and the Deactivate handler. release() releases it and
     * sets it to null.
     */
    CloudManager cloudAuth;

    //Debug UI
    int debugTapCount = 0;

    /**
     * Sets up the version fields, cloud manager and badge listener before any activate(). It also
     * restores the debug button from the stored preference, so a five-tap toggle made earlier
     * still applies.
     */
    public AboutController(HufHost hufHost) {
        super(hufHost, LayoutPage.About);

        versionName = App.getVersionName();
        buildNumber = App.getVersionCode();
        cloudAuth = CloudManager.getInstance(hufHost);

        // Registration pairs with removeBadgeListener in release(). A null manager means this page
        // gets no badge callbacks.
        NetworkManager notifyManager = App.getFaceDetector();
        if (notifyManager != null) {
            notifyManager.addBadgeListener(this);
        }

        boolean debugView = AppPreferences.getInstance(hufHost).isShowDebugView();
        if ( debugView ) {
            View debugSettingButton = ((View)getRootView()).findViewById(R.id.DebugSettingButton);
            if (debugSettingButton != null)
                debugSettingButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * super.release() clears mHufHost first. The cloud manager is then released and the badge
     * listener removed, so no more notice-icon updates reach this page.
     */
    @Override
    public void release() {
        super.release();
        if (cloudAuth != null) {
            cloudAuth.release();
            cloudAuth = null;
        }
        NetworkManager notifyManager = App.getFaceDetector();
        if (notifyManager != null) {
            notifyManager.removeBadgeListener(this);
        }
    }

    @Override
    public int getBGDrawable() {
        // The stored background id is used directly as a drawable resource. A value of -1, or
        // missing preferences, means none has been chosen, and the page falls back to
        // medialocation_bg.
        AppPreferences appPrefs = AppPreferences.getInstance(App.getAppContext());
        int currentSettingId = (appPrefs != null) ? appPrefs.getBackgroundID() : -1;
        if (currentSettingId == -1) {
            return R.drawable.medialocation_bg;
        }
        else {
            return currentSettingId;
        }
    }

    @Override
    public void activate() {
        // activate() also runs again from serialListener after a serial is accepted.
        // setOnClickListener replaces the earlier listeners, and all visibility is worked out
        // again from current state.
        super.activate();

        // Taps from a previous visit don't count toward the five-tap debug toggle.
        debugTapCount = 0;
        getRootView().findViewById(R.id.TopBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitPage();
            }
        });

        //Debug UI
        getRootView().findViewById(R.id.aboutPageAPVersion).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With activation in use and done, a tap opens a version dialog that offers
            // Deactivate. Any other state counts taps toward the debug toggle instead.
            if (ProductActivation.isActivationEnabled()&&ProductActivation.isProductActivated()){
                debugTapCount =0;
                final Resources res = mHufHost.getResources();

                String versionMsg = res.getString(R.string.PowerDVD_Version);
                TextView versionTextView = (TextView) getRootView().findViewById(R.id.AboutPagePDVDVersion);
                // Uses the label text that activate() set (activated or mobile string). It falls
                // back to the PowerDVD_Version resource only if the label is absent.
                if(versionTextView!=null)
                    versionMsg =versionTextView.getText().toString();

                final DialogController javaScriptInterface = (DialogController) mHufHost.getJavaScriptInterface("HUFPALWIDGET");
                // Without the widget interface no dialog can be shown, so the tap does nothing
                // more.
                if (javaScriptInterface == null)
                    return;

                javaScriptInterface.showBlockDialog(res.getString(R.string.Version_Information),
                        versionMsg + "\n" + versionName,
                        res.getString(R.string.Deactivate),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Deactivation runs in order: clear the flag, close the dialog,
                                // pop back to the Home page, then sign out of the cloud
                                // asynchronously. The sign-out result is only logged.
                                ProductActivation.setProductActivated(false);
                                javaScriptInterface.hideDialog();
                                final LayoutManager mgr = getLayoutManager();
                                if (mgr != null) {
                                    mgr.popView(LayoutPage.Home.label);
                                }

                                cloudAuth.signOut(new Callback() {
                                    @Override
                                    public void onSuccess(Object o) {
                                        Log.v(TAG, "Sign out successfully");
                                    }

                                    @Override
                                    public void onFailure(Object o) {
                                        Log.v(TAG, "Sign out failed");
                                    }
                                });
                            }
                        },
                        res.getString(R.string.Close),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                javaScriptInterface.hideDialog();
                            }
                        });
                return;
            }

            // Only the non-activated path counts taps. The fifth tap toggles both debug views and
            // shows the version dialog.
            debugTapCount++;
            if (debugTapCount == 5 ) {
                //Show AD log table
                AdStatsManager inst = AdStatsManager.getInstance();
                if (inst.table != null) {
                    // showLog records the table state; it is flipped together with the table's
                    // visibility so the two stay matched.
                    if (inst.showLog) {
                        inst.table.setVisibility(View.GONE);
                    } else {
                        inst.table.setVisibility(View.VISIBLE);
                    }
                    inst.showLog = !inst.showLog;
                }

                //Show Debug Setting button
                LinearLayout debugSettingButton = (LinearLayout) getRootView().findViewById(R.id.DebugSettingButton);
                if (debugSettingButton != null) {
                    // GONE becomes VISIBLE, and any other state becomes GONE. The result is saved
                    // so the constructor can restore the button on the next instance.
                    debugSettingButton.setVisibility( debugSettingButton.getVisibility()==View.GONE? View.VISIBLE : View.GONE );
                    boolean showState = ( debugSettingButton.getVisibility()==View.VISIBLE);
                    AppPreferences pref = AppPreferences.getInstance(mHufHost);
                    pref.setShowDebugView(showState);
                }

                final Resources res = mHufHost.getResources();
                // The debug dialog shows the product version type config string above the full
                // version with build number.
                String versionMsg = App.getResourceString(R.string.CONFIG_PRODUCT_VERSION_TYPE);

                final DialogController javaScriptInterface = (DialogController) mHufHost.getJavaScriptInterface("HUFPALWIDGET");
                if (javaScriptInterface == null)
                    return;

                javaScriptInterface.showBlockDialog(res.getString(R.string.Version_Information),
                        versionMsg + "\n" + versionName +"." +String.valueOf(buildNumber),
                        res.getString(R.string.Close),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                javaScriptInterface.hideDialog();
                            }
                        });


                // Resetting here means the next toggle needs another five taps.
                debugTapCount = 0;
            }
            }
     });

        getRootView().findViewById(R.id.AboutPageActivationButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On success serialListener re-runs activate(), which hides the activation button
                // and switches the version label.
                SerialNumberDialog.showSerialDialog(mHufHost, serialListener, App.getResourceString(R.string.Please_enter_your_serial_number), false);

            }
        });

        // View User Guide
        getRootView().findViewById(R.id.AboutPageUserGuideButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mHufHost, PureWebView.class);
                // The same number goes in the openwebpage extra and the request code. The Open
                // Source button does the same with 105.
                intent.putExtra("openwebpage", 103);
                mHufHost.startActivityForResult(intent, 103);
            }
        });

        // DMS Setting
        getRootView().findViewById(R.id.AboutPageDMSSettingButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final LayoutManager mgr = getLayoutManager();
                if (mgr != null) {
                    mgr.pushView(LayoutPage.DMSSetting.label);
                }
            }
        });

        // Video Setting
        getRootView().findViewById(R.id.AboutPageVideoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutManager mgr = getLayoutManager();
                if (mgr != null)
                    mgr.pushView(LayoutPage.VideoSetting.label);
            }
        });

        // Cloud Settings
        getRootView().findViewById(R.id.AboutPageCloudSettingButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final LayoutManager layoutMgr = getLayoutManager();
                if (layoutMgr == null)
                    return;

                // If already signed in, the cloud settings page is pushed at once. On failure,
                // API_UNSUPPORTED shows a deprecation warning and stops. Any other failure,
                // including a null failure object, registers a worker on the layout manager that
                // pushes the settings page, then starts sign-in.
                cloudAuth.checkSignedIn(true, new Callback() {
                    @Override
                    public void onSuccess(Object o) {
                        layoutMgr.pushView(LayoutPage.CloudSetting.label);
                    }

                    @Override
                    public void onFailure(Object o) {
                        CloudException ex = (CloudException) o;
                        if (ex != null && ex.code == ErrorCode.API_UNSUPPORTED) {
                            // Show warning
                            if(mHufHost != null) {
                                DialogController jsInterface = (DialogController) mHufHost.getJavaScriptInterface("HUFPALWIDGET");
                                if (jsInterface != null) {
                                    jsInterface.showBlockDialog(R.string.Warning_cloud_api_deprecated);
                                }
                            }

                            return;
                        }
                        layoutMgr.setPostSignInWorker(new Runnable() {
                            @Override
                            public void run() {
                                layoutMgr.pushView(LayoutPage.CloudSetting.label);
                            }
                        });
                        cloudAuth.signIn(mHufHost);
                    }
                });
            }
        });

        // Open Source
        getRootView().findViewById(R.id.AboutPageOpenSourceButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mHufHost, PureWebView.class);
                intent.putExtra("openwebpage", 105);
                mHufHost.startActivityForResult(intent, 105);
            }
        });
        // Rate
        getRootView().findViewById(R.id.AboutPageRateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RateAppUtils.openStoreRating();
            }
        });
        // Notice Board
        final View AboutPageNoticeButton = getRootView().findViewById(R.id.AboutPageNoticeButton);
        AboutPageNoticeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mHufHost, NoticeActivity.class);
                // Tells NoticeActivity it was opened from the settings page.
                intent.putExtra("previousActivity", "settingPage");
                mHufHost.startActivity(intent);
            }
        });

        // Background Setting
        View backgroundSettingBtn = getRootView().findViewById(R.id.AboutPageBackgroundSettingButton);
        backgroundSettingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final LayoutManager mgr = getLayoutManager();
                if (mgr != null) {
                    mgr.pushView(LayoutPage.BackgroundSetting.label);

                    AppPreferences appPrefs = AppPreferences.getInstance(App.getAppContext());
                    if (appPrefs != null) {
                        // Setting the version to 1 marks the wallpaper option as seen. updateBGNew
                        // shows the "new" icon only while the version is 0 or less.
                        appPrefs.setBackgroundVersion(1);
                    }
                }
            }
        });


        ((View)getRootView()).findViewById(R.id.DebugSettingButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mHufHost, BugReportActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                mHufHost.startActivity(intent);
            }
        });
        // The display refresh below needs both the root view and the host. Without a PalCore
        // nothing on screen is updated.
        final View rootView = getRootView();
        if (rootView == null || mHufHost == null)
            return;

        HufHost.PalCore hufPalCore = mHufHost.getHufPalCore();
        if (hufPalCore != null) {
            // Show version
            TextView AboutPageVersion = (TextView) rootView.findViewById(R.id.AboutPageVersionNum);
            if (AboutPageVersion != null) {
                AboutPageVersion.setText( versionName);
            }
            // Show activation
            View activationBtn = rootView.findViewById(R.id.AboutPageActivationButton);
            if (activationBtn != null) {
                // The activation button shows only while the product is not activated.
                if (ProductActivation.isProductActivated()) {
                    activationBtn.setVisibility(View.GONE);
                } else {
                    activationBtn.setVisibility(View.VISIBLE);
                }
            }

            // Show Rating button
            Context context = mHufHost.getApplicationContext();
            AppPreferences appPref = AppPreferences.getInstance(context);
            VideoPositionPreferences videoPositionPref= VideoPositionPreferences.getInstance(mHufHost);

            View rateBtn = rootView.findViewById(R.id.AboutPageRateButton);
            if (rateBtn != null) {
                // Shown only for free or bundle builds where DTS IAP is disabled or DTS is not
                // enabled in the video preferences. For example, a free build with IAP enabled and
                // DTS enabled hides the button.
                if ((App.getBoolean(R.integer.CONFIG_IS_FREE_VER) || App.getBoolean(R.integer.CONFIG_IS_BUNDLE_VER))
                        && (!appPref.isEnableDTSIAP() || !videoPositionPref.isDTSEnable())) {
                    rateBtn.setVisibility(View.VISIBLE);
                } else {
                    rateBtn.setVisibility(View.GONE);
                }
            }

            // Show PowerDVD Mobile version
            TextView pdvdVersion = (TextView) rootView.findViewById(R.id.AboutPagePDVDVersion);
            if (pdvdVersion != null) {
                // The activated label needs both activation enabled and the product activated.
                // Otherwise the mobile version string is shown.
                if ( ProductActivation.isProductActivated() && ProductActivation.isActivationEnabled() )
                    pdvdVersion.setText(R.string.PowerDVD_Activated_Version);
                else
                    pdvdVersion.setText(R.string.PowerDVD_Mobile_Version);
            }

            // Show or hide CLoud Settings Button

            View cloudSettingBtn = rootView.findViewById(R.id.AboutPageCloudSettingButton);
            if (hufPalCore.isEnableCLCloud()) {
                cloudSettingBtn.setVisibility(View.VISIBLE);
            } else {
                cloudSettingBtn.setVisibility(View.GONE);
            }

            // Show or hide DMS Settings Button
            View dmsSettingBtn = rootView.findViewById(R.id.AboutPageDMSSettingButton);
            // Either the DMS or the DMR capability is enough to show the DMS settings entry.
            dmsSettingBtn.setVisibility((hufPalCore.isEnabledDMS()||hufPalCore.isEnabledDMR())? View.VISIBLE : View.GONE);

            updateNewBadge();

            NetworkManager notifyMgr = App.getFaceDetector();
            if (notifyMgr != null) {
                // Once the notice icon has been refreshed, the MoreItem event is cleared from the
                // dispatcher.
                notifyMgr.dispatcher.clearEvent(NetworkObserver.ItemType.MoreItem);
            }

            updateBGNew();
        }

    }

    /**
     * Activation success re-runs activate() so the page shows the new activation state.
     */
    SerialNumberDialog.SerialCallback serialListener = new SerialNumberDialog.SerialCallback() {
        @Override
        public void onActivated() {
            activate();
        }
    };

    /**
     * Overrides the base no-op. The notice option state picks between the "new" and plain notice
     * icons, so this call can also clear an icon that onNewBadgeAdded set.
     */
    @Override
    public void updateNewBadge() {
        View rootView = getRootView();
        if (rootView == null)
            return;

        if ( NoticeDialogs.isOptionEnabled(NetworkObserver.ItemType.NoticeItem) ) {
            final ImageView aboutPageIcon = (ImageView)rootView.findViewById(R.id.AboutPageNoticeButtonIcon);
            aboutPageIcon.setImageResource(R.drawable.ico_notice_new);

        }
        else {
            final ImageView aboutPageIcon = (ImageView)rootView.findViewById(R.id.AboutPageNoticeButtonIcon);
            aboutPageIcon.setImageResource(R.drawable.ico_notice);

        }

    }

    /**
     * A missing preference store gives -1, which counts like version 0. For example, fresh
     * preferences with version 0 show ico_wallpaper_new, and after the Background button stores 1
     * the plain ico_wallpaper is shown.
     */
    public void updateBGNew() {
        View rootView = getRootView();
        if (rootView == null)
            return;

        AppPreferences appPrefs = AppPreferences.getInstance(App.getAppContext());
        int version = (appPrefs != null) ? appPrefs.getBackgroundVersion() : -1;

        if ( version <= 0 ) {
            final ImageView aboutPageIcon = (ImageView)rootView.findViewById(R.id.AboutBackgroundSettingButtonIcon);
            aboutPageIcon.setImageResource(R.drawable.ico_wallpaper_new);

        }
        else {
            final ImageView aboutPageIcon = (ImageView)rootView.findViewById(R.id.AboutBackgroundSettingButtonIcon);
            aboutPageIcon.setImageResource(R.drawable.ico_wallpaper);

        }

    }

    /**
     * Only ever switches to the "new" icon; updateNewBadge on the next activate() can switch it
     * back. The change runs inside runOnUiThread, and the root view and icon are checked again
     * there because the page may have changed by then.
     */
    @Override
    public void onNewBadgeAdded() {
        mHufHost.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View rootView = getRootView();
                if (rootView == null)
                    return;

                final ImageView aboutPageIcon = (ImageView)rootView.findViewById(R.id.AboutPageNoticeButtonIcon);
                if (aboutPageIcon != null) {
                    Log.i(TAG, "AboutController onNewBadgeAdded");
                    aboutPageIcon.setImageResource(R.drawable.ico_notice_new);
                }
            }
        });
    }

}
