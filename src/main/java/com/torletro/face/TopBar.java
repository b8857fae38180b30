/*
 * Builds the bar in code: a left and a right row of image buttons anchored to the bar's edges,
 * with a centred single-line title. Buttons are addressed by a 1-based index, so index n is
 * buttons[n-1], and every setter returns the bar for chaining.
 */
package com.torletro.face;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Top bar of the face pages: a title and five buttons, 1 back and 2 close on the left, 3 menu,
 * 4 name and 5 done on the right. Every button starts hidden. setButton shows the button as the
 * only one on its side; setButtonListener shows it beside the others.
 */
public final class TopBar extends RelativeLayout {
    private static final int[] ICONS = {
            android.R.drawable.ic_menu_revert,
            android.R.drawable.ic_menu_close_clear_cancel,
            android.R.drawable.ic_menu_more,
            android.R.drawable.ic_menu_edit,
            android.R.drawable.ic_menu_save};
    private static final String[] NAMES = {"back", "close", "menu", "name", "done"};

    private final TextView title;
    /**
     * Slots 0 and 1 go to the left row and slots 2 to 4 to the right; ICONS and NAMES give each
     * slot its icon and content description in the same order.
     */
    private final ImageButton[] buttons = new ImageButton[ICONS.length];

    public TopBar(Context context) {
        this(context, null);
    }

    public TopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout left = new LinearLayout(context);
        LinearLayout right = new LinearLayout(context);
        LayoutParams leftParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        leftParams.addRule(ALIGN_PARENT_LEFT);
        LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        rightParams.addRule(ALIGN_PARENT_RIGHT);
        addView(left, leftParams);
        addView(right, rightParams);
        for (int i = 0; i < buttons.length; i++) {
            ImageButton button = new ImageButton(context);
            button.setImageResource(ICONS[i]);
            // Colour 0 is fully transparent, so only the icon shows.
            button.setBackgroundColor(0);
            button.setContentDescription(NAMES[i]);
            // GONE takes no space, so a hidden button leaves no gap in its row.
            button.setVisibility(View.GONE);
            buttons[i] = button;
            (i < 2 ? left : right).addView(button);
        }
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        titleParams.addRule(CENTER_IN_PARENT);
        // Added after the rows, so it is drawn over them where they overlap.
        addView(title, titleParams);
    }

    public TopBar setTitle(CharSequence text) {
        title.setText(text);
        return this;
    }

    public TopBar setButton(int index, View.OnClickListener listener) {
        // Indexes 1 and 2 are the left side and 3 to 5 the right: setButton(3, l) hides 4 and 5,
        // leaves 1 and 2 as they are, and shows 3.
        boolean leftSide = index <= 2;
        for (int i = 1; i <= buttons.length; i++) {
            if ((i <= 2) == leftSide && i != index) {
                hideButton(i);
            }
        }
        return setButtonListener(index, listener);
    }

    public TopBar setButtonListener(int index, View.OnClickListener listener) {
        // A new listener replaces the old one, and an index outside 1 to 5 throws
        // ArrayIndexOutOfBoundsException.
        buttons[index - 1].setOnClickListener(listener);
        return showButton(index);
    }

    public TopBar showButton(int index) {
        buttons[index - 1].setVisibility(View.VISIBLE);
        return this;
    }

    public TopBar hideButton(int index) {
        buttons[index - 1].setVisibility(View.GONE);
        return this;
    }
}
