/*
 * An ordered list of action arguments, looked up by position or by exact, case-sensitive name.
 */
package com.torletro.dms.spark.upnp;

import java.util.Vector;

/**
 * Action arguments in order.
 */
public final class ArgumentList extends Vector<Argument> {

    public Argument getArgument(int index) {
        // Throws for an index out of range, as Vector.get does.
        return get(index);
    }

    /** The argument of that name, or null. */
    public Argument getArgument(String name) {
        // Returns the first argument with that name.
        for (int i = 0; i < size(); i++) {
            if (get(i).getName().equals(name)) {
                return get(i);
            }
        }
        return null;
    }

    /** Sets the value of the named argument, adding the argument when it is missing. */
    public void setArgument(String name, String value) {
        Argument argument = getArgument(name);
        if (argument == null) {
            // A new name is appended at the end, so order follows first appearance.
            add(new Argument(name, value));
        } else {
            argument.setValue(value);
        }
    }
}
