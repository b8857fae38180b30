/* Stand-in for the GL grid renderer of com.torletro.data (not part of the first commit, never constructed by it): plain members only, so the grid classes compile. */
package com.torletro.data.gl;

import android.graphics.Bitmap;

import com.torletro.data.util.Future;
import com.torletro.data.util.Job;

public abstract class Task {
    public abstract Future<Bitmap> createRequest(Job<Bitmap> job);

    public abstract void recycleBitmap(Bitmap bitmap);

    public abstract void postResult();

    public void pause() {
    }

    public void resume() {
    }

    public boolean isDone() {
        return false;
    }

    public void release() {
    }
}
