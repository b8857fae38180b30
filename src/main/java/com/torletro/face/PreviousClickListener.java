/*
 * Moves the preview pager one page back and jumps from page 0 to the last page, count minus 1.
 * Both end pages are the wrap-around copies.
 */
package com.torletro.face;

import android.view.View;

final class PreviousClickListener implements View.OnClickListener {
    final PhotoFragment fragment;

    PreviousClickListener(PhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        int index = fragment.viewPager.getCurrentItem();
        if (index == 0) {
            fragment.viewPager.setCurrentItem(fragment.pagerAdapter.getCount() - 1);
        } else
            fragment.viewPager.setCurrentItem(index - 1);
    }
}
