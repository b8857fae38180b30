package com.google.vr.sdk.widgets.video.exoplayer;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;

/**
 * A builder for video renderers.
 */
public interface RendererBuilder {

  /**
   * A callback to be notified when the renderers are ready.
   */
  public interface Listener {
    /**
     * Invoked with the results from a {@link RendererBuilder}.
     *
     * @param audioRenderer The audio renderer.
     * @param renderers The video renderers.
     */
    void onRenderersReady(MediaCodecAudioTrackRenderer audioRenderer, TrackRenderer[] renderers);
    /**
     * Invoked if a {@link RendererBuilder} encounters an error.
     *
     * @param e Describes the error.
     */
    void onRenderersError(String e);
  }

  /**
   * Invoked to pass a {@link Listener} to the builder.
   */
  void buildRenderers(Listener listener);

}
