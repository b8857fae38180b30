/*
 * Keeps a sliding window of slot records for a list of media items in a ring array indexed by
 * position modulo its length. Each slot holds its item, an escaped caption path, rotation, two
 * textures and two asynchronous tasks: DecodeTask asks the decoder pool for a bitmap, and
 * BitmapTask loads the item's thumbnail file; both post results to the handler as message 1.
 * scheduleLoads pauses or resumes tasks at the window margins depending on whether visible work is
 * still unfinished, and refreshTextures uploads visible thumbnails while releasing margin ones.
 * Adapter callbacks are ignored while inactive; pause releases every slot and resume rebuilds
 * them.
 */
package com.torletro.data;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.torletro.data.gl.RenderHandler;
import com.torletro.data.gl.Task;
import com.torletro.data.gl.Texture;
import com.torletro.data.gl.TextureManager;
import com.torletro.data.gl.ThumbnailDecoder;
import com.torletro.data.util.BitmapPool;
import com.torletro.data.util.Escaper;
import com.torletro.data.util.Future;
import com.torletro.data.util.Job;
import com.torletro.data.util.TaskExecutor;

/**
 * Data loader/renderer.
 */
public final class ThumbnailRenderer implements MediaDataRenderAdapter.RenderListener {

    public TaskExecutor executor;
    public ThumbnailDecoder pool;

    MediaDataRenderAdapter dataSource;
    Activity activity;
    RenderHandler handler;
    /**
     * Item count from onSizeChanged; setVisibleRange requires the visible end to stay within it.
     */
    int position;

    private int pendingCount;

    boolean active;

    private TextureManager textureManager;

    Slot[] slots;
    /**
     * Half-open range of positions that have slot records; it never holds more positions than
     * slots has entries.
     */
    int windowStart, windowEnd;

    /**
     * Half-open range actually drawn; it lies inside the window.
     */
    int visibleStart, visibleEnd;

    int orientation;

    public int sampleSize;

    public boolean highQuality;

    public boolean checkable;
    public int columnCount;
    public final LabelView labelView = new LabelView();

    /** The caption labels drawn under the slots: their placement, and whether they are off. */
    public static final class LabelView {
        public MediaLayout.Transform transform;
        public boolean disabled;
    }

    public static final class Slot {
        public MediaItem entry;
        public String path;
        public int rotation;
        public Texture thumbTexture;
        public Texture fullTexture;

        Task bitmapTask;
        Task decodeTask;
    }

    final class DecodeTask extends Task {
        private final int slot;
        private final String path;

        public DecodeTask(int slot, String path) {
            this.slot = slot;
            this.path = path;
        }

        @Override
        public Future<Bitmap> createRequest(Job<Bitmap> job) {
            // The slot record is looked up when the request is made, so it is whatever occupies
            // the ring index at that moment.
            Slot slotData = slots[slot % slots.length];
            return executor.submit(
                    pool.new Request(
                            path,
                            slotData,
                            highQuality),
                    job);
        }

        /** Returns the bitmap to the pool, or recycles it when its size does not fit the pool. */
        @Override
        public void recycleBitmap(Bitmap bitmap) {
            BitmapPool bitmapPool = pool.bitmapPool;
            if (bitmap != null) {
                // A fixed-size pool accepts only bitmaps matching its width and height; others are
                // recycled at once.
                if (bitmapPool.fixedSize
                        && (bitmap.getWidth() != bitmapPool.width || bitmap.getHeight() != bitmapPool.height)) {
                    bitmap.recycle();
                    return;
                }
                synchronized (bitmapPool) {
                    // When full, the oldest entry at index 0 is dropped so the newest bitmap is
                    // kept; the pool object itself is the lock.
                    if (bitmapPool.bitmaps.size() >= bitmapPool.capacity) {
                        bitmapPool.bitmaps.remove(0);
                    }
                    bitmapPool.bitmaps.add(bitmap);
                }
            }
        }

        @Override
        public void postResult() {
            handler.obtainMessage(1, this).sendToTarget();
        }
    }

    final class BitmapTask extends Task {
        private final int slot;
        private MediaItem entry;

        public BitmapTask(int slot, MediaItem entry) {
            this.slot = slot;
            this.entry = entry;
        }

        @Override
        public void recycleBitmap(Bitmap bitmap) {
            // Thumbnail bitmaps are always recycled, never pooled, and there is no null check, so
            // callers pass a non-null bitmap.
            bitmap.recycle();
        }

        @Override
        public Future<Bitmap> createRequest(Job<Bitmap> job) {
            return executor.submit(
                    entry.new ThumbnailLoadTask(activity, entry.thumbnailPath, sampleSize),
                    job);
        }

        @Override
        public void postResult() {
            handler.obtainMessage(1, this).sendToTarget();
        }
    }

    /**
     * Has the side effect of resuming the task, whether or not it is done. A null task counts as
     * finished.
     */
    private static boolean isTaskFinished(Task task) {
        if (task == null) {
            return true;
        }
        task.resume();
        return task.isDone();
    }

    /**
     * Counting calls resume on every task in the visible range. The window margins are then paused
     * or resumed together. With window 10..40 and visible 20..25, load = max(15, 10) = 15. This
     * visits 25..39 upward and 19..5 downward; pauseSlot and resumeSlot skip positions below 10.
     */
    final void scheduleLoads() {
        // Counts up to two unfinished tasks per visible slot; empty ring entries add nothing.
        pendingCount = 0;
        for (int i = visibleStart; i < visibleEnd; ++i) {
            Slot slotData = slots[i % slots.length];
            if (slotData == null) {
                continue;
            }
            if (!isTaskFinished(slotData.bitmapTask)) {
                pendingCount++;
            }
            if (!isTaskFinished(slotData.decodeTask)) {
                pendingCount++;
            }
        }

        // Any unfinished visible task pauses the margin tasks, and only when all visible work is
        // done do the margins resume.
        if (pendingCount != 0) {
            int load = Math.max(windowEnd - visibleEnd, visibleStart - windowStart);
            for (int i = 0; i < load; ++i) {
                pauseSlot(visibleEnd + i);
                pauseSlot(visibleStart - 1 - i);
            }
        } else {
            int load = Math.max(windowEnd - visibleEnd, visibleStart - windowStart);
            for (int i = 0; i < load; ++i) {
                resumeSlot(visibleEnd + i);
                resumeSlot(visibleStart - 1 - i);
            }
        }
    }

    private void pauseSlot(int pos) {
        if (pos < windowStart || pos >= windowEnd) {
            return;
        }
        Slot slotData = slots[pos % slots.length];
        if (slotData == null) {
            return;
        }
        if (slotData.bitmapTask != null) {
            slotData.bitmapTask.pause();
        }
        if (slotData.decodeTask != null) {
            slotData.decodeTask.pause();
        }
    }

    private void resumeSlot(int pos) {
        if (pos < windowStart || pos >= windowEnd) {
            return;
        }
        Slot slotData = slots[pos % slots.length];
        if (slotData == null) {
            return;
        }
        if (slotData.bitmapTask != null) {
            slotData.bitmapTask.resume();
        }
        if (slotData.decodeTask != null) {
            slotData.decodeTask.resume();
        }
    }

    final void loadSlot(int pos) {
        // A fresh record has no tasks yet, so bindSlot creates them; whatever held this ring index
        // is overwritten, so callers release it first.
        Slot slotData = new Slot();
        bindSlot(slotData, pos);
        slots[pos % slots.length] = slotData;
    }

    private void bindSlot(Slot slotData, int pos) {
        if (slotData == null) {
            return;
        }
        MediaItem item = dataSource.getItem(pos);
        slotData.entry = item;

        // A missing item gets an empty path, rotation 0, and no new tasks.
        String path = (item == null ? "" : Escaper.escape(item.caption));
        slotData.rotation = (item == null ? 0 : item.rotation);

        // The decode task and its thumbnail are rebuilt only when the path changes, so rebinding
        // the same item keeps them.
        if (!Escaper.isEqual(slotData.path, path)) {
            slotData.path = path;
            if (slotData.decodeTask != null) {
                slotData.decodeTask.release();
                slotData.decodeTask = null;
                slotData.thumbTexture = null;
            }
            if (item != null) {
                slotData.decodeTask = new DecodeTask(pos, path);
            }
        }

        // The thumbnail-file task is always restarted, dropping the full texture, even if the item
        // is unchanged.
        if (slotData.bitmapTask != null) {
            slotData.bitmapTask.release();
            slotData.bitmapTask = null;
            slotData.fullTexture = null;
        }

        if (item != null) {
            slotData.bitmapTask = new BitmapTask(pos, slotData.entry);
        }
    }

    final void releaseSlot(int pos) {
        Slot slotData = slots[pos % slots.length];
        if (slotData == null) {
            return;
        }
        if (slotData.bitmapTask != null) {
            slotData.bitmapTask.release();
        }
        if (slotData.decodeTask != null) {
            slotData.decodeTask.release();
        }
        // Only the thumbnail texture is recycled here; the slot entry is then cleared so
        // pauseSlot, resumeSlot and the texture passes skip it.
        if (slotData.thumbTexture != null) {
            slotData.thumbTexture.recycle();
        }
        slots[pos % slots.length] = null;
    }

    private void releaseTexture(int pos) {
        // Margin positions outside the window are ignored; the texture goes back to the manager
        // but stays on the slot.
        if (pos < windowStart || pos >= windowEnd) {
            return;
        }
        Slot slotData = slots[pos % slots.length];
        if (slotData == null) return;
        if (slotData.thumbTexture != null) {
            textureManager.release(slotData.thumbTexture);
        }
    }

    final void refreshTextures() {
        if (!active) {
            return;
        }
        textureManager.beginUpdate();

        for (int i = visibleStart, n = visibleEnd; i < n; ++i) {
            Slot slotData = slots[i % slots.length];
            if (slotData == null) continue;
            if (slotData.thumbTexture != null) {
                textureManager.upload(slotData.thumbTexture);
            }
        }

        // Example: window 0..10, visible 3..6 give release = max(4, 3) = 4, visiting 6..9 upward
        // and 2..-1 downward; -1 is outside the window and skipped.
        int release = Math.max(windowEnd - visibleEnd, visibleStart - windowStart);
        for (int i = 0; i < release; ++i) {
            releaseTexture(visibleEnd + i);
            releaseTexture(visibleStart - i - 1);
        }
    }

    @Override
    public final void onSizeChanged(int size) {
        if (!active) {
            return;
        }

        // Only shrinks the ranges: with size 30 a windowEnd of 40 becomes 30, while a smaller end
        // is left as it is and windowStart is not touched.
        position = size;
        if (windowEnd > position) {
            windowEnd = position;
        }
        if (visibleEnd > position) {
            visibleEnd = position;
        }
    }

    @Override
    public final void onItemLoaded(int pos) {
        if (!active) {
            return;
        }

        // Updates outside the window are logged and dropped, and an empty ring entry is skipped.
        if (pos < windowStart || pos >= windowEnd) {
            Log.w("CLMediaDataRenderSlidingWindow", String.format(
                    "invalid update: %s is outside (%s, %s)",
                    pos, windowStart, windowEnd));
            return;
        }

        Slot slot = slots[pos % slots.length];
        if (slot == null) {
            return;
        }
        // Rebinding restarts the slot's tasks, so priorities and uploads are recomputed straight
        // after.
        bindSlot(slot, pos);
        scheduleLoads();
        refreshTextures();
    }

    public final void pause() {
        // Cleared first so adapter callbacks arriving during teardown are ignored.
        active = false;
        textureManager.beginUpdate();
        for (int i = windowStart, n = windowEnd; i < n; ++i) {
            releaseSlot(i);
        }
        pool.flush();
    }

    public final void resume() {
        active = true;
        // Every window position gets a new record; refreshTextures is not called here.
        for (int i = windowStart, n = windowEnd; i < n; ++i) {
            loadSlot(i);
        }
        scheduleLoads();
    }
}
