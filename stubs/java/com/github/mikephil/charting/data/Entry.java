// Part of the stand-in for the chart library (MPAndroidChart, not served by a registry): an entry:
// x (getX()) and y (getY()).
package com.github.mikephil.charting.data;

public class Entry {
    private final float x, y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getY() { return y; }
    public float getX() { return x; }
}
