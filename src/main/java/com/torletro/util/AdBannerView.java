/*
 * Native ad subclass carrying two package-visible fields: a load time starting at zero and a state
 * starting idle.
 */
package com.torletro.util;

import android.content.Context;

final class AdBannerView extends com.facebook.ads.NativeAd {

	long lastLoadTime = 0;
	int adStyle = FacebookNativeAdManager.FacebookAdState.IDLE;

	public AdBannerView(Context context, String adUnitId) {
		super(context, adUnitId);
	}
}
