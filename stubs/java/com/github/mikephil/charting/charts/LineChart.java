// Part of the stand-in for the chart library (MPAndroidChart, not served by a registry), with the
// other parts under com.github.mikephil.charting: the line chart, a View that draws a plain line
// chart of its entries with Canvas: the line, the limit lines with their labels, the axis labels
// from the formatter, the legend entry and, on a tap, the marker view at the nearest entry. It
// neither drags nor zooms, shows the finished chart at once and draws no right axis (the app
// switches it off).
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

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LineChart extends View {
    private final float dp;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis leftAxis = new YAxis();
    private final AxisBase rightAxis = new AxisBase();
    private LineData data;
    private MarkerView marker;
    private OnChartValueSelectedListener listener;
    private Entry selected;
    private String noDataText = "";
    private boolean borders = true, gridBackground = true, touch = true, highlightPerTap = true;
    private int gridBackgroundColor = Color.LTGRAY;
    private float extraX, extraY;
    // worked out by prepare() for drawing and taps
    private final List<LineDataSet> sets = new ArrayList<LineDataSet>();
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
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { listener = l; }
    public void setNoDataText(String text) { noDataText = text; }
    public void setHighlightPerTapEnabled(boolean on) { highlightPerTap = on; }
    public void setMarker(MarkerView m) { marker = m; }
    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return leftAxis; }
    public AxisBase getAxisRight() { return rightAxis; }

    /** Extra room around the plot in dp: x on the left and right, y above and below. */
    public void d(float x, float y) { extraX = x; extraY = y; invalidate(); }

    public void setData(LineData d) { data = d; selected = null; invalidate(); }

    /** Animates over the given milliseconds; here the finished chart shows at once. */
    public void animateX(int millis) { invalidate(); }

    private float px(double x) { return (float) (left + (x - x0) / (x1 - x0) * (right - left)); }
    private float py(double y) { return (float) (bottom - (y - y0) / (y1 - y0) * (bottom - top)); }

    private void text(ComponentBase part) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(part.textColor);
        paint.setTextSize(part.textSize * dp);
    }

    /** Finds the data sets, the value ranges, the label values and the plot area; false without data. */
    private boolean prepare() {
        sets.clear();
        if (data != null)
            for (Object s : data.sets)
                if (s instanceof LineDataSet && !((LineDataSet) s).entries.isEmpty()) sets.add((LineDataSet) s);
        if (sets.isEmpty()) return false;
        x0 = y0 = Double.MAX_VALUE;
        x1 = y1 = -Double.MAX_VALUE;
        for (LineDataSet s : sets)
            for (Entry e : s.entries) {
                x0 = Math.min(x0, e.getX()); x1 = Math.max(x1, e.getX());
                y0 = Math.min(y0, e.getY()); y1 = Math.max(y1, e.getY());
            }
        for (LimitLine l : leftAxis.limitLines) { y0 = Math.min(y0, l.limit); y1 = Math.max(y1, l.limit); }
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

        for (LimitLine l : leftAxis.limitLines) {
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
            canvas.drawText(l.label, right - l.offset * dp, l.labelPosition == LimitLine.LimitLabelPosition.RIGHT_TOP
                    ? y - l.offset * dp : y + l.offset * dp + paint.getTextSize(), paint);
            paint.setTextAlign(Paint.Align.LEFT);
        }

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (LineDataSet s : sets) {
            List<Entry> es = new ArrayList<Entry>(s.entries);
            Collections.sort(es, new Comparator<Entry>() {
                public int compare(Entry a, Entry b) { return Float.compare(a.getX(), b.getX()); }
            });
            Path line = new Path();
            for (Entry e : es)
                if (line.isEmpty()) line.moveTo(px(e.getX()), py(e.getY())); else line.lineTo(px(e.getX()), py(e.getY()));
            if (s.filled) {
                Path fill = new Path(line);
                fill.lineTo(px(es.get(es.size() - 1).getX()), bottom);
                fill.lineTo(px(es.get(0).getX()), bottom);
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
            for (Entry e : es) {
                paint.setColor(s.circleColor);
                canvas.drawCircle(px(e.getX()), py(e.getY()), s.circleRadius * dp, paint);
                if (s.drawValues) {
                    paint.setColor(s.valueColor);
                    canvas.drawText(leftAxis.label(e.getY()), px(e.getX()), py(e.getY()) - (s.circleRadius + 3) * dp, paint);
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
            List<LegendEntry> entries = new ArrayList<LegendEntry>();
            if (legend.entries != null) Collections.addAll(entries, legend.entries);
            else for (LineDataSet s : sets) { LegendEntry e = new LegendEntry(); e.label = s.label; e.formColor = s.lineColor; entries.add(e); }
            for (LegendEntry e : entries) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(e.formColor);
                canvas.drawCircle(x + r, base - r, r, paint);
                x += 2 * r + 4 * dp;
                text(legend);
                canvas.drawText(e.label == null ? "" : e.label, x, base, paint);
                x += paint.measureText(e.label == null ? "" : e.label) + 12 * dp;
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
        if (selected != null && marker != null) marker.draw(canvas, px(selected.getX()), py(selected.getY()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touch) return false;
        if (event.getAction() == MotionEvent.ACTION_UP && highlightPerTap && prepare()) {
            Entry near = null;
            float best = 48 * dp;
            for (LineDataSet s : sets)
                for (Entry e : s.entries) {
                    float d = Math.abs(px(e.getX()) - event.getX());
                    if (d < best) { best = d; near = e; }
                }
            selected = near;
            if (near != null) {
                Highlight highlight = new Highlight(near.getX(), near.getY());
                if (marker != null) marker.refreshContent(near, highlight);
                if (listener != null) listener.onValueSelected(near, highlight);
            } else if (listener != null) listener.onNothingSelected();
            invalidate();
        }
        return true;
    }
}
