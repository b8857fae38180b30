/*
 * Shows a web site inside an activity's WebView and lets the page open one pop-up window at a time
 * in a second WebView, placed in a FrameLayout container over the main page. The main view loads
 * one of two start addresses picked from preferences and build flags. ChromeClient creates the
 * pop-up when the page asks for a new window, and PageClient closes it on certain URLs or when a
 * store link is followed. The activity's back, home and lifecycle handlers share the webView,
 * popupWebView and popupContainer fields, pausing, resuming or discarding both views in step.
 */
package com.torletro.moovielive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.torletro.huf4android.App;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.wonton.AppPreferences;
import com.torletro.wonton.VideoPositionPreferences;

public class MoovieliveActivity extends Activity {
	private final static String LOG_TAG = "MoovieliveActivity";

	private WebView webView = null;
	
	private WebView popupWebView;	
	private FrameLayout popupContainer;
	
	private View homeButton;

	/**
	 * Serves both the main view and the pop-up; each navigation is loaded by the view that asked
	 * for it, and returning true stops the WebView from handling the URL itself.
	 */
	final class PageClient extends WebViewClient{
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	Log.v(LOG_TAG, "shouldOverrideUrlLoading: " + url );
			
	    	// Store links are opened in the store app.
	    	if (url != null && url.startsWith("market://")) {
	    		
				// Remove the pop-up window
				if (popupWebView != null){
					popupWebView.onPause();
					popupWebView.setVisibility(View.GONE);
					
					popupContainer.removeView(popupWebView);
					popupWebView = null;
				}
				
				// Pause the main page
		    	if (webView != null)
		    		webView.onPause();
				
		    	Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		    	startActivity(storeIntent);
	    	}
	        else{
		    	// The main page may still be paused from an earlier pop-up or store link, so it is
		    	// resumed before any ordinary navigation.
		    	if (webView != null)
		    		webView.onResume(); //To resume if it is paused somehow,        	
	            view.loadUrl(url);
	        }
	        
	        return true;
	    }

	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        Log.v(LOG_TAG, "onPageStarted: " + url);
	        
	        String host = Uri.parse(url).getHost();
	        // Close the pop-up window when the facebook pop-up finishes or returns to moovielive.com
	        if (url != null && host != null){
		        if ((url.startsWith("https://www.facebook.com/plugins/close_popup.php") ||
						(host.equals("www.moovielive.com") && !url.contains("facebook-connect")) ||
	        			url.startsWith("https://www.facebook.com/dialog/return/close")) &&
					popupWebView != null){
					popupWebView.onPause();
					popupWebView.setVisibility(View.GONE);
					popupContainer.removeView(popupWebView);
					
					popupWebView = null;
				}
			
	        }
	        
	        super.onPageStarted(view, url, favicon);
	    }	
	}
	
	final class ChromeClient extends WebChromeClient{

	    @Override
	    public boolean onCreateWindow(WebView view, boolean isDialog,
				    boolean isUserGesture, Message resultMsg) {
	        
			// The main page is paused while the pop-up covers it; popupContainer is assigned at
			// the end of onCreate and must be set before this runs.
			if (webView != null)
				webView.onPause();
			popupWebView = new WebView(MoovieliveActivity.this);
			popupWebView.setWebViewClient(new PageClient());
			popupWebView.getSettings().setJavaScriptEnabled(true);	
			
			popupWebView.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			popupContainer.addView(popupWebView);
		
			// The new view is handed back through the transport in resultMsg, and sending the
			// message lets the WebView load the requested window into it.
			WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
			transport.setWebView(popupWebView);
			resultMsg.sendToTarget();
			return true;
	      }
	  }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View view = inflater.inflate(R.layout.activity_moovielive, null);
        
    	// -1 means no background was stored, so the default drawable is used.
    	int backgroundId = -1;
        AppPreferences appPreferences = AppPreferences.getInstance(App.getAppContext());
        
        if (appPreferences != null)    	
        	backgroundId = appPreferences.getBackgroundID();
        
        if (backgroundId == -1)
        	view.setBackgroundResource(R.drawable.medialocation_bg);
		else
			view.setBackgroundResource(backgroundId);
    	
        setContentView(view);
        
        if (webView == null){
        	webView = (WebView) findViewById(R.id.moovielive);
            if (webView != null) {
	            WebSettings settings = webView.getSettings();
	            settings.setJavaScriptEnabled(true);
	            webView.setWebViewClient(new PageClient());
	            // Without multiple-window support the WebView does not call onCreateWindow, and
	            // pop-ups would not get their own view.
	            settings.setSupportMultipleWindows(true);
	            webView.setWebChromeClient(new ChromeClient());
		    // The premium address is used when the DTS flag is set or the build is not the free
		    // version; otherwise the free-version address is loaded.
		    if (VideoPositionPreferences.getInstance(this).isDTSEnable() || !App.getBoolean(R.integer.CONFIG_IS_FREE_VER)) {
			webView.loadUrl("https://www.moovielive.com/index.do?iap=premium");
		    } else {
			webView.loadUrl("https://www.moovielive.com/?utm_source=pmp");
		    }
            }
        }
        
    	homeButton = (View) findViewById(R.id.TopButtonHomePage);
    	// In MoovieliveActivity, TopButtonHomePage is binded to go back to home page
    	if (homeButton != null)
    		homeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					// Unlike back, home skips page history: it drops both views and finishes at
					// once.
					if (popupWebView != null){
						popupWebView.setVisibility(View.GONE);
						popupContainer.removeView(popupWebView);
						popupWebView = null;
					}
		
					if (webView != null){
						webView.onPause();
						webView = null;
					}
					finish();
				}
			});
	    
        popupContainer = (FrameLayout) findViewById(R.id.PopUpWindow);        
    }    
    
    @Override
    public void onBackPressed() {
    	// Back first closes an open pop-up and resumes the main page, then walks the main page's
    	// history, and finishes only when there is no history left.
    	if (popupWebView != null){
    		popupWebView.onPause();
    		popupWebView.setVisibility(View.GONE);
			popupContainer.removeView(popupWebView);
			popupWebView = null;

			if (webView != null)
	    		webView.onResume();
    	}
    	else{
        	if (webView != null && webView.canGoBack())
        		webView.goBack();
        	else{
				if (webView != null){
					webView.onPause();
					webView = null;
				}
				finish();
        	}    		
    	}
    }

    @Override
    public void onResume(){
    
    	// Both views are paused and resumed with the activity so their pages stop and restart with
    	// it.
    	if (webView != null)
    		webView.onResume();
	
    	if (popupWebView != null)
    		popupWebView.onResume();
	
	super.onResume();
    }
    @Override
    public void onPause(){
    	if (webView != null)
    		webView.onPause();
	
    	if (popupWebView != null)
    		popupWebView.onPause();
	
	super.onPause();
    }
}
