/*
 * Feeds a ViewPager from a plain list of Views, where each View is its own page key. Optional
 * per-position widths can make pages narrower than the pager.
 */
package com.torletro.viewpager;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;

public final class ViewListPagerAdapter extends PagerAdapter {
    public ArrayList<View> mViews = new ArrayList<View>();
    /**
     * Keyed by position, not by view, so widths stay with an index when views are reordered; clear
     * drops both lists together.
     */
    private SparseArray<Float> mPageWidths = new SparseArray<>();

    public final void clear() {
        mViews.clear();
        mPageWidths.clear();
    }

    public final void setPageWidth(int pageIndex, float pageWidth) {
        this.mPageWidths.put(pageIndex, pageWidth);
    }

    @Override
    public final float getPageWidth(int position) {
        Float width = mPageWidths.get(position);
        if (width != null) {
            return width;
        }
        return 1.0F;
    }

    @Override
    public final int getItemPosition(Object object) {
        int index = this.mViews.indexOf(object);
        if (index == -1) {
            return POSITION_NONE;
        } else {
            return index;
        }
    }


    @Override
    public final int getCount() {
        return this.mViews.size();
    }

    @Override
    public final Object instantiateItem(View collection, int position) {
        View view = this.mViews.get(position);
        ((ViewPager) collection).addView(view, 0);
        return view;
    }

    @Override
    public final void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // Works because instantiateItem returns the View itself as the key.
        return view == (View) object;
    }
}
