/*
 * Keeps insertion order in keyStack and values in valueMap; every public method is synchronized on
 * the instance, so the two stay consistent across threads.
 */
package com.torletro.util;

import java.util.HashMap;
import java.util.Stack;

/**
 * Stack of keys, each mapped to a value; pop returns the value of the newest key.
 */
public final class StackMap<T, E> {
    private HashMap<T, E> valueMap = null;
    private Stack<T> keyStack = null;

    public StackMap() {
        valueMap = new HashMap<T, E>();
        keyStack = new Stack<T>();
    }

    public final synchronized void push(T key, E value) {
        keyStack.push(key);
        valueMap.put(key, value);
    }

    public final synchronized E pop() {
        if (keyStack.size() > 0) {
            // Pushing the same key twice leaves two stack entries but one map value, so the second
            // pop for it returns null.
            return valueMap.remove(keyStack.pop());
        }
        return null;
    }

    public final synchronized void clear() {
        keyStack.clear();
        valueMap.clear();
    }

    public final synchronized int size() {
        return keyStack.size();
    }

    public final synchronized void removeOldest() {
        if (keyStack.size() > 0) {
            // Index 0 is the bottom of the stack, the oldest push.
            valueMap.remove(keyStack.get(0));
            keyStack.remove(keyStack.get(0));
        }
    }

    public final synchronized void remove(T key) {
        valueMap.remove(key);
        keyStack.remove(key);
    }

    public final synchronized boolean contains(T key) {
        return keyStack.contains(key);
    }
}
