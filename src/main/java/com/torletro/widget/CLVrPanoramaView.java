/*
 * A panorama view that hides and disables the stereo-mode, fullscreen and info buttons the VR
 * widget adds; both constructors do this.
 */
package com.torletro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.google.vr.sdk.widgets.pano.VrPanoramaView;
import com.google.vr.widgets.pano.R;

public class CLVrPanoramaView extends VrPanoramaView {
    public static final String TAG = CLVrPanoramaView.class.getSimpleName();

    public CLVrPanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        hideDefaultButtons();
    }

    public CLVrPanoramaView(Context context) {
        super(context);
        hideDefaultButtons();
    }

    /**
     * Button ids come from the VR widget's R class. Each lookup is null-checked so a missing
     * button is skipped, and the enable setters run regardless.
     */
    private void hideDefaultButtons() {
        // Hide the default buttons.
        ImageButton vrModeButton = (ImageButton) this.findViewById(R.id.vr_mode_button);
        if (null != vrModeButton) {
            vrModeButton.setVisibility(View.GONE);
        }
        ImageButton fullscreenButton = (ImageButton) this.findViewById(R.id.fullscreen_button);
        if (null != fullscreenButton) {
            fullscreenButton.setVisibility(View.GONE);
        }
        ImageButton infoButton = (ImageButton) this.findViewById(R.id.info_button);
        if (null != infoButton) {
            infoButton.setVisibility(View.GONE);
        }

        // Also disable them.
        setStereoModeButtonEnabled(false);
        setFullscreenButtonEnabled(false);
        setInfoButtonEnabled(false);
    }
}
