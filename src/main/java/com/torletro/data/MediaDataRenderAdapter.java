/*
 * Caches MediaItems by index in slots, which a background ReloadTask thread fills one index at a
 * time from a MediaDataController, and reports loads and size changes through RenderListener.
 * start registers the adapter as the controller's ContentListener and starts the thread; a content
 * change or a moved window calls requestReload, which wakes the thread. Each pass syncs size with
 * the controller's totalSize, fetches the next index and stores it under lock. terminate stops the
 * thread and unregisters the adapter; lock, slots and source must be set before start.
 */
package com.torletro.data;

import android.util.Log;
import android.util.SparseArray;

import com.torletro.data.util.DataUtils;

public final class MediaDataRenderAdapter 
    implements MediaDataController.ContentListener
{
    public int size;
    private boolean terminated;
    private int windowStart;
    int windowEnd;
    
    int contentStart;
    int contentEnd;

    Object lock;
    MediaDataController source;
    SparseArray<MediaItem> slots;
    ReloadTask reloadTask;
    RenderListener listener;
    
    /**
     * Pairs a fetched item with the index it was requested for; index stays -1 until it is
     * assigned.
     */
    static final class ReloadSlot {
        public MediaItem item = null;
        public int index = -1;
    }
    
    
    boolean reloadFromStart;
    public interface RenderListener {
        void onItemLoaded(int index);        
        void onSizeChanged(int newSize);
    };

    /**
     * terminated is set first, so getItem and setActiveWindow return early at once, before the
     * thread is told to stop. Clearing source.listener keeps later content changes from reaching
     * this adapter.
     */
    public final void terminate() 
    {
        terminated = true;
        
        if (reloadTask != null) {
            Log.d("CLMediaDataRenderAdapter", "ReloadTask terminate");
            reloadTask.shutdown();
            reloadTask = null;
        }
        if (source != null) {
            source.listener = null;
        }
    }
    public final void start() 
    {
        terminated = false;
        if (source != null) {
            source.listener = this;
        }
        Log.d("CLMediaDataRenderAdapter", "ReloadTask start");
        reloadTask = new ReloadTask();
        reloadTask.start();
    }

    public final MediaItem getItem(int index) 
    {
        if (terminated) {
            return null;                    
        }
        if (index >= windowStart || index < windowEnd) {
            synchronized (lock) {
                return slots.get(index);
            }
        } else {
            throw new IllegalArgumentException(String.format("%s not in (%s, %s)", index, windowStart, windowEnd));
        }
    }
    
    private void clearSlot(int index) {
        synchronized (lock) {
            slots.put(index, null);
        }
    }

    public final void setActiveWindow(int start, int end) 
    {
        if (terminated || size == 0)
            return;
        if (start == windowStart && end == windowEnd)
            return;
        Log.d("CLMediaDataRenderAdapter", "setActiveWindow " + start + " " + end + " " + slots.size() + " " + size);
        // Rejects reversed windows and windows that reach past size. With size 50, a window of 40
        // to 60 is ignored, while 40 to 50 is accepted.
        if (start > end || end - start > size || end > size)
            return;
        windowStart = start;
        windowEnd = end;     
       
        int capacity = size;
        if (start == end) return;
 
        int contractedSize = capacity;
        int center = (start + end) / 2;
        int contentStart = DataUtils.clamp(center - contractedSize / 2,
                Math.max(0, size - contractedSize));
        int contentEnd = Math.min(contentStart + contractedSize, size);
        
        if (!(this.contentStart <= start
                && this.contentEnd >= end
                && Math.abs(contentStart - this.contentStart) <= 4)
                && !terminated) {
            // We need to speed up the loading if
            // 1. The old range could not cover the new range.
            // 2. There is a large, suspicious shift.
            boolean isMoving = this.contentStart != contentStart ||
                    this.contentEnd != contentEnd;
            // A reload is requested only when the computed content range differs from the stored
            // one, so repeated calls that give the same range do not wake the thread.
            if (isMoving) {
                this.contentStart = contentStart;
                this.contentEnd = contentEnd;
                Log.d("CLMediaDataRenderAdapter", "ReloadTask setContentWindow notifyDirty " + contentStart + " " + contentEnd);
                reloadTask.requestReload();
            }
        }
    }

    /**
     * reloadFromStart makes the thread's next fetch begin at index 0 instead of slots.size().
     * Setting size to 0 makes the thread compare against the controller's totalSize again and
     * report any difference through onSizeChanged.
     */
    public final void clearAll() {
        synchronized (lock) {
            Log.i("CLMediaDataRenderAdapter", "clearAll");
            for (int i = 0; i < slots.size(); i++)
                clearSlot(i);
            slots.clear();
            reloadFromStart = true;
            size = 0;
        }
    }
    final class ReloadTask extends Thread {
        private volatile boolean running = true;
        private volatile boolean dirty = false;
        @Override public final void run() {
            // 10 is Android's background thread priority, which keeps loading below the UI thread.
            android.os.Process.setThreadPriority(10);
            Log.i("CLMediaDataRenderAdapter", "ReloadTask::looping start");
            // wait for a reload request while there is nothing to load
            boolean idle = true;
            while (running) {
                synchronized (this) {
                    // idle becomes false only after a slot is stored, so after each store the loop
                    // goes straight on to the next index. Otherwise it waits until requestReload
                    // or shutdown calls notifyAll on this same monitor.
                    if (running && !dirty && idle) {    
                        Log.d("CLMediaDataRenderAdapter", "ReloadTask waitWithoutInterrupt");
                        DataUtils.waitWithoutInterrupt(this);
                        continue;
                    }
                    if (size > 0) {
                        // Once the slot count equals size there is nothing left to fetch, so the
                        // thread waits here as well.
                        if (size == slots.size()) {
                            Log.d("CLMediaDataRenderAdapter", "ReloadTask waitWithoutInterrupt");
                            DataUtils.waitWithoutInterrupt(this);
                            continue;
                        }
                    }
                }
                if (!running) break;
                // dirty is cleared before the fetch, so a request that arrives during the fetch
                // sets it again and is not lost.
                dirty = false;

                // The controller's totalSize decides the size. When it changes, the content and
                // window ends are set to the new size and the listener is told.
                if (size != source.totalSize) {
                    Log.i("CLMediaDataRenderAdapter", "ReloadTask checkSize old:" + size + " new:" + source.totalSize);
                    size = source.totalSize;
                    contentEnd = size;
                    windowEnd = size;
                    if (listener != null) {
                        listener.onSizeChanged(size);
                    }
                }
                
                if (!running) break;
                // task getNewInfo
                int index = size == 0 ? -1 : reloadFromStart ? 0 : slots.size();
                // Indexes are fetched in order: 0 after clearAll, otherwise slots.size(), which is
                // the next index while slots holds keys 0 to n-1. This forward order matches
                // getMediaSync, which walks its batches forward.
                Log.d("CLMediaDataRenderAdapter", "ReloadTask getNewInfo index:" + index + " mContentStart:" + contentStart + " mContentEnd:" + contentEnd + " mSize:" + size);
                ReloadSlot info = index == -1 ? null : new ReloadSlot();
                if (info != null) info.index = index;                             
                idle = true;
                if (info != null && info.index < source.totalSize) {
                    Log.i("CLMediaDataRenderAdapter", "ReloadTask getMediaSync " + info.index);
                    info.item = source.getMediaSync(info.index);
                    if (info.item == null) {
                        Log.w("CLMediaDataRenderAdapter", "ReloadTask No Media at #" + info.index);
                        info = null;
                    }
                } else {
                    info = null;
                }
                
                // task set version
                if (info != null && reloadTask != null
                        && info.index >= contentStart && info.index < contentEnd) {
                    // Only an item inside contentStart to contentEnd reaches this block; any other
                    // item is dropped and idle stays true, so the thread waits instead of spinning
                    // on that index.
                    synchronized (lock) {
                        slots.put(info.index, info.item);
                        idle = false;
                        Log.d("CLMediaDataRenderAdapter", "ReloadTask mSetVersion info.index:" + info.index + " caption:" + info.item.caption);
                        notifySlotChanged(info.index);
                    }                           
                }
                reloadFromStart = false;
            }
            Log.i("CLMediaDataRenderAdapter", "ReloadTask::looping finish");
        }    
        public synchronized final void requestReload()
        {
            dirty = true;
            notifyAll();
        }
        public synchronized final void shutdown()
        {
            running = false;
            notifyAll();
        }
    };
    
    /**
     * Only indexes inside the active window are reported to the listener.
     */
    protected final void notifySlotChanged(int index)
    {
        
        if (listener != null && index >= windowStart && index < windowEnd) {
            listener.onItemLoaded(index);
        }
    }
    public final void putItem(int index, MediaItem item) 
    {
        synchronized (lock) {
            slots.put(index, item);            
            notifySlotChanged(index);
        }

    }

    @Override
    public final void onContentChanged() 
    {
        if (reloadTask != null) {            
            reloadTask.requestReload();
        }
    }    
}
