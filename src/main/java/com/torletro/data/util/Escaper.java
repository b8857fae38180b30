/*
 * Static text helpers: LIKE-pattern escaping plus small equality, id, range and failure checks.
 */
package com.torletro.data.util;

/**
 * Text helpers of the media data code: the escaping of LIKE patterns (used with
 * "like ? escape '\'") and small checks.
 */
public final class Escaper {
    private Escaper() {}

    /**
     * Escapes the LIKE wildcards '%' and '_' and the escape character '\' itself with '\', so the
     * text matches literally. null gives "".
     */
    public static String escape(String text) {
        if (text == null)
            return "";
        // Example: 50%_a\b becomes 50\%\_a\\b. Each escaped character adds one char to the output,
        // hence the spare capacity.
        final StringBuilder sb = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '\\' || c == '%' || c == '_')
                sb.append('\\');
            sb.append(c);
        }
        return sb.toString();
    }

    /** True for a resource id that names nothing (0). */
    public static boolean isEmpty(int id) {
        return id == 0;
    }

    public static boolean isEqual(String a, String b) {
        // Null-safe: two nulls are equal, while one null and one string are not.
        return a == null ? b == null : a.equals(b);
    }

    /** Throws an IllegalStateException with the formatted message. */
    public static void fail(String format, Object... args) {
        // Always throws, so a caller inside a method that returns a value still needs its own
        // return or throw after this call.
        throw new IllegalStateException(String.format(format, args));
    }

    /** value limited to 0..max. */
    public static int clamp(int value, int max) {
        // clamp(12, 10) gives 10 and clamp(-4, 10) gives 0.
        return value < 0 ? 0 : (value > max ? max : value);
    }
}
