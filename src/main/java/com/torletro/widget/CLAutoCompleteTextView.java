/*
 * An auto-complete text field that draws a clear icon on its right edge while it holds text;
 * touching the right-hand strip empties the field. The constructors load the icon,
 * setUpClearButton sizes it and installs the touch listener, and onTextChanged shows or hides it.
 */
package com.torletro.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.torletro.powerdvd.PMA140804_01.R;

public class CLAutoCompleteTextView extends AutoCompleteTextView {

    public Drawable mClearIcon;
    public Context mContext;

    public CLAutoCompleteTextView(Context context) {
        super(context);
        mClearIcon = getResources().getDrawable(R.drawable.ico_clear);
        mContext = context;
        setUpClearButton();
    }

    public CLAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mClearIcon = getResources().getDrawable(R.drawable.ico_clear);
        mContext = context;
        setUpClearButton();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Updates only on a pure insertion or pure deletion. A replacement keeps the text
        // non-empty both before and after, so the icon state cannot change.
        if(lengthBefore == 0 || lengthAfter == 0) {
            if(getText().toString().length() > 0) {
                setCompoundDrawables(null, null, mClearIcon, null);
            } else {
                setCompoundDrawables(null, null, null, null);
            }
        }
    }

    private void setUpClearButton() {
        float densityRatio = mContext.getResources().getDisplayMetrics().density;
        // The icon is 30 dp square, e.g. density 2.0 gives 60×60 px.
        mClearIcon.setBounds(0,0,(int) (densityRatio * 30), (int) (densityRatio * 30));

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The hit zone uses the icon's minimum width inside the right padding, not the 30
                // dp bounds. Returning false lets normal touch handling continue.
                if(event.getX() > CLAutoCompleteTextView.this.getWidth() - CLAutoCompleteTextView.this.getPaddingRight() - mClearIcon.getMinimumWidth()){
                    CLAutoCompleteTextView.this.setText("");
                }
                return false;
            }
        });
    }
}
