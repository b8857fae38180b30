package com.google.vr.sdk.widgets.video;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer.DummyTrackRenderer;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.vr.jump.preview.model.SphericalMetadataMP4;
import com.google.vr.sdk.widgets.video.exoplayer.ExtractorRendererBuilder;
import com.google.vr.sdk.widgets.video.exoplayer.HlsRendererBuilder;
import com.google.vr.sdk.widgets.video.exoplayer.RendererBuilder;
import com.google.vr.sdk.widgets.video.nano.SphericalMetadataOuterClass;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** This class is the internal representation of the information to play the video. */
class VrVideoPlayerInternal implements RendererBuilder.Listener {
  private static final String TAG = VrVideoPlayerInternal.class.getSimpleName();
  private static final int MAX_NUM_RENDERERS = 3;
  private static final boolean DEBUG = false;

  /** Listener for onNewFrame() event. */
  class NewFrameNotifier implements Runnable {

    // Main application thread handler.
    private Handler mainHandler;

    NewFrameNotifier() {
      mainHandler = new Handler(Looper.getMainLooper());
    }

    public void onNewFrame() {
      mainHandler.post(this);
    }

    @Override
    public void run() {
      if (eventListener != null) {
        eventListener.onNewFrame();
      }
    }
  }

  /**
   * Listener for ExoPlayer looping events. If eventListener is not null, pass event back to the
   * user
   */
  class VideoLooperListener implements ExoPlayer.Listener {
    private VideoLooperListener() {}
    /**
     * This method handles loading event. We handle looping through ExoPlayer by seeking to 0 after
     * receiving this event.
     *
     * @param playWhenReady Whether playback proceeds when ready.
     * @param playbackState One of the ExoPlayer playback states.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
      // isPreparing makes onLoadSuccess fire once per prepare, on the first READY after PREPARING,
      // and not after every seek or rebuffer.
      if (playbackState == ExoPlayer.STATE_PREPARING) {
        isPreparing = true;
      } else if (playbackState == ExoPlayer.STATE_READY) {
        if (isPreparing && eventListener != null) {
          isPreparing = false;
          eventListener.onLoadSuccess();
        }
      } else if (playWhenReady && playbackState == ExoPlayer.STATE_ENDED) {
        if (eventListener != null) {
          eventListener.onCompletion();
        }
        if (isLooping) {
          // Locks the outer instance so that the seek does not run at the same time as bindTexture
          // or shutdown.
          synchronized (VrVideoPlayerInternal.this) {
            player.seekTo(0);
          }
        }
      }
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
      Log.e(TAG, hashCode() + ".onPlayerError", e);
      if (eventListener != null) {
        eventListener.onLoadError(e.getMessage());
      }
    }

    @Override
    public void onPlayWhenReadyCommitted() {
    }
  }

  public interface VideoTexturesListener {
    void onVideoTexturesReady();
  }

  private Context context;

  private VideoTexturesListener videoTexturesListener;

  protected ExoPlayer player;
  protected boolean isLooping;

  private TrackRenderer[] videoRenderers = new TrackRenderer[0];
  private VideoTexture[] videoTextures = new VideoTexture[0];
  private MediaCodecAudioTrackRenderer audioRenderer;

  private boolean isPreparing = false;
  private float volume = 1;
  private VrVideoEventListener eventListener;
  private SphericalMetadataOuterClass.SphericalMetadata metadata;

  /**
   * Leaves initialization to a later call of init().
   */
  protected VrVideoPlayerInternal() {
  }

  public VrVideoPlayerInternal(Context context) {
    init(context);
  }

  protected void init(Context context) {
    this.context = context;
    player = ExoPlayer.Factory.newInstance(MAX_NUM_RENDERERS, 0, 0);
    player.addListener(new VideoLooperListener());
    player.setPlayWhenReady(true);
  }

  private void loadVideoIntoPlayer(Uri[] uris, VrVideoView.Options options) {
    // A null options means defaults are used for choosing the renderer builder; the callers
    // instead read the file's own metadata in that case.
    if (options == null) {
      options = new VrVideoView.Options();
    } else {
      options.validate();
    }
    // At most two streams are accepted (mono, or left and right), because MAX_NUM_RENDERERS leaves
    // room for one audio renderer and two video renderers.
    if (uris.length > 2) {
      Log.e(TAG, "Try to load more streams than we support. Maximum is 2");
      return;
    }

    RendererBuilder rendererBuilder;
    switch (options.inputFormat) {
      case 2: // HLS
        if(uris.length > 1) {
          Log.w(TAG, "Only first Uri will be used with HLS format.");
        }
        rendererBuilder = new HlsRendererBuilder(context, uris[0]);
        break;
      default:
        rendererBuilder = new ExtractorRendererBuilder(context, uris);
        break;
    }
    rendererBuilder.buildRenderers(this);
  }


  /**
   * Called when {@link RendererBuilder} has built the audio and video
   * {@link TrackRenderer}s.  Begin setup of textures and new frame notifier.
   */
  @Override
  public synchronized void onRenderersReady(MediaCodecAudioTrackRenderer audioRenderer,
                                            TrackRenderer[] renderers) {
    this.audioRenderer = audioRenderer;

    // Save the renderers
    videoRenderers = new TrackRenderer[renderers.length];
    // Keeps the video renderers apart from the padded player array so that index i here matches
    // videoTextures[i] in bindTexture and onViewDetach.
    System.arraycopy(renderers, 0, videoRenderers, 0, renderers.length);

    // Inject the renderers into the player
    TrackRenderer[] allRenderers = new TrackRenderer[MAX_NUM_RENDERERS];
    allRenderers[0] = audioRenderer;
    System.arraycopy(renderers, 0, allRenderers, 1, renderers.length);
    // Pads the slots after audio and video with DummyTrackRenderer so the array passed to prepare
    // always has MAX_NUM_RENDERERS entries; with two video streams there is no padding (1 audio +
    // 2 video = 3).
    for (int i = renderers.length + 1; i < MAX_NUM_RENDERERS; i++) {
      allRenderers[i] = new DummyTrackRenderer();
    }
    player.prepare(allRenderers);
    videoTextures = new VideoTexture[renderers.length];
    for (int i = 0; i < renderers.length; i++) {
      videoTextures[i] = new VideoTexture();
    }

    // Set the callback hook for the first texture that will get updated.
    videoTextures[0].setFrameNotifier(new NewFrameNotifier());
    if (videoTexturesListener != null) {
      videoTexturesListener.onVideoTexturesReady();
    }

    // Before changing the volume we need to wait for the audio renderer to initialize.
    applyVolumeToAudioRenderer();
  }

  @Override
  public void onRenderersError(String err) {
    Log.e(TAG, hashCode() + ".onRenderersError " + err);
    if (eventListener != null) {
      eventListener.onLoadError(err);
    }
  }

  public void setEventListener(VrVideoEventListener videoEventListener) {
    eventListener = videoEventListener;
  }

  public void openAsset(String[] assetName, VrVideoView.Options options) throws IOException {
    metadata = new SphericalMetadataOuterClass.SphericalMetadata();
    if (options != null) {
      metadata = createMetadataFromOptions(options);
    } else {
      // Without options, metadata is read only from the first asset, even when a second stream is
      // given.
      InputStream inputStream = context.getAssets().open(assetName[0]);
      metadata = parseMetadataFromVideoInputStream(inputStream);
    }
    Uri[] uris = new Uri[assetName.length];
    for(int i = 0; i < assetName.length; i++) {
      uris[i] = Uri.parse("file:///android_asset/" + assetName[i]);
    }
    loadVideoIntoPlayer(uris, options);
  }

  public void openUri(Uri[] uris, VrVideoView.Options options) throws IOException {
    metadata = new SphericalMetadataOuterClass.SphericalMetadata();
    if (options != null) {
      metadata = createMetadataFromOptions(options);
    } else {
      // Only parse local uris to see what metadata they have.
      String scheme = uris[0].getScheme();
      // Any scheme that starts with "http" (including https) is read as remote and its metadata is
      // left empty; every other scheme is opened as a file path.
      if (scheme == null || !scheme.startsWith("http")) {
        metadata = parseMetadataFromVideoInputStream(new FileInputStream(uris[0].getPath()));
      }
    }
    loadVideoIntoPlayer(uris, options);
  }

  public SphericalMetadataOuterClass.SphericalMetadata getMetadata() {
    return metadata;
  }

  public byte[] getMetadataBytes() {
    return SphericalMetadataOuterClass.SphericalMetadata.toByteArray(metadata);
  }

  /**
   * Binds the video to a surface texture then returns an int array with the GL_TEXTURE_EXTERNAL_OES
   * name. The array length is two when the video contains both the left and the right canvases each
   * of which is mapped to a separate surface.
   *
   * @return the ids of the textures.
   */
  public synchronized int[] bindTexture() {
    // Empty until onRenderersReady has run, which for HLS happens only after the playlist has been
    // fetched.
    if (videoTextures.length == 0) {
      throw new IllegalStateException("openXXX() should be called successfully first.");
    }

    int[] ids = new int[videoTextures.length];
    for (int i = 0; i < videoTextures.length; i++) {
      VideoTexture texture = videoTextures[i];
      // Make sure GL context is binded to this new texture.
      if (!texture.getIsTextureSet()) {
        // The texture is created at most once; a later bind reuses it and only attaches a new
        // Surface.
        texture.init();
      }
      player.sendMessage(
          videoRenderers[i],
          MediaCodecVideoTrackRenderer.MSG_SET_SURFACE,
          new Surface(texture.getSurfaceTexture()));
      // Tickle the player to render the first frame.
      player.seekTo(player.getCurrentPosition() + 1);
      ids[i] = texture.getTextureId();
    }
    return ids;
  }

  /**
   * Updates the video associated with the player into the GL ES texture.
   *
   * @return <code>true</code> If every texture is set and has been updated.
   */
  public synchronized boolean prepareFrame() {
    // Starts as false when there are no textures, so the result is true only if at least one
    // texture exists and every one is set.
    boolean allTextureSet = videoTextures.length > 0;
    for (VideoTexture videoTexture : videoTextures) {
      if (videoTexture.getIsTextureSet()) {
        videoTexture.updateTexture();
      } else {
        allTextureSet = false;
      }
    }
    return allTextureSet;
  }

  public synchronized void onViewDetach() {
    for (int i = 0; i < videoRenderers.length; ++i) {
      // Blocking send so the renderer has stopped drawing into the surface before its texture is
      // released on the next step.
      player.blockingSendMessage(videoRenderers[i], MediaCodecVideoTrackRenderer.MSG_SET_SURFACE,
          null);
      videoTextures[i].release();
    }
  }

  /**
   * Releases the player and textures.
   */
  public synchronized void shutdown() {
    player.stop();
    player.release();
    for (VideoTexture texture : videoTextures) {
      texture.release();
    }
  }

  public synchronized long getCurrentPositionMs() {
    return player.getCurrentPosition();
  }

  public ExoPlayer getExoPlayer() {
    return player;
  }

  public void setVideoTexturesListener(VideoTexturesListener listener) {
    this.videoTexturesListener = listener;
  }

  public synchronized void setVolume(float volume) {
    this.volume = volume;
    applyVolumeToAudioRenderer();
  }

  private void applyVolumeToAudioRenderer() {
    if (audioRenderer != null) {
      player.sendMessage(audioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, volume);
    }
  }

  private static SphericalMetadataOuterClass.SphericalMetadata createMetadataFromOptions(
      VrVideoView.Options options) {
    SphericalMetadataOuterClass.SphericalMetadata metadata =
        new SphericalMetadataOuterClass.SphericalMetadata();
    // Only inputType 1 and 2 are accepted, and each maps to the same frameLayoutMode number; any
    // other value throws before loading starts.
    switch (options.inputType) {
      case 1: // mono
        metadata.frameLayoutMode = 1;
        break;
      case 2: // stereo over-under
        metadata.frameLayoutMode = 2;
        break;
      default:
        throw new IllegalArgumentException("Unexpected options.inputType " + options.inputType);
    }
    return metadata;
  }

  private static SphericalMetadataOuterClass.SphericalMetadata parseMetadataFromVideoInputStream(
      InputStream inputStream) throws IOException {
    SphericalMetadataOuterClass.SphericalMetadata metadata =
        new SphericalMetadataOuterClass.SphericalMetadata();
    // The stream is not closed if extract or parse throws.
    metadata = SphericalMetadataParser.parse(SphericalMetadataMP4.extract(inputStream));
    inputStream.close();
    return metadata;
  }
}
