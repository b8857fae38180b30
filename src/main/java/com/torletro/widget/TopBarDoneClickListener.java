/*
 * Handles a tap on the Done button by calling the current module's doneBtnClicked script function
 * with no arguments; moduleInfo must already be set.
 */
package com.torletro.widget;

import android.util.Log;
import android.view.View;

import com.torletro.huf4android.HufHost;

public final class TopBarDoneClickListener implements View.OnClickListener {
	final TopBarController controller;
	

	public TopBarDoneClickListener(TopBarController h) {
		this.controller = h;
	}
	
	@Override
	public void onClick(View v) {
		Log.i(TopBarController.TAG, "clicked TopDoneButton");
		String funcName = controller.moduleInfo.moduleName + ".doneBtnClicked";		
		HufHost.callJSFunction(controller.host, funcName, null);
	}
}
