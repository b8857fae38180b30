/*
 * Holds a data set's range, mean, variance and standard deviation with the raw values and the
 * positions of its modes; modeValues turns those positions back into values.
 */
package com.torletro.face.stats;

import java.util.ArrayList;
import java.util.List;

// 數據統計結果
public final class Summary {

    public double min, max; // 範圍
    public double mean; // 平均數
    public double variance, std; // 離散數
    public List<Long> data = new ArrayList<>(); // 原始數據
    public List<Integer> indices = new ArrayList<>(); // mode index

    // 取得有出現最多次數的值
    public final List<Long> modeValues() {
        // Every entry in indices must be a valid position in data, or get throws.
        List<Long> values = new ArrayList<>();
        for (int index : indices) {
            values.add(data.get(index));
        }
        return values;
    }

    @Override
    public final String toString() {
        return String.format("[%s ~ %s]\nmode = %s, mean = %s, var = %s, std = %s\ndata = %s", min, max, modeValues(), mean, variance, std, data);
    }

}
