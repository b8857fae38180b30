// Stand-in for Facebook Audience Network (not served): serves no ad; a load reports "no fill"
// through AdListener.onError, later, on the main thread.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class NativeAd implements Ad {
    private final Context context;
    private final String placementId;
    private AdListener adListener;
    private boolean destroyed;

    public NativeAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd() {
        if (destroyed) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && adListener != null) {
                    adListener.onError(NativeAd.this, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill"));
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
        adListener = null;
    }

    /** Nothing loaded, so there is no text or image to give. */
    public String getAdTitle() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    /**
     * Does nothing here; Audience Network registers the view for clicks and impressions.
     */
    public void registerViewForInteraction(View view) {
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
    }

    public void unregisterView() {
    }

    /** Shows the image in the view; with no image the view is left as it is. */
    public static void downloadAndDisplayImage(Image image, ImageView view) {
    }

    /** An image asset of a native ad. */
    public static class Image {
    }
}
