// Part of the stand-in for the chart library (MPAndroidChart, not served by a registry), drawn by
// com.github.mikephil.charting.charts.LineChart: what every chart part has (on/off, text colour,
// text size in dp, offset in dp; the one offset the app sets, setYOffset, is used on both sides).
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class ComponentBase {
    public boolean enabled = true;
    public int textColor = Color.BLACK;
    public float textSize = 10f;
    public float offset = 5f;

    public void setEnabled(boolean on) { enabled = on; }
    public void setTextColor(int color) { textColor = color; }
    public void setTextSize(float sizeDp) { textSize = sizeDp; }
    public void setYOffset(float offsetDp) { offset = offsetDp; }
}
