// Part of the stand-in for the chart library (MPAndroidChart, not served by a registry): a
// highlight: the x and y of the tapped entry.
package com.github.mikephil.charting.highlight;

public class Highlight {
    public final float x, y;

    public Highlight(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
