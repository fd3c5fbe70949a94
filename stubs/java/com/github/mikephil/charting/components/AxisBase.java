// Part of the stand-in for the line chart library (shrunk names c.c.a.a.*; no registry serves it),
// an axis: grid lines, axis line and its colour, labels, the step between labels, limit lines and
// the label formatter.
package c.c.a.a.c;

import android.graphics.Color;

import c.c.a.a.e.d_2;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class a_2 extends b_2 {
    public boolean drawGrid = true, drawLine = true, drawLabels = true;
    public int lineColor = Color.GRAY;
    public float granularity;
    public final List<g> limitLines = new ArrayList<g>();
    private d_2 formatter;

    public void b(boolean on) { drawGrid = on; }
    public void c(boolean on) { drawLine = on; }
    public void d(boolean on) { drawLabels = on; }
    public void c(int color) { lineColor = color; }
    public void c(float step) { granularity = step; }
    public void a(g line) { limitLines.add(line); }
    public void a(d_2 f) { formatter = f; }

    public String label(float value) {
        return formatter != null ? formatter.a(value, this) : new DecimalFormat("0.##").format(value);
    }
}
