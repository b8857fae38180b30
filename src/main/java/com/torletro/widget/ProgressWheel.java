/*
 * A ProgressBar that can draw its progress as a percentage label near the bottom, and sizes its
 * own layout to match: 100 dp tall normally, 120 dp with the label, and 100 dp wide in both modes.
 * setProgress refreshes mText, onDraw draws it only in percent mode, and visibility or mode
 * changes rewrite the layout params.
 */
package com.torletro.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

public class ProgressWheel extends ProgressBar {
    /**
     * These sizes are in dp and are multiplied by mDensity when written to the layout params.
     */
    private final int mNormalHeight = 100;
    private final int mPercentHeight = 120;
    private final int mBarWidth = 100;
    private boolean mShowPercent = false;
    private float mDensity = 0;
    public  String mText;
    private Paint mTextPaint;

    private Rect mTextBounds = new Rect();

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        initPaint();
    }

    public ProgressWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDensity = context.getResources().getDisplayMetrics().density;
        initPaint();
    }

    public ProgressWheel(Context context) {
        super(context);
        mDensity = context.getResources().getDisplayMetrics().density;
        initPaint();
    }


    private void initPaint(){
        mTextPaint = new Paint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(20);
    }

    @Override
    synchronized protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if(!mShowPercent)  { // only draw progress bar
            return;
        }
        // Centres the text horizontally and places its baseline one text height above the bottom
        // edge.
        mTextPaint.getTextBounds(mText, 0, mText.length(), mTextBounds);

        int centerX = this.getWidth()/2 - mTextBounds.centerX();
        int centerY = this.getHeight() - mTextBounds.height();
        canvas.drawText(mText, centerX, centerY, mTextPaint);
    }



    /**
     * Updates the label text before handing the progress value to the bar.
     */
    synchronized public void setProgress(int progress) {
        setProgressText(progress);
        super.setProgress(progress);
    }

    @Override
    public void setVisibility(int visibility) {
        updateLayoutSize();
        super.setVisibility(visibility);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        updateLayoutSize();
        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * Clamps to 0..100, then scales by max: progress 50 with max 200 gives 25%. Integer division
     * truncates, so 1 with max 3 gives 33%.
     */
    private void setProgressText(int progress) {
        if(progress>100)
            progress=100;
        else if (progress<0)
            progress=0;
        mText = String.valueOf(progress * 100 / getMax())+"%";
    }

    public void setShowPercent(boolean show) {
        this.mShowPercent = show;
        updateLayoutSize();
    }

    public boolean getShowPercent() {
        return this.mShowPercent;
    }

    /**
     * Writes into the existing layout params, so they must already be set. At density 3 with the
     * percent label shown, height becomes 360 px and width 300 px.
     */
    private void updateLayoutSize() {
        if (mShowPercent) {
            this.getLayoutParams().height = (int) (mPercentHeight * mDensity);
        } else {
            this.getLayoutParams().height = (int) (mNormalHeight * mDensity);
        }
        this.getLayoutParams().width = (int) (mBarWidth * mDensity);
    }

    /**
     * Returns the dp value, not pixels.
     */
    public int getNormalTypeHeight() {
        return mNormalHeight;
    }

    public int getPercentTypeHeight() {
        return mPercentHeight;
    }
}
