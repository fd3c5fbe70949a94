// Part of the stand-in for the chart library (MPAndroidChart, not served by a registry): the
// legend. It is drawn at the top left with a circle per entry, the place and form the app asks
// for; its own entries, when given, replace one per data set.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    public enum LegendVerticalAlignment { TOP }
    public enum LegendHorizontalAlignment { LEFT }
    public enum LegendForm { CIRCLE }

    public LegendEntry[] entries;
    public float formSize = 8f;

    public void setVerticalAlignment(LegendVerticalAlignment vertical) { }
    public void setHorizontalAlignment(LegendHorizontalAlignment horizontal) { }
    public void setForm(LegendForm form) { }
    public void setCustom(LegendEntry[] custom) { entries = custom; }
    public void setFormSize(float sizeDp) { formSize = sizeDp; }
}
