/*
 * Base Page implementation shared by the layout-page controllers. It holds the host and page id,
 * reaches the LayoutManager through the host's "HUFLAYOUTMANAGER" interface, and gets the root
 * view by asking that manager to inflate the page id. Most lifecycle hooks are empty. Media keys
 * forward to JavaScript handlers on the host. onResume reloads the body and head backgrounds from
 * getBGDrawable/getHeadBGDrawable and adds a translucent mask on certain pages when a custom
 * background is stored. release() drops the host, after which getLayoutManager and getRootView
 * return null.
 */
package com.torletro.layout;

import android.graphics.Color;
import android.util.Log;
import android.view.View;

import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.wonton.AppPreferences;

import java.util.Locale;

public abstract class BasePageController implements Page {

	protected LayoutPage pageId;
	public HufHost mHufHost;

	public BasePageController(HufHost hufHost, LayoutPage pageId) {
		mHufHost = hufHost;
		this.pageId = pageId;
	}

	public final LayoutManager getLayoutManager() {
		// Returns null once release() has cleared the host.
		return mHufHost != null ? (LayoutManager)mHufHost.getJavaScriptInterface("HUFLAYOUTMANAGER") : null;
	}

	@Override
	public void onMediaKeyPrevious() {
		// Each media key maps to one MusicPlayerController handler in JavaScript, called with no
		// arguments.
		mHufHost.callJSFunction(mHufHost, "huf.MusicPlayerController.onPreviousButtonClick", null);
	}

	@Override
	public void onMediaKeyNext() {
		mHufHost.callJSFunction(mHufHost, "huf.MusicPlayerController.onNextButtonClick", null);
	}

	@Override
	public void onMediaKeyPlayPause() {
		mHufHost.callJSFunction(mHufHost, "huf.MusicPlayerController.onPlayPauseButtonClick", null);
	}

	@Override
	public void release() {
		mHufHost = null;
	}

	@Override
	public void activate() {

	}

	@Override
	public void deactivate() {

	}

	@Override
	public View getRootView() {
		LayoutManager mgr = getLayoutManager();
		// Asks the manager to inflate the page on each call, so callers get whatever view the
		// manager holds for this page id.
		return (mgr != null) ? mgr.inflateView(pageId) : null;
	}

	@Override
	public final void exitPage() {
		final LayoutManager layoutMgr = getLayoutManager();
		if (layoutMgr != null) {
			// Pops with a null label. Callers that must return to a named page pass its label
			// instead, as AboutController does with Home.
			layoutMgr.popView(null);
		}
	}

	@Override
	public void setDomVisibility(String id, boolean visible, boolean animated) {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {
		loadBackground(false);
	}

	protected static void applyBackground(View target, int drawableId) {
		if (target != null) {
			// setBackgroundResource skips a resid equal to the current one. Clearing to 0 first
			// forces the drawable to load again even when the id is unchanged.
			target.setBackgroundResource(0);
			target.setBackgroundResource(drawableId);
		}
	}

	@Override
	public int getHeadBGDrawable() {
		return 0;
	}

	@Override
	public void loadBackground(boolean jsEnabled) {
		View rootView = getRootView();
		if (mHufHost == null || rootView == null) {
			return;
		}

		View drawBody = rootView.findViewById(R.id.PageBodyBG);
		if (drawBody != null) {
			int drawRcId = getBGDrawable();
			// A drawable id of 0 means no background, so the view is hidden instead of painted.
			if (drawRcId == 0) {
				drawBody.setVisibility(View.GONE);

			} else {
				applyBackground(drawBody, drawRcId);
				drawBody.setVisibility(View.VISIBLE);
			}
		}

		View drawHead = rootView.findViewById(R.id.PageHeadBG);
		if (drawHead != null) {
			int drawRcId = getHeadBGDrawable();
            if (drawRcId == 0) {
            	drawHead.setVisibility(View.GONE);

            } else {
            	applyBackground(drawHead, drawRcId);
            	drawHead.setVisibility(View.VISIBLE);
            }
		}

		AppPreferences appPrefs = AppPreferences.getInstance(App.getAppContext());
		// The mask is used only when a custom background id is stored and the page is one of the
		// six listed pages. Alpha 0x7F is about half-opaque black, laid over the chosen wallpaper.
		if (appPrefs != null && appPrefs.getBackgroundID() != -1 && (pageId == LayoutPage.About || pageId == LayoutPage.BackgroundSetting ||pageId == LayoutPage.SidePanel || pageId == LayoutPage.DMSSetting||pageId == LayoutPage.CloudSetting || pageId == LayoutPage.VideoSetting)) {
			View drawBodyMask = rootView.findViewById(R.id.PageBodyBGMask);
			if (drawBodyMask != null) {
				drawBodyMask.setVisibility(View.VISIBLE);
				drawBodyMask.setBackgroundColor(Color.argb(0x7F, 0, 0, 0));
			}
		} else {
			View drawBodyMask = rootView.findViewById(R.id.PageBodyBGMask);
			if (drawBodyMask != null) {
				drawBodyMask.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void invokeViewBottomBarShowHide (boolean isShow){}

	@Override
	public void postConfigChanged () {}

	@Override
	public void preConfigChanged () {}

	public void updateNewBadge() {

	}

	@Override
	public String _fmt(String format, Object... args) {
		// Locale.US keeps number formatting the same on every device. For example, "%.1f" with 1.5
		// gives "1.5", never "1,5".
		return String.format(Locale.US, format, args);
	}

	@Override
	public String LTag() {
		// Uses the runtime subclass name, so an AboutController logs under "AboutController".
		return this.getClass().getSimpleName();
	}

	@Override
	public void logE(String log) {
		Log.e(LTag(), log);
	}

	@Override
	public void logE(String logFormat, Object... args) {
		logE(_fmt(logFormat, args));
	}
}
