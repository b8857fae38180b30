/*
 * Holds a UPnP argument's name and its value as text, with conversions of that text to boolean and
 * int.
 */
package com.torletro.dms.spark.upnp;

/**
 * A named UPnP action argument with its text value.
 */
public final class Argument {
    /** The text held by an argument. */
    public static final class Value {
        public String text = "";
    }

    private final String name;
    /**
     * The same Value object is kept for the argument's whole life; setValue changes its text
     * rather than replacing it, so a reference taken from getValue() sees later changes.
     */
    private final Value value = new Value();

    public Argument(String name, String text) {
        this.name = name;
        setValue(text);
    }

    public String getName() {
        return name;
    }

    public Value getValue() {
        return value;
    }

    public void setValue(String text) {
        // A null argument is stored as an empty string.
        value.text = (text == null) ? "" : text;
    }

    public void setValue(int number) {
        value.text = Integer.toString(number);
    }

    /** True for "true" or "1", in any case. */
    public boolean getBooleanValue() {
        String text = value.text.trim();
        // Surrounding spaces are ignored, e.g. " TRUE " gives true, while "yes" or "2" give false.
        return text.equalsIgnoreCase("true") || text.equals("1");
    }

    /** The value as a whole number; text that is not one gives 0. */
    public int getIntegerValue() {
        try {
            // " 42 " gives 42; "4.5" or a value beyond int range gives 0.
            return Integer.parseInt(value.text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
