// Part of the stand-in for the chart library (MPAndroidChart, not served by a registry): the
// formatter that turns an axis value into its label.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);
}
