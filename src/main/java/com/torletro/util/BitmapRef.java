package com.torletro.util;

import android.graphics.Bitmap;

/**
 * A class that takes over the ownership of the {@code Bitmap} instance
 * and release it when it's not used anymore.
 */
public final class BitmapRef {
    /**
     * Once recycled this stays null, so acquire and release become no-ops.
     */
    private Bitmap bitmap = null;
    private int refCount = 0;
    
    public BitmapRef(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
    
    /**
     * Increase reference count by 1 and get the bitmap.
     * @return The bitmap, or {@code null} if it was already recycled.
     */
    public final Bitmap acquire() {
        if (bitmap == null)
            return null;
        refCount++;
        return bitmap;
    }
    
    /**
     * Decrease reference count by 1 and recycle the bitmap if no
     * one use this object.
     * @return {@code true} if the bitmap is recycled 
     */
    public final boolean release() {
        if (bitmap == null)
            return false;
        // A release without a matching acquire drops the count to zero or below and recycles at
        // once.
        refCount--;
        return recycleIfUnused();
    }
    
    private final boolean recycleIfUnused() {
        // A count at or below zero means no holder is left, so the bitmap is recycled and dropped.
        if (bitmap != null && refCount <= 0) {
            bitmap.recycle();
            bitmap = null;
            return true;
        }
        return false;
    }
}
