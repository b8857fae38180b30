/* Stand-in for the GL grid renderer of com.torletro.data (not part of the first commit, never constructed by it): plain members only, so the grid classes compile. */
package com.torletro.data.gl;

import com.torletro.data.util.BitmapPool;
import com.torletro.data.util.TaskExecutor;
import com.torletro.data.util.TaskRunner;

public class ThumbnailDecoder {
    public BitmapPool bitmapPool;
    public TaskExecutor executor;

    public void setOrientation(int orientation) {
    }

    public void flush() {
    }

    public class Request implements TaskRunner.LoadTask {
        public Request(String path, Object slot, boolean highQuality) {
        }

        @Override
        public Object run(TaskRunner.TaskContext context) {
            return null;
        }
    }
}
