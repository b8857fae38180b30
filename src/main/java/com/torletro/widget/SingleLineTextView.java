/*
 * A TextView that always renders a single line and truncates overflow with an ending ellipsis.
 */
package com.torletro.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A label kept on one line; text that does not fit ends with an ellipsis.
 */
public class SingleLineTextView extends TextView {
    public SingleLineTextView(Context context) {
        super(context);
        init();
    }

    public SingleLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SingleLineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called after super in every constructor, so it overrides any singleLine or ellipsize
     * attributes from the layout.
     */
    private void init() {
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
