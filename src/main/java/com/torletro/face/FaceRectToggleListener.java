/*
 * Toggles the face-rect button's selected state and rebuilds the preview pager. Each page reads
 * that state when it is created and then draws face boxes or the plain photo.
 */
package com.torletro.face;

import android.view.View;

final class FaceRectToggleListener implements View.OnClickListener {
    final PhotoFragment fragment;
    FaceRectToggleListener(PhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        v.setSelected(!v.isSelected());

        // Reload current subscale views
        fragment.pagerAdapter = fragment.new PreviewPagerAdapter();
        fragment.viewPager.setAdapter(fragment.pagerAdapter);
    }
}
