/*
 * Exposes one JavaScript-callable entry point that routes named operations from the web page to
 * the media server. The arguments come in as a JSON array string and are unpacked into an Object
 * array. The method name then picks a DmsServer instance or static call. Getter branches return
 * their value as a string, the two URI utilities return strRetVal, and everything else returns
 * null. The DmsServer built in the constructor is shared by every call, and release() reuses the
 * same dispatcher with "uninit".
 */
package com.torletro.dms.server;

import android.webkit.JavascriptInterface;

import com.torletro.jsbridge.JsBridge;
import com.torletro.jsbridge.WebViewBridge;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.concurrent.RejectedExecutionException;

/**
 * Cross-platform bridge to host application functionality.
 */
public class NativeBridge implements JsBridge {

    private WebViewBridge context = null;
    private DmsServer dmsHost = null;

    public NativeBridge(WebViewBridge host) {
        this.context = host;
        // One server object per bridge; every branch below that uses dmsHost acts on this
        // instance.
        this.dmsHost = new DmsServer(this.context);
    }
	
    /**
     * Call Native UPnP method.
     */
    @JavascriptInterface
    public String callNativeUPnPMethod(String strMethod, String strArguments) {
    	String strRetVal = null;
    	
	    try {
	        // Malformed JSON throws JSONException, which the handler below only logs, so the page
	        // gets null back.
	        JSONArray args = new JSONArray(strArguments);
	        int nParams = args.length();
	        Object[] params = null;
	        // With no arguments params stays null, so any method that reads params throws a
	        // NullPointerException, which the JSONException handler does not catch.
	        if (nParams > 0) {
	        	params = new Object[nParams];
	        }

	        // Each slot keeps the parsed JSON value as it is. Branches that cast to Boolean need a
	        // JSON true or false there, and any other type throws ClassCastException, which is not
	        // caught here.
	        for (int i = 0; i < nParams; ++i)
	        	params[i] = args.get(i);
	        
	        //----- Start/Stop Service Method -----//
 	    	if (strMethod.equals("startDMS")) {
	        	// startDMS expects [friendlyName, presentationURL]; both are converted with
	        	// toString().
	        	String strFriendlyName 		= params[0].toString();
	        	String strPresentationURL 	= params[1].toString();
	        	dmsHost.startDms(strFriendlyName, strPresentationURL);
	        	
	        } else if (strMethod.equals("stopDMS")) {
	        	dmsHost.stopDms(true);
	        	
	        } else if(strMethod.equals("startHTTPServer")) {
	        	String dmsLocation 		= params[0].toString();
	        	// startHTTPServer expects [location, boolean], where the second value says whether
	        	// HTTPS is supported.
	        	Boolean isSupportHttps 	= (Boolean)params[1];
				dmsHost.startHttpServer(dmsLocation, isSupportHttps);

	        } else if (strMethod.equals("stopHTTPServer")) {
	        	dmsHost.stopHttpServer();
	        	
	        } else if (strMethod.equals("modifyServerName")) {
	        	String strNewServerName = params[0].toString();
	            // The rename only happens while a shared server exists; otherwise the call is
	            // silently ignored.
	            if(DmsServer.sharedServer != null) {
	                DmsManager.setFriendlyName(strNewServerName);
	                // Keeps the instance's name in step with the description file that
	                // setFriendlyName rewrote.
	                dmsHost.serverName = strNewServerName;
	            }
	            
	        } else if (strMethod.equals("restartDMS")) {
	        	String strFriendlyName 		= params[0].toString();
	        	
	        	dmsHost.restartDms(strFriendlyName);
	        	
			//----- Media Sharing Settings Method -----//
		    } else if (strMethod.equals("setShareVideo")) { 
				Boolean isShowVideo = (Boolean)params[0];
				DmsServer.setShareVideo(isShowVideo);
					
			} else if (strMethod.equals("setShareAudio")) {
				Boolean isShowAudio = (Boolean)params[0];
		    	DmsServer.setShareAudio(isShowAudio);
			} else if (strMethod.equals("setShareImage")) {
				Boolean isShowImage = (Boolean)params[0];
				DmsServer.setShareImage(isShowImage);

			} else if (strMethod.equals("getShareVideo")) {
				// The argument is the default that the getter falls back to when no value is
				// stored.
				Boolean isDefaultVideo = (Boolean)params[0];
		    	return String.valueOf(DmsServer.getShareVideo(isDefaultVideo));
			} else if (strMethod.equals("getShareAudio")) {
				Boolean isDefaultAudio = (Boolean)params[0];
				return String.valueOf(DmsServer.getShareAudio(isDefaultAudio));
			} else if (strMethod.equals("getShareImage")) {
				Boolean isDefaultImage = (Boolean)params[0];
				return String.valueOf(DmsServer.getShareImage(isDefaultImage));

	        //----- Allow/Remove Device Method -----//					
 	    	} else if (strMethod.equals("allowDevice")) {
	        	// The first argument goes to addAccessMac as it is.
	        	String strRemoteIp = params[0].toString();
	        	DmsServer.addAccessMac(strRemoteIp);
	        	
	        } else if (strMethod.equals("blockDevice")) {
	        	String strRemoteIp = params[0].toString();
	        	DmsServer.removeAccessMac(strRemoteIp);
	        	
	        } else if (strMethod.equals("setAutoAllow")) {
	        	Boolean isAccessControlEnabled = (Boolean)params[0];
	        	DmsServer.setAccessControlEnabled(isAccessControlEnabled);

	        } else if (strMethod.equals("isAutoAllowAccess")) {
	        	return String.valueOf(DmsServer.isAccessControlEnabled());

	        } else if (strMethod.equals("blockAll")) {
	        	// blockAll takes no arguments and clears the access control list.
	        	DmsServer.clearAccessControl();

	        } else if (strMethod.equals("getAccessControlList")) {
	        	String strFuncName = params[0].toString();
	        	DmsServer server = dmsHost;
	        	try {
	        		// The list is built on the shared thread pool, and its result goes back
	        		// asynchronously to the JavaScript function named by the argument; this call
	        		// itself returns null.
	        		DmsServer.threadPool.execute(server.new AccessListTask(strFuncName));
	        	} catch (RejectedExecutionException e) {
	        		com.torletro.dms.spark.util.Log2.log("UPnPMediaServer", "[getAccessControlList] getAccessControlList Exception");
	        		// When the pool refuses the task, the page is still answered at once with an
	        		// empty list under the same label.
	        		String[] result = {"getAccessControlList", ""};
	        		server.bridge.AddJSFunction(strFuncName, result);
	        	}
	        	
	        //----- Utility Method -----//
 	    	} else if (strMethod.equals("getLocalPlayToUri")) {
	        	String strRemoteServer 	= params[0].toString();
	        	String strRemoteDest 	= params[1].toString();
	        	// This branch and getLocalAlbumArtUri are the only ones that assign strRetVal;
	        	// both expect two string arguments.
	        	strRetVal = DmsServer.getEncodedServerInfo(strRemoteServer, strRemoteDest);
	        	
	        } else if (strMethod.equals("getLocalAlbumArtUri")) {
	        	String strGetMediaURI 	= params[0].toString();
	        	String strRemoteDest 	= params[1].toString();
	            strRetVal = DmsServer.getEncodedClientInfo(strGetMediaURI, strRemoteDest);
	            
	        } else if (strMethod.equals("getDMSStatus")) {
	        	// Status strings are returned as DmsServer currently holds them.
	        	return dmsHost.dmsStatus;
	        	
	        } else if (strMethod.equals("getHTTPServerStatus")) {
	        	return dmsHost.httpStatus;
	        	
	        } else if (strMethod.equals("allowRequest")) {
	        	Boolean isEnabled = (Boolean)params[0];
	        	// allowRequest expects a single boolean that turns the server on or off.
	        	DmsServer.setServerEnabled(isEnabled);
	        	
	        //----- UnInitialize Method -----//
 	    	} else if (strMethod.equals("uninit")) {
 	    		DmsServer server = dmsHost;
 	    		server.stopHttpServer();
 	    		// The receiver is unregistered and then nulled, so a repeated uninit skips this
 	    		// step instead of unregistering twice, which Android rejects with
 	    		// IllegalArgumentException.
 	    		if (server.host != null && server.NetworkReceiver != null) {
 	    			server.host.getApplicationContext().unregisterReceiver(server.NetworkReceiver);
 	    			server.NetworkReceiver = null;
 	    		}
	        }

	    } catch(JSONException e) {
	        // JSON errors are only printed; the method still returns strRetVal, which is null at
	        // this point.
	        e.printStackTrace();
	    }
	
	    return strRetVal;
    }

    /**
     * Called when the page goes away: stops the servers and drops the network receiver, as
     * "uninit" does.
     */
    @Override
    public void release() {
        // "[]" gives zero parameters, which is fine because the uninit branch reads none of them.
        callNativeUPnPMethod("uninit", "[]");
    }
}
