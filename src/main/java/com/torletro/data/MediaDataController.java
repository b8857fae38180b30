/*
 * Hands out media items one index at a time from batches pulled off a MediaSource, and posts a
 * change notice to a listener when the total count is set. getMediaSync holds one batch and loads
 * the next once calls have used up its length, so it expects indexes to arrive in increasing
 * order. clearAll resets every counter and drops the batch without notifying.
 */
package com.torletro.data;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

public final class MediaDataController {  

    private int loadedSize;
    private int reloadedSize;
    private int lastIndex;
    private int tempLastIndex;
    int totalSize;
    private Handler handler = new Handler(Looper.getMainLooper());
    private ArrayList<MediaItem> items = new ArrayList<MediaItem>();
    private MediaSource source;
    ContentListener listener;
    public interface ContentListener {
        void onContentChanged();
    }
   
    public interface MediaSource {
        ArrayList<MediaItem> loadItems();
    }

    public MediaDataController(MediaSource source) {
        this.source = source;
    }
    
    public final synchronized void setTotalMediaSize(int size) 
    {
        Log.i("CLMediaDataController", "setTotalMediaSize " + size);
        totalSize = size;
        notifyContentDirty();
    }
    public final synchronized void clearAll() 
    {
        
        Log.i("CLMediaDataController", "clearAll");        
        loadedSize = 0;
        reloadedSize = 0;
        lastIndex = 0;
        tempLastIndex = 0;
        totalSize = 0;
        items.clear();
    }
    /**
     * The runnable runs on the main thread and reads listener only at that moment, so a listener
     * cleared in between is not called.
     */
    private synchronized void notifyContentDirty()
    {
        Log.w("CLMediaDataController", "contentDirty");
        handler.post(new Runnable() {
            @Override
            public final void run() {
                if (listener != null) {
                    listener.onContentChanged();
                }
            }
        });
    }
    
    public final synchronized MediaItem getMediaSync(int index) 
    {
        // Worked case: a batch of 20 loaded for index 0 sets reloadedSize to 20 and tempLastIndex
        // to 0. Calls for 1 to 19 count down to 1. The call for 20 reaches 0, loads the next batch
        // and sets tempLastIndex to 20, so index 20 maps to batch position 0.
        --reloadedSize;
        if (reloadedSize <= 0) {
            Log.i("CLMediaDataController", "getMediaSync index:" + index + " mReloadedSize:" + reloadedSize + " mLastIndex:" + lastIndex);
            items.clear();
            ArrayList<MediaItem> items = source.loadItems();
            // At this point items is already cleared and reloadedSize stays at or below zero, so
            // the next call retries the load.
            if (items == null || items.size() <= 0)
                return null;            
            this.items.addAll(items);
            items = null;
            reloadedSize = this.items.size();
            tempLastIndex = lastIndex;
            lastIndex += reloadedSize;
            loadedSize += reloadedSize;
            Log.i("CLMediaDataController", "getMediaSync onGetDataPreLoad mReloadedSize:" + reloadedSize + " mLoadedSize:" + loadedSize + " mLastIndex:" + lastIndex + " mTempLastIndex:" + tempLastIndex);
        }
        int curIndex = index - tempLastIndex;
        if (curIndex >= items.size() || curIndex < 0)
            return null;
        MediaItem info = items.get(curIndex);
        if (info == null) 
            return null;
        
        return new MediaItem(info, index);
    }
}
