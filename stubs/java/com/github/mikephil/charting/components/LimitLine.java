// Part of the stand-in for the line chart library (shrunk names c.c.a.a.*; no registry serves it),
// a limit line across the y axis at a value, with its label, width and dashes in dp, and where the
// label sits.
package c.c.a.a.c;

import android.graphics.Color;

public class g extends b_2 {
    public enum a_2 { RIGHT_TOP, RIGHT_BOTTOM }

    public final float limit;
    public final String label;
    public int lineColor = Color.rgb(255, 140, 0);
    public float width = 2f;
    public float[] dash;
    public a_2 labelPosition = a_2.RIGHT_TOP;

    public g(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public void c(float widthDp) { width = widthDp; }
    public void a(float lineLength, float spaceLength, float phase) { dash = new float[] { lineLength, spaceLength, phase }; }
    public void a(a_2 position) { labelPosition = position; }
}
