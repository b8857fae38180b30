/*
 * Advances the preview pager one page and jumps from the last page back to page 0. Both end pages
 * are the extra wrap-around copies.
 */
package com.torletro.face;

import android.view.View;

final class NextClickListener implements View.OnClickListener {
    final PhotoFragment fragment;

    NextClickListener(PhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        int index = fragment.viewPager.getCurrentItem();
        if (index == fragment.pagerAdapter.getCount() - 1) {
            fragment.viewPager.setCurrentItem(0);
        } else
            fragment.viewPager.setCurrentItem(index + 1);

    }

}
