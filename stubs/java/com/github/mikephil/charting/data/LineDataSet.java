// Part of the stand-in for the chart library (MPAndroidChart, not served by a registry): a line
// data set: its entries and label, and how its line, circles, fill and values are drawn.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {
    public final List<Entry> entries;
    public final String label;
    public boolean filled, drawValues = true;
    public int lineColor = Color.BLUE, circleColor = Color.BLUE, fillColor = Color.BLUE, valueColor = Color.BLACK;
    public int fillAlpha = 85;
    public float lineWidth = 1f, circleRadius = 4f;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setDrawFilled(boolean fill) { filled = fill; }
    public void setFillAlpha(int alpha) { fillAlpha = alpha; }
    public void setLineWidth(float widthDp) { lineWidth = widthDp; }
    public void setCircleRadius(float radiusDp) { circleRadius = radiusDp; }
    public void setCircleColor(int color) { circleColor = color; }
    public void setColor(int color) { lineColor = color; }
    public void setFillColor(int color) { fillColor = color; }
    public void setDrawValues(boolean on) { drawValues = on; }
    public void setValueTextColor(int color) { valueColor = color; }
}
