// Part of the stand-in for the chart library (MPAndroidChart, not served by a registry): the
// listener told when a tap selects an entry, onValueSelected(entry, highlight), or none,
// onNothingSelected().
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener {
    void onValueSelected(Entry entry, Highlight highlight);
    void onNothingSelected();
}
