// Part of the stand-in for the chart library (MPAndroidChart, not served by a registry): an axis:
// grid lines, axis line and its colour, labels, the step between labels, limit lines and the label
// formatter.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AxisBase extends ComponentBase {
    public boolean drawGrid = true, drawLine = true, drawLabels = true;
    public int lineColor = Color.GRAY;
    public float granularity;
    public final List<LimitLine> limitLines = new ArrayList<LimitLine>();
    private IAxisValueFormatter formatter;

    public void setDrawGridLines(boolean on) { drawGrid = on; }
    public void setDrawAxisLine(boolean on) { drawLine = on; }
    public void setDrawLabels(boolean on) { drawLabels = on; }
    public void setAxisLineColor(int color) { lineColor = color; }
    public void setGranularity(float step) { granularity = step; }
    public void addLimitLine(LimitLine line) { limitLines.add(line); }
    public void setValueFormatter(IAxisValueFormatter f) { formatter = f; }

    public String label(float value) {
        return formatter != null ? formatter.getFormattedValue(value, this) : new DecimalFormat("0.##").format(value);
    }
}
