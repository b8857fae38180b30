/*
 * Wraps native photo adjustment around an int handle. A bitmap is opened into a handle,
 * auto-adjusted copies are rendered into new bitmaps sized from the native image, adjusted JPEGs
 * are saved from it, and the handle is closed. Callers open a handle first, pass it to autoAdjust
 * or saveAdjusted, and release it when done.
 */
package com.torletro.mdcore;

import android.graphics.Bitmap;

public class PhotoFx
{
    static
    {
        System.loadLibrary("photoex");
    }

    protected static native void createFxHandle(Bitmap b, int width, int height, int[] handles);
    protected static native void closeFxHandle(int handle);
    protected static native void getImageWidthHeight(int handle, int[] wh);
    protected static native void saveAdjustedJPG(int handle, String file_path, String output_path);
    protected static native void autoAdjustFx(int handle, Bitmap b, int adjust_type);
    
    public static int openFxHandle(Bitmap source_bitmap)
    {
        // A null bitmap yields -1 instead of a handle.
        if (source_bitmap == null) return -1;
        // Native code writes the new handle into this one-element array.
        int [] handles = new int[1];
        createFxHandle(source_bitmap, source_bitmap.getWidth(), source_bitmap.getHeight(), handles);
        return handles[0];
    }
    
    public static boolean releaseFxHandle(int handle)
    {
        closeFxHandle(handle);
        // Always reports true; the native close returns no status.
        return true;
    }
    
    public static Bitmap autoAdjust(int handle, AdjustTypes.AdjustType adjust_type)
    {
        int [] wh = new int[2];
        getImageWidthHeight(handle, wh);
        Bitmap b = Bitmap.createBitmap(wh[0], wh[1], Bitmap.Config.ARGB_8888);
        // Only the enum ordinal reaches native code, so reordering AdjustType changes which
        // adjustment runs.
        autoAdjustFx(handle, b, adjust_type.ordinal());
        
        return b;
    }
    
    public static boolean saveAdjusted(int handle, String file_path, String output_path)
    {
        saveAdjustedJPG(handle, file_path, output_path);
        return true;
    }
    
}
