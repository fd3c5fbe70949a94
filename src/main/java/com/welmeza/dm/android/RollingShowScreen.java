/*
 * A full-screen Android activity that rotates through a configured subset of
 * DEFihomeService.deviceItems, showing each entry's name, status image, alarm message and up to
 * three named values. onCreate reads the dwell time and item list from shared preferences, holds a
 * wake lock and starts a background thread. That thread posts message 1 to uiHandler, which
 * redraws the current entry on the UI thread. iCurrentIndex and bSkiped are shared between that
 * thread and onFling, which steps the index on long swipes. A long press on the device name stops
 * the loop and opens MainScreen.
 */
package com.welmeza.dm.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * onTouch returns false, so touches on the layouts are not consumed there; gestures reach the
 * detector through onTouchEvent.
 */
public class RollingShowScreen extends Activity implements View.OnClickListener,View.OnLongClickListener,GestureDetector.OnGestureListener,View.OnTouchListener{
	PowerManager.WakeLock wakeLock = null;
	TextView DeviceNameView = null;
	ImageView DeviceStatusView = null;
	TextView AlarmMessageView = null;
	RelativeLayout ValueALayout = null;
	RelativeLayout ValueBLayout = null;
	RelativeLayout ValueCLayout = null;
	TextView Name1View = null;
	TextView Count1View = null;
	TextView Unit1View = null;
	TextView Name2View = null;
	TextView Count2View = null;
	TextView Unit2View = null;
	TextView Name3View = null;
	TextView Count3View = null;
	TextView Unit3View = null;
	/**
	 * Seconds each entry stays on screen; the loop counts half-second ticks, so the default 5
	 * gives 10 ticks.
	 */
	int DisplayTime = 5;
	volatile boolean bRunning = true;
	private GestureDetector gestureDetector;
	private int iScreenWidth = 0;
	private int iScreenHeight = 0;
	/**
	 * A position in iItemIndexes, not in deviceItems; a fling can push it to -1 or to the list
	 * size until the loop wraps it.
	 */
	volatile int iCurrentIndex = 0;
	String strDisplayItems = "";
	/**
	 * Set by a fling to end the current dwell early; the loop clears it under the lock once the
	 * dwell ends.
	 */
	volatile boolean bSkiped = false;
	/**
	 * Positions in DEFihomeService.deviceItems, in display order, parsed from strDisplayItems when
	 * the thread starts.
	 */
	ArrayList<Integer> iItemIndexes = new ArrayList<Integer>();
	RelativeLayout ScreenLayout = null;
	@Override
	public void onClick(View v) {
		v.getId();
	}

	// Background loop that cycles through the configured device items
	private void startRolling(){
		
		// The current index and the skip flag are shared between this thread and the UI thread.
		// A fling (synchronized on the screen) may move the index past either end, so this thread
		// reads it once per round, checks its range, and changes it only under the same lock.
		new Thread(new Runnable(){
			@Override
			public void run() {
				// A comma-separated list of positions in DEFihomeService.deviceItems. Entries that fail to
				// parse are dropped, so "2,x,4" yields [2, 4].
				iItemIndexes = new ArrayList<Integer>();
				for(int i=0;i<strDisplayItems.split(",").length;i++){
					try{
						iItemIndexes.add(Integer.parseInt(strDisplayItems.split(",")[i]));
					}catch(Exception ex){}
				}
				while(bRunning){

					// A position outside the device list (or an empty list) is passed over after
					// half a second; past the last entry the rotation goes back to the first.
					int iIndex = iCurrentIndex;
					if(iIndex<0 || iIndex>=iItemIndexes.size() || iItemIndexes.get(iIndex)<0 || iItemIndexes.get(iIndex)>=DEFihomeService.deviceItems.size()){
						synchronized(RollingShowScreen.this){
							if(iCurrentIndex==iIndex) iCurrentIndex = iIndex + 1 < iItemIndexes.size() ? iIndex + 1 : 0;
						}
						try{Thread.sleep(500);}catch(Exception ex){}
					}else{
						// The first message draws the new entry at once instead of waiting for a
						// tick.
						uiHandler.sendMessage(uiHandler.obtainMessage(1));
						int i = 0;
						while(i<(DisplayTime*2)){
							// With DisplayTime 5, i runs 0 to 9 and redraws at i = 2, 5 and 8, so
							// the clock and values refresh about every 1.5 seconds.
							if(i%3 == 2){
								uiHandler.sendMessage(uiHandler.obtainMessage(1));
							}
							// A fling is noticed within half a second, since the flag is checked
							// once per tick.
							if(bSkiped){
								break;
							}
							i++;
							try{Thread.sleep(500);}catch(Exception ex){}
						}
						synchronized(RollingShowScreen.this){
							// Only a full, unskipped dwell advances the index; after a fling
							// onFling has already moved it, so it is not moved twice.
							if(i>=(DisplayTime*2) && !bSkiped){
								iCurrentIndex++;
							}
							bSkiped = false;
							// Wraps an index left out of range by a fling, e.g. -1 with three
							// items becomes 2, and 3 becomes 0.
							if(iCurrentIndex>=iItemIndexes.size()){
								iCurrentIndex = 0;
							}else if(iCurrentIndex<0){
								iCurrentIndex = iItemIndexes.size()-1;
							}
						}
					}
				}
			}
		}).start();
	}
	
	@Override
	public void onBackPressed() {}
	
    TextView CurrentTimeView = null;
    /**
     * kk gives hours 1 to 24, and the seconds follow a dot.
     */
    DateFormat CurrentTimeFormat = new SimpleDateFormat("yyyy/MM/dd kk:mm.ss");
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rolling_show_screen);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
    	// Keeps the screen and keyboard lit and turns the screen on when acquired; onDestroy
    	// releases it.
    	wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP, "DEFi:TAG");
    	wakeLock.acquire();
		gestureDetector = new GestureDetector(this, this);
		ScreenLayout = (RelativeLayout)findViewById(R.id.RollingShow_Screen);
		ScreenLayout.setOnTouchListener(this);
		
		DeviceNameView = (TextView)findViewById(R.id.DeviceName);
		DeviceNameView.setOnLongClickListener(this);
		DeviceStatusView = (ImageView)findViewById(R.id.DeviceStatus);
		AlarmMessageView = (TextView)findViewById(R.id.AlarmMessage);
		ValueALayout = (RelativeLayout)findViewById(R.id.ValueA_layout);
		ValueALayout.setOnTouchListener(this);
		ValueBLayout = (RelativeLayout)findViewById(R.id.ValueB_layout);
		ValueBLayout.setOnTouchListener(this);
		ValueCLayout = (RelativeLayout)findViewById(R.id.ValueC_layout);
		ValueCLayout.setOnTouchListener(this);
		Name1View = (TextView)findViewById(R.id.Name_1);
		Count1View= (TextView)findViewById(R.id.Count_1);
		Unit1View = (TextView)findViewById(R.id.Unit_1);
		Name2View = (TextView)findViewById(R.id.Name_2);
		Count2View= (TextView)findViewById(R.id.Count_2);
		Unit2View = (TextView)findViewById(R.id.Unit_2);
		Name3View = (TextView)findViewById(R.id.Name_3);
		Count3View= (TextView)findViewById(R.id.Count_3);
		Unit3View = (TextView)findViewById(R.id.Unit_3);
		
		CurrentTimeView = (TextView)findViewById(R.id.CurrentTime);
		CurrentTimeView.setText(CurrentTimeFormat.format(new Date().getTime()));
		
		// Settings come from the service's application context, under the preferences name the
		// service defines.
		SharedPreferences sharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName,Context.MODE_PRIVATE); 
		DisplayTime = sharedPreferences.getInt("DisplayTime", 5);
		// An empty setting splits to a single empty string that fails to parse, leaving
		// iItemIndexes empty, so the loop only passes over every half second and nothing is drawn.
		strDisplayItems = sharedPreferences.getString("DisplayItemSetting", "");
		
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// The screen size sets the fling distance thresholds.
		wm.getDefaultDisplay().getMetrics(dm);
		iScreenWidth = dm.widthPixels;
		iScreenHeight = dm.heightPixels;
		// Started last, after DisplayTime and strDisplayItems are read, because the thread parses
		// strDisplayItems when it begins.
		startRolling();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}
	
	@SuppressLint("HandlerLeak")
	Handler uiHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String strRet = (String) msg.obj;
            if(msg.what==1){
		        try{
		        	CurrentTimeView.setText(CurrentTimeFormat.format(new Date().getTime()));
		        	
		        	// The index is read on the UI thread; any lookup here that throws ends the
		        	// redraw through the catch below, leaving the remaining views as they were.
		        	int iDisplayIndex = iItemIndexes.get(iCurrentIndex);
		        	DeviceNameView.setText(DEFihomeService.deviceItems.get(iDisplayIndex).get("DeviceName").toString());
		        	// The hashCode() of the stored status value is passed as the drawable resource
		        	// id.
		        	DeviceStatusView.setImageResource(DEFihomeService.deviceItems.get(iDisplayIndex).get("DeviceStatus").hashCode());
		        	AlarmMessageView.setText(DEFihomeService.deviceItems.get(iDisplayIndex).get("Message").toString());
		        	Name1View.setText(DEFihomeService.deviceItems.get(iDisplayIndex).get("Name_1").toString());
		        	Unit1View.setText(DEFihomeService.deviceItems.get(iDisplayIndex).get("Unit_1").toString());
		        	Count1View.setText(DEFihomeService.deviceItems.get(iDisplayIndex).get("Count_1").toString());
					// A value turns red when the alarm message contains its name, and white
					// otherwise.
					if(DEFihomeService.deviceItems.get(iDisplayIndex).get("Message").toString().contains(Name1View.getText().toString())){
						Count1View.setTextColor(getResources().getColor(R.color.red));
					}else{
						Count1View.setTextColor(getResources().getColor(R.color.white));
					}
		        	// An empty Name_2 hides the whole second value block; the third block below
		        	// works the same way with Name_3.
		        	if(DEFihomeService.deviceItems.get(iDisplayIndex).get("Name_2").toString().length()==0){
		        		ValueBLayout.setVisibility(View.GONE);
		        	}else{
		        		ValueBLayout.setVisibility(View.VISIBLE);
		        		Name2View.setText(DEFihomeService.deviceItems.get(iDisplayIndex).get("Name_2").toString());
			        	Unit2View.setText(DEFihomeService.deviceItems.get(iDisplayIndex).get("Unit_2").toString());
			        	Count2View.setText(DEFihomeService.deviceItems.get(iDisplayIndex).get("Count_2").toString());
			        	if(DEFihomeService.deviceItems.get(iDisplayIndex).get("Message").toString().contains(Name2View.getText().toString())){
							Count2View.setTextColor(getResources().getColor(R.color.red));
						}else{
							Count2View.setTextColor(getResources().getColor(R.color.white));
						}
	        		}
		        	if(DEFihomeService.deviceItems.get(iDisplayIndex).get("Name_3").toString().length()==0){
		        		ValueCLayout.setVisibility(View.GONE);
		        	}else{
		        		ValueCLayout.setVisibility(View.VISIBLE);
						Name3View.setText(DEFihomeService.deviceItems.get(iDisplayIndex).get("Name_3").toString());
			        	Unit3View.setText(DEFihomeService.deviceItems.get(iDisplayIndex).get("Unit_3").toString());
			        	Count3View.setText(DEFihomeService.deviceItems.get(iDisplayIndex).get("Count_3").toString());
			        	if(DEFihomeService.deviceItems.get(iDisplayIndex).get("Message").toString().contains(Name3View.getText().toString())){
							Count3View.setTextColor(getResources().getColor(R.color.red));
						}else{
							Count3View.setTextColor(getResources().getColor(R.color.white));
						}
	        		}
		        }catch(Exception ex){}
            }
        }
    };

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// the rolling loop ends after its current dwell, and the screen may turn off again
		bRunning = false;
		// The lock acquired in onCreate is released once, here.
		wakeLock.release();
	}
	
	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public synchronized boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		// The integer division happens before the conversion, so a 1080-pixel-wide screen needs a
		// horizontal swipe longer than 360 pixels.
		float minX = iScreenWidth / 3;
		float minY = iScreenHeight / 3;
		// The larger component decides the direction; on a tie it counts as horizontal.
		if (Math.abs(dx) >= Math.abs(dy)) {
			if (dx > minX || dx < -minX) {
				// Right and up go back one entry, left and down go forward one.
				if (dx > 0) {
					Log.d("Fling", "right");
					iCurrentIndex--;
					bSkiped = true;
				} else if (dx < 0) {
					Log.d("Fling", "left");
					iCurrentIndex++;
					bSkiped = true;
				}
			}
		} else {
			if (dy > minY || dy < -minY) {
				if (dy > 0) {
					Log.d("Fling", "down");
					iCurrentIndex++;
					bSkiped = true;
				} else if (dy < 0) {
					Log.d("Fling", "up");
					iCurrentIndex--;
					bSkiped = true;
				}
			}
		}
		// Returns true even for swipes too short to change the index.
		return true;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
		
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}
	
	@Override
	public boolean onLongClick(View v) {
		int iID = v.getId();
		switch(iID){
		case R.id.DeviceName:
			// Clears the service's rolling flag before leaving; bRunning stops this screen's loop
			// after its current dwell.
			DEFihomeService.rollingShowOn=false;
			bRunning = false;
			startActivity(new Intent(this, MainScreen.class));
			finish();
			break;
		}
		return true;
	}
	
}
