/*
 * Static helpers compute population mean, variance, maximum and mode positions of a numeric list,
 * reading elements through doubleValue(); modes counts with Ranked and sorts by it.
 */
package com.torletro.face.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 計算數據的 mean, variance, mode, max
public final class Statistics {

    public static <T extends Number> double mean(final List<T> values) { // 平均數
        // Each value is divided by size before summing; an empty list returns 0.
        double mean = 0;
        int size = values.size();
        for (Number value : values) {
            mean += value.doubleValue() / (double) size;
        }
        return mean;
    }

    /**
     * Divides by n, not n - 1: [2, 4] has mean 3 and variance (1 + 1) / 2 = 1.
     */
    public static <T extends Number> double variance(final List<T> values) { // 離散數
        double mean = mean(values);
        int size = values.size();
        double variance = 0;
        for (Number value : values) {
            double diff = value.doubleValue() - mean;
            variance += diff * diff / (double) size;
        }
        return variance;
    }

    public static <T extends Number> double max(final List<T> values) { // 最大
        // Starts from the first element, so an empty list throws IndexOutOfBoundsException.
        double max = values.get(0).doubleValue();
        for (Number value : values) {
            double v = value.doubleValue();
            if (v > max) {
                max = v;
            }
        }
        return max;
    }

    public static <T extends Number> List<Integer> modes(final List<T> values) { // 出現最多次的值第一次出現的 index, 可能有多個
        Map<Number, Ranked> map = new HashMap<>();
        for (int index = 0; index < values.size(); ++index) {
            Number value = values.get(index);
            Ranked ranked;
            // Ranked.index keeps the first position of each distinct value, and Ranked.value
            // counts its occurrences.
            if (map.containsKey(value)) {
                ranked = map.get(value);
                ranked.value += 1;
            } else {
                ranked = new Ranked(index, 1);
            }
            map.put(value, ranked);
        }

        // 依照出現次數排序
        List<Ranked> list = new ArrayList<>(map.values());
        // The highest count ends up last and ties follow first position: [5, 3, 5, 3, 7] gives [0,
        // 1]; an empty list throws at list.get(-1).
        Collections.sort(list);

        double maxValue = list.get(list.size() - 1).value;

        List<Integer> modes = new ArrayList<>();
        for (Ranked ranked : list) {
            if (maxValue == ranked.value) {
                modes.add(ranked.index);
            }
        }
        return modes;
    }

}
