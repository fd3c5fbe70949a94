// Part of the stand-in for the line chart library (shrunk names c.c.a.a.*; no registry serves it),
// drawn by com.github.mikephil.charting.charts.LineChart: what every chart part has (on/off, text
// colour, text size in dp, offset in dp).
package c.c.a.a.c;

import android.graphics.Color;

public class b_2 {
    public boolean enabled = true;
    public int textColor = Color.BLACK;
    public float textSize = 10f;
    public float offset = 5f;

    public void a(boolean on) { enabled = on; }
    public void a(int color) { textColor = color; }
    public void a(float sizeDp) { textSize = sizeDp; }
    public void b(float offsetDp) { offset = offsetDp; }
}
