/*
 * Receives the result of fetching a cloud video's cache file and either opens it in the player or
 * reports an error. On success and on failure it first releases the cache manager and clears the
 * player's pending download path, even when the request is stale. Only while the originating
 * request is still the player's current request does it open the local file or call onError with
 * code 1. Progress percentages are forwarded unchanged to the player's progress listener.
 */
package com.torletro.player;

import android.net.Uri;

import com.torletro.callback.ResultCallback;
import com.torletro.cache.CacheManager;

import java.io.File;

final class CacheFileCallback extends ResultCallback
{
    final CloudMetadataCallback parent;
    final CacheManager cacheManager;
    
    CacheFileCallback(CloudMetadataCallback outer, CacheManager cacheManager)
    {
        this.parent = outer;
        this.cacheManager = cacheManager;
    }
    
    @Override
    public final void onSuccess(Object resultObj)
    {
        File file = (File)resultObj;
        
        cacheManager.release();
        parent.player.pendingDownloadPath.set(null);
        
        if (parent.requestId == parent.player.currentRequest.get()) {
            parent.player.localPath = file.getAbsolutePath();
            // The directory keeps everything up to and including the last slash, so
            // "/sdcard/cache/v.mp4" gives "/sdcard/cache/".
            parent.player.localDirectory = parent.player.localPath.substring(0, parent.player.localPath.lastIndexOf('/') + 1);
            parent.player.openUri(Uri.fromFile(file), "");
        }
    }
    
    @Override
    public final void onProgress(Object resultObj)
    {
        // The result object is cast directly to Integer, so the cache manager must report progress
        // as an Integer percentage.
        Integer percentage = (Integer)resultObj;
        parent.player.progressListener.onProgress(percentage);
    }
    
    @Override
    public final void onFailure(Object errorObj)
    {
        cacheManager.release();
        parent.player.pendingDownloadPath.set(null);
        
        if (parent.requestId == parent.player.currentRequest.get())
            parent.player.onError(parent.player.mediaPlayer, 1, 0);
    }
}
