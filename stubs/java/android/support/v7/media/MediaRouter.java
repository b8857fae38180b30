// Stand-in for the support media router v7 (not served): discovery finds no route, so no callback
// is ever told of one.
package android.support.v7.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;

    private static MediaRouter instance;
    private final List<Callback> callbacks = new ArrayList<Callback>();
    private final List<RouteInfo> routes = new ArrayList<RouteInfo>();

    private MediaRouter() {
    }

    /**
     * Context is ignored; the support library rejects null and off-main-thread calls.
     */
    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null) instance = new MediaRouter();
        return instance;
    }

    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        synchronized (callbacks) {
            // Selector and flags are dropped and no scan starts; the library keeps them per
            // callback.
            if (!callbacks.contains(callback)) callbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    /** The routes known so far (none: nothing is discovered here). */
    public List<RouteInfo> getRoutes() {
        synchronized (routes) {
            // Always empty here; the library always lists at least the default route.
            return new ArrayList<RouteInfo>(routes);
        }
    }

    /** Told when routes come, change or go; never called here. */
    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }
    }

    /** A route (a device media can play on). */
    public static final class RouteInfo {
        public static final int DEVICE_TYPE_UNKNOWN = 0;

        private final String id;
        private final int deviceType;
        private final List<String> controlCategories;

        RouteInfo(String id, int deviceType, List<String> controlCategories) {
            this.id = id;
            this.deviceType = deviceType;
            this.controlCategories = controlCategories;
        }

        /** Whether this route supports one of the selector's control categories. */
        public boolean matchesSelector(MediaRouteSelector selector) {
            for (String category : selector.getControlCategories()) {
                if (controlCategories.contains(category)) return true;
            }
            return false;
        }

        public String getId() {
            return id;
        }

        public int getDeviceType() {
            return deviceType;
        }
    }
}
