/*
 * Holds the fields of one media entry and loads its thumbnail bitmap. Items taken from a
 * MediaSource are copied with the (MediaItem, int) constructor, which keeps the descriptive fields
 * and sets position to the requested index. ThumbnailLoadTask runs under a TaskContext, resolves
 * the path to a local file, decodes it, and checks for cancellation between the slow steps.
 */
package com.torletro.data;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torletro.data.util.TaskRunner.LoadTask;
import com.torletro.data.util.TaskRunner.TaskContext;
import com.torletro.spark.download.DownloadTypes;
import com.torletro.util.BitmapUtil;
import com.torletro.util.MediaResourceHelper;

import java.io.File;

public final class MediaItem {
    public int id = -1;
    public String bucket = "";
    public String caption = "";
    public String mimeType = "";
    public long dateAdded = 0;
    public double latitude = 0;
    public double longitude = 0;
    public long size = 0;
    public long duration = 0;
    public long modifiedDate = 0;
    public String filePath = "";
    public int position = 0;
    public int width = 0;
    public int height = 0;
    public String thumbnailPath = "";
    public int rotation = 0;
    public int orientation = 0;
    public boolean selected = false;

    public MediaLayout.LayoutSpec layoutSpec = null;
    
    public int state = 0;

    public String tag = "";
    public boolean checked = false;
    public boolean loaded = false;
    public boolean hidden = false;

    protected long internalId;

    /**
     * The byte arguments here and below only tell the overloads apart; their values are never
     * read.
     */
    public MediaItem(byte dummy)
    {
        loaded = true;
    }   
    public MediaItem(int id)
    {
        loaded = true;
        this.id = id;
    }        
    public MediaItem()
    {
        
    } 
    /**
     * Sets position, not id, from its int argument; the copy constructor relies on this to place
     * the copy at a new index.
     */
    public MediaItem(int id, byte dummy)
    {
        position = id;
        internalId = 0;
    }
    /**
     * duration, modifiedDate, width, height, loaded and internalId are not copied, so they keep
     * their defaults (loaded is false, internalId is 0). layoutSpec is shared by reference with
     * the source item.
     */
    public MediaItem(MediaItem other, int id) 
    {
        this(id, (byte) 0);
        this.id = other.id;
        bucket = other.bucket;
        caption = other.caption;
        mimeType = other.mimeType;
        latitude = other.latitude;
        longitude = other.longitude;
        size = other.size;
        filePath = other.filePath;
        rotation = other.rotation;
        dateAdded = other.dateAdded;
        thumbnailPath = other.thumbnailPath;
        
        layoutSpec = other.layoutSpec;
        state = other.state;
        orientation = other.orientation;
        selected = other.selected;
        hidden   = other.hidden;
        tag      = other.tag;
        checked  = other.checked;
        
    }
    /**
     * Because this is an inner class, each task holds a reference to its MediaItem.
     */
    final class ThumbnailLoadTask implements LoadTask {
        private String path;
        private int sampleSize;
        
        protected Activity activity;
        
        public ThumbnailLoadTask(Activity a, String path, int sampleSize) 
        {
            this.path = path;
            this.activity = a;
            this.sampleSize = sampleSize;
        }
        
        @Override
        public final Object run(TaskContext context) 
        {
            if (path == null || path.isEmpty())
                return null;            
            if (context.isCancelled()) {
                return null;
            }
            Bitmap button = null;
            if (path.indexOf("content://") >= 0) {
                button = BitmapUtil.decodeSampledBitmapFromUri(path, 512, 512, 2);
            } else 
            {                                         
                if (path.indexOf("http") == 0) 
                {
                    // If the cached file exists, the path field is rewritten to it, so later runs
                    // of the same task skip the cache lookup.
                    File cachedFile = MediaResourceHelper.getCacheFile(activity, path, DownloadTypes.DownloadType.THUMBNAIL, null);
                    if (context.isCancelled()) {
                        return null;                        
                    }
                    if (cachedFile != null && cachedFile.exists()) {
                        path = cachedFile.getPath();
                    }                    
                }
                // it means the thumbnail is not ready
                if (path.indexOf("http") == 0)
                    return null;
                // otherwise it's cached at local
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha. With inSampleSize
                // 4, a 4000x3000 image decodes to about 1000x750.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inSampleSize = sampleSize;                
                button = BitmapFactory.decodeFile(path, options); 
            }
            if (context.isCancelled()) {                
                return null;
            }
            return (Object) button;
        }
    
    };
    
    @Override
    public final String toString() 
    {
        return "id:" + id + " thumbnailPath:" + thumbnailPath + " caption:" + caption + " state:" + state;
    
    }
}
