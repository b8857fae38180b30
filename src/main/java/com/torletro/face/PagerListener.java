/*
 * Acts only when scrolling comes to rest, so the jump to the matching real page happens after the
 * swipe ends rather than during it.
 */
package com.torletro.face;

import android.support.v4.view.ViewPager;

/**
 * Keeps the preview pager endless: the first and last pages repeat the last and first photo, so
 * once the pager rests on one of them it moves, without animation, to the real page of that photo.
 */
final class PagerListener implements ViewPager.OnPageChangeListener {
    final ViewPager pager;

    PagerListener(ViewPager pager) {
        this.pager = pager;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state != ViewPager.SCROLL_STATE_IDLE || pager.getAdapter() == null) {
            return;
        }
        int count = pager.getAdapter().getCount();
        int page = pager.getCurrentItem();
        // With 5 pages (0 to 4, real photos on 1 to 3), resting on 0 jumps to 3 and resting on 4
        // jumps to 1; two pages or fewer are left alone.
        if (count <= 2) {
            return;
        }
        if (page == 0) {
            pager.setCurrentItem(count - 2, false);
        } else if (page == count - 1) {
            pager.setCurrentItem(1, false);
        }
    }
}
