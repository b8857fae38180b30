/*
 * Keeps name and value pairs in insertion order, with a case-insensitive lookup and a set that
 * updates a pair in place.
 */
package com.torletro.dms.spark.http;

import java.util.Vector;

/**
 * Ordered name and value pairs; lookups ignore case, as HTTP header names do.
 */
public final class ParameterList extends Vector<HttpParameter> {

    /**
     * Returns the first match, so when names are duplicated the later pairs are never found; gives
     * null when the name is absent.
     */
    public final HttpParameter find(String name) {
        for (int i = 0; i < size(); i++) {
            HttpParameter p = get(i);
            if (p.name.equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /** Replaces the value of an existing pair, or appends a new one. */
    public final void set(String name, String value) {
        HttpParameter p = find(name);
        if (p == null) {
            add(new HttpParameter(name, value));
        } else {
            // The existing pair keeps its position and its original name spelling; only its value
            // changes.
            p.value = value;
        }
    }
}
