/*
 * Sets the shadow WifiManager's connection and DHCP info after the page has started, then calls
 * the network plugin by method name with a JSON array of arguments and compares the strings it
 * returns.
 */
package com.torletro.upnp.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** Job 32: the page asks HufUPnPNetworkPlugin for the Wi-Fi address, MAC, SSID and gateway. */
@RunWith(AppTestRunner.class)
public class NetworkPluginTest {

    @Test
    public void pageReadsTheWifiConnectionTheHostReports() throws Exception {
        Page page = Page.start(null);
        // The host's part: a Wi-Fi connection 192.168.1.23 on "HomeNet", gateway 192.168.1.1.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        // A WifiInfo built by the shadow and filled in through its setters, then set as the
        // manager's connection info.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(java.net.InetAddress.getByName("192.168.1.23"));
        shadowOf(info).setMacAddress("02:11:22:33:44:55");
        shadowOf(info).setSSID("HomeNet");
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0101A8C0; // 192.168.1.1, first octet in the low byte
        shadowOf(wifi).setDhcpInfo(dhcp);

        UPnPNetworkInfo plugin = page.js("HufUPnPNetworkPlugin");
        assertEquals("192.168.1.23", plugin.callNativeUPnPMethod("getIpAddress", "[]"));
        assertEquals("02:11:22:33:44:55", plugin.callNativeUPnPMethod("getMacAddress", "[]"));
        // The SSID comes back in quotes, while the address, MAC and gateway come back plain.
        assertEquals("\"HomeNet\"", plugin.callNativeUPnPMethod("getSSID", "[]"));
        assertEquals("192.168.1.1", plugin.callNativeUPnPMethod("getDefaultGateway", "[]"));
        // An unknown name and arguments that are no JSON array give null.
        assertNull(plugin.callNativeUPnPMethod("getNetmask", "[]"));
        assertNull(plugin.callNativeUPnPMethod("getIpAddress", "{"));
    }
}
