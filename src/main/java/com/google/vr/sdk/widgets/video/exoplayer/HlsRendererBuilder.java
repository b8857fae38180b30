/*
 * Builds ExoPlayer renderers for an HLS stream in two stages: buildRenderers stores the listener
 * and starts one asynchronous playlist load, and the fetcher later calls back onSingleManifest or
 * onSingleManifestError. On success it builds one video renderer and one audio renderer and passes
 * both to the listener. The audio renderer reads the main stream, or both the main and a separate
 * audio stream when a master playlist lists audio renditions. The listener field is shared by both
 * callbacks, so buildRenderers must run first.
 */
package com.google.vr.sdk.widgets.video.exoplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.hls.DefaultHlsTrackSelector;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.hls.PtsTimestampAdjusterProvider;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;

/** A {@link RendererBuilder} for HLS streams. */
public class HlsRendererBuilder implements ManifestFetcher.ManifestCallback<HlsPlaylist>, RendererBuilder {
  /**
   * Default number of segments required to buffer for main playback.
   */
  private static final int MAIN_BUFFER_SEGMENTS = 254;
  /**
   * Default number of segments required to buffer for audio playback.
   */
  private static final int AUDIO_BUFFER_SEGMENTS = 54;

  private final Context context;
  private final Uri uri;
  /**
   * Only this handler's looper is used: the playlist load is delivered on the main thread.
   */
  private final Handler handler;

  private ManifestFetcher<HlsPlaylist> playlistFetcher;
  /**
   * Set on each buildRenderers call and read by both manifest callbacks.
   */
  private Listener listener;

  /**
   * @param context The context of application.
   * @param uri The uri of the file to be played.
   */
  public HlsRendererBuilder(Context context, Uri uri) {
    this.context = context;
    this.uri = uri;
    handler = new Handler(Looper.getMainLooper());
  }

  @Override
  public void buildRenderers(Listener listener) {
    this.listener = listener;
    HlsPlaylistParser parser = new HlsPlaylistParser();
    playlistFetcher = new ManifestFetcher<HlsPlaylist>(uri.toString(),
      new DefaultUriDataSource(context, "Video Player Widget"), parser);
    // Returns at once; unlike ExtractorRendererBuilder, the listener is notified later, from one
    // of the callbacks below.
    playlistFetcher.singleLoad(handler.getLooper(), this);
  }

  @Override
  public void onSingleManifest(HlsPlaylist manifest) {
    // Buffer segments are 64 KiB each.
    DefaultLoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(65536));
    DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    PtsTimestampAdjusterProvider timestampAdjusterProvider = new PtsTimestampAdjusterProvider();

    // Build the video renderer.
    boolean haveSupplementalContent = false;
    // Only a master playlist can list alternate audio renditions; a media playlist leaves
    // haveSupplementalContent false.
    if (manifest instanceof HlsMasterPlaylist) {
      haveSupplementalContent = !((HlsMasterPlaylist) manifest).audios.isEmpty();
    }
    DefaultUriDataSource mainDataSource = new DefaultUriDataSource(context, bandwidthMeter, "Video Player Widget");
    // The true flag marks this as the main chunk source; the audio source below passes false.
    HlsChunkSource chunkSource = new HlsChunkSource(true, mainDataSource, manifest,
      DefaultHlsTrackSelector.newDefaultInstance(context), bandwidthMeter, timestampAdjusterProvider);
    // Buffer budget is 254 segments × 65536 bytes = 16,646,144 bytes.
    HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, loadControl,
      MAIN_BUFFER_SEGMENTS * 65536);
    MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(context, sampleSource,
      MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
    MediaCodecAudioTrackRenderer audioRenderer;
    if (haveSupplementalContent) {
      // Build the audio renderer.
      DefaultUriDataSource audioDataSource = new DefaultUriDataSource(context, bandwidthMeter,
        "Video Player Widget");
      // Shares the bandwidth meter and the timestamp adjuster provider with the main source, so
      // both streams' timestamps are adjusted together.
      HlsChunkSource audioChunkSource = new HlsChunkSource(false, audioDataSource, manifest,
        DefaultHlsTrackSelector.newAudioInstance(), bandwidthMeter, timestampAdjusterProvider);
      // Audio buffer budget is 54 × 65536 = 3,538,944 bytes.
      HlsSampleSource audioSampleSource = new HlsSampleSource(audioChunkSource, loadControl,
        AUDIO_BUFFER_SEGMENTS * 65536);
      // Given both sample sources, so audio can come from the main stream or the separate audio
      // rendition.
      audioRenderer = new MediaCodecAudioTrackRenderer(new SampleSource[] {sampleSource, audioSampleSource},
        MediaCodecSelector.DEFAULT, null, true, null, null, AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC);
    } else {
      // Build the audio renderer.
      audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);
    }


    // HLS always yields exactly one video renderer, so only one video texture is created
    // downstream.
    TrackRenderer[] renderers = new TrackRenderer[] {videoRenderer};
    // Invoke the callback.
    listener.onRenderersReady(audioRenderer, renderers);
  }

  @Override
  public void onSingleManifestError(IOException e) {
    // No renderers are delivered on failure; the message carries the exception's text.
    listener.onRenderersError("Error fetching video manifest " + e);
  }
}
