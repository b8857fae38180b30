/*
 * Finds a LAN address for this host by scanning interfaces named wlan* or eth*, plus ap* or swlan*
 * when wifiApEnabled is set. Addresses are filtered by the public static flags. getAddress returns
 * the first usable address and countAddresses counts them, and a non-empty cachedAddress
 * short-circuits both. The flags are read on every scan, so changing them affects the next call.
 */
package com.torletro.upnp.util;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public final class HostInterface {
    public static boolean allowLoopback = false;

    public static boolean ignoreIpv6 = true;

    public static boolean ignoreIpv4 = false;

    public static boolean privateOnly = true;

    private static String cachedAddress = "";

    /**
     * Set while the device runs a Wi-Fi hotspot; its address then sits on an "ap" or "swlan"
     * interface, which is searched as well.
     */
    public static boolean wifiApEnabled = false;

    /**
     * Matches by prefix: "wlan0" and "eth1" pass, "lo" never does, and "ap0" passes only while
     * wifiApEnabled is true.
     */
    private static boolean isCandidateInterface(String name) {
        if (name.startsWith("wlan") || name.startsWith("eth"))
            return true;
        return wifiApEnabled && (name.startsWith("ap") || name.startsWith("swlan"));
    }

    private static final boolean hasCachedAddress() {
        return cachedAddress.length() > 0;
    }

    /**
     * Applies the filters in order and rejects on the first that fails. With the default flags,
     * loopback and IPv6 addresses are rejected and privateOnly keeps only the 192-223 first-octet
     * range.
     */
    private static final boolean isUsableAddress(InetAddress ipAddress) {
        byte[] addr = ipAddress.getAddress();

        if ((addr.length != 4) && (addr.length != 6))
            return false;

        if ((!allowLoopback) && (ipAddress.isLoopbackAddress()))
            return false;

        if ((ignoreIpv6) && (ipAddress instanceof Inet6Address))
            return false;

        if ((ignoreIpv4) && (ipAddress instanceof Inet4Address))
            return false;

        if (privateOnly) {
            if ((ipAddress instanceof Inet6Address)) {
                return false;
            }

            // Turns the signed byte into 0-255. A byte of -64 becomes 192, and 192 & 0xE0 is 192,
            // so it is kept. 10 & 0xE0 is 0 and 172 & 0xE0 is 160, so 10.x and 172.x addresses are
            // rejected.
            int high = addr[0] < 0 ? addr[0] + 256 : addr[0];

            // keep only addresses whose first octet lies in 192-223
            if ((high & 0xE0) != 192)
                return false;
        }

        return true;
    }

    public static final int countAddresses() {
        // A cached address counts as exactly one without scanning.
        if (hasCachedAddress())
            return 1;

        int count = 0;
        try {
            Enumeration<NetworkInterface> ifEnum = NetworkInterface
                    .getNetworkInterfaces();
            while (ifEnum.hasMoreElements()) {
                NetworkInterface iface = ifEnum.nextElement();

                String name = iface.getName();

                if (!isCandidateInterface(name))
                    continue;

                Enumeration<InetAddress> addrEnum = iface.getInetAddresses();

                while (addrEnum.hasMoreElements()) {
                    InetAddress ipAddress = addrEnum.nextElement();

                    if (isUsableAddress(ipAddress)) {
                        count++;
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.warnException("HostInterface", e);
        }

        return count;
    }

    /**
     * Returns the first usable address in the order NetworkInterface lists interfaces and
     * addresses. It returns an empty string when none qualifies or when the scan throws.
     */
    public static final String getAddress() {
        if (hasCachedAddress()) {
            return cachedAddress;
        }
        try {
            Enumeration<NetworkInterface> ifEnum = NetworkInterface
                    .getNetworkInterfaces();
            while (ifEnum.hasMoreElements()) {
                NetworkInterface iface = ifEnum.nextElement();
                String name = iface.getName();

                if (!isCandidateInterface(name))
                    continue;

                Enumeration<InetAddress> addrEnum = iface.getInetAddresses();
                while (addrEnum.hasMoreElements()) {
                    InetAddress ipAddress = addrEnum.nextElement();

                    if (isUsableAddress(ipAddress)) {
                        return ipAddress.getHostAddress();
                    }
                }
            }

            return "";
        } catch (Exception ignored) {
        }
        return "";
    }
}
