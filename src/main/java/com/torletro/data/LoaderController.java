/*
 * Builds one MediaLoader for each valid id found in the current LayoutSpec, and releases them
 * again. loadAll reads the layout's alignment, parentId, targetId, anchorId and priority fields,
 * checks each with DataUtils.isValidId, and maps them to the video, photo, music, dms and folder
 * loaders. reset tears loaders down through the same two release helpers that loadAll calls first.
 * A static table of 100 RectF objects is shared by all instances, and filterItem is a standalone
 * helper that drops hidden items.
 */
package com.torletro.data;

import android.app.Activity;
import android.graphics.RectF;
import android.util.SparseArray;

import com.torletro.data.model.BaseItem;
import com.torletro.data.model.HiddenItem;
import com.torletro.data.model.MediaLoader;
import com.torletro.data.util.DataUtils;

import java.util.ArrayList;

public final class LoaderController {
    static int instanceCount = 0;
    static SparseArray<RectF> thumbnailBounds = new SparseArray<RectF>();

    /**
     * Prefills keys 0 to 99, so a lookup in that range returns an existing RectF instead of null.
     */
    static 
    {
        for (int i = 0; i < 100; ++i) {
            thumbnailBounds.append(i, new RectF());
        }
    }
    
    Activity activity;
    
    public boolean enabled;
    public MediaLayout.LayoutSpec layout;
    
    ArrayList<MediaLoader> loaders;
    ArrayList<MediaLayout.LayoutSpec> layouts;
    
    RectF bounds;
    /**
     * Returns null only for a HiddenItem whose hidden flag is set; every other argument, including
     * null, comes back as it was.
     */
    static BaseItem filterItem(BaseItem item) 
    {
        if (item instanceof HiddenItem && ((HiddenItem) item).hidden) {
            return null;         
        }
        return item;
    }

    MediaLoader photoLoader;
    MediaLoader videoLoader;
    MediaLoader musicLoader;
    MediaLoader dmsLoader;
    MediaLoader folderLoader;
    

    
    private void releaseLoaders() 
    {
        if (videoLoader != null) {
            videoLoader.release();
            videoLoader = null;
        }
        for (MediaLoader loader : loaders) {
            loader.release();
        }
        loaders.clear();
        layouts.clear();        
    }
    private void releaseSecondary() {
        if (musicLoader != null) {
            musicLoader.release();
            musicLoader = null;
        }
        if (dmsLoader != null) {
            dmsLoader.release();
            dmsLoader = null;
        }
    }
    
    /**
     * layout must be set before this call, because its fields are read directly.
     */
    public final void loadAll() {
        releaseLoaders();
    
        if (DataUtils.isValidId(layout.alignment)) {
            videoLoader = new MediaLoader(activity, layout.alignment);
        }
        if (DataUtils.isValidId(layout.parentId)) {
            photoLoader = new MediaLoader(activity, layout.parentId);
        }
        releaseSecondary();
        if (DataUtils.isValidId(layout.targetId)) {
            musicLoader = new MediaLoader(activity, layout.targetId);
        }
        if (DataUtils.isValidId(layout.anchorId)) {
            dmsLoader = new MediaLoader(activity, layout.anchorId);
        }
        if (DataUtils.isValidId(layout.priority)) {
            folderLoader = new MediaLoader(activity, layout.priority);
        }
    }
    
    public final void reset() 
    {
        releaseLoaders();
        releaseSecondary();
    }
}
