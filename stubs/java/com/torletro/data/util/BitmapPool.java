/* Stand-in for the GL grid renderer of com.torletro.data (not part of the first commit, never constructed by it): plain members only, so the grid classes compile. */
package com.torletro.data.util;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class BitmapPool {
    public boolean fixedSize;
    public int width;
    public int height;
    public int capacity;
    public final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
}
