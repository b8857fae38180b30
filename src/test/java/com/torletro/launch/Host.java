/*
 * Sets up what a device would already have before the app starts: a sticky battery broadcast,
 * bound binders for the manifest's services, a loopback network address, and a fresh renderer play
 * state. Call prepare before the activity is built, as Launcher does. The app's start then finds
 * services to bind and a battery state to read. Static fields are reset by reflection because
 * tests run in one JVM.
 */
package com.torletro.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.BatteryManager;
import android.os.IBinder;

import com.torletro.dmr.avtransport.DmrEngine;
import com.torletro.upnp.util.HostInterface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The host's part that Robolectric leaves to the test: the battery state, services the app binds. */
public final class Host {

    private Host() {
    }

    /** What Android has ready before an app starts. */
    public static void prepare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sent sticky, so a later registerReceiver for ACTION_BATTERY_CHANGED returns it at once:
        // level 80 of scale 100, unplugged, discharging.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        provideBoundServices();
        // The device's network is this machine's loopback, unless a test took it down: the page
        // starts the renderer at setup, and what it announces stays on this machine.
        if (!HostInterface.ignoreIpv4) {
            // The cached address is set only when IPv4 is in use, so a test that took the network
            // down keeps it down.
            ReflectionHelpers.setStaticField(HostInterface.class, "cachedAddress", "127.0.0.1");
        }
        // As in a new process (the tests share one JVM): the renderer's transport holds no media.
        ReflectionHelpers.setStaticField(DmrEngine.class, "playState", "NO_MEDIA_PRESENT");
    }

    /**
     * Creates each service the manifest declares (IntentServices bind nothing) and hands its
     * binder to bindService calls for it, as Android would.
     */
    public static void provideBoundServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The services come from the installed package's manifest, and each entry's name is loaded
        // as a Service subclass.
        ServiceInfo[] services = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : services) {
            Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(type)) {
                continue;
            }
            Intent intent = new Intent(app, type);
            // create() runs onCreate before onBind, in the order Android uses.
            Service service = Robolectric.buildService(type, intent).create().get();
            IBinder binder = service.onBind(intent);
            // From here, a bindService for this component connects to this binder instead of
            // finding no service.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(app, type), binder);
        }
    }
}
