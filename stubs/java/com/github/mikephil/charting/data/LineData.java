// Part of the stand-in for the chart library (MPAndroidChart, not served by a registry): the line
// data: the data sets a chart draws.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {
    public final List<ILineDataSet> sets;

    public LineData(List<ILineDataSet> sets) { this.sets = sets; }
}
