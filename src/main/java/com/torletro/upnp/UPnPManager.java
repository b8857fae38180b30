/*
 * Builds the request and discovery helpers around one web-view bridge and exposes the HTTP server
 * that discovery held at construction time.
 */
package com.torletro.upnp;

import com.torletro.jsbridge.WebViewBridge;

public final class UPnPManager {
   
    private WebViewBridge controlPoint = null;
    public UPnPHttpServer mHttpServer = null;
    public UPnPDiscovery mUPnPDiscovery = null;
    public UPnPHttpRequest mUPnPRequest = null;
    
    public UPnPManager(WebViewBridge ctrlpt)
    {
    	controlPoint = ctrlpt;
    	mUPnPRequest = new UPnPHttpRequest(controlPoint);
    	mUPnPDiscovery = new UPnPDiscovery(controlPoint);
    	mHttpServer = mUPnPDiscovery.m_HttpServer;
    }
}
