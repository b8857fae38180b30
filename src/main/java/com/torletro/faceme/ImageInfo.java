package com.torletro.faceme;

import android.support.annotation.Keep;

/**
 * ImageInfo is the model of an image information.
 * The image info includes the image ID, width, height...
 */
@Keep
public class ImageInfo {
    // The attributes are not in the private mode for being directly used in JNI.
    public long imageId;        // The image id.
    /**
     * The stride may be larger than the width, because it is the row length of the image in
     * memory.
     */
    public int width;           // The image width.
    public int height;          // The image height.
    public int stride;          // The image stride.

    /**
     * All fields start at zero; the real values come from native code.
     */
    public ImageInfo() {
        imageId = 0;
        width = 0;
        height = 0;
        stride = 0;
    }
}
