/*
 * Orders face samples by their photo's last-modified time, newest first, looking each path up in a
 * map filled before sorting. The arguments go to compareLong in swapped order, so a later time
 * ranks earlier. Every compared path must have an entry in the map.
 */
package com.torletro.face;

import java.util.Comparator;
import java.util.Map;

import com.torletro.face.database.model.FaceSample;

final class FaceDateComparator implements Comparator {
    final PhotoFragment fragment;
    final Map dates;
    FaceDateComparator(PhotoFragment fragment, Map dates) {
        this.fragment = fragment;
        this.dates = dates;
    }

    @Override
    public int compare(Object first, Object second) {
        FaceSample fx = (FaceSample) first;
        FaceSample fy = (FaceSample) second;
        long dx = (long) dates.get(fx.path);
        long dy = (long) dates.get(fy.path);
        return PhotoFragment.compareLong(dy, dx);
    }
}
