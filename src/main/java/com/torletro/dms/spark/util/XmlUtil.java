/*
 * Escapes the five XML special characters into a new builder and leaves the input as it was;
 * XmlNode uses it for element text.
 */
package com.torletro.dms.spark.util;

/**
 * XML text escaping.
 */
public final class XmlUtil {

    /** Returns a copy of text with &amp;, &lt;, &gt;, &quot; and &apos; escaped. */
    public static StringBuilder escape(StringBuilder text) {
        // Sized to the input plus some slack, since each escape adds up to five characters: "a<b"
        // grows to "a&lt;b".
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out;
    }
}
