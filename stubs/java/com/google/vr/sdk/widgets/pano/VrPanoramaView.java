// Stand-in for the Google VR SDK panorama widget (not served): no 360-degree viewer and no VR
// mode; the loaded image is shown flat (for stereo over-under, its top half), then onLoadSuccess
// is reported on the main thread.
package com.google.vr.sdk.widgets.pano;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class VrPanoramaView extends FrameLayout {
    private final ImageView imageView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private VrPanoramaEventListener eventListener;

    public VrPanoramaView(Context context) {
        this(context, null);
    }

    public VrPanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** How the image is laid out. */
    public static class Options {
        public static final int TYPE_MONO = 1;
        public static final int TYPE_STEREO_OVER_UNDER = 2;

        public int inputType = TYPE_MONO;
    }

    /** This view has no stereo, fullscreen or info button to enable. */
    public void setStereoModeButtonEnabled(boolean enabled) {
    }

    public void setFullscreenButtonEnabled(boolean enabled) {
    }

    public void setInfoButtonEnabled(boolean enabled) {
    }

    public void setEventListener(VrPanoramaEventListener listener) {
        eventListener = listener;
    }

    /** May be called from any thread. A null bitmap clears the view and reports nothing. */
    public void loadImageFromBitmap(Bitmap bitmap, Options options) {
        Bitmap shown = bitmap;
        if (bitmap != null && options != null && options.inputType == Options.TYPE_STEREO_OVER_UNDER) {
            // The crop is max(1, height / 2) rows high, so a bitmap that is 1 pixel tall still
            // gives a 1-row crop instead of a zero height.
            shown = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), Math.max(1, bitmap.getHeight() / 2));
        }
        final Bitmap image = shown;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                imageView.setImageBitmap(image);
                if (image != null && eventListener != null) eventListener.onLoadSuccess();
            }
        });
    }
}
