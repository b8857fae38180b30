/*
 * Drives the media server settings page. JavaScript calls set switch states, result labels, the
 * friendly name and the network SSID, and taps on the page's buttons are forwarded back to
 * JavaScript functions. Each JavaScript entry point posts its view update to the UI thread and
 * records what it set in one of three sparse maps keyed by view id. postConfigChanged replays
 * those maps onto the current root view so the values survive a configuration change. activate
 * binds the click handlers and shows or hides optional sections according to boolean config
 * resources.
 */
package com.torletro.layout;

import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.wonton.AppPreferences;

public class DmsSettingController extends BasePageController {
    private static final String TAG = "h";

    /**
     * Field initializers below run after this super call returns, so the three maps do not exist
     * yet while the base constructor runs.
     */
    public DmsSettingController(HufHost hufHost){
        super(hufHost, LayoutPage.DMSSetting);
    }

    /**
     * Text last set on each TextView id, replayed by postConfigChanged.
     */
    private SparseArray<String> textValues = new SparseArray<>();
    /**
     * Selected state last set on each switch view id.
     */
    private SparseBooleanArray switchStates = new SparseBooleanArray();
    /**
     * Visibility last set on each layout id; only the details layout is recorded here.
     */
    private SparseIntArray visibilities = new SparseIntArray();

    @Override
    public int getBGDrawable() {
        // Uses the stored background preference when one is set; a missing preferences instance or
        // a stored -1 falls back to the default page background.
        AppPreferences prefs = AppPreferences.getInstance(App.getAppContext());
        int res = R.drawable.medialocation_bg;
        if( prefs != null)  res = prefs.getBackgroundID();
        if(res == -1)  res = R.drawable.medialocation_bg;
        return res;
    }

    /**
     * JavaScript interface methods are called off the UI thread, hence the post; this sets the
     * video switch and its Enable or Disable label and records both so a configuration change
     * restores them. The other toggle methods follow the same pattern for their own switch and
     * label.
     */
    @JavascriptInterface
    public void toggleVideoEnable(final boolean enable){
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "toggleVideoEnable: " + enable);
                View button = getRootView().findViewById(R.id.DMSSettingVideoEnable);
                TextView text = (TextView) getRootView().findViewById(R.id.textViewDMSSettingPageVideoResult);
                String value = enable ? mHufHost.getResources().getString(R.string.Enable) : mHufHost.getResources().getString(R.string.Disable);
                text.setText(value);
                button.setSelected(enable);
                setTextValue(R.id.textViewDMSSettingPageVideoResult, value);
                switchStates.put(R.id.DMSSettingVideoEnable, enable);
            }
        });
    }

    /**
     * Same pattern as toggleVideoEnable, for the renderer switch and its result label.
     */
    @JavascriptInterface
    public void toggleRendererEnable(final boolean enable){
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run() {
                Log.v(TAG,"toggleRendererEnable: "+enable);
                View button = getRootView().findViewById(R.id.DMSSettingRendererEnable);
                TextView text = (TextView) getRootView().findViewById(R.id.textViewDMSSettingPageMediaRendererResult);
                String value = enable? mHufHost.getResources().getString(R.string.Enable): mHufHost.getResources().getString(R.string.Disable);
                text.setText(value);
                button.setSelected(enable);
                setTextValue(R.id.textViewDMSSettingPageMediaRendererResult, value);
                switchStates.put(R.id.DMSSettingRendererEnable, enable);
            }
        });
    }

    /**
     * Same pattern, for the photo sharing switch; also called by the photo click handler in
     * activate.
     */
    @JavascriptInterface
    public void togglePhotoEnable(final boolean enable){
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "togglePhotoEnable: " + enable);
                View button = getRootView().findViewById(R.id.DMSSettingPhotoEnable);
                TextView text = (TextView) getRootView().findViewById(R.id.textViewDMSSettingPagePhotoResult);
                String value = enable? mHufHost.getResources().getString(R.string.Enable): mHufHost.getResources().getString(R.string.Disable);
                text.setText(value);
                button.setSelected(enable);
                setTextValue(R.id.textViewDMSSettingPagePhotoResult, value);
                switchStates.put(R.id.DMSSettingPhotoEnable, enable);
            }
        });
    }

    /**
     * Same pattern, for the music sharing switch; also called by the music click handler in
     * activate.
     */
    @JavascriptInterface
    public void toggleMusicEnable(final boolean enable){
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run() {
                Log.v(TAG,"toggleMusicEnable: "+enable);
                View button = getRootView().findViewById(R.id.DMSSettingMusicEnable);
                TextView text = (TextView) getRootView().findViewById(R.id.textViewDMSSettingPageMusicResult);
                String value = enable? mHufHost.getResources().getString(R.string.Enable): mHufHost.getResources().getString(R.string.Disable);
                text.setText(value);
                button.setSelected(enable);
                setTextValue(R.id.textViewDMSSettingPageMusicResult, value);
                switchStates.put(R.id.DMSSettingMusicEnable, enable);
            }
        });
    }

    /**
     * Besides the switch and label, this shows the details layout when enabled and sets it to GONE
     * when disabled, so it takes no layout space; that visibility is recorded for
     * postConfigChanged.
     */
    @JavascriptInterface
    public void toggleDMSSettingEnable(final boolean enable){
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run() {
                Log.v(TAG,"toggleDMSSettingEnable: "+enable);
                View button = getRootView().findViewById(R.id.DMSSettingEnable);
                TextView text = (TextView) getRootView().findViewById(R.id.textViewDMSSettingPageEnableResult);
                String value = enable? mHufHost.getResources().getString(R.string.Enable): mHufHost.getResources().getString(R.string.Disable);
                text.setText(value);
                button.setSelected(enable);
                setTextValue(R.id.textViewDMSSettingPageEnableResult, value);
                switchStates.put(R.id.DMSSettingEnable, enable);
                int visibility = enable ? View.VISIBLE : View.GONE;
                getRootView().findViewById(R.id.layoutDMSSettingDetails).setVisibility(visibility);
                visibilities.put(R.id.layoutDMSSettingDetails, visibility);
            }
        });
    }

    /**
     * Shows the server name passed from JavaScript and records it for replay after a configuration
     * change.
     */
    @JavascriptInterface
    public void setFriendlyName(final String server_name) {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run() {
                TextView friendly_name_text = (TextView) getRootView().findViewById(R.id.textViewDMSSettingPageFriendlyName);
                friendly_name_text.setText(server_name);
                setTextValue(R.id.textViewDMSSettingPageFriendlyName, server_name);
            }
        });
    }

    /**
     * Only records the text; callers set the TextView themselves beforehand.
     */
    private void setTextValue(int id, String value) {
        textValues.put(id, value);
    }

    /**
     * textLayout is a view id, and the view is deselected only if it exists in the current root
     * view. The change is not recorded in switchStates, so postConfigChanged reapplies whatever
     * state was last recorded for that id, if any.
     */
    @JavascriptInterface
    public void clearCheckBox(final int textLayout) {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run() {
                View renderer_checkbutton;
                if (getRootView().findViewById(textLayout) != null) {
                    renderer_checkbutton = getRootView().findViewById(textLayout);
                    renderer_checkbutton.setSelected(false);
                }
            }
        });
    }

    /**
     * Shows the SSID given by JavaScript in the network information label and records it.
     */
    @JavascriptInterface
    public void setNetworkInformationTextViewUI(final String ssid) {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run() {
                TextView SSID = (TextView) getRootView().findViewById(R.id.textViewNetworkInformationSSID);
                SSID.setText(ssid);
                setTextValue(R.id.textViewNetworkInformationSSID, ssid);
            }
        });
    }

    /**
     * setOnClickListener replaces any earlier listener, so binding again on every activation does
     * not stack handlers.
     */
    @Override
    public void activate() {
        View root = getRootView();
        if (root != null) {
            // The server and renderer switches flip their selection locally and pass a fixed
            // string argument to JavaScript; the flip is not recorded in switchStates here, since
            // only the toggle methods record.
            root.findViewById(R.id.DMSSettingEnable).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    view.setSelected(!view.isSelected());
                    String[] para = {"2131690198"};
                    HufHost.callJSFunction(mHufHost, "huf.DMSSettingController.setDMS", para);
                }
            });

            root.findViewById(R.id.DMSSettingRendererEnable).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    view.setSelected(!view.isSelected());
                    String[] para = {"2131690211"};
                    HufHost.callJSFunction(mHufHost, "huf.DMSSettingController.setDMR", para);
                }
            });

            root.findViewById(R.id.DMSSettingMusicEnable).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The new state is computed from the current selection before JavaScript is
                    // called, then applied and recorded through toggleMusicEnable; the photo and
                    // video handlers below work the same way.
                    boolean marked = !view.isSelected();
                    HufHost.callJSFunction(mHufHost, "huf.DMSSettingController.setShareAudio", null);
                    toggleMusicEnable(marked);
                }
            });

            root.findViewById(R.id.DMSSettingPhotoEnable).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    boolean marked = !view.isSelected();
                    HufHost.callJSFunction(mHufHost, "huf.DMSSettingController.setShareImage", null);
                    togglePhotoEnable(marked);
                }
            });

            root.findViewById(R.id.DMSSettingVideoEnable).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    boolean marked = !view.isSelected();
                    HufHost.callJSFunction(mHufHost, "huf.DMSSettingController.setShareVideo", null);
                    toggleVideoEnable(marked);
                }
            });
        }

        root = getRootView();
        if(root != null){
            root.findViewById(R.id.TopBackButton).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    HufHost.callJSFunction(mHufHost, "huf.DMSSettingController.backBtnClicked", null);
                }
            });

            // With the DMS flag off, the whole DMS button group is hidden and its enable and
            // clear-list buttons get no handlers.
            if (App.getBoolean(R.bool.CONFIG_ENABLE_DMS)){
                root.findViewById(R.id.DMSSettingPageDMSButton).setVisibility(View.VISIBLE);
                root.findViewById(R.id.DMSSettingPageEnableButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HufHost.callJSFunction(mHufHost, "huf.DMSSettingController.setDMS", null);
                    }
                });

                root.findViewById(R.id.DMSSettingPageClearListButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HufHost.callJSFunction(mHufHost, "huf.DMSSettingController.onCleanAllowListClick", null);
                    }
                });
            }else{
                root.findViewById(R.id.DMSSettingPageDMSButton).setVisibility(View.GONE);
            }

            root.findViewById(R.id.DMSSettingPageFriendlyNameButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HufHost.callJSFunction(mHufHost, "huf.DMSSettingController.setFriendlyName", null);
                }
            });

            // A missing DMR button is skipped; otherwise its visibility follows the DMR config
            // flag.
            View dmrButton = root.findViewById(R.id.DMSSettingPageDMRButton);
            if (dmrButton != null)
                dmrButton.setVisibility(App.getBoolean(R.bool.CONFIG_ENABLE_DMR) ? View.VISIBLE : View.GONE);

            // Unlike the DMR button, this view is used without a null check, so the layout must
            // contain it.
            View networkInfoButton=root.findViewById(R.id.NetworkInformationButton);
            if(App.getBoolean(R.bool.CONFIG_NETWORK_INFO)) {
                networkInfoButton.setVisibility(View.VISIBLE);
                networkInfoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HufHost.callJSFunction(mHufHost, "huf.DMSSettingController.networkInformationClick", null);
                    }
                });
            }else{
                networkInfoButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each recorded id must still exist in the current root view, and text ids must be TextViews.
     * SparseArray iteration goes by ascending key, so ids 5 and 9 are restored in that order
     * whatever order they were put in.
     */
    @Override
    public void postConfigChanged(){
        //restore all sub-page text value;
        for( int i=0; i<textValues.size(); i++){
            int key = textValues.keyAt(i);
            TextView text = (TextView) getRootView().findViewById(key);
            text.setText(textValues.get(key));
        }

        //restore all switch button state;
        Log.v(TAG, "restoreAllSwitchButtonConfig");
        for( int i=0; i<switchStates.size(); i++){
            int key = switchStates.keyAt(i);
            getRootView().findViewById(key).setSelected(switchStates.get(key));
        }

        //restore all layout visibility;
        for( int i=0; i<visibilities.size(); i++){
            // The stored View constant, such as GONE for a disabled server, is applied unchanged.
            int key = visibilities.keyAt(i);
            getRootView().findViewById(key).setVisibility(visibilities.get(key));
        }
    }
}
