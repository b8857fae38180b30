/*
 * Wraps a list so that for-each loops and iterators walk it from the last element to the first,
 * mapping hasNext, next and remove onto a ListIterator that starts past the end. The list is held
 * by reference, so each iterator() call sees its current contents.
 */
package com.torletro.media.utility;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A decorated {@link Iterable} which iterating a list in reverse order.
 * <code><pre>
 * List<?> subject; // the inner list
 * for (Object item : ReverseIterable.of(subject)) {
 *     ...
 * }
 * // or
 * Iterator<x> iter = ReverseIterable.iteratorOf(subject);
 * ...
 * </pre></code>
 */
public final class ReverseIterable<E> implements Iterable<E> {
    public static <E> Iterable<E> of(final List<E> list) {
        return new ReverseIterable<E>(list);
    }

    public static <E> Iterator<E> iteratorOf(final List<E> list) {
        return new ReverseIterator<E>(list);
    }

    @Override
    public final Iterator<E> iterator() {
        return new ReverseIterator<E>(mList);
    }

    private ReverseIterable(final List<E> list) {
        mList = list;
    }

    private final List<E> mList;

    static final class ReverseIterator<E> implements Iterator<E> {
        private ReverseIterator(final List<E> list) {
            // Starting at index size() puts the cursor after the last element; for an empty list
            // hasPrevious() is false at once.
            mIterator = list.listIterator(list.size());
        }

        @Override
        public final boolean hasNext() {
            return mIterator.hasPrevious();
        }

        @Override
        public final E next() {
            return mIterator.previous();
        }

        @Override
        public final void remove() {
            // Removes the element last returned by next(), which ListIterator tracks for
            // previous().
            mIterator.remove();
        }

        private final ListIterator<E> mIterator;
    }
}
