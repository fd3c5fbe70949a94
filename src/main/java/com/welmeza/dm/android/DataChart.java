package com.welmeza.dm.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import c.c.a.a.c.e_2;
import c.c.a.a.c.f;
import c.c.a.a.c.g;
import c.c.a.a.c.h;
import c.c.a.a.c.i;
import c.c.a.a.c.j;
import c.c.a.a.d.k;
import c.c.a.a.h.d_2;

import com.github.mikephil.charting.charts.LineChart;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows up to three line charts for one device, built from QueryResult.chartData. Chart n (0, 1,
 * 2) plots field n of each data row against field 3, and takes its legend from nameUnit fields 2n
 * and 2n+1.
 */
public class DataChart extends Activity implements d_2 {

	String deviceName = "", startTime = "", endTime = "", nameUnit = "";
	TextView deviceNameTitle = null, startDayView = null, endDayView = null;
	String[] dataRows;
	/**
	 * Static, so it holds the state of the latest instance. Set true in onCreate, onStart,
	 * onRestart and onResume, and cleared in onBackPressed, onStop and onDestroy. onPause leaves
	 * it unchanged, so a paused chart that is still visible counts as foreground.
	 */
	static boolean isForeground;
	private LineChart chart1, chart2, chart3;
	/** Epoch millis of the first row; chart x values are millis after it, which a float holds closely. */
	long baseTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_chart);

		// Keeps the display awake while this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		deviceNameTitle = (TextView) findViewById(R.id.DeviceNameTitle);
		startDayView = (TextView) findViewById(R.id.StartDay);
		endDayView = (TextView) findViewById(R.id.EndDay);
		
        chart1 = (LineChart) findViewById(R.id.DataChart_1);
        chart2 = (LineChart) findViewById(R.id.DataChart_2);
        chart3 = (LineChart) findViewById(R.id.DataChart_3);
		
		//接收外部的訊號
		Intent intent = getIntent();
		// A missing NameUnit extra makes the later split throw a NullPointerException. A
		// deviceName that is not in DEFihomeService.motorNames gives index -1, and the limit
		// lookups in setupChart1..3 then throw.
		deviceName = intent.getStringExtra("DeviceName");
		startTime = intent.getStringExtra("StartTime");
		endTime = intent.getStringExtra("EndTime");
		nameUnit = intent.getStringExtra("NameUnit");
		
		//給定標題名稱
		deviceNameTitle.setText(deviceName);
		startDayView.setText(startTime);
		endDayView.setText(endTime);
		//圖型化(資料接收自QueryResult)
		dataRows = QueryResult.chartData.split("#");
		baseTime = Long.parseLong(dataRows[0].split(",")[3]);
		//設定圖表
		setupChart1();
		// String.split drops trailing empty fields, so index 2 exists only if some field at or
		// after it is non-empty. setupChart2 also reads index 3, which follows the same rule.
		if(!nameUnit.split(",")[2].equals("")) {
			setupChart2();
		} else {
			chart2.setVisibility(View.GONE);
		}
		// The same rule applies to index 4. setupChart3 also reads index 5, so a non-empty field 4
		// needs a non-empty field 5 after it.
		if(!nameUnit.split(",")[4].equals("")) {
			setupChart3();
		} else {
			chart3.setVisibility(View.GONE);
		}
		
		isForeground = true;
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        isForeground = true;
    }
	
	@Override
	public void onBackPressed() {
		// Calls finish() directly instead of super.onBackPressed(). The flag is cleared here,
		// before onStop clears it again.
		isForeground = false;
 		this.finish();
	}
	
	@Override
    protected void onRestart() {
        super.onRestart();
        isForeground = true;
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		isForeground = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		isForeground = false;
    	// This class only clears chartShowing. Clearing it in onStop resets it as soon as the
    	// chart leaves the screen, not just when the activity is destroyed.
    	DEFihomeService.chartShowing = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isForeground = false;
    	DEFihomeService.chartShowing = false;
	}

	/**
	 * Both callbacks are empty. Every chart registers this activity as its listener, so selecting
	 * a value does nothing beyond what the chart itself draws.
	 */
	@Override
	public void a(c.c.a.a.d.i entry, c.c.a.a.f.c_2 highlight) {

	}

	@Override
	public void a() {

	}
	
	/**
	 * Chart 1 takes values from row field 0, limits from upperLimitList1 and lowerLimitList1, and
	 * its legend from nameUnit fields 0 and 1. setupChart2 and setupChart3 repeat every step,
	 * using field 1, list set 2 and fields 2–3, and field 2, list set 3 and fields 4–5.
	 */
	private void setupChart1() {
    	chart1.setDrawBorders(false);
    	chart1.setDrawGridBackground(false);
    	chart1.setGridBackgroundColor(Color.parseColor("#70888888"));
    	chart1.setTouchEnabled(true);
    	chart1.setDragEnabled(true);
    	chart1.setScaleEnabled(true);
    	chart1.setPinchZoom(false);
    	chart1.setOnChartValueSelectedListener(this);
    	chart1.setBackgroundColor(getResources().getColor(R.color.white));
    	chart1.setNoDataText("No Data");
    	chart1.setHighlightPerTapEnabled(true);
    	
    	/* 標記圈圈的顯示方式 */
    	h mv = new DateValueMarkerView(this, R.layout.chart_marker);
    	mv.setChartView(chart1); // For bounds control
        chart1.setMarker(mv); // Set the marker to the chart
        
    	// The limit lists are indexed in step with DEFihomeService.motorNames, so each list
    	// needs an entry at deviceName's position.
    	g upper_limit = new g(DEFihomeService.upperThresholds1.get(DEFihomeService.motorNames.indexOf(deviceName)).floatValue(), getResources().getString(R.string.UpperLimit));
    	upper_limit.c(1f);
    	upper_limit.a(10f, 10f, 0f);
    	upper_limit.a(g.a_2.RIGHT_TOP);
    	upper_limit.a(10f);

    	g lower_limit = new g(DEFihomeService.lowerThresholds1.get(DEFihomeService.motorNames.indexOf(deviceName)).floatValue(), getResources().getString(R.string.LowerLimit));
    	lower_limit.c(1f);
    	lower_limit.a(10f, 10f, 0f);
    	lower_limit.a(g.a_2.RIGHT_BOTTOM);
    	lower_limit.a(10f);

    	
    	//設定標題
    	c.c.a.a.c.c_2 desc = chart1.getDescription();
    	desc.b(10);
    	desc.a(true);
    	desc.a("");

    	//設定圖例(變數型態, 顯示顏色, 顯示名稱)
    	e_2 legend = chart1.getLegend();
    	legend.a(true);
    	legend.a(e_2.g.TOP);
    	legend.a(e_2.d_2.LEFT);
    	
    	f legend1 = new f();
    	legend1.a = nameUnit.split(",")[0] + " " + nameUnit.split(",")[1];
        legend1.f = getResources().getColor(R.color.red);
        
        legend.a(new f[]{legend1});
    	legend.a(e_2.c_2.CIRCLE);
    	legend.c(6f);
    	legend.a(getResources().getColor(R.color.blue_text_color));
    	legend.b(0);

		chart1.d(1f, 20f);
		
    	//X軸
		i xl = chart1.getXAxis();
		xl.a(i.a_2.BOTTOM);
		xl.a(Color.BLACK);
		xl.a(10f);
		xl.f(30f);
		xl.c(Color.BLUE);
		xl.c(true);

		//X軸資料項目數字型態
		xl.c(900000f);
		xl.a(new c.c.a.a.e.d_2() {
        	// In SimpleDateFormat, "k" is the hour from 1 to 24, so midnight prints as "3/5 24:00"
        	// rather than "3/5 0:00". Output uses the default locale and time zone.
        	private SimpleDateFormat dateFormat = new SimpleDateFormat("M/d k:mm");
    		@Override
    		public String a(float value, c.c.a.a.c.a_2 axis) {
    			// The label is the float axis value truncated to long and read as milliseconds
    			// after baseTime.
    			long millis = baseTime + (long) value;
    			return dateFormat.format(new Date(millis));
    		}

    	});
    	//設定Y軸
		j leftAxis = chart1.getAxisLeft();
		c.c.a.a.c.a_2 rightAxis = chart1.getAxisRight();
		//標籤的文字顏色
		leftAxis.a(Color.BLACK);
		leftAxis.a(10f);
		leftAxis.g(10f);
		leftAxis.f(10f);
		//強制所需數量的標籤
		leftAxis.a(6, true);
		leftAxis.c(Color.GREEN);
		rightAxis.b(false);
		rightAxis.c(false);
		rightAxis.d(false);
		//加入上下限線
    	leftAxis.a(upper_limit);
    	leftAxis.a(lower_limit);

		List<Float> timeList = new ArrayList<Float>();
    	List<Float> dataValueList = new ArrayList<Float>();
		// Times are taken relative to baseTime, so the float x values keep millisecond steps
		// over a query's range.
		for( int j = 0; j < dataRows.length; j++) { 	
        	//取得時間點
        	timeList.add((float) (Long.parseLong(dataRows[j].split(",")[3]) - baseTime));
        	//取得資料值
        	dataValueList.add(Float.parseFloat(dataRows[j].split(",")[0]));
		}
    			
		//設定線表
	    List<c.c.a.a.d.i> values = new ArrayList<c.c.a.a.d.i>();
	    //設定資料值
	    for ( int i = 0; i < timeList.size(); i++) {
	        // Both lists are filled in the same loop, so they have the same length and index i
	        // pairs a time with its value.
	        values.add(new c.c.a.a.d.i(timeList.get(i), dataValueList.get(i)));
	    }
	    
	    List<c.c.a.a.g.b.e_2> dataSets = new ArrayList<c.c.a.a.g.b.e_2>();
	    
	    // Every chart uses the same data set label, "temp".
	    k set1 = new k(values, "temp");

	    set1.b(Build.VERSION.SDK_INT < 18? false:true);
	    set1.h(30);
	    set1.b(1.5f);
	    set1.c(3f);
	    set1.e(Color.BLACK);
	    set1.i(Color.RED);
	    set1.g(Color.BLUE);
	    set1.a(false);
	    
	    //數字顯示顏色
	    set1.f(Color.BLACK);
	    
	    dataSets.add(set1); // add the datasets
        
	    // create a data object with the datasets
	    c.c.a.a.d.j data = new c.c.a.a.d.j(dataSets);
	    // set data
	    chart1.setData(data);
		chart1.a(2500);
	}
	
	
	private void setupChart2() {
    	chart2.setDrawBorders(false);
    	chart2.setDrawGridBackground(false);
    	chart2.setGridBackgroundColor(Color.parseColor("#70888888"));
    	chart2.setTouchEnabled(true);
    	chart2.setDragEnabled(true);
    	chart2.setScaleEnabled(true);
    	chart2.setPinchZoom(false);
    	chart2.setOnChartValueSelectedListener(this);
    	chart2.setBackgroundColor(getResources().getColor(R.color.white));
    	chart2.setNoDataText("No Data");
    	chart2.setHighlightPerTapEnabled(true);
    	
    	/* 標記圈圈的顯示方式 */
    	h mv = new DateValueMarkerView(this, R.layout.chart_marker);
    	mv.setChartView(chart2); // For bounds control
        chart2.setMarker(mv); // Set the marker to the chart
        
    	g upper_limit = new g(DEFihomeService.upperThresholds2.get(DEFihomeService.motorNames.indexOf(deviceName)).floatValue(), getResources().getString(R.string.UpperLimit));
    	upper_limit.c(1f);
    	upper_limit.a(10f, 10f, 0f);
    	upper_limit.a(g.a_2.RIGHT_TOP);
    	upper_limit.a(10f);

    	g lower_limit = new g(DEFihomeService.lowerThresholds2.get(DEFihomeService.motorNames.indexOf(deviceName)).floatValue(), getResources().getString(R.string.LowerLimit));
    	lower_limit.c(1f);
    	lower_limit.a(10f, 10f, 0f);
    	lower_limit.a(g.a_2.RIGHT_BOTTOM);
    	lower_limit.a(10f);
    	
    	//設定標題
    	c.c.a.a.c.c_2 desc = chart2.getDescription();
    	desc.b(10);
    	desc.a(true);
    	desc.a("");

    	//設定圖例(變數型態, 顯示顏色, 顯示名稱)
    	e_2 legend = chart2.getLegend();
    	legend.a(true);
    	legend.a(e_2.g.TOP);
    	legend.a(e_2.d_2.LEFT);
    	
    	f legend1 = new f();
    	legend1.a = nameUnit.split(",")[2] + " " + nameUnit.split(",")[3];
        legend1.f = getResources().getColor(R.color.red);
        
        legend.a(new f[]{legend1});
    	legend.a(e_2.c_2.CIRCLE);
    	legend.c(6f);
    	legend.a(getResources().getColor(R.color.blue_text_color));
    	legend.b(0);

    	chart2.d(1f, 20f);
		
    	//X軸
		i xl = chart2.getXAxis();
		xl.a(i.a_2.BOTTOM);
		xl.a(Color.BLACK);
		xl.a(10f);
		xl.f(30f);
		xl.c(Color.BLUE);
		xl.c(true);

		//X軸資料項目數字型態
		xl.c(900000f);
		xl.a(new c.c.a.a.e.d_2() {
        	private SimpleDateFormat dateFormat = new SimpleDateFormat("M/d k:mm");
    		@Override
    		public String a(float value, c.c.a.a.c.a_2 axis) {
    			long millis = baseTime + (long) value;
    			return dateFormat.format(new Date(millis));
    		}

    	});
    	//設定Y軸
		j leftAxis = chart2.getAxisLeft();
		c.c.a.a.c.a_2 rightAxis = chart2.getAxisRight();
		//標籤的文字顏色
		leftAxis.a(Color.BLACK);
		leftAxis.a(10f);
		leftAxis.g(10f);
		leftAxis.f(10f);
		//強制所需數量的標籤
		leftAxis.a(6, true);
		leftAxis.c(Color.GREEN);
		rightAxis.b(false);
		rightAxis.c(false);
		rightAxis.d(false);
		//加入上下限線
    	leftAxis.a(upper_limit);
    	leftAxis.a(lower_limit);

		List<Float> timeList = new ArrayList<Float>();
    	List<Float> dataValueList = new ArrayList<Float>();
		for( int j = 0; j < dataRows.length; j++) { 	
        	//取得時間點
        	timeList.add((float) (Long.parseLong(dataRows[j].split(",")[3]) - baseTime));
        	//取得資料值
        	dataValueList.add(Float.parseFloat(dataRows[j].split(",")[1]));
		}
    			
		//設定線表
	    List<c.c.a.a.d.i> values = new ArrayList<c.c.a.a.d.i>();
	    //設定資料值
	    for ( int i = 0; i < timeList.size(); i++) {
	        values.add(new c.c.a.a.d.i(timeList.get(i), dataValueList.get(i)));
	    }
	    
	    List<c.c.a.a.g.b.e_2> dataSets = new ArrayList<c.c.a.a.g.b.e_2>();
	    
	    k set1 = new k(values, "temp");

	    set1.b(Build.VERSION.SDK_INT < 18? false:true);
	    set1.h(30);
	    set1.b(1.5f);
	    set1.c(3f);
	    set1.e(Color.BLACK);
	    set1.i(Color.RED);
	    set1.g(Color.BLUE);
	    set1.a(false);
	    
	    //數字顯示顏色
	    set1.f(Color.BLACK);
	    
	    dataSets.add(set1); // add the datasets
        
	    // create a data object with the datasets
	    c.c.a.a.d.j data = new c.c.a.a.d.j(dataSets);
	    // set data
	    chart2.setData(data);
		chart2.a(2500);
	}
	
	
	private void setupChart3() {
    	chart3.setDrawBorders(false);
    	chart3.setDrawGridBackground(false);
    	chart3.setGridBackgroundColor(Color.parseColor("#70888888"));
    	chart3.setTouchEnabled(true);
    	chart3.setDragEnabled(true);
    	chart3.setScaleEnabled(true);
    	chart3.setPinchZoom(false);
    	chart3.setOnChartValueSelectedListener(this);
    	chart3.setBackgroundColor(getResources().getColor(R.color.white));
    	chart3.setNoDataText("No Data");
    	chart3.setHighlightPerTapEnabled(true);
    	
    	/* 標記圈圈的顯示方式 */
    	h mv = new DateValueMarkerView(this, R.layout.chart_marker);
    	mv.setChartView(chart3); // For bounds control
        chart3.setMarker(mv); // Set the marker to the chart
        
    	g upper_limit = new g(DEFihomeService.upperThresholds3.get(DEFihomeService.motorNames.indexOf(deviceName)).floatValue(), getResources().getString(R.string.UpperLimit));
    	upper_limit.c(1f);
    	upper_limit.a(10f, 10f, 0f);
    	upper_limit.a(g.a_2.RIGHT_TOP);
    	upper_limit.a(10f);

    	g lower_limit = new g(DEFihomeService.lowerThresholds3.get(DEFihomeService.motorNames.indexOf(deviceName)).floatValue(), getResources().getString(R.string.LowerLimit));
    	lower_limit.c(1f);
    	lower_limit.a(10f, 10f, 0f);
    	lower_limit.a(g.a_2.RIGHT_BOTTOM);
    	lower_limit.a(10f);
    	
    	//設定標題
    	c.c.a.a.c.c_2 desc = chart3.getDescription();
    	desc.b(10);
    	desc.a(true);
    	desc.a("");

    	//設定圖例(變數型態, 顯示顏色, 顯示名稱)
    	e_2 legend = chart3.getLegend();
    	legend.a(true);
    	legend.a(e_2.g.TOP);
    	legend.a(e_2.d_2.LEFT);
    	
    	f legend1 = new f();
    	legend1.a = nameUnit.split(",")[4] + " " + nameUnit.split(",")[5];
        legend1.f = getResources().getColor(R.color.red);
        
        legend.a(new f[]{legend1});
    	legend.a(e_2.c_2.CIRCLE);
    	legend.c(6f);
    	legend.a(getResources().getColor(R.color.blue_text_color));
    	legend.b(0);

    	chart3.d(1f, 20f);
		
    	//X軸
		i xl = chart3.getXAxis();
		xl.a(i.a_2.BOTTOM);
		xl.a(Color.BLACK);
		xl.a(10f);
		xl.f(30f);
		xl.c(Color.BLUE);
		xl.c(true);

		//X軸資料項目數字型態
		xl.c(900000f);
		xl.a(new c.c.a.a.e.d_2() {
        	private SimpleDateFormat dateFormat = new SimpleDateFormat("M/d k:mm");
    		@Override
    		public String a(float value, c.c.a.a.c.a_2 axis) {
    			long millis = baseTime + (long) value;
    			return dateFormat.format(new Date(millis));
    		}

    	});
    	//設定Y軸
		j leftAxis = chart3.getAxisLeft();
		c.c.a.a.c.a_2 rightAxis = chart3.getAxisRight();
		//標籤的文字顏色
		leftAxis.a(Color.BLACK);
		leftAxis.a(10f);
		leftAxis.g(10f);
		leftAxis.f(10f);
		//強制所需數量的標籤
		leftAxis.a(6, true);
		leftAxis.c(Color.GREEN);
		rightAxis.b(false);
		rightAxis.c(false);
		rightAxis.d(false);
		//加入上下限線
    	leftAxis.a(upper_limit);
    	leftAxis.a(lower_limit);

		List<Float> timeList = new ArrayList<Float>();
    	List<Float> dataValueList = new ArrayList<Float>();
		for( int j = 0; j < dataRows.length; j++) { 	
        	//取得時間點
        	timeList.add((float) (Long.parseLong(dataRows[j].split(",")[3]) - baseTime));
        	//取得資料值
        	dataValueList.add(Float.parseFloat(dataRows[j].split(",")[2]));
		}
    			
		//設定線表
	    List<c.c.a.a.d.i> values = new ArrayList<c.c.a.a.d.i>();
	    //設定資料值
	    for ( int i = 0; i < timeList.size(); i++) {
	        values.add(new c.c.a.a.d.i(timeList.get(i), dataValueList.get(i)));
	    }
	    
	    List<c.c.a.a.g.b.e_2> dataSets = new ArrayList<c.c.a.a.g.b.e_2>();
	    
	    k set1 = new k(values, "temp");

	    set1.b(Build.VERSION.SDK_INT < 18? false:true);
	    set1.h(30);
	    set1.b(1.5f);
	    set1.c(3f);
	    set1.e(Color.BLACK);
	    set1.i(Color.RED);
	    set1.g(Color.BLUE);
	    set1.a(false);
	    
	    //數字顯示顏色
	    set1.f(Color.BLACK);
	    
	    dataSets.add(set1); // add the datasets
        
	    // create a data object with the datasets
	    c.c.a.a.d.j data = new c.c.a.a.d.j(dataSets);
	    // set data
	    chart3.setData(data);
		chart3.a(2500);
	}
	
	
}
