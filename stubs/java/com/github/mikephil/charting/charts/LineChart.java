// Stand-in for com.github.mikephil.charting.charts.LineChart (the chart library is on no registry),
// with its parts under the shrunk names c.c.a.a.*: a View that draws a plain line chart of its
// entries with Canvas: the line, the limit lines with their labels, the axis labels from the
// formatter, the legend entry and, on a tap, the marker view at the nearest entry. It neither drags
// nor zooms, shows the finished chart at once and draws no right axis (the app switches it off).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import c.c.a.a.c.a_2;
import c.c.a.a.c.b_2;
import c.c.a.a.c.c_2;
import c.c.a.a.c.e_2;
import c.c.a.a.c.f;
import c.c.a.a.c.g;
import c.c.a.a.c.h;
import c.c.a.a.c.i;
import c.c.a.a.c.j;
import c.c.a.a.d.k;
import c.c.a.a.h.d_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LineChart extends View {
    private final float dp;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final c_2 description = new c_2();
    private final e_2 legend = new e_2();
    private final i xAxis = new i();
    private final j leftAxis = new j();
    private final a_2 rightAxis = new a_2();
    private c.c.a.a.d.j data;
    private h marker;
    private d_2 listener;
    private c.c.a.a.d.i selected;
    private String noDataText = "";
    private boolean borders = true, gridBackground = true, touch = true, highlightPerTap = true;
    private int gridBackgroundColor = Color.LTGRAY;
    private float extraX, extraY;
    // worked out by prepare() for drawing and taps
    private final List<k> sets = new ArrayList<k>();
    private final List<Float> xValues = new ArrayList<Float>(), yValues = new ArrayList<Float>();
    private double x0, x1, y0, y1;
    private float left, top, right, bottom, legendTop;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = context.getResources().getDisplayMetrics().density;
    }

    public void setDrawBorders(boolean on) { borders = on; }
    public void setDrawGridBackground(boolean on) { gridBackground = on; }
    public void setGridBackgroundColor(int color) { gridBackgroundColor = color; }
    public void setTouchEnabled(boolean on) { touch = on; }
    public void setDragEnabled(boolean on) { }
    public void setScaleEnabled(boolean on) { }
    public void setPinchZoom(boolean on) { }
    public void setOnChartValueSelectedListener(d_2 l) { listener = l; }
    public void setNoDataText(String text) { noDataText = text; }
    public void setHighlightPerTapEnabled(boolean on) { highlightPerTap = on; }
    public void setMarker(h m) { marker = m; }
    public c_2 getDescription() { return description; }
    public e_2 getLegend() { return legend; }
    public i getXAxis() { return xAxis; }
    public j getAxisLeft() { return leftAxis; }
    public a_2 getAxisRight() { return rightAxis; }

    /** Extra room around the plot in dp: x on the left and right, y above and below. */
    public void d(float x, float y) { extraX = x; extraY = y; invalidate(); }

    public void setData(c.c.a.a.d.j d) { data = d; selected = null; invalidate(); }

    /** Animates over the given milliseconds; here the finished chart shows at once. */
    public void a(int millis) { invalidate(); }

    private float px(double x) { return (float) (left + (x - x0) / (x1 - x0) * (right - left)); }
    private float py(double y) { return (float) (bottom - (y - y0) / (y1 - y0) * (bottom - top)); }

    private void text(b_2 part) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(part.textColor);
        paint.setTextSize(part.textSize * dp);
    }

    /** Finds the data sets, the value ranges, the label values and the plot area; false without data. */
    private boolean prepare() {
        sets.clear();
        if (data != null)
            for (Object s : data.sets)
                if (s instanceof k && !((k) s).entries.isEmpty()) sets.add((k) s);
        if (sets.isEmpty()) return false;
        x0 = y0 = Double.MAX_VALUE;
        x1 = y1 = -Double.MAX_VALUE;
        for (k s : sets)
            for (c.c.a.a.d.i e : s.entries) {
                x0 = Math.min(x0, e.d()); x1 = Math.max(x1, e.d());
                y0 = Math.min(y0, e.c()); y1 = Math.max(y1, e.c());
            }
        for (g l : leftAxis.limitLines) { y0 = Math.min(y0, l.limit); y1 = Math.max(y1, l.limit); }
        if (x1 == x0) { x0 -= 1; x1 += 1; }
        if (y1 == y0) { y0 -= 1; y1 += 1; }
        double span = y1 - y0;
        y1 += span * leftAxis.spaceTop / 100;
        y0 -= span * leftAxis.spaceBottom / 100;
        yValues.clear();
        for (int n = 0; n < leftAxis.labelCount; n++)
            yValues.add((float) (y0 + n * (y1 - y0) / (leftAxis.labelCount - 1)));
        xValues.clear();
        double step = (x1 - x0) / 5;
        if (xAxis.granularity > 0) step = Math.ceil(step / xAxis.granularity) * xAxis.granularity;
        for (double v = Math.ceil(x0 / step) * step; v <= x1; v += step) xValues.add((float) v);

        left = (extraX + 4) * dp;
        right = getWidth() - (extraX + 4) * dp;
        top = (extraY + 4) * dp;
        bottom = getHeight() - (extraY + 4) * dp;
        legendTop = top + legend.offset * dp;
        if (legend.enabled) top = legendTop + Math.max(legend.textSize, legend.formSize) * dp + 8 * dp;
        if (leftAxis.drawLabels) {
            text(leftAxis);
            float w = 0;
            for (float v : yValues) w = Math.max(w, paint.measureText(leftAxis.label(v)));
            left += w + 4 * dp;
        }
        if (xAxis.drawLabels) {
            text(xAxis);
            float w = 0;
            for (float v : xValues) w = Math.max(w, paint.measureText(xAxis.label(v)));
            double r = Math.toRadians(xAxis.rotation);
            bottom -= (float) (w * Math.abs(Math.sin(r)) + paint.getTextSize() * Math.abs(Math.cos(r))) + 6 * dp;
        }
        return right > left && bottom > top;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!prepare()) {
            text(description);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            paint.setTextAlign(Paint.Align.LEFT);
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        if (gridBackground) {
            paint.setColor(gridBackgroundColor);
            canvas.drawRect(left, top, right, bottom, paint);
        }
        paint.setStrokeWidth(dp);
        paint.setColor(Color.LTGRAY);
        for (float v : yValues) if (leftAxis.drawGrid) canvas.drawLine(left, py(v), right, py(v), paint);
        for (float v : xValues) if (xAxis.drawGrid) canvas.drawLine(px(v), top, px(v), bottom, paint);
        if (leftAxis.drawLine) { paint.setColor(leftAxis.lineColor); canvas.drawLine(left, top, left, bottom, paint); }
        if (xAxis.drawLine) { paint.setColor(xAxis.lineColor); canvas.drawLine(left, bottom, right, bottom, paint); }

        for (g l : leftAxis.limitLines) {
            float y = py(l.limit);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(l.lineColor);
            paint.setStrokeWidth(l.width * dp);
            if (l.dash != null) paint.setPathEffect(new DashPathEffect(new float[] { l.dash[0] * dp, l.dash[1] * dp }, l.dash[2] * dp));
            Path line = new Path();
            line.moveTo(left, y);
            line.lineTo(right, y);
            canvas.drawPath(line, paint);
            paint.setPathEffect(null);
            text(l);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(l.label, right - l.offset * dp, l.labelPosition == g.a_2.RIGHT_TOP
                    ? y - l.offset * dp : y + l.offset * dp + paint.getTextSize(), paint);
            paint.setTextAlign(Paint.Align.LEFT);
        }

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (k s : sets) {
            List<c.c.a.a.d.i> es = new ArrayList<c.c.a.a.d.i>(s.entries);
            Collections.sort(es, new Comparator<c.c.a.a.d.i>() {
                public int compare(c.c.a.a.d.i a, c.c.a.a.d.i b) { return Float.compare(a.d(), b.d()); }
            });
            Path line = new Path();
            for (c.c.a.a.d.i e : es)
                if (line.isEmpty()) line.moveTo(px(e.d()), py(e.c())); else line.lineTo(px(e.d()), py(e.c()));
            if (s.filled) {
                Path fill = new Path(line);
                fill.lineTo(px(es.get(es.size() - 1).d()), bottom);
                fill.lineTo(px(es.get(0).d()), bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(s.fillColor);
                paint.setAlpha(s.fillAlpha);
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(s.lineColor);
            paint.setStrokeWidth(s.lineWidth * dp);
            canvas.drawPath(line, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(10 * dp);
            for (c.c.a.a.d.i e : es) {
                paint.setColor(s.circleColor);
                canvas.drawCircle(px(e.d()), py(e.c()), s.circleRadius * dp, paint);
                if (s.drawValues) {
                    paint.setColor(s.valueColor);
                    canvas.drawText(leftAxis.label(e.c()), px(e.d()), py(e.c()) - (s.circleRadius + 3) * dp, paint);
                }
            }
        }
        canvas.restore();

        if (leftAxis.drawLabels) {
            text(leftAxis);
            paint.setTextAlign(Paint.Align.RIGHT);
            for (float v : yValues) canvas.drawText(leftAxis.label(v), left - 4 * dp, py(v) + paint.getTextSize() / 3, paint);
            paint.setTextAlign(Paint.Align.LEFT);
        }
        if (xAxis.drawLabels) {
            text(xAxis);
            paint.setTextAlign(xAxis.rotation == 0 ? Paint.Align.CENTER : Paint.Align.LEFT);
            float y = bottom + 4 * dp + paint.getTextSize();
            for (float v : xValues) {
                canvas.save();
                canvas.rotate(xAxis.rotation, px(v), y);
                canvas.drawText(xAxis.label(v), px(v), y, paint);
                canvas.restore();
            }
            paint.setTextAlign(Paint.Align.LEFT);
        }
        if (legend.enabled) {
            float x = left, r = legend.formSize * dp / 2, base = legendTop + Math.max(legend.textSize, legend.formSize) * dp;
            List<f> entries = new ArrayList<f>();
            if (legend.entries != null) Collections.addAll(entries, legend.entries);
            else for (k s : sets) { f e = new f(); e.a = s.label; e.f = s.lineColor; entries.add(e); }
            for (f e : entries) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(e.f);
                canvas.drawCircle(x + r, base - r, r, paint);
                x += 2 * r + 4 * dp;
                text(legend);
                canvas.drawText(e.a == null ? "" : e.a, x, base, paint);
                x += paint.measureText(e.a == null ? "" : e.a) + 12 * dp;
            }
        }
        if (description.enabled && description.text.length() > 0) {
            text(description);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.text, getWidth() - description.offset * dp, getHeight() - description.offset * dp, paint);
            paint.setTextAlign(Paint.Align.LEFT);
        }
        if (borders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(dp);
            canvas.drawRect(left, top, right, bottom, paint);
        }
        if (selected != null && marker != null) marker.draw(canvas, px(selected.d()), py(selected.c()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touch) return false;
        if (event.getAction() == MotionEvent.ACTION_UP && highlightPerTap && prepare()) {
            c.c.a.a.d.i near = null;
            float best = 48 * dp;
            for (k s : sets)
                for (c.c.a.a.d.i e : s.entries) {
                    float d = Math.abs(px(e.d()) - event.getX());
                    if (d < best) { best = d; near = e; }
                }
            selected = near;
            if (near != null) {
                c.c.a.a.f.c_2 highlight = new c.c.a.a.f.c_2(near.d(), near.c());
                if (marker != null) marker.a(near, highlight);
                if (listener != null) listener.a(near, highlight);
            } else if (listener != null) listener.a();
            invalidate();
        }
        return true;
    }
}
