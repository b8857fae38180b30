/*
 * Configures the shared content browser for video. On activation it installs the upload listener
 * on the bottom bar. It also names the JS controller for its top bar, opens the cloud folder view,
 * and lets JS store the last played video and folder indices in the layout manager.
 */
package com.torletro.layout;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.torletro.browser.ContentBrowserView;
import com.torletro.huf4android.HufHost;
import com.torletro.widget.TopBarController.CloudType;
import com.torletro.widget.TopBarController.ModuleInfo;

public class VideoBrowserPage extends ContentBrowserView {

	private static final String TAG4 = "s";

	private ModuleInfo topBarSpec = null;
	
	public VideoBrowserPage(HufHost host) {
		super(host, LayoutPage.VideoBrowser);
	}

	@Override
	public void activate() {
		Log.v(TAG4, "activate");
		super.activate();
		setBottomBarListener(uploadListener);
	}

	@Override
	public ModuleInfo getTopBarSpec() {
		// Created on first call and reused afterwards.
		if (topBarSpec == null) {
			topBarSpec = new ModuleInfo();

			topBarSpec.moduleName = "huf.VideoBrowserController";
		}

		return topBarSpec;
	}

	@Override
	public void gotoCLCloud() {
		super.gotoCLCloud();
		// The base navigation runs first, then the top bar switches to the folder cloud view.
		topBar.openCloudView(CloudType.CLOUD_FOLDER);
	}

	@Override
	public void showHideBottomBar(final boolean show) {
		super.showHideBottomBar(show);
		
		// The refresh runs on the UI thread and only at the playlist root; a missing bottom bar
		// skips it.
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				if (mBottomBar == null) {
					return;
				}
				if (mIsPlaylistRoot) {
					mBottomBar.updateTabSelection();					
				}
			}
		});
	}

	@JavascriptInterface
	public void setLastPlaybackIndex(int value) {
		Log.i(TAG4, "called with video index: " + value + " from JS");
		getLayoutManager().setLastVideoPlaybackIndex(value);
	}

	@JavascriptInterface
	public void setLastVideoFolderIndex(int value) {
		Log.i(TAG4, "called with video folder index: " + value + " from JS");
		getLayoutManager().setLastVideoFolderIndex(value);
	}

}
