/* Stand-in for the GL grid renderer of com.torletro.data (not part of the first commit, never constructed by it): plain members only, so the grid classes compile. */
package com.torletro.data.util;

import android.graphics.Bitmap;

public class TaskExecutor {
    public Future<Bitmap> submit(TaskRunner.LoadTask task, Job<Bitmap> job) {
        return null;
    }

    public void shutdownNow() {
    }
}
