// Part of the stand-in for the chart library (MPAndroidChart, not served by a registry): a point in
// pixels (the marker's offset).
package com.github.mikephil.charting.utils;

public class MPPointF {
    public final float x, y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
