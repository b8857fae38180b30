/*
 * Runs the Home page: three media tiles with crossfading thumbnails, an About button, an optional
 * shopping-cart button, and one native-ad slot that shows a Facebook or Google native ad, a
 * cross-promotion card, or a MoovieLive tile. activate() must run before setIcon() and the show
 * paths, because it reads the ad and promotion settings from AppPreferences, creates the thumbnail
 * crossfaders and wires the buttons. Ads arrive through the two manager callbacks, which store the
 * ad in a field, draw it on the UI thread and arm a one-shot Timer whose AdRefreshTask calls
 * loadAds() again. onPause() and openPage() stop that cycle and onResume() restarts it. release()
 * undoes what the constructor and activate() set up.
 */
package com.torletro.layout;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.content.ExtendMediaManager;
import com.torletro.huf4android.App;
import com.torletro.huf4android.DisplayUtils;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.MainPage;
import com.torletro.moovielive.MoovieliveActivity;
import com.torletro.network.NetworkManager;
import com.torletro.network.observer.NetworkObserver;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.util.FacebookNativeAdManager;
import com.torletro.util.FlurryAnalytics;
import com.torletro.util.GoogleNativeAdManager;
import com.torletro.util.IapDialogHelper;
import com.torletro.util.NoticeDialogs;
import com.torletro.util.permission.PermissionCallback;
import com.torletro.util.permission.PermissionHelper;
import com.torletro.util.permission.PermissionType;
import com.torletro.widget.BottomBar;
import com.torletro.wonton.AppPreferences;
import com.torletro.wonton.NewContentTracker;
import com.torletro.wonton.VideoPositionPreferences;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as a badge listener in the constructor and removes itself in release(), so a
 * controller that is never released stays registered.
 */
public class HomeController extends BasePageController implements NetworkManager.BadgeListener {
	private static final String logTag = "i";
	/**
	 * Created once, on the first activate(), and kept until release() recycles them; setIcon()
	 * dereferences these without a null check, so it must not run before activate().
	 */
	private BitmapCrossfader photoThumb = null;
	private BitmapCrossfader videoThumb = null;
	private BitmapCrossfader musicThumb = null;
	/**
	 * Last path passed to setIcon() for each tile; activate() shows it again, or the default
	 * drawable while it is still null.
	 */
	private String photoIcon = null;
	private String videoIcon = null;
	private String musicIcon = null;
	/**
	 * Each is set by its own load callback and read by the matching show method on the UI thread;
	 * activate() redraws the first non-null one, in the order Facebook, Google content, Google
	 * install.
	 */
	private NativeAd fbNativeAd = null;
	private NativeContentAd googleContentAd = null;
	private NativeAppInstallAd googleInstallAd = null;
	/**
	 * Delay before the next ad request, set in activate(): 18000 under the new ad rule, otherwise
	 * the stored period in seconds times 1000 (a period of 30 gives 30000). The same delay serves
	 * every ad network.
	 */
	public int FB_AD_REFRESH_TIME_MILLISEC = 0;
	/**
	 * One-shot refresh timer; every callback cancels the old one before scheduling a new one, so
	 * at most one refresh is pending from these callbacks.
	 */
	private Timer adTimer;
	/**
	 * Chosen in activate() only when a new promotion iteration is due; otherwise it keeps its
	 * earlier value, which starts as UNKNOWN.
	 */
	private CrossPromoteType crossPromoteType = CrossPromoteType.UNKNOWN;
	private boolean crossPromoteShown;
    /**
     * Present only in the free version with DTS off; activate() disposes and replaces it, and
     * release() disposes and clears it.
     */
    IapDialogHelper iapHost = null;
	/**
	 * Kept across Facebook redraws and replaced when the AdChoice container does not already hold
	 * it.
	 */
	private AdChoicesView facebookAdView;
	/**
	 * Facebook skip flag from preferences; when set, a Facebook failure marks fbAdFailed so later
	 * loads go straight to Google.
	 */
	private boolean skipFbAd = false;
	/**
	 * True sends loadAds() to Google whatever the stored ad type; the Google failure callback
	 * clears it, so the next cycle tries Facebook again.
	 */
	private boolean fbAdFailed = false;
	private boolean isNewAdRule = false;
	/**
	 * When set, onAdReady() forces a fresh load; adImageFull picks the full-image layouts for all
	 * three ad kinds.
	 */
	private boolean requestAdAfterPress = false;
	private boolean adImageFull = false;

	/**
	 * UNKNOWN means nothing is promoted; CrossPromoteRunnable maps PHD and PDR to the package each
	 * one links to.
	 */
	enum CrossPromoteType {
		UNKNOWN,
		PHD,
		PDR
	};
	
	public HomeController(HufHost hufHost) {
		super(hufHost,LayoutPage.Home);
		
		// Skipped when there is no manager; release() removes the listener the same way.
		NetworkManager networkManager = App.getFaceDetector();
		if (networkManager != null) {
			networkManager.addBadgeListener(this);
		}
	}

	/**
	 * Clears both managers' callbacks before cancelling the timer, so later results no longer
	 * reach this page. Nothing happens when no timer was ever created, so callbacks set by
	 * loadAds() then stay in place.
	 */
	private void stopAdTimer(){
		if (adTimer != null) {
			FacebookNativeAdManager.getInstance().callback = null;
			GoogleNativeAdManager.getInstance().callback = null;
			adTimer.cancel();
			Log.i(logTag, "AD Timer stop");
		}
	}
	
	/**
	 * Counts one showing of the promotion slot and moves to the next promotion iteration when the
	 * count reaches a cycle boundary. activate() starts a new decision only while the stored
	 * iteration is ahead of the shown iteration.
	 */
	private static void updateCrossPromoteCounts() {
		AppPreferences appPref = AppPreferences.getInstance(App.getAppContext());
		// The flag is cleared before counting, so only one showing is counted until that flag is
		// set to true again.
		boolean canAddPromoCount = appPref.getCanAddCrossPromoteCount();
		if (canAddPromoCount) {
			appPref.setCanAddCrossPromoteCount(false);

			int showCrossPromoteTimes = appPref.getShowCrossPromoteTimes();
			int promotePHDTimes = appPref.getTimesPromotePHD();
			int promotePDRTimes = appPref.getTimesPromotePDR();
			boolean isPHDInstall = appPref.getIsPHDAppInstall();
			boolean isPDRInstall = appPref.getIsPDRAppInstall();			
			// A boundary is a count that divides evenly by the cycle length: the PDR count when
			// only PHD is installed, the PHD count when only PDR is installed, their sum when
			// neither is installed. Example: neither installed, PHD 2 and PDR 3 give a cycle of 5,
			// so counts 0, 5 and 10 advance the iteration. No clause matches when both apps are
			// installed.
			boolean canAddIteration =
					(isPHDInstall && !isPDRInstall && promotePDRTimes > 0 && showCrossPromoteTimes % promotePDRTimes == 0)
					|| (!isPHDInstall && isPDRInstall && (promotePHDTimes > 0 && showCrossPromoteTimes % promotePHDTimes == 0))
					|| (!isPHDInstall && !isPDRInstall && (showCrossPromoteTimes % (promotePHDTimes + promotePDRTimes) == 0));

			if (canAddIteration) {
				int showIteration = appPref.getShowCrossPromoteIteration() + 1;
				Log.d(logTag, "setShowCrossPromoteIteration : " + String.valueOf(showIteration));
				appPref.setShowCrossPromoteIteration(showIteration);
			}

			// The count is raised after the boundary test, so the very first call, at count 0,
			// already advances the iteration when its clause applies.
			int nextShowCrossPromoteTimes = showCrossPromoteTimes + 1;
			Log.d(logTag, "setShowCrossPromoteTimes : " + String.valueOf(nextShowCrossPromoteTimes));
			appPref.setShowCrossPromoteTimes(nextShowCrossPromoteTimes);
		}
	}
	
	/**
	 * A stored background ID of -1 means none was chosen, and the page falls back to home_bg.
	 */
	@Override
	public int getBGDrawable() {
		AppPreferences appPref = AppPreferences.getInstance(App.getAppContext());
		int id = -1;
		if(appPref != null) {
			id = appPref.getBackgroundID();
		}		
		if(id == -1)
			return R.drawable.home_bg;
		else
			return id;
	}
	
	/**
	 * The ad timer is stopped before the base pause, so no refresh fires while the page is in the
	 * background.
	 */
	@Override
	public void onPause() {
		stopAdTimer();

		super.onPause();
	}
	
	/**
	 * Restarts the ad cycle; loadAds() itself does nothing until GDPR is accepted and Home is the
	 * current page.
	 */
	@Override
	public void onResume() {
		loadAds(false);

		super.onResume();
	}
	
	@Override
	public void preConfigChanged() {
		Log.v(logTag, "preConfigChanged");
	}
	
	@Override
	public void activate() {
		HufHost hufHost = mHufHost;
		AppPreferences appPref = AppPreferences.getInstance(hufHost.getApplicationContext());
		int promoIteration = appPref.getTimesPromoteIteration();
		int showIteration = appPref.getShowCrossPromoteIteration();
		
		// A new promotion type is chosen only when the preferences hold an iteration that has not
		// been shown yet.
		if (promoIteration > showIteration) {
			AppPreferences appPrf = AppPreferences.getInstance(App.getAppContext());
			int promotePHDTimes = appPrf.getTimesPromotePHD();
			int promotePDRTimes = appPrf.getTimesPromotePDR();
			int showCrossPromoteTimes = appPrf.getShowCrossPromoteTimes();
			
			// Install state is looked up again each time and stored, because
			// updateCrossPromoteCounts() reads it back from the preferences.
			boolean isPHDInstall = DisplayUtils.checkAppInstalled("com.torletro.photodirector") || DisplayUtils.checkAppInstalled("com.torletro.photodirector.bundle")? true : false;
			appPrf.setIsPHDAppInstall(isPHDInstall);
			boolean isPDRInstall = DisplayUtils.checkAppInstalled("com.torletro.powerdirector.DRA140225_01") || DisplayUtils.checkAppInstalled("com.torletro.powerdirector.DRA140414_02")? true : false;
			appPrf.setIsPDRAppInstall(isPDRInstall);
			
			// If only one app is installed, the other is promoted, but only when its count is
			// above 0. When both are installed, no branch matches and the type keeps its previous
			// value.
			if (isPHDInstall && !isPDRInstall && promotePDRTimes > 0) {
				crossPromoteType = CrossPromoteType.PDR;
			} else if (!isPHDInstall && isPDRInstall && promotePHDTimes > 0) {
				crossPromoteType = CrossPromoteType.PHD;
			} else if (!isPHDInstall && !isPDRInstall) {
				// When neither app is installed, a count of 0 rules that app out, and both at 0
				// turns the promotion off.
				if (promotePHDTimes == 0 && promotePDRTimes == 0) {
					crossPromoteType = CrossPromoteType.UNKNOWN;
				} else if (promotePHDTimes == 0) {
					crossPromoteType = CrossPromoteType.PDR;
				} else if (promotePDRTimes == 0) {
					crossPromoteType = CrossPromoteType.PHD;
				} else {
					// Splits each cycle by the remainder. Example: PHD 2 and PDR 3 give a cycle of
					// 5; remainders 1 and 2 pick PHD, and remainders 3, 4 and 0 pick PDR, so each
					// cycle of five showings gives two PHD and then three PDR.
					if (showCrossPromoteTimes % (promotePHDTimes + promotePDRTimes) <= promotePHDTimes &&
						showCrossPromoteTimes % (promotePHDTimes + promotePDRTimes) != 0) {
						crossPromoteType = CrossPromoteType.PHD;
					} else {
						crossPromoteType = CrossPromoteType.PDR;
					}
				}
			}
		}
		
		// This derived flag is the only one the ad code reads, and it stays true while an earlier
		// type is kept.
		crossPromoteShown = crossPromoteType != CrossPromoteType.UNKNOWN;
		Log.d(logTag, "ShowCrossPromote : " + crossPromoteShown + " CrossPromoteType : " + crossPromoteType);
		
		isNewAdRule = appPref.getIsNewAdRule();
		Log.d(logTag, "isNewAdRule : " + isNewAdRule);

		// This period has to be known before loadAds() at the end of activate(), because the load
		// callbacks schedule the next refresh with it.
		if(isNewAdRule)
			FB_AD_REFRESH_TIME_MILLISEC = 18000;
		else 
			FB_AD_REFRESH_TIME_MILLISEC = appPref.getNativeAdPeriod() * 1000;
		Log.d(logTag, "FB_AD_REFRESH_TIME_MILLISEC : " + FB_AD_REFRESH_TIME_MILLISEC);
		
		skipFbAd = appPref.getIsSkipFbAd();
		Log.d(logTag, "NeedSkipFBAd : " + skipFbAd);
		
		requestAdAfterPress = appPref.getIsRequestAdAfterPress();
		Log.d(logTag, "isRequestAdAfterPress : " + requestAdAfterPress);
		
		adImageFull = appPref.getIsAdImageFull();
		Log.d(logTag, "isAdImageFull : " + adImageFull);

		// IAP
		if (App.getBoolean(R.integer.CONFIG_IS_FREE_VER) && !VideoPositionPreferences.getInstance(mHufHost).isDTSEnable()) {
			// The old helper is disposed first, so repeated activations do not leave more than one
			// IAP helper alive.
			if(iapHost != null) {
				iapHost.dispose();
	        }
			
			iapHost = new IapDialogHelper(hufHost);

		}		
		
		// Each tile is built from its container, button and two image view IDs, plus a border and
		// a clip rectangle read from resources.
		if (photoThumb == null) { 
			photoThumb = new BitmapCrossfader(hufHost, this, R.id.layoutPhoto, R.id.buttonPhoto, R.id.ImageViewPhoto1, R.id.ImageViewPhoto2);
			photoThumb.borderResId = R.drawable.home_img_border_photo;
			photoThumb.setClipRect(hufHost.getResources().getIntArray(R.array.home_thumbnail_rect_photo));
		}
		if (photoIcon == null) {
			photoThumb.showResource(R.drawable.home_img_default_photo);
		}
		else {
			photoThumb.showThumbnail(photoIcon);
		}

		if (musicThumb == null) {
			musicThumb = new BitmapCrossfader(hufHost, this, R.id.layoutMusic, R.id.buttonMusic, R.id.ImageViewMusic1, R.id.ImageViewMusic2);
			musicThumb.borderResId = R.drawable.home_img_border_music;
			musicThumb.setClipRect(hufHost.getResources().getIntArray(R.array.home_thumbnail_rect_music));
		}
		if (musicIcon == null) {
			musicThumb.showResource(R.drawable.home_img_default_music);
		}
		else {
			musicThumb.showThumbnail(musicIcon);
		}

		if (videoThumb == null) {
			videoThumb = new BitmapCrossfader(hufHost, this, R.id.layoutVideo, R.id.buttonVideo, R.id.ImageViewVideo1, R.id.ImageViewVideo2);
			videoThumb.borderResId = R.drawable.home_img_border_video;
			videoThumb.setClipRect(hufHost.getResources().getIntArray(R.array.home_thumbnail_rect_video));
		}
		if (videoIcon == null) {
			videoThumb.showResource(R.drawable.home_img_default_video);
		}
		else {
			videoThumb.showThumbnail(videoIcon);
		}
		
		// An ad stored by an earlier load is redrawn at once, without waiting for the next
		// request.
		boolean hasLoadedAd = fbNativeAd != null || googleContentAd != null || googleInstallAd != null;
		
		// The slot is used only when AdMob is enabled in config and preferences and there is
		// something to show. A stored ad always wins over the cross-promotion, which runs only
		// when no ad is stored, with Facebook, Google content and Google install tried in that
		// order.
		if (App.getBoolean(R.bool.CONFIG_ENABLE_ADMOB) && appPref.isAdMobIsShown() && (crossPromoteShown || hasLoadedAd)) {
			if (crossPromoteShown && !hasLoadedAd){
				// Cross promote
				CrossPromoteType cpType = crossPromoteType;
				if (mHufHost != null) {
					mHufHost.runOnUiThread(new CrossPromoteRunnable(this, cpType));
				}
			}
			else if(hasLoadedAd){
				// New Ad
				if(fbNativeAd != null){
					showFbNativeAd();
				}
				else if(googleContentAd != null){
					showGoogleContentAd();
				}
				else if(googleInstallAd != null){
					showGoogleInstallAd();
				}
			}
		}
		else{
			// With nothing to show, the ad slot is hidden and the MoovieLive tile takes its place;
			// its small button stays invisible because the tile itself is clickable.
			View nativeAdsLayout = getRootView().findViewById(R.id.layoutNativeAds);
			nativeAdsLayout.setVisibility(View.GONE);
			View moovieliveLayout = getRootView().findViewById(R.id.layoutMoovieLive);
			moovieliveLayout.setVisibility(View.VISIBLE);
			View moovieliveBtn = getRootView().findViewById(R.id.buttonMoovielive);
			moovieliveBtn.setVisibility(View.INVISIBLE);
		}
		
		Log.v(logTag, "initButton");
		// The listeners are set on every activation, replacing those of earlier activations.
		getRootView().setOnTouchListener(new TouchListener(this));
		getRootView().findViewById(R.id.imageMusic).setOnClickListener(musicClickListener);
		getRootView().findViewById(R.id.imagePhoto).setOnClickListener(photoClickListener);
		getRootView().findViewById(R.id.imageVideo).setOnClickListener(videoClickListener);
		getRootView().findViewById(R.id.imageButtonAbout).setOnClickListener(aboutClickListener);

		// The cart button exists only in the free version, and is hidden when DTS is enabled
		// because no IAP helper is created then.
		if (App.getBoolean(R.integer.CONFIG_IS_FREE_VER)) {
			View buttonView = getRootView().findViewById(R.id.imageButtonShoppingCart);

			if (buttonView != null) {
				if(!VideoPositionPreferences.getInstance(mHufHost).isDTSEnable()){
					buttonView.setVisibility(View.VISIBLE);
					buttonView.setOnClickListener(new ShoppingCartClickListener(this));
				}
				else {
					buttonView.setVisibility(View.GONE);
				}
			}
		}
		
		// The small button shown beside an ad and the full tile both open the same page.
		getRootView().findViewById(R.id.buttonMoovielive).setOnClickListener(new MoovieLiveClickListener(this));
		getRootView().findViewById(R.id.layoutMoovieLive).setOnClickListener(new MoovieLiveClickListener(this));

		// The About badge is refreshed here because badge callbacks may have arrived while the
		// page was inactive.
		updateNewBadge();

		// Same path as onResume(), so an activation during resume asks for ads twice; forceLoad
		// false lets the manager decide whether a new request is needed.
		loadAds(false);
	}
	
	/**
	 * Posts the drawing to the UI thread, and the null check runs inside the Runnable because
	 * onAdFailed() can clear the field after the post.
	 */
	private void showFbNativeAd(){
		if (mHufHost != null) {
			mHufHost.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(fbNativeAd == null)
						return;

					LayoutInflater inflater = (LayoutInflater)getRootView().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	        LinearLayout nativeAdView = null;
	    	        // Uses the full-image or compact layout; the Facebook case reads the same view
	    	        // IDs from both.
	    	        if(adImageFull){
    	        		nativeAdView = (LinearLayout) inflater.inflate(R.layout.view_fb_native_ad_home_full, null);
	    	        }
	    	        else{
	    	        	nativeAdView = (LinearLayout) inflater.inflate(R.layout.view_fb_native_ad_home, null);
	    	        } 
					ImageView nativeAdImage = (ImageView) nativeAdView.findViewById(R.id.ImageViewNativeAds);
					TextView nativeAdTitle = (TextView) nativeAdView.findViewById(R.id.TextViewNativeAds); 
					TextView nativeAdCallToAction = (TextView) nativeAdView.findViewById(R.id.native_ad_call_to_action);
					View adChoiceLayout = nativeAdView.findViewById(R.id.AdChoice);
					FrameLayout layout = (FrameLayout) getRootView().findViewById(R.id.buttonNativeAds);

					nativeAdCallToAction.setText(fbNativeAd.getAdCallToAction());
					nativeAdCallToAction.setVisibility(View.VISIBLE);
					nativeAdTitle.setText(fbNativeAd.getAdTitle());
					NativeAd.downloadAndDisplayImage(fbNativeAd.getAdIcon(), nativeAdImage);
					// The AdChoice container is freshly inflated on each call, so the kept
					// AdChoices view is placed when this container does not already hold it; it is
					// pinned to the top-right corner.
					if(facebookAdView == null ||  ((RelativeLayout)adChoiceLayout).indexOfChild(facebookAdView) == -1){
						facebookAdView = new AdChoicesView(getRootView().getContext(), fbNativeAd);

						RelativeLayout.LayoutParams  params = (RelativeLayout.LayoutParams) facebookAdView.getLayoutParams();
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						facebookAdView.setLayoutParams(params);

						((RelativeLayout)adChoiceLayout).addView(facebookAdView);
					}

					// The old ad view is removed before the new one is added, so the slot holds
					// one ad view at a time.
					nativeAdView.setVisibility(View.VISIBLE);
					layout.removeAllViews();
					layout.addView(nativeAdView);
					
					// The ad slot is shown and the MoovieLive tile hidden, and its compact button
					// appears instead.
					View nativeAdsLayout = getRootView().findViewById(R.id.layoutNativeAds);
					nativeAdsLayout.setVisibility(View.VISIBLE);
					View moovieliveLayout = getRootView().findViewById(R.id.layoutMoovieLive);
					moovieliveLayout.setVisibility(View.GONE);
					View moovieliveBtn = getRootView().findViewById(R.id.buttonMoovielive);
					moovieliveBtn.setVisibility(View.VISIBLE);
					
					// Registered after the view is attached, so a tap anywhere in the slot
					// container counts as an ad interaction.
					fbNativeAd.registerViewForInteraction(layout);

					// Done once the ad is displayed, so the manager treats this placement's ad as
					// used.
					FacebookNativeAdManager.getInstance().markAdExpired(fbNativeAd.getPlacementId());
				}
				
			});
		}
	}
	
	/**
	 * Same flow as the Facebook path, except the Google view is bound to the headline, image and
	 * call-to-action views before setNativeAd().
	 */
	private void showGoogleContentAd(){
		if (mHufHost != null) {
			mHufHost.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(googleContentAd == null)
						return;

					LayoutInflater inflater = (LayoutInflater)getRootView().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					FrameLayout layout = (FrameLayout) getRootView().findViewById(R.id.buttonNativeAds);
					NativeContentAdView googleAdView = null;
					if(adImageFull){
						googleAdView = (NativeContentAdView) inflater.inflate(R.layout.view_google_native_content_ad_home_full, null);
					}
					else{
						googleAdView = (NativeContentAdView) inflater.inflate(R.layout.view_google_native_content_ad_home, null);
					}

					// Set the proper view references and bind the proper asset through the
					// view as it is mapped.
					googleAdView.setHeadlineView(googleAdView.findViewById(R.id.TextViewNativeAds));
					googleAdView.setImageView(googleAdView.findViewById(R.id.ImageViewNativeAds));
					googleAdView.setCallToActionView(googleAdView.findViewById(R.id.native_ad_call_to_action));

					((TextView) googleAdView.getHeadlineView()).setText(googleContentAd.getHeadline());
					((TextView) googleAdView.getCallToActionView()).setText(googleContentAd.getCallToAction());
					googleAdView.getCallToActionView().setVisibility(View.VISIBLE);

					// Only the first image is used; with no images, the image view keeps whatever
					// the inflated layout shows.
					if (googleContentAd.getImages().size() > 0) {
						((ImageView) googleAdView.getImageView()).setImageDrawable(googleContentAd.getImages().get(0).getDrawable());
					}

					// Assign native ad object to the native view.
					googleAdView.setNativeAd(googleContentAd);
					googleAdView.setVisibility(View.VISIBLE);
					// Replaces the slot content the same way as the Facebook path, with the same
					// visibility switch after it.
					layout.removeAllViews();
					layout.addView(googleAdView);

					View nativeAdsLayout = getRootView().findViewById(R.id.layoutNativeAds);
					nativeAdsLayout.setVisibility(View.VISIBLE);
					View moovieliveLayout = getRootView().findViewById(R.id.layoutMoovieLive);
					moovieliveLayout.setVisibility(View.GONE);
					View moovieliveBtn = getRootView().findViewById(R.id.buttonMoovielive);
					moovieliveBtn.setVisibility(View.VISIBLE);
				}

			});
		}
	}
	
	/**
	 * Same flow as the content ad, except the image view gets the app icon instead of a content
	 * image.
	 */
	private void showGoogleInstallAd(){
		if (mHufHost != null) {
			mHufHost.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(googleInstallAd == null)
						return;

					LayoutInflater inflater = (LayoutInflater)getRootView().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					FrameLayout layout = (FrameLayout) getRootView().findViewById(R.id.buttonNativeAds);
					NativeAppInstallAdView googleAdView = null;
					if(adImageFull){
						googleAdView = (NativeAppInstallAdView) inflater.inflate(R.layout.view_google_native_app_install_ad_home_full, null);
					}
					else{
						googleAdView = (NativeAppInstallAdView) inflater.inflate(R.layout.view_google_native_app_install_ad_home, null);
					}

					// Set the proper view references and bind the proper asset through the
					// view as it is mapped.
					googleAdView.setHeadlineView(googleAdView.findViewById(R.id.TextViewNativeAds));
					googleAdView.setImageView(googleAdView.findViewById(R.id.ImageViewNativeAds));
					googleAdView.setCallToActionView(googleAdView.findViewById(R.id.native_ad_call_to_action));

					((TextView) googleAdView.getHeadlineView()).setText(googleInstallAd.getHeadline());
					((TextView) googleAdView.getCallToActionView()).setText(googleInstallAd.getCallToAction());
					googleAdView.getCallToActionView().setVisibility(View.VISIBLE);

					((ImageView) googleAdView.getImageView()).setImageDrawable(googleInstallAd.getIcon().getDrawable());

					// Assign native ad object to the native view.
					googleAdView.setNativeAd(googleInstallAd);
					googleAdView.setVisibility(View.VISIBLE);
					layout.removeAllViews();
					layout.addView(googleAdView);

					View nativeAdsLayout = getRootView().findViewById(R.id.layoutNativeAds);
					nativeAdsLayout.setVisibility(View.VISIBLE);
					View moovieliveLayout = getRootView().findViewById(R.id.layoutMoovieLive);
					moovieliveLayout.setVisibility(View.GONE);
					View moovieliveBtn = getRootView().findViewById(R.id.buttonMoovielive);
					moovieliveBtn.setVisibility(View.VISIBLE);
				}

			});
		}
	}
	
	@Override
	public void postConfigChanged() {
		Log.v(logTag, "postConfigChanged");
	}
	
	/**
	 * The base release runs first; then the IAP helper, the thumbnails, the badge listener and the
	 * ads of both managers are released.
	 */
	@Override
	public void release() {
		super.release();
		
		if(iapHost!= null ){
            iapHost.dispose();
            iapHost = null;
        }
		
		// Null entries belong to tiles that were never created because activate() did not run.
		BitmapCrossfader[] thumbnails = new BitmapCrossfader[]{photoThumb, musicThumb, videoThumb};
		for (BitmapCrossfader thumb : thumbnails) {
			if (thumb != null) {
				thumb.recycle();
			}
		}
		
		NetworkManager networkManager = App.getFaceDetector();
		if (networkManager != null) {
			networkManager.removeBadgeListener(this);
		}
		// Releases the ads both managers hold, but the fields on this page still point at the last
		// ads.
		FacebookNativeAdManager.getInstance().releaseAds();
		GoogleNativeAdManager.getInstance().releaseAds();
	}
	
	/**
	 * The same pattern serves all three tiles: with storage permission the browser opens at once,
	 * otherwise it opens from onGranted() after the request.
	 */
	private View.OnClickListener musicClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (PermissionHelper.hasPermission(PermissionType.STORAGE, mHufHost))
			{
				// disable button ImageMusic
				getRootView().findViewById(R.id.imageMusic).setOnClickListener(null);
				// Type 2 selects music, 1 photos and 3 video for the shared media manager before
				// the page is pushed.
				selectBrowser(2);
				NewContentTracker.getInstance(mHufHost).requestBrowse();
				trackNavigation(LayoutPage.MusicBrowser.label);
				openPage(LayoutPage.MusicBrowser);
				// re-enable button ImageMusic
				getRootView().findViewById(R.id.imageMusic).setOnClickListener(musicClickListener);
			}
			else
			{
				// While a request is in progress, nothing opens and the tile is not disabled.
				PermissionHelper.requestPermission(PermissionType.STORAGE, new PermissionCallback() {
					@Override
					public void onGranted() {
						// disable button ImageMusic
						getRootView().findViewById(R.id.imageMusic).setOnClickListener(null);
						selectBrowser(2);
						NewContentTracker.getInstance(mHufHost).requestBrowse();
						trackNavigation(LayoutPage.MusicBrowser.label);
						openPage(LayoutPage.MusicBrowser);
						// re-enable button ImageMusic
						getRootView().findViewById(R.id.imageMusic).setOnClickListener(musicClickListener);
					}

					// A single denial is only logged; the settings dialog appears only when the
					// user has denied permanently.
					@Override
					public void onDenied(boolean alwaysDenied) {
						Log.v(logTag, "onDenied() MusicBrowser");
						if (alwaysDenied)
							mHufHost.showGoToSettingsDialog(PermissionType.STORAGE);
					}
				}, mHufHost);
			}
		}
	};
	
	/**
	 * Same steps as the music tile, with video type 3.
	 */
	private View.OnClickListener videoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (PermissionHelper.hasPermission(PermissionType.STORAGE, mHufHost))
			{
				// disable button ImageVideo
				getRootView().findViewById(R.id.imageVideo).setOnClickListener(null);
				selectBrowser(3);
				NewContentTracker.getInstance(mHufHost).requestBrowse();
				trackNavigation(LayoutPage.VideoBrowser.label);
				openPage(LayoutPage.VideoBrowser);
				// re-enable button ImageVideo
				getRootView().findViewById(R.id.imageVideo).setOnClickListener(videoClickListener);
			}
			else
			{
				PermissionHelper.requestPermission(PermissionType.STORAGE, new PermissionCallback() {
					@Override
					public void onGranted() {
						// disable button ImageVideo
						getRootView().findViewById(R.id.imageVideo).setOnClickListener(null);
						selectBrowser(3);
						NewContentTracker.getInstance(mHufHost).requestBrowse();
						trackNavigation(LayoutPage.VideoBrowser.label);
						openPage(LayoutPage.VideoBrowser);
						// re-enable button ImageVideo
						getRootView().findViewById(R.id.imageVideo).setOnClickListener(videoClickListener);
					}

					@Override
					public void onDenied(boolean alwaysDenied) {
						Log.v(logTag, "onDenied() VideoBrowser");
						if (alwaysDenied)
							mHufHost.showGoToSettingsDialog(PermissionType.STORAGE);
					}
				}, mHufHost);
			}
		}
	};
	
	/**
	 * Same steps as the music tile, with photo type 1, plus the face view toggle.
	 */
	private View.OnClickListener photoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (PermissionHelper.hasPermission(PermissionType.STORAGE, mHufHost))
			{
				// disable button ImagePhoto
				getRootView().findViewById(R.id.imagePhoto).setOnClickListener(null);
				selectBrowser(1);
				NewContentTracker.getInstance(mHufHost).requestBrowse();
				trackNavigation(LayoutPage.PhotoBrowser.label);
				openPage(LayoutPage.PhotoBrowser);
				// re-enable button ImagePhoto
				getRootView().findViewById(R.id.imagePhoto).setOnClickListener(photoClickListener);
				// The face view is toggled only when the host is the main page.
				if (mHufHost instanceof MainPage) {
					((MainPage)mHufHost).toggleFaceView();
				}
			}
			else
			{
				PermissionHelper.requestPermission(PermissionType.STORAGE, new PermissionCallback() {
					@Override
					public void onGranted() {
						// disable button ImagePhoto
						getRootView().findViewById(R.id.imagePhoto).setOnClickListener(null);
						selectBrowser(1);
						NewContentTracker.getInstance(mHufHost).requestBrowse();
						trackNavigation(LayoutPage.PhotoBrowser.label);
						openPage(LayoutPage.PhotoBrowser);
						// re-enable button ImagePhoto
						getRootView().findViewById(R.id.imagePhoto).setOnClickListener(photoClickListener);
						if (mHufHost instanceof MainPage) {
							((MainPage)mHufHost).toggleFaceView();
						}
					}

					@Override
					public void onDenied(boolean alwaysDenied) {
						Log.v(logTag, "onDenied() PhotoBrowser");
						if (alwaysDenied)
							mHufHost.showGoToSettingsDialog(PermissionType.STORAGE);
					}
				}, mHufHost);
			}
		}
	};
	
	/**
	 * No permission check here, because About reads no media.
	 */
	private View.OnClickListener aboutClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) { 
			// disable button ImageButtonAbout
			getRootView().findViewById(R.id.imageButtonAbout).setOnClickListener(null);
			openPage(LayoutPage.About);
			// re-enable button ImageButtonAbout
			getRootView().findViewById(R.id.imageButtonAbout).setOnClickListener(aboutClickListener);
		}
	};

	/**
	 * Every navigation away from Home passes through here, so the ad timer is always stopped
	 * before the page changes.
	 */
	private void openPage(LayoutPage page) {
		stopAdTimer();
		LayoutManager manager = getLayoutManager();
		if (manager != null) {
			// The flag is true only during this push, and only for pages other than About; it is
			// cleared again right after pushView().
			if(page != LayoutPage.About)
			{
				manager.mIsEnterFromMainPage = true;
			}
			// When a content browser is showing, the layout manager first pops back to Home, so
			// browsers are not stacked on top of each other.
			if (manager.getCurrentContentBrowserController() != null) {
				manager.popView("Home");
			}
			
			manager.pushView(page.label);
			manager.mIsEnterFromMainPage = false;
		}
	}

	/**
	 * The media type and host are set on every call, but a new scan starts only from IDLE;
	 * scanInternalAsync moves the state to SCANNING under the lock, so two callers cannot both
	 * start one.
	 */
	private void selectBrowser(int type) {
		ExtendMediaManager extendMediaManager = ExtendMediaManager.getInstance();
		extendMediaManager.currentMediaType = type;
		extendMediaManager.hufHost = mHufHost;
		// start a scan only when none is running
		synchronized (extendMediaManager.lock) {
			if (extendMediaManager.scanState != ExtendMediaManager.ScanState.STATE_IDLE) {
				return;
			}
		}
		extendMediaManager.scanInternalAsync(extendMediaManager.dbSynced);
	}

	/**
	 * forceLoad is passed straight to the manager; the timer passes false and onAdReady() passes
	 * true.
	 */
	private void loadAds(boolean forceLoad){
		AppPreferences appPref = AppPreferences.getInstance(App.getAppContext());
		// No ad request is made before GDPR consent is accepted.
		if(!appPref.isGDPRAccepted())
			return;

		// When there is no layout manager, Home is taken to be current; otherwise requests are
		// made only while Home is on top.
		boolean isCurrentViewHome = true;
		LayoutManager layoutManager = getLayoutManager();
		if (layoutManager != null) {
			isCurrentViewHome = layoutManager.getCurrentControllerName().equals("Home");
		}

		if(DisplayUtils.isNetworkAvailable(mHufHost) && isCurrentViewHome){
			String adType = appPref.getNativeAdsType();
			// The ad type is matched by the enum's string form. Example: stored type Facebook with
			// fbAdFailed true goes to the Google branch, and a type matching neither name with
			// fbAdFailed false requests nothing.
			if(adType.contentEquals(AppPreferences.AdNetwork.Facebook.toString()) && !fbAdFailed) {
				FacebookNativeAdManager.getInstance().callback = fbAdListener;
				String adId = appPref.getNativeAdId(AppPreferences.AdNetwork.Facebook, AppPreferences.AdPage.MainPage);
				FacebookNativeAdManager.getInstance().loadAd(mHufHost, adId, forceLoad);
			}
			else if (adType.contentEquals(AppPreferences.AdNetwork.Google.toString()) || fbAdFailed) {
				GoogleNativeAdManager.getInstance().callback = googleAdListener;
				String adId = appPref.getNativeAdId(AppPreferences.AdNetwork.Google, AppPreferences.AdPage.MainPage);
				GoogleNativeAdManager.getInstance().loadAd(mHufHost, adId, forceLoad);
			}
		}
		else if (!DisplayUtils.isNetworkAvailable(mHufHost) && crossPromoteShown){
			// Offline with a promotion active, the promotion counts as shown even though no
			// request is made.
			updateCrossPromoteCounts();
		}
	}
	
	/**
	 * Facebook result handler, active only while set as the manager's callback, from loadAds()
	 * until stopAdTimer().
	 */
	private FacebookNativeAdManager.FacebookAdCallback fbAdListener = new FacebookNativeAdManager.FacebookAdCallback(){
		@Override
		public void onAdLoaded(NativeAd ad){
			fbNativeAd = ad;

			showFbNativeAd();

			Log.i(logTag, "AD Timer start");
			
			// Every successful load restarts the refresh countdown, so ads rotate every
			// FB_AD_REFRESH_TIME_MILLISEC.
			if (adTimer != null) {
				adTimer.cancel();
			}
			adTimer = new Timer();
	    	adTimer.schedule(new AdRefreshTask(HomeController.this), FB_AD_REFRESH_TIME_MILLISEC);
		}

		// Starts a forced reload when the setting asks for a new ad after the current one is used.
		@Override
		public void onAdReady() {
			if (requestAdAfterPress) {
				loadAds(true);
			}
		}

		// A Facebook failure starts one Google request at once with the manager's two-argument
		// loadAd(), rather than waiting for the next refresh.
		@Override
		public void onAdFailed() {
			fbNativeAd = null;
			// Without the skip flag, the next cycle tries Facebook again.
			if(skipFbAd)
				fbAdFailed = true;

			AppPreferences appPref = AppPreferences.getInstance(App.getAppContext());
			GoogleNativeAdManager.getInstance().callback = googleAdListener;
			String adId = appPref.getNativeAdId(AppPreferences.AdNetwork.Google, AppPreferences.AdPage.MainPage);
			GoogleNativeAdManager.getInstance().loadAd(mHufHost, adId);
		}
	};

	/**
	 * Google result handler; both ad kinds store, draw and restart the timer the same way.
	 */
	private GoogleNativeAdManager.GoogleAdCallback googleAdListener = new GoogleNativeAdManager.GoogleAdCallback(){
		@Override
		public void onContentAdLoaded2(NativeContentAd ad){
			googleContentAd = ad;

			showGoogleContentAd();

			Log.i(logTag, "AD Timer start");

			if (adTimer != null) {
				adTimer.cancel();
			}
			adTimer = new Timer();
			adTimer.schedule(new AdRefreshTask(HomeController.this), FB_AD_REFRESH_TIME_MILLISEC);
		}

		@Override
		public void onAppInstallAdLoaded2(NativeAppInstallAd ad){
			googleInstallAd = ad;

			showGoogleInstallAd();

			Log.i(logTag, "AD Timer start");

			if (adTimer != null) {
				adTimer.cancel();
			}
			adTimer = new Timer();
			adTimer.schedule(new AdRefreshTask(HomeController.this), FB_AD_REFRESH_TIME_MILLISEC);
		}

		// A failure counts a promotion showing when one is active, and still arms the timer, so
		// requests keep being retried every period.
		@Override
		public void onAdFailed() {
			if (crossPromoteShown)
				updateCrossPromoteCounts();
			// Clearing the flag returns the next cycle to the stored ad network.
			fbAdFailed = false;

			Log.i(logTag, "AD Timer start");
			
			if (adTimer != null) {
				adTimer.cancel();
			}
			adTimer = new Timer();
	    	adTimer.schedule(new AdRefreshTask(HomeController.this), FB_AD_REFRESH_TIME_MILLISEC);
		}
	};

	
	/**
	 * Logs one analytics event per navigation, with the destination page label as its Target.
	 */
	private static void trackNavigation(String destination) {
		HashMap<String, String> event = new HashMap<String, String>();
		event.put("Target", destination);
		FlurryAnalytics.logEvent("[Home]NavigateTo", event);
	}
	
	/**
	 * Called from the page's JavaScript, and the type must match exactly and case-sensitively;
	 * other types are ignored. The path is crossfaded in and remembered, so activate() can redraw
	 * it.
	 */
	@JavascriptInterface
	public void setIcon(String type, String filepath) {
		Log.v(logTag, "setIcon: " + type + " " + filepath);
		
		if (type.compareTo("Video") == 0) {
			videoThumb.crossfadeThumbnail(filepath);
			videoIcon = filepath;
		}
		else if (type.compareTo("Music") == 0) {
			musicThumb.crossfadeThumbnail(filepath);
			musicIcon = filepath;
		}
		else if (type.compareTo("Photo") == 0) {
			photoThumb.crossfadeThumbnail(filepath);
			photoIcon = filepath;
		}
	}

	public void resetTabbarHightlight() {
        BottomBar.resetCurrentTabId();
    }

	/**
	 * Picks the badge or plain About drawable from the current MoreItem option; it does nothing
	 * before the root view exists.
	 */
	@Override
	public void updateNewBadge() {
		View rootView = getRootView();
		if(rootView == null)
			return;
		
		if (NoticeDialogs.isOptionEnabled(NetworkObserver.ItemType.MoreItem)) {
			ImageView imageButtonAbout = (ImageView)rootView.findViewById(R.id.imageButtonAbout);
			imageButtonAbout.setBackgroundResource(R.drawable.state_btn_about_new);
		} else {
			ImageView imageButtonAbout = (ImageView)rootView.findViewById(R.id.imageButtonAbout);
			imageButtonAbout.setBackgroundResource(R.drawable.state_btn_about);
		}
	}

	/**
	 * Badge callbacks may arrive off the UI thread, so the drawable change is posted to it. This
	 * path only turns the badge on, and updateNewBadge() can turn it off again.
	 */
	@Override
	public void onNewBadgeAdded() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				View rootView = getRootView();
				if(rootView == null)
					return;

				ImageButton button = (ImageButton)rootView.findViewById(R.id.imageButtonAbout);
				if (button != null) {
					Log.i(logTag, "HomeController onNewBadgeAdded");
					button.setBackgroundResource(R.drawable.state_btn_about_new);
				}
			}
		};

		mHufHost.runOnUiThread(runnable);
	}
	
	/**
	 * Null in the paid version, with DTS on, or after release().
	 */
	public IapDialogHelper getIAPHost() {
	    return iapHost;
	}

	/**
	 * Builds a language_country tag such as en_US, lowercases it and matches each listed code as a
	 * substring. Example: en_US shows the reminder, de_DE does not, and zh_TW does not contain
	 * zh_cn, so it shows.
	 */
	public void showVersionUpdateReminder() {
		String locale = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
		if (!locale.toLowerCase().contains("de") && !locale.toLowerCase().contains("es") && !locale.toLowerCase().contains("fr")
				&& !locale.toLowerCase().contains("it") && !locale.toLowerCase().contains("ja")
				&& !locale.toLowerCase().contains("ko") && !locale.toLowerCase().contains("pt")
				&& !locale.toLowerCase().contains("ru") && !locale.toLowerCase().contains("zh_cn")) {
			if (locale != null && locale.length() > 0) {
				if (mHufHost != null && mHufHost.getHufPalCore() != null) {
					// The version code is stored only after the dialog is requested, so a missing
					// host or core leaves the reminder due.
					mHufHost.getHufPalCore().showWelcomeNativeDialogJAVA(mHufHost.getString(R.string.Whats_New), locale, "false", "false", null, null, true, null, null, true);
					AppPreferences appPreferences = AppPreferences.getInstance(App.getAppContext());
					if (appPreferences != null) {
						appPreferences.setReminderVersionCode(App.getVersionCode());
					}
				}
			}
		}
	}

	/**
	 * Consumes touches on Home's empty area, so they do not fall through to the page beneath.
	 */
	static final class TouchListener implements View.OnTouchListener {
		final HomeController controller;

		TouchListener(HomeController controller) {
			this.controller = controller;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	}

	/**
	 * Offers the premium upgrade through the page's IAP helper (free version only).
	 */
	static final class ShoppingCartClickListener implements View.OnClickListener {
		final HomeController controller;

		ShoppingCartClickListener(HomeController controller) {
			this.controller = controller;
		}

		@Override
		public void onClick(View v) {
			// The tap does nothing when no IAP helper exists.
			if (controller.iapHost != null) {
				controller.iapHost.checkPurchaseStatus(true);
			}
		}
	}

	/**
	 * Opens the MoovieLive page, from its button beside an ad or from its own tile.
	 */
	static final class MoovieLiveClickListener implements View.OnClickListener {
		final HomeController controller;

		MoovieLiveClickListener(HomeController controller) {
			this.controller = controller;
		}

		@Override
		public void onClick(View v) {
			if (controller.mHufHost == null)
				return;
			trackNavigation("MoovieLive");
			// Starts the activity from the host, which serves as the Context.
			controller.mHufHost.startActivity(new Intent(controller.mHufHost, MoovieliveActivity.class));
		}
	}

	/**
	 * Shows the promotion of the other app in the native ad area, the way the show-ad paths do;
	 * a tap opens its store page. Runs on the UI thread.
	 */
	static final class CrossPromoteRunnable implements Runnable {
		final HomeController controller;
		final CrossPromoteType type;

		CrossPromoteRunnable(HomeController controller, CrossPromoteType type) {
			this.controller = controller;
			this.type = type;
		}

		@Override
		public void run() {
			final View rootView = controller.getRootView();
			if (rootView == null || controller.mHufHost == null || type == CrossPromoteType.UNKNOWN)
				return;
			// UNKNOWN has already returned above, so every other type that is not PHD maps to the
			// second package.
			final String packageName = type == CrossPromoteType.PHD ? "com.torletro.photodirector" : "com.torletro.powerdirector.DRA140225_01";
			FrameLayout layout = (FrameLayout) rootView.findViewById(R.id.buttonNativeAds);
			// Reuses the compact Facebook ad layout as a template, with a title from a string
			// resource and no image.
			View promoView = LayoutInflater.from(rootView.getContext()).inflate(R.layout.view_fb_native_ad_home, null);
			((TextView) promoView.findViewById(R.id.TextViewNativeAds)).setText(type == CrossPromoteType.PHD ? R.string.Photo : R.string.Video);
			promoView.findViewById(R.id.native_ad_call_to_action).setVisibility(View.VISIBLE);
			// The tap opens the store page through a market URI, and reads the host again at tap
			// time in case it has gone.
			promoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HufHost host = controller.mHufHost;
					if (host != null)
						host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
				}
			});
			// Uses the same slot swap and visibility switch as the ad show methods.
			layout.removeAllViews();
			layout.addView(promoView);

			rootView.findViewById(R.id.layoutNativeAds).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.layoutMoovieLive).setVisibility(View.GONE);
			rootView.findViewById(R.id.buttonMoovielive).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Timer task: asks for the next ad once the refresh period has passed, on the UI thread.
	 */
	static final class AdRefreshTask extends TimerTask {
		final HomeController controller;

		AdRefreshTask(HomeController controller) {
			this.controller = controller;
		}

		@Override
		public void run() {
			// Runs on the Timer's own thread, so the reload is posted to the UI thread and skipped
			// once there is no host.
			HufHost host = controller.mHufHost;
			if (host == null)
				return;
			host.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					controller.loadAds(false);
				}
			});
		}
	}
}
