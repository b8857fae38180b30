package com.torletro.util;

import android.content.Context;

final class AdBannerView extends com.facebook.ads.i {

	long lastLoadTime = 0;
	/**
	 * A banner starts in the IDLE state with no load time recorded.
	 */
	int adStyle = FacebookAdHelper.FacebookAdState.IDLE;

	public AdBannerView(Context context, String adUnitId) {
		super(context, adUnitId);
	}
}
