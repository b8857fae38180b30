package com.google.vr.sdk.widgets.video.exoplayer;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

/** A {@link RendererBuilder} for streams that can be read using an {@link Extractor}. */
public class ExtractorRendererBuilder implements RendererBuilder {

  // Number of dropped video frames after which the video renderer reports them.
  private final static int MAX_DROPPED_FRAME_COUNT_TO_NOTIFY = 1;

  private final Context context;
  private final Uri[] uris;

  /**
   * @param context The context of application.
   * @param uris The uris of the streams to be played; each gets its own video renderer.
   */
  public ExtractorRendererBuilder(Context context, Uri[] uris) {
    this.uris = uris;
    this.context = context;
  }

  @Override
  public void buildRenderers(Listener listener) {
    // One video renderer per uri, in the same order, so the first uri becomes the first texture.
    TrackRenderer[] renderers = new TrackRenderer[uris.length];
    MediaCodecAudioTrackRenderer audioRenderer = null;
    for (int i = 0; i < uris.length; ++i) {
      DefaultUriDataSource dataSource = new DefaultUriDataSource(context, "Video Player Widget");
      ExtractorSampleSource sampleSource = new ExtractorSampleSource(
        uris[i], dataSource, new DefaultAllocator(65536), 8388608);
      renderers[i] = new MediaCodecVideoTrackRenderer(context, sampleSource, MediaCodecSelector.DEFAULT,
        MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 0, null, null, MAX_DROPPED_FRAME_COUNT_TO_NOTIFY);
      // Audio is taken only from the first stream's sample source, and any audio in the second
      // stream is ignored.
      if (i == 0) {  // Only create audioRenderer once.
        audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);
      }
    }
    listener.onRenderersReady(audioRenderer, renderers);
  }
}
