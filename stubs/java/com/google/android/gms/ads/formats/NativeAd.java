// Stand-in for Google Mobile Ads (not served): serves no ad, so no native ad object is ever made.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

/** Common part of the native ad formats. */
public abstract class NativeAd {
    public abstract CharSequence getHeadline();

    public abstract CharSequence getCallToAction();

    public abstract java.util.List<Image> getImages();

    public abstract void destroy();

    /** An image asset of a native ad. */
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
