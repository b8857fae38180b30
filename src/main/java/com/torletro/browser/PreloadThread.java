/*
 * Queues thumbnail decodes around the grid's visible range and, optionally, loads or redraws the
 * visible cells, all while holding the adapter's decodeMonitor. It looks a third of the
 * visible-plus-5 span behind the first visible row and twice that span past the last one, queuing
 * only uncached thumbnails. With loadVisible set, it then walks the visible range, queuing a
 * decode for each uncached thumbnail and drawing each cached one through showBitmap.
 */
package com.torletro.browser;

import android.graphics.Bitmap;
import android.view.View;

import com.torletro.data.MediaItem;

/**
 * @brief calculate what images need to load, then load needed images
 * into ImageCache
 */
final class PreloadThread extends Thread {

    final PhotoGridAdapter adapter;
    final boolean preload;
    final boolean loadVisible;

    /**
     * @brief Constructor
     */
    PreloadThread(final PhotoGridAdapter adapter, final boolean loadVisible) {
        this.adapter = adapter;
        // preload is always true, so the surrounding-range pass always runs.
        this.preload = true;
        this.loadVisible = loadVisible;
    }

    @Override
    public final void run() {

        // For example, with visible positions 15 to 26, length is 26 - 15 + 5 = 16.
        final int length =
                (adapter.gridView.getLastVisiblePosition()
                        - adapter.gridView.getFirstVisiblePosition() + 5);
        final int firstVisiblePosition =
                adapter.gridView.getFirstVisiblePosition();
        final int lastVisiblePosition =
                adapter.gridView.getLastVisiblePosition();

        final Object monitor = adapter.decodeMonitor;
        // Holding the monitor for the whole pass makes each enqueue's notify legal. It also keeps
        // DecodeThread from popping until every request is queued.
        synchronized (monitor) {

            if (this.preload) {
                final int preloadImageCount = length * 2;
                int count = length / 3;

                // Looks back length/3 items before the first visible one (16 → 5, positions 5–9).
                // Negative indexes near the top are skipped.
                for (int i = firstVisiblePosition - count; count > 0; --count, ++i) {
                    if (i < 0) {
                        continue;
                    }

                    if (adapter.items.size() <= i) {
                        continue;
                    }

                    final MediaItem item = adapter.items.get(i);
                    if (item == null) {
                        continue;
                    }

                    if (adapter.imageCache.get(item.thumbnailPath) != null) {
                        continue;
                    }

                    adapter.decodeThread.enqueue(item.thumbnailPath, i, false);
                }

                count = preloadImageCount;
                // With last visible 26 and length 16, the count is 32 and j runs from 58 down to
                // 27. Indexes past the end of items are skipped.
                for (int j = lastVisiblePosition + count; count > 0; --count, --j) {
                    if (j < 0) {
                        // j only decreases, so once it is negative every remaining index is too.
                        break;
                    }

                    if (adapter.items.size() <= j) {
                        continue;
                    }

                    final MediaItem item = adapter.items.get(j);
                    if (item == null) {
                        continue;
                    }

                    if (adapter.imageCache.get(item.thumbnailPath) != null) {
                        continue;
                    }

                    adapter.decodeThread.enqueue(item.thumbnailPath, j, false);
                }
            }

            if (this.loadVisible) {
                final int preloadImageCount = length;
                int count = preloadImageCount;

                // The count runs from length down to 0 inclusive, so length + 1 positions are
                // covered. With first visible 15 and length 16, that is 31 down to 15.
                for (int i = firstVisiblePosition + count; count >= 0; --count, --i) {
                    // Once the decode thread has stopped, the remaining iterations do nothing.
                    if (adapter.decodeThread.isAlive()) {
                        if (adapter.items.size() <= i) {
                            continue;
                        }

                        if (firstVisiblePosition < 0) {
                            continue;
                        }

                        if (adapter.items.size() <= i) {
                            continue;
                        }

                        final MediaItem item = adapter.items.get(i);
                        if (item == null) {
                            continue;
                        }

                        final Bitmap bitmap = adapter.imageCache.get(
                                item.thumbnailPath);
                        if (bitmap == null) {
                            // forceReload true marks the decode for display, so the cell fills in
                            // when it finishes.
                            adapter.decodeThread.enqueue(item.thumbnailPath, i, true);
                            continue;
                        }

                        // The index is taken against the grid's current first position. If the
                        // grid has scrolled since run began, the child may be a different cell,
                        // and BitmapDisplayTask's position check then drops the bitmap.
                        final int index = i - adapter.gridView.getFirstVisiblePosition();

                        final View view = adapter.gridView.getChildAt(index);

                        adapter.showBitmap(view, bitmap, item.thumbnailPath, i, false);
                    }
                }

            }

        }
    }
}
