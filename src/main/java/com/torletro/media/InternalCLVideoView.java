/*
 * Gives engine code a video view's SurfaceHolder, whether its surface exists yet, and a way to
 * change how it renders.
 */
package com.torletro.media;

import android.view.SurfaceHolder;

import com.torletro.media.video.CLVideoView;

/**
 * The engine-side view of a CLVideoView: its surface and how it renders.
 */
public interface InternalCLVideoView {
    SurfaceHolder getSurfaceHolder();

    void setRenderMode(CLVideoView.RenderMode mode);

    boolean isSurfaceCreated();
}
