/*
 * Exposes details of the current Wi-Fi connection to JavaScript through a single dispatch method.
 * It takes a method name and JSON array text, and answers one of four fixed names by reading
 * WifiManager. Unknown names and argument text that fails to parse both give null. release drops
 * the context so the object stops serving calls.
 */
package com.torletro.upnp.network;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import android.webkit.JavascriptInterface;

import com.torletro.jsbridge.JsBridge;

import org.json.JSONArray;
import org.json.JSONException;

public class UPnPNetworkInfo implements JsBridge
{
    private Context context = null;
    
    public UPnPNetworkInfo(
            Context context)
    {
        this.context = context;
    }
    
    /**
     * The annotation makes this method callable from page JavaScript once the object is added to a
     * WebView.
     */
    @JavascriptInterface
    public String callNativeUPnPMethod(
            String methodName,
            String argumentListText)
    {
        try
        {
            JSONArray argumentList = new JSONArray(argumentListText);
            int argumentCount = argumentList.length();
            // An empty array gives null instead of a zero-length array. Text that is not a JSON
            // array throws here, so even a known method name then returns null.
            Object[] arguments = (argumentCount > 0) ? new Object[argumentCount] : null;
            for (int index = 0; index < argumentCount; ++index)
            {
                arguments[index] = argumentList.get(index);
            }

            // getIpAddress
            if (methodName.equals("getIpAddress"))
            {
                WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                int ipAddress = wifiInfo.getIpAddress();
                // The int holds the first octet in its lowest byte. For example, 0x0101A8C0 prints
                // as 192.168.1.1.
                return String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
            }
            
            // getMacAddress
            if (methodName.equals("getMacAddress"))
            {
                WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                return wifiInfo.getMacAddress();
            }
            
            // getSSID
            if (methodName.equals("getSSID"))
            {
                WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                return wifiInfo.getSSID();
            }
            
            // getDefaultGateway
            if (methodName.equals("getDefaultGateway"))
            {
                WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                int gateway = dhcpInfo.gateway;
                // The gateway int uses the same byte order as the IP address above, lowest byte
                // first.
                return String.format("%d.%d.%d.%d", (gateway & 0xff), (gateway >> 8 & 0xff), (gateway >> 16 & 0xff), (gateway >> 24 & 0xff));
            }
        }
        catch (JSONException error)
        {
            error.printStackTrace();
        }
        
        // Reached for any method name other than the four above, or after a JSONException.
        return null;
    }

    /**
     * Called when the page goes away; the context is dropped, so no later call can use it.
     */
    @Override
    public void release()
    {
        this.context = null;
    }
}
