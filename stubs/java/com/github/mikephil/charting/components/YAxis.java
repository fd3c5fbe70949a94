// Part of the stand-in for the chart library (MPAndroidChart, not served by a registry): the y
// axis: how many labels, evenly spaced, and the room above and below the values in percent of
// their range.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public int labelCount = 6;
    public float spaceTop = 10f, spaceBottom = 10f;

    public void setLabelCount(int count, boolean force) { labelCount = Math.max(2, count); }
    public void setSpaceTop(float percent) { spaceTop = percent; }
    public void setSpaceBottom(float percent) { spaceBottom = percent; }
}
