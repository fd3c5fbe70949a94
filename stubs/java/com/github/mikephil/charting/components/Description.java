// Part of the stand-in for the chart library (MPAndroidChart, not served by a registry): the
// description text, drawn at the bottom right.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    public String text = "";

    public void setText(String t) { text = t; }
}
