/*
 * Manages one banner ad inside a layout of an attached root view. attachTo records the root and
 * the layout, host and close-button ids; addAdView then builds the AdView and wires the close
 * button. showAd and hideAd change the layout's visibility on the UI thread. showAd reveals an ad
 * that has already loaded, or requests one while none is loaded. The listener records each load
 * result in adState and reveals the ad only while wantsToShow is set and the banner is not paused.
 * Closing hides the ad and starts a cooldown timer that later calls showAd(false). attachTo must
 * come before addAdView, and detachFrom destroys the AdView.
 */
package com.torletro.util;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.huf4android.App;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.wonton.AppPreferences;
import com.torletro.wonton.ProductActivation;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Timer;
import java.util.TimerTask;

public class AdMobBanner {
	private final static String LOG_TAG = "b";

	/**
	 * Base refresh delay; scheduleRefresh multiplies it by delayFactor, so a factor of 2 waits
	 * 120000 ms and a factor of 0 fires at once.
	 */
	private static int refreshDelayMs = 60000;
	private AdView adView = null;
	private int adState = BannerState.STATE_EMPTY;
	private int adUnitIdRes = R.string.KEY_ADMOD_BANNER_UNIT_ID_BROWSER;
	private AdSize adSize = AdSize.BANNER;

	private View parentView;
	private int layoutId, hostId, closeButtonId;

	private int delayFactor;
	private View.OnClickListener closeListener;
	private boolean cooldown = false;
	private boolean paused = false;
	/**
	 * Set by showAd(true) and cleared by hideAd(true); showAd(false) and onAdLoaded reveal the ad
	 * only while it is true.
	 */
	private boolean wantsToShow = false;
	private Timer refreshTimer = null;

	public final void attachTo(View root) {
		// re-attach
		if (parentView != null && parentView != root) {
			// Detaching from the previous root hides its layout and destroys the current AdView
			// before the new root is stored.
			detachFrom(parentView);
		}

		parentView = root;
		layoutId = R.id.layout_advertisement;
		hostId = R.id.adViewHostId;
		closeButtonId = R.id.btn_close_ad;

		// Resetting to STATE_EMPTY makes the next showAd request a fresh ad rather than reveal one
		// from the previous root.
		adState = BannerState.STATE_EMPTY;
		adUnitIdRes = R.string.KEY_ADMOD_BANNER_UNIT_ID_PLAYER;
		adSize = AdSize.BANNER;
	}

	public final void addAdView(View.OnClickListener closeAdClickListener, int delayFactor) {
		if (parentView == null) {
			throw new IllegalStateException("Parent view was gone");
		}
		// Throws when attachTo was never called or detachFrom has cleared the root.
		ViewGroup host = (ViewGroup) parentView.findViewById(hostId);
		if (host == null) {
			throw new IllegalStateException("Host vew was gone");
		}

		adView = new AdView(parentView.getContext());
		adView.setAdListener(adListener);
		adView.setAdSize(adSize);

		adView.setAdUnitId(adView.getResources().getString(adUnitIdRes));
		host.addView(adView);

		this.delayFactor = delayFactor;
		this.closeListener = closeAdClickListener;
		View closeButton = parentView.findViewById(closeButtonId);
		if (closeButton != null) {
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// hideAd(false) leaves wantsToShow set, so the refresh after the cooldown can
					// show the ad again.
					hideAd(false);
					scheduleRefresh();
					if (closeListener != null) {
						closeListener.onClick(v);
					}
				}
			});
		}
	}

	private View getLayoutView() {
		if (parentView == null) return null;
		return parentView.findViewById(layoutId);
	}

	public final void hideAd(boolean hideForever) {
		if (hideForever) wantsToShow = false;

		// The timer calls showAd from its own thread, so each visibility change is posted to the
		// UI thread.
		App.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                Log.i(LOG_TAG, "iaplog admob hide");
				View view = getLayoutView();
				if (view == null) return;
				view.setVisibility(View.GONE);
			}
		});
	}

	public final void showAd(boolean showForever) {
		if (showForever) wantsToShow = true;

		App.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                Log.i(LOG_TAG, "iaplog admob show");
				if (!canShowAd()) return;
				if (!wantsToShow) return;
				if (paused) return;

				// A pending cooldown timer is cancelled because showing is being attempted now.
				cancelRefreshTimer();
				if (adView != null) {
					if (adState == BannerState.STATE_LOADED) {
						View view = getLayoutView();
						if (view == null) return;
						view.setVisibility(View.VISIBLE);
					} else if (adState == BannerState.STATE_EMPTY) {
						Log.v(LOG_TAG, "loadAd..");
						adView.loadAd(createAdRequest());
					}
				}
			}
		});
	}

	public final boolean canShowAd() {
        AppPreferences ap = AppPreferences.getInstance(App.getAppContext());
        Log.i(LOG_TAG, "iaplog canShowUp() CONFIG_ENABLE_ADMOB: " + App.getBoolean(R.bool.CONFIG_ENABLE_ADMOB) + " isAdMobIsShown: " + ap.isAdMobIsShown());
		// Returns false when ads are disabled by config or preferences, when activation is enabled
		// and the product is activated, during the cooldown, or before addAdView.
		if (!App.getBoolean(R.bool.CONFIG_ENABLE_ADMOB) || !ap.isAdMobIsShown()) return false;
        if (ProductActivation.isActivationEnabled()) {
            if (ProductActivation.isProductActivated()) return false;
        }
		if (cooldown) return false;
		return (adView != null);
	}

	private AdListener adListener = new AdListener() {
		/**
		 * Hides the ad layout if the ad failed to load.
		 */
		@Override
		public final void onAdFailedToLoad(int errorCode) {
			Log.v(LOG_TAG, "onAdFailedToLoad: " + String.valueOf(errorCode));
			View view = getLayoutView();
			if (view == null) return;

			// A failed load resets the state to empty, so the next showAd retries the load.
			adState = BannerState.STATE_EMPTY;
			view.setVisibility(View.GONE);
		}

		@Override
		public final void onAdLoaded() {
			Log.v(LOG_TAG, "onAdLoaded");
			View view = getLayoutView();
			if (view == null) return;

			adState = BannerState.STATE_LOADED;
			if (!wantsToShow) return;
			if (paused) return;

			view.setVisibility(View.VISIBLE);
		}
	};

	private synchronized void cancelRefreshTimer() {
		if (refreshTimer == null) return;
		refreshTimer.cancel();
		refreshTimer = null;
	}

	public final synchronized void scheduleRefresh() {
		// Cancelling first keeps at most one timer pending, and the cooldown blocks canShowAd
		// until the timer fires.
		cancelRefreshTimer();
		cooldown = true;
		refreshTimer = new Timer();
		refreshTimer.schedule(new TimerTask() {
			@Override
			public final void run() {
				if (!cooldown) return;
				cooldown = false;
				// showAd(false) keeps wantsToShow unchanged, so the ad reappears only if it was
				// wanted before it was closed.
				showAd(false);
			}
		}, delayFactor * refreshDelayMs);
	}

	public final void pause() {
		paused = true;
		if (adView != null) adView.pause();
	}

	public final void resume() {
		paused = false;
		if (adView != null) adView.resume();
	}

	public final void detachFrom(View root) {
		// A detach for a root other than the current one is ignored.
		if (parentView != null && parentView != root) {
			return;
		}

		View view = getLayoutView();
		// If the layout is missing, the AdView is not destroyed and parentView stays set.
		if (view == null) return;
		view.setVisibility(View.GONE);

		if (adView != null) {
			adView.setAdListener(null);
			adView.destroy();
		}

		parentView = null;
	}

	static final class BannerState {
		public static final int STATE_EMPTY   = 1;
		public static final int STATE_LOADING = 2;
		public static final int STATE_LOADED  = 3;
	}

	/**
	 * Debuggable builds register a fixed test device and one derived from the device id through
	 * FileNames, with a fallback name when that result is empty.
	 */
	public static AdRequest createAdRequest() {
		AdRequest.Builder builder = new AdRequest.Builder();

		if (App.isDebuggable()) {
			/** Testing device */
			builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");

			String deviceId = FileNames.getDeviceId(App.getAppContext());
			String testing = FileNames.toFileName(new String[] { deviceId });
			if (TextUtils.isEmpty(testing)) testing = "TEST_DEVICE_ID";

			builder.addTestDevice(testing);
		}

		return builder.build();
	}
}
