/*
 * Shows the notice list as an expandable list inside the HufHost screen frame, and registers
 * itself with App while it is alive. Back handling is split in two: onKeyDown starts tracking the
 * first back press and onKeyUp then calls goBack, which the top back button also calls. goBack
 * returns to MainPage unless the screen was opened from the settings page or MainPage is already
 * running. Destroying the screen saves a notice view timestamp, and each resume clears pending
 * notice events from the dispatcher.
 */
package com.torletro.huf4android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;

import com.torletro.browser.NoticeAdapter;
import com.torletro.network.NetworkManager;
import com.torletro.network.observer.NetworkObserver;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.util.FileNames;
import com.torletro.util.NoticeDialogs;
import com.torletro.wonton.AppPreferences;

public class NoticeActivity extends HufHost
{
    private static final String TAG = "NoticeActivity";

    private ExpandableListView noticeListView;
    private NoticeAdapter adapter;

    @Override
    protected final int getContentViewId()
    {
        return R.layout.activity_notice;
    }


    /**
     * On a click, the notice dialog is dismissed and the list's adapter is replaced with a new one
     * built with this same listener.
     */
    private View.OnClickListener noticeClickListener = new View.OnClickListener() {
        public final void onClick(View view) {
            NoticeDialogs.dismissNoticeDialog();
            setupAdapter();
        }
    };

    private void setupAdapter()
    {
        adapter = new NoticeAdapter(this, noticeClickListener);
        noticeListView.setAdapter(adapter);
    }

    @Override
    protected final String getWebPageUrl()
    {
        return "";
    }

    @Override
    protected final void onVolumeChanged()
    {

    }

    @Override
    protected final void onHeadsetChanged()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered under the Notice key here and cleared to null in onDestroy, so App holds this
        // activity only while it exists.
        App.putActivity(App.ActivityKey.Notice, this);

        Log.i(TAG, "initNetworkManager");
        App.getFaceDetector().requestInit();

        noticeListView = (ExpandableListView)findViewById(R.id.noticeExpandableListView);
        setupAdapter();

        // Set the back button on the top of the subpage.
        View topBackBtn = findViewById(R.id.TopBackButton);
        topBackBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            	goBack();
            }
        });

        // If no preferences instance is found, or the background id is zero or less, the layout
        // keeps its own background and the mask stays hidden.
        AppPreferences sp = AppPreferences.getInstance(App.getAppContext());
        int curr_id = -1;
        if(sp != null){
        	curr_id = sp.getBackgroundID();
        }
        View bgv = (View) findViewById(R.id.layoutNoticeBg);
        View bgov = (View) findViewById(R.id.layoutNoticeBgMask);
        if(bgv != null && bgov != null){
            if(curr_id > 0){
            	bgov.setVisibility(View.VISIBLE);
            	bgv.setBackgroundResource(curr_id);
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "[onDestroy]");
        App.putActivity(App.ActivityKey.Notice, null);
        // Recorded on destroy, so the timestamp marks when the notice view was last left.
        NoticeDialogs.saveViewTimestamp(NetworkObserver.ViewType.NoticeView);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "[onResume]");
        super.onResume();
        NetworkManager nm = App.getFaceDetector();
        // Notice events are cleared on every resume, not only the first one, each time this screen
        // comes to the front.
        if (nm != null)
            nm.dispatcher.clearEvent(NetworkObserver.ItemType.NoticeItem);
    }

    /** Override the system back key event (long press) */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the first key-down starts tracking. onKeyUp acts only on a tracked, uncancelled
            // release, so a long press still ends in a single goBack.
            if(event.getRepeatCount() == 0){
                event.startTracking();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /** system back key */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // While fragments are on the back stack, the superclass handles the key instead.
        if (keyCode == KeyEvent.KEYCODE_BACK && getFragmentManager().getBackStackEntryCount() == 0
                && event.isTracking() && !event.isCanceled()) {
        	return goBack();
        }
        return super.onKeyUp(keyCode, event);
    }
    
    final boolean goBack(){
    	// Example: opened with previousActivity = "settingPage", this is false and the activity
    	// only finishes. Opened from anywhere else while MainPage is not running, MainPage starts
    	// before this activity finishes.
    	boolean launchMainPage = 
			(getIntent().getExtras() == null || 
			!getIntent().getExtras().containsKey("previousActivity") ||
			!getIntent().getExtras().getString("previousActivity").equals("settingPage")) &&
			!FileNames.isMainPageRunning(NoticeActivity.this);
		
		if (launchMainPage) {
		    startActivity(new Intent(getApplicationContext(), MainPage.class));
		}
		
		finish();
		// The key is always reported as handled.
		return true;
    }
}
