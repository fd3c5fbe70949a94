/*
 * Plots up to three value series for one named device from the '#'-separated rows in
 * QueryResult.chartData, one line chart per series. onCreate reads the device name, date range and
 * a comma-separated name/unit list from the launching intent. It then splits the rows once into
 * dataRows and takes the first row's timestamp as baseTime. setupChart1 always runs; setupChart2
 * and setupChart3 run only when their name field is non-empty. Each setup method applies the same
 * styling, adds the device's upper and lower limit lines from DEFihomeService, and plots field 3
 * of every row (milliseconds) against field 0, 1 or 2. The lifecycle callbacks maintain the static
 * isForeground flag and clear DEFihomeService.chartShowing when the screen stops or is destroyed.
 */
package com.welmeza.dm.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.github.mikephil.charting.components.AxisBase;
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
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import com.github.mikephil.charting.charts.LineChart;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DataChart extends Activity implements OnChartValueSelectedListener {

	/**
	 * Values taken from intent extras. nameUnit holds name/unit pairs: fields 0-1 belong to
	 * chart1, 2-3 to chart2 and 4-5 to chart3.
	 */
	String deviceName = "", startTime = "", endTime = "", nameUnit = "";
	TextView deviceNameTitle = null, startDayView = null, endDayView = null;
	/**
	 * Rows of QueryResult.chartData split on '#'. Each row is comma-separated, with values for the
	 * three charts in fields 0 to 2 and a long timestamp in field 3.
	 */
	String[] dataRows;
	/**
	 * Static, so any class in the package can read it without an instance. It is set true in
	 * onCreate, onStart, onRestart and onResume, set false on back, onStop and onDestroy, and left
	 * unchanged by onPause.
	 */
	static boolean isForeground;
	private LineChart chart1, chart2, chart3;
	/** Epoch millis of the first row; chart x values are millis after it, which a float holds closely. */
	long baseTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_chart);

		// Keeps the display on while this activity's window is showing.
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
		// baseTime must be set before the setup methods run. Each of them subtracts it from row
		// times for x values and adds it back when labelling the axis. The first row needs at
		// least four fields, or this line throws.
		baseTime = Long.parseLong(dataRows[0].split(",")[3]);
		//設定圖表
		setupChart1();
		// For example, nameUnit "Temp,C,,,Hum,%" has an empty field 2, so chart2 is set to GONE
		// and takes no layout space, while field 4 "Hum" makes chart3 appear.
		if(!nameUnit.split(",")[2].equals("")) {
			setupChart2();
		} else {
			chart2.setVisibility(View.GONE);
		}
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
	
	/**
	 * Finishes without calling super. isForeground is cleared here so it reads false as soon as
	 * back is pressed, before onStop runs.
	 */
	@Override
	public void onBackPressed() {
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
	
	/**
	 * onStop and onDestroy both clear DEFihomeService.chartShowing, so the flag is false once this
	 * screen is no longer visible, even if the activity object is kept.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		isForeground = false;
    	DEFihomeService.chartShowing = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isForeground = false;
    	DEFihomeService.chartShowing = false;
	}

	/**
	 * Required by OnChartValueSelectedListener. A tap takes no action here, though the chart still
	 * highlights the entry and shows its marker.
	 */
	@Override
	public void onValueSelected(Entry entry, Highlight highlight) {

	}

	@Override
	public void onNothingSelected() {

	}
	
	/**
	 * Configures chart1 for field 0 of each row. It sets styling, a tap marker, dashed limit lines
	 * from upperThresholds1 and lowerThresholds1, a legend from name/unit fields 0 and 1, a
	 * time-formatted x axis and the data set. setupChart2 and setupChart3 repeat these steps with
	 * their own threshold lists, name fields and value column.
	 */
	private void setupChart1() {
    	chart1.setDrawBorders(false);
    	chart1.setDrawGridBackground(false);
    	chart1.setGridBackgroundColor(Color.parseColor("#70888888"));
    	chart1.setTouchEnabled(true);
    	chart1.setDragEnabled(true);
    	chart1.setScaleEnabled(true);
    	// With pinch zoom off, the X and Y axes can be scaled separately by the two-finger
    	// gesture.
    	chart1.setPinchZoom(false);
    	chart1.setOnChartValueSelectedListener(this);
    	chart1.setBackgroundColor(getResources().getColor(R.color.white));
    	chart1.setNoDataText("No Data");
    	chart1.setHighlightPerTapEnabled(true);
    	
    	/* 標記圈圈的顯示方式 */
    	MarkerView mv = new DateValueMarkerView(this, R.layout.chart_marker);
    	mv.setChartView(chart1); // For bounds control
        chart1.setMarker(mv); // Set the marker to the chart
        
    	// The limit lists are indexed in step with DEFihomeService.motorNames, so each list
    	// needs an entry at deviceName's position.
    	LimitLine upper_limit = new LimitLine(DEFihomeService.upperThresholds1.get(DEFihomeService.motorNames.indexOf(deviceName)).floatValue(), getResources().getString(R.string.UpperLimit));
    	upper_limit.setLineWidth(1f);
    	// Uses 10-unit dashes with 10-unit gaps and no phase. The upper label sits above its line
    	// and the lower label below its own, so each label stays on the outer side of the band.
    	upper_limit.enableDashedLine(10f, 10f, 0f);
    	upper_limit.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
    	upper_limit.setTextSize(10f);

    	LimitLine lower_limit = new LimitLine(DEFihomeService.lowerThresholds1.get(DEFihomeService.motorNames.indexOf(deviceName)).floatValue(), getResources().getString(R.string.LowerLimit));
    	lower_limit.setLineWidth(1f);
    	lower_limit.enableDashedLine(10f, 10f, 0f);
    	lower_limit.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
    	lower_limit.setTextSize(10f);

    	
    	//設定標題
    	Description desc = chart1.getDescription();
    	desc.setYOffset(10);
    	// The description is enabled but given empty text, so no description is drawn.
    	desc.setEnabled(true);
    	desc.setText("");

    	//設定圖例(變數型態, 顯示顏色, 顯示名稱)
    	Legend legend = chart1.getLegend();
    	legend.setEnabled(true);
    	legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
    	legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
    	
    	// The custom entry replaces the legend the library would build from the data set, so the
    	// set's label "temp" never appears. The label joins name and unit, e.g. "Temp" and "C"
    	// give "Temp C".
    	LegendEntry legend1 = new LegendEntry();
    	legend1.label = nameUnit.split(",")[0] + " " + nameUnit.split(",")[1];
        legend1.formColor = getResources().getColor(R.color.red);
        
        legend.setCustom(new LegendEntry[]{legend1});
    	legend.setForm(Legend.LegendForm.CIRCLE);
    	legend.setFormSize(6f);
    	legend.setTextColor(getResources().getColor(R.color.blue_text_color));
    	legend.setYOffset(0);

		chart1.d(1f, 20f);
		
    	//X軸
		XAxis xl = chart1.getXAxis();
		xl.setPosition(XAxis.XAxisPosition.BOTTOM);
		xl.setTextColor(Color.BLACK);
		xl.setTextSize(10f);
		xl.setLabelRotationAngle(30f);
		xl.setAxisLineColor(Color.BLUE);
		xl.setDrawAxisLine(true);

		//X軸資料項目數字型態
		xl.setGranularity(900000f);
		xl.setValueFormatter(new IAxisValueFormatter() {
        	// In SimpleDateFormat, k is the hour from 1 to 24, so a midnight point prints as 24:00
        	// rather than 0:00. Month and day have no leading zeros.
        	private SimpleDateFormat dateFormat = new SimpleDateFormat("M/d k:mm");
    		@Override
    		public String getFormattedValue(float value, AxisBase axis) {
    			// The label is the float axis value truncated to long and read as milliseconds
    			// after baseTime.
    			long millis = baseTime + (long) value;
    			// Formats in the device's default time zone and locale.
    			return dateFormat.format(new Date(millis));
    		}

    	});
    	//設定Y軸
		YAxis leftAxis = chart1.getAxisLeft();
		// The right axis stays enabled but draws no grid, line or labels, so only the left axis
		// carries the value scale.
		AxisBase rightAxis = chart1.getAxisRight();
		//標籤的文字顏色
		leftAxis.setTextColor(Color.BLACK);
		leftAxis.setTextSize(10f);
		// Adds 10 percent of the value range as padding above and below the data.
		leftAxis.setSpaceTop(10f);
		leftAxis.setSpaceBottom(10f);
		//強制所需數量的標籤
		leftAxis.setLabelCount(6, true);
		leftAxis.setAxisLineColor(Color.GREEN);
		rightAxis.setDrawGridLines(false);
		rightAxis.setDrawAxisLine(false);
		rightAxis.setDrawLabels(false);
		//加入上下限線
    	leftAxis.addLimitLine(upper_limit);
    	// Limit lines belong to the left axis, so they are drawn at the threshold values on its
    	// scale.
    	leftAxis.addLimitLine(lower_limit);

		// Two parallel lists hold x (ms after baseTime) and y for each row, in row order. Any row
		// older than row 0 gets a negative x. A row 90 minutes after the first gets x = 5,400,000.
		// A float holds whole numbers exactly only up to 16,777,216 (about 4.7 hours); near one
		// day (86,400,000) it steps by 8 ms.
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
	    List<Entry> values = new ArrayList<Entry>();
	    //設定資料值
	    for ( int i = 0; i < timeList.size(); i++) {
	        // Pairs are matched by index; both lists have exactly one entry per row.
	        values.add(new Entry(timeList.get(i), dataValueList.get(i)));
	    }
	    
	    List<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
	    
	    LineDataSet set1 = new LineDataSet(values, "temp");

	    // Filling under the line is turned on only on API level 18 and above.
	    set1.setDrawFilled(Build.VERSION.SDK_INT < 18? false:true);
	    // A fill alpha of 30 out of 255 keeps the blue fill faint under the red line.
	    set1.setFillAlpha(30);
	    set1.setLineWidth(1.5f);
	    set1.setCircleRadius(3f);
	    set1.setCircleColor(Color.BLACK);
	    set1.setColor(Color.RED);
	    set1.setFillColor(Color.BLUE);
	    // Point values are not drawn as text, so the value text colour set below has no effect
	    // unless drawing is turned back on.
	    set1.setDrawValues(false);
	    
	    //數字顯示顏色
	    set1.setValueTextColor(Color.BLACK);
	    
	    dataSets.add(set1); // add the datasets
        
	    // create a data object with the datasets
	    LineData data = new LineData(dataSets);
	    // set data
	    chart1.setData(data);
		// Animates along the x axis over 2500 ms, revealing the line from left to right.
		chart1.animateX(2500);
	}
	
	
	/**
	 * Repeats the setupChart1 steps for field 1 of each row. Limits come from upperThresholds2 and
	 * lowerThresholds2, and the legend from name/unit fields 2 and 3.
	 */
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
    	MarkerView mv = new DateValueMarkerView(this, R.layout.chart_marker);
    	mv.setChartView(chart2); // For bounds control
        chart2.setMarker(mv); // Set the marker to the chart
        
    	LimitLine upper_limit = new LimitLine(DEFihomeService.upperThresholds2.get(DEFihomeService.motorNames.indexOf(deviceName)).floatValue(), getResources().getString(R.string.UpperLimit));
    	upper_limit.setLineWidth(1f);
    	upper_limit.enableDashedLine(10f, 10f, 0f);
    	upper_limit.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
    	upper_limit.setTextSize(10f);

    	LimitLine lower_limit = new LimitLine(DEFihomeService.lowerThresholds2.get(DEFihomeService.motorNames.indexOf(deviceName)).floatValue(), getResources().getString(R.string.LowerLimit));
    	lower_limit.setLineWidth(1f);
    	lower_limit.enableDashedLine(10f, 10f, 0f);
    	lower_limit.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
    	lower_limit.setTextSize(10f);
    	
    	//設定標題
    	Description desc = chart2.getDescription();
    	desc.setYOffset(10);
    	desc.setEnabled(true);
    	desc.setText("");

    	//設定圖例(變數型態, 顯示顏色, 顯示名稱)
    	Legend legend = chart2.getLegend();
    	legend.setEnabled(true);
    	legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
    	legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
    	
    	LegendEntry legend1 = new LegendEntry();
    	// Fields 2 and 3 give the label, e.g. "Hum" and "%" make "Hum %".
    	legend1.label = nameUnit.split(",")[2] + " " + nameUnit.split(",")[3];
        legend1.formColor = getResources().getColor(R.color.red);
        
        legend.setCustom(new LegendEntry[]{legend1});
    	legend.setForm(Legend.LegendForm.CIRCLE);
    	legend.setFormSize(6f);
    	legend.setTextColor(getResources().getColor(R.color.blue_text_color));
    	legend.setYOffset(0);

    	chart2.d(1f, 20f);
		
    	//X軸
		XAxis xl = chart2.getXAxis();
		xl.setPosition(XAxis.XAxisPosition.BOTTOM);
		xl.setTextColor(Color.BLACK);
		xl.setTextSize(10f);
		xl.setLabelRotationAngle(30f);
		xl.setAxisLineColor(Color.BLUE);
		xl.setDrawAxisLine(true);

		//X軸資料項目數字型態
		xl.setGranularity(900000f);
		xl.setValueFormatter(new IAxisValueFormatter() {
        	private SimpleDateFormat dateFormat = new SimpleDateFormat("M/d k:mm");
    		@Override
    		public String getFormattedValue(float value, AxisBase axis) {
    			// Same conversion as chart1: axis value 900000f labels the time 15 minutes after
    			// the first row.
    			long millis = baseTime + (long) value;
    			return dateFormat.format(new Date(millis));
    		}

    	});
    	//設定Y軸
		YAxis leftAxis = chart2.getAxisLeft();
		AxisBase rightAxis = chart2.getAxisRight();
		//標籤的文字顏色
		leftAxis.setTextColor(Color.BLACK);
		leftAxis.setTextSize(10f);
		leftAxis.setSpaceTop(10f);
		leftAxis.setSpaceBottom(10f);
		//強制所需數量的標籤
		leftAxis.setLabelCount(6, true);
		leftAxis.setAxisLineColor(Color.GREEN);
		rightAxis.setDrawGridLines(false);
		rightAxis.setDrawAxisLine(false);
		rightAxis.setDrawLabels(false);
		//加入上下限線
    	leftAxis.addLimitLine(upper_limit);
    	leftAxis.addLimitLine(lower_limit);

		List<Float> timeList = new ArrayList<Float>();
    	List<Float> dataValueList = new ArrayList<Float>();
		// Value column 1 is plotted, while timestamps still come from field 3 and baseTime. All
		// three charts therefore share one time scale.
		for( int j = 0; j < dataRows.length; j++) { 	
        	//取得時間點
        	timeList.add((float) (Long.parseLong(dataRows[j].split(",")[3]) - baseTime));
        	//取得資料值
        	dataValueList.add(Float.parseFloat(dataRows[j].split(",")[1]));
		}
    			
		//設定線表
	    List<Entry> values = new ArrayList<Entry>();
	    //設定資料值
	    for ( int i = 0; i < timeList.size(); i++) {
	        values.add(new Entry(timeList.get(i), dataValueList.get(i)));
	    }
	    
	    List<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
	    
	    LineDataSet set1 = new LineDataSet(values, "temp");

	    set1.setDrawFilled(Build.VERSION.SDK_INT < 18? false:true);
	    set1.setFillAlpha(30);
	    set1.setLineWidth(1.5f);
	    set1.setCircleRadius(3f);
	    set1.setCircleColor(Color.BLACK);
	    set1.setColor(Color.RED);
	    set1.setFillColor(Color.BLUE);
	    set1.setDrawValues(false);
	    
	    //數字顯示顏色
	    set1.setValueTextColor(Color.BLACK);
	    
	    dataSets.add(set1); // add the datasets
        
	    // create a data object with the datasets
	    LineData data = new LineData(dataSets);
	    // set data
	    chart2.setData(data);
		// Each visible chart runs its own 2500 ms animation.
		chart2.animateX(2500);
	}
	
	
	/**
	 * Repeats the setupChart1 steps for field 2 of each row. Limits come from upperThresholds3 and
	 * lowerThresholds3, and the legend from name/unit fields 4 and 5.
	 */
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
    	MarkerView mv = new DateValueMarkerView(this, R.layout.chart_marker);
    	mv.setChartView(chart3); // For bounds control
        chart3.setMarker(mv); // Set the marker to the chart
        
    	LimitLine upper_limit = new LimitLine(DEFihomeService.upperThresholds3.get(DEFihomeService.motorNames.indexOf(deviceName)).floatValue(), getResources().getString(R.string.UpperLimit));
    	upper_limit.setLineWidth(1f);
    	upper_limit.enableDashedLine(10f, 10f, 0f);
    	upper_limit.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
    	upper_limit.setTextSize(10f);

    	LimitLine lower_limit = new LimitLine(DEFihomeService.lowerThresholds3.get(DEFihomeService.motorNames.indexOf(deviceName)).floatValue(), getResources().getString(R.string.LowerLimit));
    	lower_limit.setLineWidth(1f);
    	lower_limit.enableDashedLine(10f, 10f, 0f);
    	lower_limit.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
    	lower_limit.setTextSize(10f);
    	
    	//設定標題
    	Description desc = chart3.getDescription();
    	desc.setYOffset(10);
    	desc.setEnabled(true);
    	desc.setText("");

    	//設定圖例(變數型態, 顯示顏色, 顯示名稱)
    	Legend legend = chart3.getLegend();
    	legend.setEnabled(true);
    	legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
    	legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
    	
    	LegendEntry legend1 = new LegendEntry();
    	// Fields 4 and 5 are read only after onCreate has checked that field 4 is non-empty.
    	legend1.label = nameUnit.split(",")[4] + " " + nameUnit.split(",")[5];
        legend1.formColor = getResources().getColor(R.color.red);
        
        legend.setCustom(new LegendEntry[]{legend1});
    	legend.setForm(Legend.LegendForm.CIRCLE);
    	legend.setFormSize(6f);
    	legend.setTextColor(getResources().getColor(R.color.blue_text_color));
    	legend.setYOffset(0);

    	chart3.d(1f, 20f);
		
    	//X軸
		XAxis xl = chart3.getXAxis();
		xl.setPosition(XAxis.XAxisPosition.BOTTOM);
		xl.setTextColor(Color.BLACK);
		xl.setTextSize(10f);
		xl.setLabelRotationAngle(30f);
		xl.setAxisLineColor(Color.BLUE);
		xl.setDrawAxisLine(true);

		//X軸資料項目數字型態
		xl.setGranularity(900000f);
		xl.setValueFormatter(new IAxisValueFormatter() {
        	private SimpleDateFormat dateFormat = new SimpleDateFormat("M/d k:mm");
    		@Override
    		public String getFormattedValue(float value, AxisBase axis) {
    			// A float axis value is cut to whole milliseconds before being added, so labels
    			// never show fractions of a millisecond.
    			long millis = baseTime + (long) value;
    			return dateFormat.format(new Date(millis));
    		}

    	});
    	//設定Y軸
		YAxis leftAxis = chart3.getAxisLeft();
		AxisBase rightAxis = chart3.getAxisRight();
		//標籤的文字顏色
		leftAxis.setTextColor(Color.BLACK);
		leftAxis.setTextSize(10f);
		leftAxis.setSpaceTop(10f);
		leftAxis.setSpaceBottom(10f);
		//強制所需數量的標籤
		leftAxis.setLabelCount(6, true);
		leftAxis.setAxisLineColor(Color.GREEN);
		rightAxis.setDrawGridLines(false);
		rightAxis.setDrawAxisLine(false);
		rightAxis.setDrawLabels(false);
		//加入上下限線
    	leftAxis.addLimitLine(upper_limit);
    	leftAxis.addLimitLine(lower_limit);

		List<Float> timeList = new ArrayList<Float>();
    	List<Float> dataValueList = new ArrayList<Float>();
		// Value column 2 is plotted here. A row with fewer than four fields makes parsing throw
		// before any data is set on chart3.
		for( int j = 0; j < dataRows.length; j++) { 	
        	//取得時間點
        	timeList.add((float) (Long.parseLong(dataRows[j].split(",")[3]) - baseTime));
        	//取得資料值
        	dataValueList.add(Float.parseFloat(dataRows[j].split(",")[2]));
		}
    			
		//設定線表
	    List<Entry> values = new ArrayList<Entry>();
	    //設定資料值
	    for ( int i = 0; i < timeList.size(); i++) {
	        values.add(new Entry(timeList.get(i), dataValueList.get(i)));
	    }
	    
	    List<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
	    
	    LineDataSet set1 = new LineDataSet(values, "temp");

	    set1.setDrawFilled(Build.VERSION.SDK_INT < 18? false:true);
	    set1.setFillAlpha(30);
	    set1.setLineWidth(1.5f);
	    set1.setCircleRadius(3f);
	    set1.setCircleColor(Color.BLACK);
	    set1.setColor(Color.RED);
	    set1.setFillColor(Color.BLUE);
	    set1.setDrawValues(false);
	    
	    //數字顯示顏色
	    set1.setValueTextColor(Color.BLACK);
	    
	    dataSets.add(set1); // add the datasets
        
	    // create a data object with the datasets
	    LineData data = new LineData(dataSets);
	    // set data
	    chart3.setData(data);
		// chart3 is only set up, and only animated, when it was left visible in onCreate.
		chart3.animateX(2500);
	}
	
	
}
