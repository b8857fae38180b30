/*
 * Declares playback controls beyond the standard player set: seeking to a sync frame, setting and
 * reading the playback rate in percent, the supported rate range, capturing the shown frame, and
 * stepping back or forward.
 */
package com.torletro.media.extra;

import android.graphics.Bitmap;

/**
 * Engine features beyond the MediaPlayer set, reached through
 * CLMediaPlayerWrapper.getExtraInterface(AdvancedPlayer.class).
 */
public interface AdvancedPlayer {
    /** Seeks to the nearest sync frame before msec, without decoding up to the exact time. */
    void fastSeekTo(int msec);

    /** Sets the playback rate in percent (100 = normal speed). */
    void setPlaybackRate(int rate);

    int getPlaybackRate();

    /** Returns {minRate, maxRate} in percent. */
    int[] getRateChangeCapability();

    /** Returns the frame shown at the moment, or null when none is available. */
    Bitmap captureFrame();

    void backwardStep();

    void forwardStep();
}
