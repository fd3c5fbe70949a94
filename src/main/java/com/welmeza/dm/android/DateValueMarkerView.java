/*
 * Popup shown over a highlighted chart entry that fills two text views with the entry's time and
 * its y value. The time is the hosting DataChart's baseTime plus the entry's x, so the marker
 * works only inside that activity.
 */
package com.welmeza.dm.android;

import android.content.Context;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.Date;

public class DateValueMarkerView  extends MarkerView {

    private TextView xDataView;
    private TextView yDataView;

    public DateValueMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        xDataView =  (TextView) findViewById(R.id.xData);
        yDataView =  (TextView) findViewById(R.id.yData);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // x holds a millisecond offset from baseTime: baseTime 1000 and x 500 give Date(1500). The
        // pattern letter "kk" prints the hour as 1–24.
        xDataView.setText((String) DateFormat.format("yyyy-MM-dd kk:mm.ss", new Date (((DataChart) getContext()).baseTime + (long) e.getX())));
        yDataView.setText(e.getY() + "");

        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Centres the marker over the point and lifts it by its full height: a 200×80 view gets
        // the offset (-100, -80).
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }

}
