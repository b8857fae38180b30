// Stand-in for Facebook Audience Network (not served): serves no ad.
package com.facebook.ads;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/** The "ad choices" badge of a native ad; empty here. Comes with its own layout params. */
public class AdChoicesView extends FrameLayout {
    public AdChoicesView(Context context, NativeAd ad) {
        super(context);
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
