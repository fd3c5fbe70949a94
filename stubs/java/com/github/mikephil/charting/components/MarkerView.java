// Part of the stand-in for the line chart library (shrunk names c.c.a.a.*; no registry serves it),
// the marker view: a layout shown at the tapped entry, moved by getOffset() and kept inside the
// chart; a(entry, highlight) is where a subclass fills it, then it is measured.
package c.c.a.a.c;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import c.c.a.a.d.i;
import c.c.a.a.j.d_2;

import com.github.mikephil.charting.charts.LineChart;

public class h extends RelativeLayout {
    private LineChart chart;

    public h(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    public void setChartView(LineChart chart) { this.chart = chart; }

    public void a(i entry, c.c.a.a.f.c_2 highlight) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(unspecified, unspecified);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    public d_2 getOffset() { return new d_2(0, 0); }

    public void draw(Canvas canvas, float x, float y) {
        d_2 off = getOffset();
        float left = x + off.x, top = y + off.y;
        if (chart != null) {
            left = Math.max(0, Math.min(left, chart.getWidth() - getWidth()));
            top = Math.max(0, Math.min(top, chart.getHeight() - getHeight()));
        }
        canvas.save();
        canvas.translate(left, top);
        draw(canvas);
        canvas.restore();
    }
}
