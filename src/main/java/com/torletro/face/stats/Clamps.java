/*
 * Limits a long to [0, maximum]; clamp(15, 10) gives 10.
 */
package com.torletro.face.stats;

public final class Clamps {

    // 確保數值有在範圍之內, into = [0 ~ maximum]
    public static long clamp(long into, long maximum) {
        return Math.min(Math.max(0, into), maximum);
    }

}
