// Part of the stand-in for the line chart library (shrunk names c.c.a.a.*; no registry serves it),
// a line data set: its entries and label, and how its line, circles, fill and values are drawn.
package c.c.a.a.d;

import android.graphics.Color;

import c.c.a.a.g.b.e_2;

import java.util.List;

public class k implements e_2 {
    public final List<i> entries;
    public final String label;
    public boolean filled, drawValues = true;
    public int lineColor = Color.BLUE, circleColor = Color.BLUE, fillColor = Color.BLUE, valueColor = Color.BLACK;
    public int fillAlpha = 85;
    public float lineWidth = 1f, circleRadius = 4f;

    public k(List<i> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void b(boolean fill) { filled = fill; }
    public void h(int alpha) { fillAlpha = alpha; }
    public void b(float widthDp) { lineWidth = widthDp; }
    public void c(float radiusDp) { circleRadius = radiusDp; }
    public void e(int color) { circleColor = color; }
    public void i(int color) { lineColor = color; }
    public void g(int color) { fillColor = color; }
    public void a(boolean on) { drawValues = on; }
    public void f(int color) { valueColor = color; }
}
