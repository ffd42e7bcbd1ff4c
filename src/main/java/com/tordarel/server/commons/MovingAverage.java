/*
 * Mean of the last windowSize values, stored in a circular buffer.
 */
package com.tordarel.server.commons;

import com.google.common.math.DoubleMath;

import org.apache.commons.lang3.ArrayUtils;

public class MovingAverage {
    private double[] values;
    private int index;
    private int count;

    public MovingAverage(int windowSize) {
        values = new double[windowSize];
    }

    public void add(double value) {
        values[index++] = value;
        // With a window of 3, count goes 1, 2, 3 and then stays at 3 while index wraps to 0.
        if (count != values.length) {
            count = index;
        }
        index %= values.length;
    }

    public double mean() {
        // Only filled slots are averaged; with no values the result is 0.
        double[] useful = ArrayUtils.subarray(values, 0, count);
        return 0 == useful.length ? 0 : DoubleMath.mean(useful);
    }

}
