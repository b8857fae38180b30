/*
 * Handles a tap on the top bar's cancel button or row by logging it and calling the host's
 * onCreateOptionsMenu with a null menu.
 */
package com.torletro.widget;

import android.util.Log;
import android.view.View;

public final class TopBarCancelClickListener implements View.OnClickListener {
	final TopBarController controller;
	

	public TopBarCancelClickListener(TopBarController h) {
		this.controller = h;
	}
	
	@Override
	public void onClick(View v) {
		Log.i(TopBarController.TAG, "clicked TopCancelButton");
		controller.host.onCreateOptionsMenu(null);
	}
}
