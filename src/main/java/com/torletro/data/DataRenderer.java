/*
 * Draws one media slot at a time into a GL canvas and keeps a ring of slot records in
 * ThumbnailRenderer aligned with what is on screen. A draw call picks the slot for a position,
 * then layers a layout image, a thumbnail cropped to that image's bounds, an optional small strip,
 * and preview overlays; focusedSlot carries the loaders and the bounds shared between these
 * layers. Visible, pending, checked and disabled positions are read under one shared lock.
 * setVisibleRange shifts the slot window, and setOrientation rebuilds its decode tasks; pause and
 * resume stop and restart the data source, the window and focusedSlot in opposite order.
 */
package com.torletro.data;

import android.graphics.RectF;
import android.util.Log;

import com.torletro.data.gl.GLCanvas;
import com.torletro.data.gl.GLView;
import com.torletro.data.model.MediaLoader;
import com.torletro.data.gl.TileImageView;
import com.torletro.data.util.Escaper;

import java.util.ArrayList;

public final class DataRenderer implements GLView.Renderer {

    /** Gets visible slots. Lock {@link #lock} as it returns the internal list. */
    public ArrayList<Integer> getVisibleSlots() {
        synchronized (lock) {
            return visibleSlots;
        }
    }

    /**
     * True only while pos is in the visible list, read under the lock so a concurrent update
     * cannot be seen half done.
     */
    public boolean isVisible(int pos) {
        synchronized (lock) {
            return visibleSlots.contains(pos);
        }
    }

    /** Whether the item at pos is checked in edit mode. */
    public boolean isChecked(int pos) {
        synchronized (lock) {
            return checkedIndices.contains(pos);
        }
    }

    /** A copy of the checked positions, so it can be walked without the lock. */
    public ArrayList<Integer> getCheckedIndices() {
        synchronized (lock) {
            return new ArrayList<Integer>(checkedIndices);
        }
    }

    /** The number of positions that can't be checked, which a full selection leaves out. */
    public int getTotalCount() {
        synchronized (lock) {
            return disabledIndices.size();
        }
    }

    /**
     * Reports 0 when no view is attached; otherwise it is the size of the pending list, read under
     * the lock.
     */
    public int getPendingCount() {
        if (view == null) {
            return 0;
        }
        synchronized (lock) {
            return pendingSlots.size();
        }
    }

    /**
     * Goes straight to the adapter without the lock, and returns null when no adapter is set.
     */
    public MediaItem getEntry(int pos) {
        if (source == null) {
            return null;
        }
        return source.getItem(pos);
    }

    public GLView view;
    public ThumbnailRenderer window;
    public MediaDataRenderAdapter source;
    public boolean preview;

    public LoaderController focusedSlot;

    /**
     * Guards visibleSlots, pendingSlots, checkedIndices and disabledIndices; it must be set before
     * any of the lookups above are called.
     */
    public Object lock;
    public ArrayList<Integer> visibleSlots;
    public ArrayList<Integer> pendingSlots;
    /** Checked and uncheckable positions; both guarded by {@link #lock}. */
    public final ArrayList<Integer> checkedIndices = new ArrayList<Integer>();
    public final ArrayList<Integer> disabledIndices = new ArrayList<Integer>();
    public boolean editMode;
    public boolean headerVisible;
    public ThumbnailRenderer.LabelView label;
    public boolean enabled;
    /**
     * The position drawn with the fullscreen photo loader rather than the layout and thumbnail
     * layers.
     */
    private int focusedIndex;
    private boolean running;

    @Override
    public int draw(GLCanvas gl, int pos, int width, int height) {
        ThumbnailRenderer renderer = window;
        final ThumbnailRenderer.Slot slot;
        // Slots exist only for the visible range; a position outside it is logged and drawn with
        // no slot, so only the preview layer below can still run.
        if (pos < renderer.visibleStart || pos >= renderer.visibleEnd) {
            Log.w("CLMediaDataRenderSlidingWindow", "invalid slot:" + pos + " outsides ("
                    + renderer.visibleStart + ", " + renderer.visibleEnd + ")");
            slot = null;
        } else {
            // slots is a ring buffer: with 10 slots, positions 3, 13 and 23 share index 3.
            slot = renderer.slots[pos % renderer.slots.length];
        }
        final boolean visible;
        final boolean pending;
        // Both flags are copied in one locked block so the rest of the draw sees a single
        // consistent state without holding the lock.
        synchronized (lock) {
            visible  = visibleSlots.contains(pos);
            pending  = pendingSlots.contains(pos);
        }
        final boolean focused  = (focusedIndex == pos);

        // Preview overlays apply in preview mode to any slot that is not pending.
        boolean isFullScreenPending = !pending && preview;

        // The fullscreen branch is taken only for the focused position when the layout has an
        // empty parentId.
        if (!focused || !Escaper.isEmpty(focusedSlot.layout.parentId)) {
            /** layout slot */
            if (slot != null) {
                MediaLoader loader;
                MediaLayout.LayoutSpec layout;
                if (slot.entry != null && slot.entry.layoutSpec != null) {
                    layout = slot.entry.layoutSpec;
                    // Reuse the loader of a layout seen before, otherwise create one for it.
                    int index = focusedSlot.layouts.indexOf(layout);
                    // layouts and loaders are parallel lists; the size check keeps a loader lookup
                    // inside loaders even when the two lists differ in length.
                    if (index != -1 && index < focusedSlot.loaders.size()) {
                        loader =  focusedSlot.loaders.get(index);
                    } else {
                        // Layout and loader are appended together, so a later draw with the same
                        // layout finds this loader at the same index.
                        focusedSlot.layouts.add(layout);
                        loader = new MediaLoader(focusedSlot.activity, layout.alignment);
                        focusedSlot.loaders.add(loader);
                    }
                } else {
                    layout = focusedSlot.layout;
                    loader = focusedSlot.videoLoader;
                }

                TileImageView view = LoaderController.filterItem(loader);
                if (view != null) {
                    // Example: width 1000, height 800, padX 0.5, offsetX 0.1, offsetY 0.2 give
                    // fixedHeight 400, left 100, top 80 and elementWidth 800; a 400x300 image then
                    // gets height 0.75 * 800 = 600.
                    int fixedHeight = (int)(height * layout.padX);
                    int left = (int) Math.floor(width * layout.offsetX);
                    int top = (int) Math.floor(fixedHeight * layout.offsetY);
                    float ratio = (float)view.height() / view.width();
                    int elementWidth  = (int)(width * (1.0 - (layout.offsetX * 2)));
                    int elementHeight = (int)(ratio * elementWidth);
                    view.draw(gl, left, top, elementWidth, elementHeight);
                    // Fractional bounds map into the drawn image: with the example above and
                    // bounds 0.1..0.9, the area is 180,140 to 820,620 and becomes the target of
                    // the thumbnail layer.
                    if (layout.bounds != null) { /* Bounds for visible area of image  */
                        focusedSlot.bounds.left = left + (layout.bounds.left * elementWidth);
                        focusedSlot.bounds.top = top + (layout.bounds.top * elementHeight);
                        focusedSlot.bounds.right = left + (layout.bounds.right * elementWidth);
                        focusedSlot.bounds.bottom = top + (layout.bounds.bottom * elementHeight);
                    } else {
                        // Without bounds the rectangle has zero size, so the thumbnail layer below
                        // resets it to the full slot width and padX-scaled height.
                        focusedSlot.bounds.left = left;
                        focusedSlot.bounds.top = top;
                        focusedSlot.bounds.right = left;
                        focusedSlot.bounds.bottom = top;
                    }
                }
            }
            /** thumbnail slot */
            if (slot != null) {
                TileImageView view = LoaderController.filterItem(slot.fullTexture);
                if (view != null) {
                    gl.save(2);
                    if (focusedSlot.bounds.width() <= 0f) {
                        focusedSlot.bounds.left = 0f;
                        focusedSlot.bounds.right = width;
                    }
                    if (focusedSlot.bounds.height() <= 0f) {
                        focusedSlot.bounds.top = 0f;
                        focusedSlot.bounds.bottom = height * focusedSlot.layout.padX;
                    }
                    // Crops the texture to the aspect of the target bounds, centred. Bounds
                    // 640x480 (ratio 0.75) on a 400x400 texture give 400x300 at offsets 0 and 50.
                    // Bounds 400x800 on 400x300 overflow the height, so it becomes 300 high and
                    // 150 wide at offsets 125 and 0.
                    float ratio = focusedSlot.bounds.height() / focusedSlot.bounds.width();
                    int imageWidth = view.width();
                    int imageHeight = (int) (imageWidth * ratio);

                    if (imageHeight > view.height()) {
                        float boundsRatio = focusedSlot.bounds.width() / focusedSlot.bounds.height();
                        imageHeight = view.height();
                        imageWidth = (int)(imageHeight * boundsRatio);
                    }
                    // The first offset is horizontal, computed from the widths, and goes into the
                    // left edge of the rectangle; the second is vertical.
                    int srcTop = (view.width() - imageWidth) / 2;
                    int srcLeft = (view.height() - imageHeight) / 2;
                    // RectF objects are taken in turn from a shared list instead of being
                    // allocated per draw; the counter wraps from 99 to 0, so that list must hold
                    // at least 100 entries.
                    RectF thumbnailRect = LoaderController.thumbnailBounds.get(LoaderController.instanceCount);
                    thumbnailRect.set(srcTop, srcLeft, srcTop + imageWidth, srcLeft + imageHeight);
                    LoaderController.instanceCount++;
                    if (LoaderController.instanceCount >= 100) {
                        LoaderController.instanceCount = 0;
                    }
                    view.draw(gl, thumbnailRect, focusedSlot.bounds);
                    // Pairs with the save above so the canvas state changed for this thumbnail
                    // does not leak into later layers.
                    gl.restore();
                }
            }
        } else {
            /** fullscreen rendering */
            if (slot != null) {
                TileImageView view = LoaderController.filterItem(focusedSlot.photoLoader);
                if (view != null) {
                    MediaLayout.LayoutSpec layout = focusedSlot.layout;
                    // Same geometry as the layout image, but always with the focused layout and
                    // the photo loader, and no bounds are recorded.
                    int fixedHeight = (int)(height * layout.padX);
                    int left = (int) Math.floor(width * layout.offsetX);
                    int top = (int) Math.floor(fixedHeight * layout.offsetY);
                    float ratio = (float)view.height() / view.width();
                    int elementWidth  = (int)(width * (1.0 - (layout.offsetX * 2)));
                    view.draw(gl, left, top, elementWidth, (int)(elementWidth * ratio));
                }
            }
        }
        /** small thumbnail texture of the slot */
        if (!focusedSlot.enabled && slot != null) {
            TileImageView view = LoaderController.filterItem(slot.thumbTexture);
            if (view != null) {
                view.draw(gl, 0, (int)(height * focusedSlot.layout.padY),
                        width + 0 + 0, view.height());
            }
        }

        /** preview rendering */
        if (isFullScreenPending && focusedSlot.musicLoader != null
                && focusedSlot.dmsLoader != null) {
            // Visible slots get the dms overlay inside the padding fractions plus an optional
            // folder overlay inside the margin fractions; other slots get only the music overlay.
            if (visible) {
                focusedSlot.dmsLoader.draw(gl,
                        (int)(focusedSlot.layout.paddingLeft * width),
                        (int)(focusedSlot.layout.paddingTop * height),
                        (int)(focusedSlot.layout.paddingRight * width),
                        (int)(focusedSlot.layout.paddingBottom * height));
                if (focusedSlot.folderLoader != null) {
                    focusedSlot.folderLoader.draw(gl,
                            (int)(focusedSlot.layout.marginLeft * width),
                            (int)(focusedSlot.layout.marginTop * height),
                            (int)(focusedSlot.layout.marginRight * width),
                            (int)(focusedSlot.layout.marginBottom * height));
                }
            } else {
                focusedSlot.musicLoader.draw(gl,
                        (int)(focusedSlot.layout.paddingLeft * width),
                        (int)(focusedSlot.layout.paddingTop * height),
                        (int)(focusedSlot.layout.paddingRight * width),
                        (int)(focusedSlot.layout.paddingBottom * height));
            }
        }
        return 0;
    }

    /**
     * Needs both source and window; the source is stopped before the window releases its slots,
     * and focusedSlot is reset last.
     */
    public void pause() {
        if (source == null || window == null) {
            return;
        }
        running = false;
        source.terminate();
        window.pause();
        focusedSlot.reset();
    }

    /**
     * Runs in the reverse order of pause: focusedSlot loads first, then the source and the slot
     * window restart. Only source is checked here, so window must already be set.
     */
    public void resume() {
        if (source == null) {
            return;
        }

        focusedSlot.loadAll();

        source.start();
        window.resume();
        running = true;
    }

    @Override
    public void setVisibleRange(int start, int end) {
        if (window == null) {
            return;
        }
        ThumbnailRenderer loader = window;

        // The range must be ordered, fit within the slot count, and end within the item count held
        // in position.
        if (start > end || end - start > loader.slots.length || end > loader.position) {
            Escaper.fail("start = %s, end = %s, length = %s, size = %s",
                    start, end, loader.slots.length, loader.position);
        }

        ThumbnailRenderer.Slot[] slots = loader.slots;
        loader.visibleStart = start;
        loader.visibleEnd = end;
        int margin = slots.length / 2;
        // Centres the window on the visible range: start 40, end 46 and 10 slots give 43 - 5 = 38,
        // and if the clamp leaves 38, wantedEnd is min(48, item count).
        int wantedStart = Escaper.clamp(
                (start + end) / 2 - margin,
                Math.max(0, loader.position - slots.length));
        int wantedEnd = Math.min(wantedStart + slots.length, loader.position);
        if (wantedStart != loader.windowStart || wantedEnd != loader.windowEnd) {
            // When old and new windows overlap only the edges change: from 30..40 to 38..48 this
            // releases 30..37 and loads 40..47. Releasing always precedes loading because
            // positions 10 apart share a ring index.
            if (wantedStart < loader.windowEnd && loader.windowStart < wantedEnd) {
                for (int i = loader.windowStart; i < wantedStart; ++i) {
                    loader.releaseSlot(i);
                }
                for (int i = wantedEnd, n = loader.windowEnd; i < n; ++i) {
                    loader.releaseSlot(i);
                }
                loader.dataSource.setActiveWindow(wantedStart, wantedEnd);
                for (int i = wantedStart, n = loader.windowStart; i < n; ++i) {
                    loader.loadSlot(i);
                }
                for (int i = loader.windowEnd; i < wantedEnd; ++i) {
                    loader.loadSlot(i);
                }
            } else {
                // Disjoint windows share no positions, so the whole old window is released before
                // the new one loads.
                for (int i = loader.windowStart, n = loader.windowEnd; i < n; ++i) {
                    loader.releaseSlot(i);
                }
                loader.dataSource.setActiveWindow(wantedStart, wantedEnd);
                for (int i = wantedStart; i < wantedEnd; ++i) {
                    loader.loadSlot(i);
                }
            }

            // The new bounds are stored only after the loops, which rely on the old bounds to find
            // what to release and load.
            loader.windowStart = wantedStart;
            loader.windowEnd = wantedEnd;
        }
        // Even when the window is unchanged, the visible range may have moved, so textures and
        // task priorities are refreshed.
        if (loader.active) {
            loader.refreshTextures();
            loader.scheduleLoads();
        }
    }

    @Override
    public void setOrientation(int orientation) {
        if (window == null) {
            return;
        }
        ThumbnailRenderer loader = window;
        // Only a real change touches the decoder pool; the same orientation again does nothing.
        if (loader.orientation != orientation) {
            loader.orientation = orientation;
            loader.pool.setOrientation(loader.orientation);
            if (loader.active) {
                for (int i = loader.windowStart, n = loader.windowEnd; i < n; ++i) {
                    ThumbnailRenderer.Slot slot = loader.slots[i % loader.slots.length];
                    // Decode output depends on orientation, so each windowed slot drops its decode
                    // task and thumbnail, and slots with an item get a new task for the same path.
                    if (slot.decodeTask != null) {
                        slot.decodeTask.release();
                        slot.decodeTask = null;
                        slot.thumbTexture = null;
                    }
                    if (slot.entry != null) {
                        slot.decodeTask = loader.new DecodeTask(i, slot.path);
                    }
                }
                // Tasks are reprioritised before textures are refreshed, the reverse of
                // setVisibleRange.
                loader.scheduleLoads();
                loader.refreshTextures();
            }
        }
    }

}
