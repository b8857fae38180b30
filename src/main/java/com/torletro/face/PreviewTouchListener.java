/*
 * Stops the preview slideshow on any touch of the pager; returning false leaves the event to the
 * pager, so swiping still works.
 */
package com.torletro.face;

import android.view.MotionEvent;
import android.view.View;

final class PreviewTouchListener implements View.OnTouchListener {
    final PhotoFragment fragment;

    PreviewTouchListener(PhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        fragment.setAutoPlay(false);
        return false;
    }
}
