// Part of the stand-in for the chart library (MPAndroidChart, not served by a registry): what a
// line data set is to the chart data (LineDataSet is the one kind).
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
}
