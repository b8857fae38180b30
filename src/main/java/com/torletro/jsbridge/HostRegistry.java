/*
 * Process-wide singleton that tracks WebViewBridge hosts through weak references, so being
 * registered never keeps a host alive. register and unregister both drop entries whose host was
 * collected. resumed holds the host last reported by onHostResumed and is cleared when that host
 * unregisters. All public methods lock the same instance.
 */
package com.torletro.jsbridge;

import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Debug-build record of the live hosts: which are created and which one came to the front last.
 */
public final class HostRegistry {
    private static final String TAG = "HostRegistry";
    private static HostRegistry instance;

    private final List<WeakReference<WebViewBridge>> hosts = new ArrayList<WeakReference<WebViewBridge>>();
    private WeakReference<WebViewBridge> resumed;

    private HostRegistry() {
    }

    public static synchronized HostRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new HostRegistry();
        }
        return instance;
    }

    public synchronized void register(WebViewBridge host) {
        // prune(null) removes only collected hosts. A host registered twice gets two entries.
        prune(null);
        hosts.add(new WeakReference<WebViewBridge>(host));
        Log.d(TAG, "register " + host + ", hosts: " + hosts.size());
    }

    public synchronized void unregister(WebViewBridge host) {
        // Removes every entry for this host, including duplicates, along with collected ones.
        prune(host);
        if (resumed != null && resumed.get() == host) {
            resumed = null;
        }
        Log.d(TAG, "unregister " + host + ", hosts: " + hosts.size());
    }

    public synchronized void onHostResumed(WebViewBridge host) {
        resumed = new WeakReference<WebViewBridge>(host);
        Log.d(TAG, "resumed " + host);
    }

    /**
     * Compares by identity, not equals(). With host null, only cleared references match.
     */
    private void prune(WebViewBridge host) {
        for (Iterator<WeakReference<WebViewBridge>> it = hosts.iterator(); it.hasNext(); ) {
            WebViewBridge h = it.next().get();
            if (h == null || h == host) {
                it.remove();
            }
        }
    }
}
