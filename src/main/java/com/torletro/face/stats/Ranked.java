/*
 * Pairs an element index with a double score. The natural order is ascending by value, then by
 * index, so after sorting the largest value sits last and ties keep index order.
 */
package com.torletro.face.stats;

import java.util.Locale;

public final class Ranked implements Comparable {

    public int index;
    public double value;

    public Ranked() {}

    public Ranked(int index, double value) {
        this.index = index;
        this.value = value;
    }

    /**
     * Casts directly; a non-Ranked argument throws ClassCastException.
     */
    @Override
    public final int compareTo(Object object) {
        final Ranked o = (Ranked) object;
        if (value < o.value)
            return -1;
        if (value > o.value)
            return 1;
        if (index < o.index)
            return -1;
        if (index > o.index)
            return 1;
        return 0;
    }

    @Override
    public final String toString() {
        return String.format(Locale.US, "(%s, %.3f)", index, value);
    }

}
