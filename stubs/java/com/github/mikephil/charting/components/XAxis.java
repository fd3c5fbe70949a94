// Part of the stand-in for the chart library (MPAndroidChart, not served by a registry): the x
// axis, with its place (only BOTTOM is asked for and drawn) and label rotation in degrees.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { BOTTOM }

    public float rotation;

    public void setPosition(XAxisPosition position) { }
    public void setLabelRotationAngle(float degrees) { rotation = degrees; }
}
