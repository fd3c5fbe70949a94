package com.welmeza.dm.android;

import android.content.Context;
import android.text.format.DateFormat;
import android.widget.TextView;

import c.c.a.a.c.h;
import c.c.a.a.d.i;
import c.c.a.a.f.c_2;
import c.c.a.a.j.d_2;

import java.util.Date;

public class DateValueMarkerView  extends h {

    private TextView xDataView;
    private TextView yDataView;

    public DateValueMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        xDataView =  (TextView) findViewById(R.id.xData);
        yDataView =  (TextView) findViewById(R.id.yData);
    }

    @Override
    public void a(i e, c_2 highlight) {
        xDataView.setText((String) DateFormat.format("yyyy-MM-dd kk:mm.ss", new Date (((DataChart) getContext()).baseTime + (long) e.d())));
        yDataView.setText(e.c() + "");

        super.a(e, highlight);
    }

    @Override
    public d_2 getOffset() {
        return new d_2(-(getWidth() / 2), -getHeight());
    }

}
