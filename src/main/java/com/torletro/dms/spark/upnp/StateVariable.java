/*
 * Pairs a state variable's name with an Argument that holds its current value, plus an ordered
 * list of extra attributes. The value setters write through to that Argument, so anyone reading
 * argument always sees the latest value.
 */
package com.torletro.dms.spark.upnp;

import java.util.ArrayList;

/**
 * A UPnP state variable: its name, the action argument that carries its value, and extra
 * attributes written with it in LastChange events (e.g. channel="Master").
 */
public final class StateVariable {
    public final String name;
    /**
     * Created once in the constructor; its name is fixed and only its value changes.
     */
    public final Argument argument;
    private final ArrayList<Argument> attributes = new ArrayList<Argument>();

    public StateVariable(String name, String argumentName) {
        this(name, argumentName, "");
    }

    public StateVariable(String name, String argumentName, String value) {
        this.name = name;
        this.argument = new Argument(argumentName, value);
    }

    public StateVariable(String name, String argumentName, int value) {
        // Stores the number as decimal text, e.g. 50 gives "50".
        this(name, argumentName, Integer.toString(value));
    }

    public void setValue(String value) {
        argument.setValue(value);
    }

    public void setValue(int value) {
        argument.setValue(value);
    }

    public void addAttribute(String attributeName, String value) {
        // Attributes are appended, so adding the same name twice keeps both.
        attributes.add(new Argument(attributeName, value));
    }

    public int getAttributeCount() {
        return attributes.size();
    }

    public Argument getAttribute(int index) {
        return attributes.get(index);
    }
}
