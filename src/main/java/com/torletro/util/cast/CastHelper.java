/*
 * Tracks which remote-playback media routes look like cast receivers and shows or hides a cast
 * icon view to match, and separately asks a native DMS plugin for local play-to and album-art
 * URLs. The route side expects an order of calls: initRouterOnUIThread obtains the router,
 * initCastUI binds the icon, activate registers the callback and replays routes already known, and
 * deactivate unregisters and forgets every device. mCastDevice is the shared state, and the icon's
 * visibility follows whether it holds any route id. The static URL helpers return an empty string
 * instead of failing on null input, a missing plugin or a failed native call.
 */
package com.torletro.util.cast;

import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.View;

import com.torletro.dms.server.NativeBridge;
import com.torletro.huf4android.HufHost;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.util.MediaStoreUtils;

import java.util.HashSet;
import java.util.Set;

public class CastHelper {
    private static final String TAG = CastHelper.class.getSimpleName();
    private MediaRouter mMediaRouter;
    private View mCastImage = null;

    /**
     * Guards activate against registering the callback twice; deactivate resets it.
     */
    private boolean mIsMediaRouterCallbackRegisted = false;
    /**
     * Holds the ids of matching routes; because it is a set, a route reported again through
     * onRouteChanged is counted once.
     */
    private Set<String> mCastDevice = new HashSet<String>();
    private MediaRouter.Callback mMediaRouterCallback = new MediaRouterCallback();
    /**
     * Only routes that support remote playback are delivered to the callback or replayed in
     * activate.
     */
    private MediaRouteSelector mMediaRouteSelector = new MediaRouteSelector.Builder()
            .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build();


    /**
     * Must run before activate. With a null host the router stays null, and activate then only
     * hides the icon.
     */
    public void initRouterOnUIThread(HufHost hufHost) {
        if (null == hufHost) {
            Log.w(TAG, "initRouterOnUIThread() null argument!!");
            return;
        }

        mMediaRouter = MediaRouter.getInstance(hufHost.getApplicationContext());
    }

    /**
     * The wrapper defers to onClickListener at click time and ignores clicks when it is null. A
     * null castImage turns every later icon update into a no-op.
     */
    public void initCastUI(View castImage, final View.OnClickListener onClickListener) {
        mCastImage = castImage;
        if (mCastImage != null) {
            mCastImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (onClickListener != null) {
                        onClickListener.onClick(v);
                    }
                }
            });
        }
    }

    /**
     * Recomputes visibility from the set size: two known devices give VISIBLE, none gives GONE.
     */
    public void updateCastIcon() {
        if (mCastImage != null) {
            mCastImage.setVisibility((mCastDevice.size() == 0) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * While the callback is registered, a second call only refreshes the icon. The first call
     * hides the icon, registers for active scanning and discovery, then feeds each known matching
     * route through onRouteAdded so that routes found before registration are counted too.
     */
    public void activate() {
        if (mIsMediaRouterCallbackRegisted) {
            updateCastIcon();
            return;
        } else {
            // Assume initially no any cast device found.
            if (mCastImage != null) {
                mCastImage.setVisibility(View.GONE);
            }
        }

        if (mMediaRouter != null) {
            mIsMediaRouterCallbackRegisted = true;
            mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN
                    | MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
            for (MediaRouter.RouteInfo route : mMediaRouter.getRoutes()) {
                if (route.matchesSelector(mMediaRouteSelector)) {
                    mMediaRouterCallback.onRouteAdded(mMediaRouter, route);
                }
            }
        }
    }

    /**
     * Clears the device set but leaves the icon as it is; the next activate hides it before
     * scanning again.
     */
    public void deactivate() {
        mIsMediaRouterCallbackRegisted = false;
        if (mMediaRouter != null) {
            mMediaRouter.removeCallback(mMediaRouterCallback);
        }
        mCastDevice.clear();
    }

    class MediaRouterCallback extends MediaRouter.Callback {
        private MediaRouterCallback() {}

        // Only routes that look like Chromecast devices are counted.
        private boolean isContainChromeCastDevice(MediaRouter.RouteInfo route) {
            // A route qualifies when it is non-null, has a known device type and its id contains
            // "cast" in any letter case, e.g. an id "MyCastDevice" lowercases to "mycastdevice"
            // and matches.
            if (route != null
                    && route.getDeviceType() != MediaRouter.RouteInfo.DEVICE_TYPE_UNKNOWN
                    && route.getId().toLowerCase().contains("cast")) {      // Is Chromecast Device
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            if (isContainChromeCastDevice(route)) {
                // Comparing sizes before and after the add detects the 0→1 transition. The icon is
                // switched on only then, so repeated ids and later devices leave it alone.
                int preCount = mCastDevice.size();
                mCastDevice.add(route.getId());
                int afterCount = mCastDevice.size();
                if (0 == preCount && afterCount > preCount) {
                    if (mCastImage != null) {
                        mCastImage.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            // A changed route is re-added. The set ignores a duplicate id, and a route that now
            // qualifies gets counted.
            onRouteAdded(router, route);
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            if (isContainChromeCastDevice(route)) {
                int preCount = mCastDevice.size();
                // Hides the icon only on the 1→0 transition, when the last tracked id is removed.
                // Removing an id that was never added keeps preCount equal to the size, so nothing
                // changes.
                mCastDevice.remove(route.getId());
                if (0 == mCastDevice.size() && mCastDevice.size() < preCount) {
                    if (mCastImage != null) {
                        mCastImage.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Maps MediaType values to DMS item type names: Video→Video, Music→Audio, Photo→Image. Any
     * other value yields an empty string.
     */
    private static String toDMSItemTypeFromMediaType(MediaType mediaType) {
        String DMSItemType = "";
        switch (mediaType.value) {
            case "Video":
                DMSItemType = "Video";
                break;
            case "Music":
                DMSItemType = "Audio";
                break;
            case "Photo":
                DMSItemType = "Image";
                break;
        }

        return DMSItemType;
    }

    public static String getLocalPlayToUrlFromDMS(HufHost hufHost, String mediaUri, MediaType mediaType) {
        return getLocalPlayToUrlFromDMS(hufHost, mediaUri, toDMSItemTypeFromMediaType(mediaType));
    }

    /**
     * Looks up the plugin registered as HufUPnPDMSPlugin, resolves mediaUri to a media-store id
     * and sends a JSON array of type and id. For example, type Audio with id 42 becomes
     * ["Audio","42"].
     */
    private static String getLocalPlayToUrlFromDMS(HufHost hufHost, String mediaUri, String mediaType) {
        if (null == hufHost || null == mediaUri) {
            Log.d(TAG, "getLocalPlayToUrlFromDMS() skip! due to null argument.");
            return "";
        }

        NativeBridge upnpDMSWrapperPlugin = (NativeBridge) hufHost.getJavaScriptInterface("HufUPnPDMSPlugin");
        if (null == upnpDMSWrapperPlugin) {
            Log.d(TAG, "getLocalPlayToUrlFromDMS() skip! due to no UPnPDMSWrapperPlugin.");
            return "";
        }

        String result = "";
        long mediaID = MediaStoreUtils.getMediaId2(hufHost.getContentResolver(), mediaUri);
        String arguments = "[\"" + mediaType + "\",\"" + String.valueOf(mediaID) + "\"]";

        try {
            // A null reply becomes empty. If the call throws, result is still the "" it was
            // initialised to, because the assignment never happened.
            result = upnpDMSWrapperPlugin.callNativeUPnPMethod("getLocalPlayToUri", arguments);
            if (result != null) {
                // Strip escape backslashes and quotes.
                result = result.replace("\\", "");
                result = result.replace("\"", "");
            } else {
                result = "";
            }
        } catch (Exception e) {
            Log.d(TAG, "getLocalPlayToUrlFromDMS() callNativeUPnPMethod fail!!", e);
        }
        return result;
    }


    /**
     * Performs the same lookup as getLocalPlayToUrlFromDMS but always sends type Audio and calls
     * getLocalAlbumArtUri.
     */
    public static String getLocalAlbumArtUri(HufHost hufHost, String mediaUri) {
        if (null == hufHost || null == mediaUri) {
            Log.d(TAG, "getLocalAlbumArtUri() skip! due to null argument.");
            return "";
        }

        NativeBridge upnpDMSWrapperPlugin = (NativeBridge) hufHost.getJavaScriptInterface("HufUPnPDMSPlugin");
        if (null == upnpDMSWrapperPlugin) {
            Log.d(TAG, "getLocalAlbumArtUri() skip! due to no UPnPDMSWrapperPlugin.");
            return "";
        }

        String result = "";
        long mediaID = MediaStoreUtils.getMediaId2(hufHost.getContentResolver(), mediaUri);
        String arguments = "[\"Audio\",\"" + String.valueOf(mediaID) + "\"]";

        try {
            result = upnpDMSWrapperPlugin.callNativeUPnPMethod("getLocalAlbumArtUri", arguments);
            if (result != null) {
                // Strip escape backslashes and quotes.
                result = result.replace("\\", "");
                result = result.replace("\"", "");
            } else {
                result = "";
            }
        } catch (Exception e) {
            Log.d(TAG, "getLocalAlbumArtUri() callNativeUPnPMethod fail!!", e);
        }

        return result;
    }
}
