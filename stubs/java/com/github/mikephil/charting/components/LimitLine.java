// Part of the stand-in for the chart library (MPAndroidChart, not served by a registry): a limit
// line across the y axis at a value, with its label, width and dashes in dp, and where the label
// sits.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class LimitLine extends ComponentBase {
    public enum LimitLabelPosition { RIGHT_TOP, RIGHT_BOTTOM }

    public final float limit;
    public final String label;
    public int lineColor = Color.rgb(255, 140, 0);
    public float width = 2f;
    public float[] dash;
    public LimitLabelPosition labelPosition = LimitLabelPosition.RIGHT_TOP;

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public void setLineWidth(float widthDp) { width = widthDp; }
    public void enableDashedLine(float lineLength, float spaceLength, float phase) { dash = new float[] { lineLength, spaceLength, phase }; }
    public void setLabelPosition(LimitLabelPosition position) { labelPosition = position; }
}
