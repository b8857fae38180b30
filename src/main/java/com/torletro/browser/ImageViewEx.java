/*
 * Image view that can swap its bitmap while suppressing the layout pass that setImageBitmap would
 * otherwise request, and then only redraws.
 */
package com.torletro.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Grid thumbnail view. A thumbnail that replaces another of the cell's fixed size need not lay
 * the grid out again, so that bitmap can be set without a layout request.
 */
public class ImageViewEx extends ImageView {
    private boolean layoutBlocked = false;

    public ImageViewEx(Context context) {
        super(context);
    }

    public ImageViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageBitmapNoRequestLayout(Bitmap bitmap) {
        // The flag is raised only while setImageBitmap runs, so any requestLayout it triggers is
        // swallowed. The finally block lowers the flag even if the call throws, so later layout
        // requests are not lost.
        layoutBlocked = true;
        try {
            setImageBitmap(bitmap);
        } finally {
            layoutBlocked = false;
        }
        // With layout skipped, this invalidate is what makes the new bitmap draw.
        invalidate();
    }

    @Override
    public void requestLayout() {
        if (!layoutBlocked) {
            super.requestLayout();
        }
    }
}
