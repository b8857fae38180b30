/*
 * Public mutable holder for a count, index list and element groups, starting empty.
 */
package com.torletro.face.stats;

import java.util.ArrayList;
import java.util.List;

public final class Grouping<T> {

    public int count = 0;
    public List<Integer> indices = new ArrayList<>();
    public List<List<T>> groups = new ArrayList<>();

}
