/*
 * Turns comma-separated text into a list of Float values; null or empty input gives an empty list.
 */
package com.torletro.face.database;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FloatParser {

    public static List<Float> parseFloats(String data) {
        List<Float> embeds = new ArrayList<>();
        if (!TextUtils.isEmpty(data)) {
            // A malformed token stops parsing and keeps the values before it, so "1,2,x,4" gives
            // [1.0, 2.0].
            try {
                for (String string : Arrays.asList(data.split(","))) {
                    embeds.add(Float.parseFloat(string));
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return embeds;
    }

}
