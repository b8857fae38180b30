package com.torletro.huf4android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.util.FileNames;
import com.torletro.wonton.VideoPositionPreferences;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PureWebView extends Activity {
    private static final String TAG = PureWebView.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int urlType = intent.getIntExtra("openwebpage", -1);
        if(urlType == -1) {
            finish();
        } else {
            WebView webView = new WebView(this);
            WebSettings webSettings = webView.getSettings();
            FileNames.configureWebSettings(webSettings);
            webView.addJavascriptInterface(new JsBridge(), "HUFPALMODULE");

            // Keys other than 103 and 105 resolve to an empty string, which is still loaded.
            String url = resolvePageUrl(urlType);
            webView.loadUrl(url);
            setContentView(webView);
        }
    }

    private String resolvePageUrl(int key) {
        String pageUrl = "";
        if(key == 103) { // user guide
            // CONFIG_LANGUAGES is split on commas into locale tags. A bare language such as de is
            // widened to de_DE before comparing, so it can match an entry written with a region.
            String[] userguideSupportList = getString(R.string.CONFIG_LANGUAGES).split(",");
            String currentLang = Locale.getDefault().toString();
            boolean supported = false;
            List<String> supportedlang = Arrays.asList(userguideSupportList);
            // Matching ignores case. If nothing matches, including when the list is empty, the
            // guide falls back to en_US.
            for(String lang : supportedlang) {
                if(!currentLang.contains("_")) {
                    currentLang = currentLang+"_"+currentLang.toUpperCase(Locale.US);
                }
                supported = currentLang.equalsIgnoreCase(lang);
                if(supported){
                    break;
                }
            }
            if(!supported) {
                currentLang = "en_US";
            }

            String useGuidePath = "userGuide/"+currentLang+"/help.htm";

            // Opening and closing the asset only checks that the file exists. A missing localized
            // guide also falls back to en_US.
            try {
                InputStream input = getAssets().open(useGuidePath);
                input.close();
            } catch (Exception e) {
                Log.w(TAG, useGuidePath+" doesn't exist.");
                currentLang = "en_US";
            }

            String path = "file:///android_asset/userGuide/"+currentLang+"/help.htm";

            return path;
        } else if(key == 105) { // license agreement
            String licensePath = "license/license.htm";
            pageUrl = "file:///android_asset/"+licensePath;
            // For the license the check only logs, and the URL is returned even when the file is
            // missing.
            try {
                InputStream input = getAssets().open(licensePath);
                input.close();
            } catch (Exception e) {
                Log.w(TAG, licensePath+" doesn't exist.");
            }
        }
        return pageUrl;
    }

    final class JsBridge implements com.torletro.jsbridge.JsBridge {
        @JavascriptInterface
        public final boolean isEnableDTS(){
            VideoPositionPreferences sp = VideoPositionPreferences.getInstance(PureWebView.this);
            // DTS counts as enabled when the build config integer is non-zero or the user
            // preference is on.
            return App.getInteger(R.integer.CONFIG_ENABLE_DTS_DECODER) != 0 || sp.isDTSEnable();
        }

        @Override
        public final void release() {}
    }
    
}
