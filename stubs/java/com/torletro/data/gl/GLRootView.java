/* Stand-in for the GL grid renderer of com.torletro.data (not part of the first commit, never constructed by it): plain members only, so the grid classes compile. */
package com.torletro.data.gl;

import android.view.View;

import com.torletro.util.BitmapRef;

/** The GL root view: here a plain empty View holds its place in the layout. */
public abstract class GLRootView {
    private final View view;

    protected GLRootView(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void lockRenderThread() {
    }

    public void unlockRenderThread() {
    }

    public void setWaterMark(BitmapRef value) {
    }

    public void setBackground(BitmapRef value) {
    }

    public void setPaddings(int top, int left, int bottom, int right) {
    }

    public void requestLayoutContentPane() {
    }

    public void setContentPane(GLOverlay pane) {
    }

    public void setOnConfigChangedState(boolean value) {
    }
}
