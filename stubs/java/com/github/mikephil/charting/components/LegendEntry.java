// Part of the stand-in for the chart library (MPAndroidChart, not served by a registry): a legend
// entry: its label and colour (formColor).
package com.github.mikephil.charting.components;

public class LegendEntry {
    public String label;
    public int formColor;
}
