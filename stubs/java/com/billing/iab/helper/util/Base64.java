// Stand-in for the in-app billing helper's Base64 decoder: standard Base64 (line breaks allowed).
package com.billing.iab.helper.util;

public final class Base64 {
    private Base64() {
    }

    public static byte[] decode(String source) {
        // Malformed input throws IllegalArgumentException here, not the helper's checked
        // Base64DecoderException.
        return java.util.Base64.getMimeDecoder().decode(source);
    }
}
