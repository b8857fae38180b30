/*
 * Lists the device's IPv4 addresses by walking every network interface that is up and not
 * loopback, keeping each non-loopback IPv4 address as text. Both public methods rebuild the list
 * on every call. A count followed by index lookups can therefore see different lists if the
 * interfaces change in between.
 */
package com.torletro.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * The device's own IPv4 addresses (interfaces that are up, no loopback), in interface order.
 */
public final class NetUtils {
    private NetUtils() {
    }

    public static int getIpCount() {
        return listAddresses().size();
    }

    /** The n-th address, or "" when there are fewer. */
    public static String getIpAddress(int n) {
        List<String> addresses = listAddresses();
        // An out-of-range n, negative included, gives the empty string rather than an exception.
        return n >= 0 && n < addresses.size() ? addresses.get(n) : "";
    }

    private static List<String> listAddresses() {
        List<String> result = new ArrayList<String>();
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces != null && ifaces.hasMoreElements()) {
                NetworkInterface iface = ifaces.nextElement();
                if (!iface.isUp() || iface.isLoopback()) {
                    continue;
                }
                Enumeration<InetAddress> addrs = iface.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                        result.add(addr.getHostAddress());
                    }
                }
            }
        } catch (Exception e) {
            // no interfaces can be listed: no address
        }
        // Addresses gathered before a failure are kept, so an exception partway through gives a
        // partial list, not an empty one.
        return result;
    }
}
