// Stand-in for ExoPlayer r1 (not served): no engine, nothing is decoded or fetched.
package com.google.android.exoplayer.audio;

import android.content.Context;

/** The device's audio output abilities. */
public final class AudioCapabilities {
    private AudioCapabilities() {
    }

    public static AudioCapabilities getCapabilities(Context context) {
        // The context is ignored and no device audio output is queried; ExoPlayer's
        // getCapabilities reads what the device can output.
        return new AudioCapabilities();
    }
}
