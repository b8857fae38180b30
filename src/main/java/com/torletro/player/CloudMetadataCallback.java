/*
 * Handles the metadata lookup for a cloud media item and chains it into the cache file fetch. On
 * success it releases the cloud manager and checks that its request id still matches the player's
 * current request. If it does, it cancels any earlier pending download and stores the item's
 * "path" as the new pending download. It then asks the cache manager for the cached video file,
 * whose result goes to a CacheFileCallback built around this object. On failure it releases the
 * cloud manager and, for a still-current request, reports error 1 to the player.
 */
package com.torletro.player;

import com.torletro.callback.Callback;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.cache.CacheManager;
import com.torletro.spark.download.DownloadManager;

final class CloudMetadataCallback extends Callback
{
    final MediaPlayerController player;
    final String sourceUrl;
    final CloudManager cloudManager;
    /**
     * Starts as the source URL and is compared with the player's current request, here and in
     * CacheFileCallback, so results for a superseded request are dropped.
     */
    String requestId;
    
    CloudMetadataCallback(MediaPlayerController player, String sourceUrl, CloudManager cloudManager)
    {
        this.player = player;
        this.sourceUrl = sourceUrl;
        this.requestId = sourceUrl;
        this.cloudManager = cloudManager;
    }
    
    @Override
    public final void onSuccess(Object resultObj)
    {
        MediaItem cloudMedia = (MediaItem)resultObj;
        cloudManager.release();
        
        if (requestId == player.currentRequest.get()) {
            // Only one download is kept pending at a time: an earlier one is cancelled and its
            // path cleared before the new path is recorded.
            if (player.pendingDownloadPath.get() != null) {
                DownloadManager downloadManager = DownloadManager.getInstance();
                downloadManager.cancelDownloads(player.pendingDownloadPath.get());
                downloadManager.release();
                player.pendingDownloadPath.set(null);
            }
            
            final String remotePath = cloudMedia.getString("path");
            player.pendingDownloadPath.set(remotePath);
            
            // The cache callback gets this object so it can read the player and requestId, and it
            // gets the cache manager so it can release it when the fetch ends.
            CacheManager cacheManager = CacheManager.get(player.appContext);
            cacheManager.getCloudVideoCacheFile(cloudMedia, new CacheFileCallback(this, cacheManager));
        }
    }
    
    @Override
    public final void onFailure(Object errorObj)
    {
        cloudManager.release();
        
        if (requestId == player.currentRequest.get())
            player.onError(player.mediaPlayer, 1, 0);
    }
}
