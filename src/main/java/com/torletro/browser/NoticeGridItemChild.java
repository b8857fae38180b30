/*
 * Builds, in code, a vertical block with description text above an optional button, padded by 12
 * dp and spaced by half of that.
 */
package com.torletro.browser;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Expanded part of a notice: its description and an action button. A click on the button is
 * reported with this view, which carries the notice's tag.
 */
public class NoticeGridItemChild extends LinearLayout {
    private final TextView descriptionView;
    private final Button actionButton;

    public NoticeGridItemChild(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Converts 12 dp to pixels for this screen: at density 2.0 it is 24 px, which gives 12 px
        // of top padding and a 12 px button margin.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        setPadding(padding, padding / 2, padding, padding);

        descriptionView = new TextView(context);
        addView(descriptionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        actionButton = new Button(context);
        LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = padding / 2;
        addView(actionButton, buttonParams);
    }

    public void setActionOnclickListener(final View.OnClickListener listener) {
        // The wrapper reports this whole view rather than the button, so the listener can read the
        // notice's tag from it; a null listener removes the click handler.
        actionButton.setOnClickListener(listener == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(NoticeGridItemChild.this);
            }
        });
    }

    public void setFeatureDescription(String description) {
        descriptionView.setText(description);
    }

    /** A notice without an action name shows no button. */
    public void setActionName(String name) {
        actionButton.setText(name);
        // GONE rather than INVISIBLE, so a missing button takes no space in the block.
        actionButton.setVisibility(name == null || name.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public void setActionEnabled(boolean enabled) {
        actionButton.setEnabled(enabled);
    }
}
