/*
 * Shows a full-screen status board: an optional background image from external storage, a clock, a
 * resolution label and an 11-by-3 grid of value cells filled from DEFihomeService.deviceItems.
 * onCreate binds the views, measures the display, takes a wake lock and starts a background
 * thread. That thread ticks about once a second and posts numbered messages to a main-thread
 * Handler, which updates the clock, refreshes the cells or clears their backgrounds. The thread,
 * the handler and the lifecycle methods share the clockRunning flag, and the class also reads and
 * writes static flags of DEFihomeService. When the image is missing, or on a long-press of the
 * clock, control passes to MainScreen and this activity finishes.
 */
package com.welmeza.dm.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Acts as its own long-press listener for the clock view. The cell fields below are looked up once
 * in onCreate and are then written only on the main thread, through the handler.
 */
public class CustomMainScreen extends Activity implements View.OnClickListener, View.OnLongClickListener {
	/**
	 * Acquired in onCreate without a timeout and released in onDestroy. While held it keeps the
	 * screen fully on, including after Back moves the task to the background.
	 */
	PowerManager.WakeLock wakeLock = null;
	TextView currentTimeView = null;
	/**
	 * Pattern kk counts the hour of day from 1 to 24, so five past midnight reads 24:05, not
	 * 00:05. SimpleDateFormat is not thread-safe, but this instance is used only on the main
	 * thread, in onCreate and the handler.
	 */
	DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd kk:mm");
	/**
	 * Written on the main thread and polled by the clock thread on each tick; volatile makes a
	 * false written in onLongClick or onDestroy visible to that thread.
	 */
	volatile boolean clockRunning = false;
	/**
	 * Thirty-three cells, three for each of rows 0 to 10, bound in onCreate to the layout ids D0V1
	 * through D10V3. This class never hides column 1, while updateValueViews may hide columns 2
	 * and 3.
	 */
	TextView row0Value1View = null, row0Value2View = null, row0Value3View = null;
	TextView row1Value1View = null, row1Value2View = null, row1Value3View = null;
	TextView row2Value1View = null, row2Value2View = null, row2Value3View = null;
	TextView row3Value1View = null, row3Value2View = null, row3Value3View = null;
	TextView row4Value1View = null, row4Value2View = null, row4Value3View = null;
	TextView row5Value1View = null, row5Value2View = null, row5Value3View = null;
	TextView row6Value1View = null, row6Value2View = null, row6Value3View = null;
	TextView row7Value1View = null, row7Value2View = null, row7Value3View = null;
	TextView row8Value1View = null, row8Value2View = null, row8Value3View = null;
	TextView row9Value1View = null, row9Value2View = null, row9Value3View = null;
	TextView row10Value1View = null, row10Value2View = null, row10Value3View = null;
	/**
	 * Display size in pixels, measured in onCreate. onStart scales the background to it, which
	 * works because onCreate always runs before onStart.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	TextView resolutionView = null;
	ImageView backgroundView = null;
	/**
	 * Static, so it is shared by every instance and kept across recreation. It is true from
	 * onStart, onRestart or onResume until onStop or onDestroy sets it false.
	 */
	static boolean resumed;
	@Override
	public void onClick(View v) {
		// No view id has a case, so a click reaching here does nothing.
		switch (v.getId()) {
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
        resumed = true;
        // The image is looked up at DM/custom.png under external storage on each start, so
        // replacing or deleting the file takes effect the next time the activity starts.
        File sdcard = Environment.getExternalStorageDirectory();
        File customImage = new File(sdcard.getPath() + "/DM/" + "custom" + ".png");
        if (!customImage.exists()) {
			// Without the image the shared flag is cleared and MainScreen is opened in this
			// screen's place. finish leads to onDestroy, which stops the clock thread and releases
			// the wake lock.
			DEFihomeService.customMainScreen = false;
        	Intent intent = new Intent(this, MainScreen.class);
        	startActivity(intent);
        	finish();
        } else {
            // Options are left at their defaults, so the file is decoded at full size before
            // scaling. For example, a 1920x1080 PNG at 4 bytes per pixel needs about 8 MB, and the
            // scaled copy needs screenWidth*screenHeight*4 bytes more.
            BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
            Bitmap srcBitmap = BitmapFactory.decodeFile(customImage.getAbsolutePath(), bmpOptions);
            // The image is stretched to exactly the full display size. The aspect ratio is not
            // kept, so an image that does not match the screen shape is distorted. A new scaled
            // bitmap is made on every onStart. A file that does not decode leaves no background.
            if (srcBitmap != null) {
                // The filter flag true smooths the resampled pixels instead of picking the nearest
                // one.
                Bitmap dstBitmap = Bitmap.createScaledBitmap(srcBitmap, screenWidth, screenHeight, true);
                backgroundView.setImageBitmap(dstBitmap);
            }
        }
   	}
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;	
    }
    @Override
    protected void onPause() {
        // Nothing is stopped here or in onStop. The clock thread keeps posting and the handler
        // keeps updating views while the activity is hidden, until onDestroy or the clock
        // long-press clears clockRunning.
        super.onPause();
    }
	@Override
	protected void onRestart() {
		super.onRestart();
        resumed = true;
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Cleared in both onStop and onDestroy, so the shared flag reads false as soon as the
		// screen is no longer visible, even if the activity is kept alive.
		DEFihomeService.customScreenShown = false;
        resumed = false;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DEFihomeService.customScreenShown = false;
        resumed = false;
		// ends the clock thread at its next tick and lets the screen turn off again
		clockRunning = false;
		// Balances the single acquire in onCreate. Wake locks are reference counted by default, so
		// any added acquire would need its own release here.
		wakeLock.release();
	}
	
	@Override
	public void onBackPressed() {
		// Static option of the service, read again on each Back press.
		if (DEFihomeService.standByOnBack) {
			Intent intent = new Intent();
			// Explicit component in another package, which may be missing.
			intent.setClassName("com.welmeza.DEFi_Desktop.android", "com.welmeza.DEFi_Desktop.android.StandByScreen");
			try {
				// Starts the stand-by screen on top. This activity stays in its task and keeps its
				// wake lock and clock thread.
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// without the stand-by app, Back acts as with the option off
				moveTaskToBack(true);
			}
		}
		else {
			// Moves the whole task behind other tasks instead of finishing. onDestroy therefore
			// does not run, and the wake lock and clock thread stay active.
			moveTaskToBack(true);
		}
	}
	/**
	 * FULL_WAKE_LOCK is deprecated; the suppression keeps its use below from raising a warning.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must provide every id looked up below. A missing one leaves its field null,
		// which fails later when that view is written.
		setContentView(R.layout.custom_main_screen);
		// Keeps the display on while this window is visible. The wake lock below also wakes the
		// screen when acquired and keeps it on beyond that.
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time if it is off, so creating this
		// activity wakes the display.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "DEFi:TAG");
		// No timeout: the lock is held until onDestroy releases it.
		wakeLock.acquire();
		currentTimeView = (TextView)findViewById(R.id.CurrentTime);
		// Fills the clock at once. The clock thread posts the same update on its first tick and
		// then on every tenth tick.
		currentTimeView.setText(dateFormat.format(new java.util.Date().getTime()));
		// The only listener attached here. A long-press on the clock leaves this screen for
		// MainScreen.
		currentTimeView.setOnLongClickListener(this);
		// 運転状態の表示領域の初期化
		row0Value1View = (TextView)findViewById(R.id.D0V1);
		row0Value2View = (TextView)findViewById(R.id.D0V2);
		row0Value3View = (TextView)findViewById(R.id.D0V3);
		row1Value1View = (TextView)findViewById(R.id.D1V1);
		row1Value2View = (TextView)findViewById(R.id.D1V2);
		row1Value3View = (TextView)findViewById(R.id.D1V3);
		row2Value1View = (TextView)findViewById(R.id.D2V1);
		row2Value2View = (TextView)findViewById(R.id.D2V2);
		row2Value3View = (TextView)findViewById(R.id.D2V3);
		row3Value1View = (TextView)findViewById(R.id.D3V1);
		row3Value2View = (TextView)findViewById(R.id.D3V2);
		row3Value3View = (TextView)findViewById(R.id.D3V3);
		row4Value1View = (TextView)findViewById(R.id.D4V1);
		row4Value2View = (TextView)findViewById(R.id.D4V2);
		row4Value3View = (TextView)findViewById(R.id.D4V3);
		row5Value1View = (TextView)findViewById(R.id.D5V1);
		row5Value2View = (TextView)findViewById(R.id.D5V2);
		row5Value3View = (TextView)findViewById(R.id.D5V3);
		row6Value1View = (TextView)findViewById(R.id.D6V1);
		row6Value2View = (TextView)findViewById(R.id.D6V2);
		row6Value3View = (TextView)findViewById(R.id.D6V3);
		row7Value1View = (TextView)findViewById(R.id.D7V1);
		row7Value2View = (TextView)findViewById(R.id.D7V2);
		row7Value3View = (TextView)findViewById(R.id.D7V3);
		row8Value1View = (TextView)findViewById(R.id.D8V1);
		row8Value2View = (TextView)findViewById(R.id.D8V2);
		row8Value3View = (TextView)findViewById(R.id.D8V3);
		row9Value1View = (TextView)findViewById(R.id.D9V1);
		row9Value2View = (TextView)findViewById(R.id.D9V2);
		row9Value3View = (TextView)findViewById(R.id.D9V3);
		row10Value1View = (TextView)findViewById(R.id.D10V1);
		row10Value2View = (TextView)findViewById(R.id.D10V2);
		row10Value3View = (TextView)findViewById(R.id.D10V3);
		resolutionView = (TextView)findViewById(R.id.Resolution);
		
		// Target of the scaled custom image set in onStart.
		backgroundView = (ImageView) findViewById(R.id.CustomBG);
		// Measures the default display. The width and height feed both the resolution label and
		// the background scaling in onStart.
		DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;      //幅
        screenHeight = dm.heightPixels;    //高さ
        // A 1280 by 800 display, for example, shows 1280x800.
        resolutionView.setText(Integer.toString(screenWidth) + "x" + Integer.toString(screenHeight));
		// Set before the thread starts, so its first check of clockRunning already sees true and
		// the loop does not exit at once.
		clockRunning = true;
		startClockThread();
	}
	// 時計スレッドからのメッセージ処理
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Codes 0, 1 and 2 come from the clock thread; any other code is ignored.
			switch (msg.what) {
			case 1:	// 運転状態の更新
	           	// Reached only through this message, so the cells are read and written on the main
	           	// thread about every third second.
	           	updateValueViews();
				break;
			case 0:	// 時刻の更新
				// Formats the time when the message is handled, not when it was sent.
				currentTimeView.setText(dateFormat.format(new Date().getTime()));
				break;
			case 2:	// 背景を黒に
	           	resetValueBackgrounds();
				break;
			}
		}
	};
	/**
	 * Turns all 33 cells black, undoing the red that updateValueViews sets. updateValueViews never
	 * resets a background itself, so without this step a cell would stay red after its name left
	 * the message.
	 */
	private void resetValueBackgrounds() {
		// The colour is looked up again for every cell, and each lookup returns the same black.
		row0Value1View.setBackgroundColor(getResources().getColor(R.color.black));
		row0Value2View.setBackgroundColor(getResources().getColor(R.color.black));
		row0Value3View.setBackgroundColor(getResources().getColor(R.color.black));
       	row1Value1View.setBackgroundColor(getResources().getColor(R.color.black));
       	row1Value2View.setBackgroundColor(getResources().getColor(R.color.black));
       	row1Value3View.setBackgroundColor(getResources().getColor(R.color.black));
       	row2Value1View.setBackgroundColor(getResources().getColor(R.color.black));
       	row2Value2View.setBackgroundColor(getResources().getColor(R.color.black));
       	row2Value3View.setBackgroundColor(getResources().getColor(R.color.black));
       	row3Value1View.setBackgroundColor(getResources().getColor(R.color.black));
       	row3Value2View.setBackgroundColor(getResources().getColor(R.color.black));
       	row3Value3View.setBackgroundColor(getResources().getColor(R.color.black));
       	row4Value1View.setBackgroundColor(getResources().getColor(R.color.black));
       	row4Value2View.setBackgroundColor(getResources().getColor(R.color.black));
       	row4Value3View.setBackgroundColor(getResources().getColor(R.color.black));
       	row5Value1View.setBackgroundColor(getResources().getColor(R.color.black));
       	row5Value2View.setBackgroundColor(getResources().getColor(R.color.black));
       	row5Value3View.setBackgroundColor(getResources().getColor(R.color.black));
       	row6Value1View.setBackgroundColor(getResources().getColor(R.color.black));
       	row6Value2View.setBackgroundColor(getResources().getColor(R.color.black));
       	row6Value3View.setBackgroundColor(getResources().getColor(R.color.black));
       	row7Value1View.setBackgroundColor(getResources().getColor(R.color.black));
       	row7Value2View.setBackgroundColor(getResources().getColor(R.color.black));
       	row7Value3View.setBackgroundColor(getResources().getColor(R.color.black));
       	row8Value1View.setBackgroundColor(getResources().getColor(R.color.black));
       	row8Value2View.setBackgroundColor(getResources().getColor(R.color.black));
       	row8Value3View.setBackgroundColor(getResources().getColor(R.color.black));
       	row9Value1View.setBackgroundColor(getResources().getColor(R.color.black));
       	row9Value2View.setBackgroundColor(getResources().getColor(R.color.black));
       	row9Value3View.setBackgroundColor(getResources().getColor(R.color.black));
       	row10Value1View.setBackgroundColor(getResources().getColor(R.color.black));
       	row10Value2View.setBackgroundColor(getResources().getColor(R.color.black));
       	row10Value3View.setBackgroundColor(getResources().getColor(R.color.black));
	}
	/**
	 * Starts a new thread on every call, and onCreate calls it once per activity instance. If
	 * DEFihomeService.serviceRunning is already false, the thread ends at once, and neither the
	 * clock nor the cells are ever refreshed by it.
	 */
	private void startClockThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Tick counter; the three modulo tests below choose what each tick posts.
				int count = 0;
				// The loop ends when the service reports it is no longer running, or when
				// clockRunning is cleared, by the long-press on the clock or by onDestroy. The exit
				// happens at the next tick, not at once.
				while (DEFihomeService.serviceRunning) {
					if (!clockRunning) break;
					// Ticks 0, 10, 20 and so on post a clock update. With a minute-resolution
					// format, the shown minute can lag the real one by up to about ten seconds.
					if (0 == (count % 10)) {
						handler.sendMessage(handler.obtainMessage(0));
					}
					// Worked cycle: tick 1 posts code 2 (black), tick 2 posts code 1 (refresh, may
					// set red), tick 3 posts nothing, and tick 4 posts black again. A cell whose
					// name is in its message is therefore red for about two seconds and black for
					// one, so it blinks.
					if (2 == (count % 3)) {
						handler.sendMessage(handler.obtainMessage(1));
					}
					// Code 2 is always posted one tick before each refresh, so every refresh
					// starts from black cells.
					if (1 == (count % 3)) {
						handler.sendMessage(handler.obtainMessage(2));
					}
					count++;
					// Each tick waits about one second. An interrupt or other exception only cuts
					// the wait short, and the loop goes on.
					try {Thread.sleep(1000L);} catch (Exception e) {}
				}
			}
		}).start();
	}
	// Valueを更新する
	private void updateValueViews() {
		// Reads rows 0 to 10 of DEFihomeService.deviceItems, so that list needs at least 11
		// entries. Every row needs the keys Name_1..3, Count_1..3, Unit_1..3 and Message with
		// non-null values. The first failure, such as a short list or a missing key, ends the
		// whole refresh silently. Rows before it keep their new text, and rows after it keep
		// whatever they showed last.
		try {
			// A cell hidden for an empty name shows again once the name is set; the rows below
			// hide it again while it stays empty.
			for (TextView cell : new TextView[] {row0Value2View, row0Value3View, row1Value2View, row1Value3View, row2Value2View, row2Value3View, row3Value2View, row3Value3View,
					row4Value2View, row4Value3View, row5Value2View, row5Value3View, row6Value2View, row6Value3View, row7Value2View, row7Value3View,
					row8Value2View, row8Value3View, row9Value2View, row9Value3View, row10Value2View, row10Value3View})
				cell.setVisibility(View.VISIBLE);
	       	// 運転状態の表示 
	       	row0Value1View.setText(DEFihomeService.deviceItems.get(0).get("Name_1").toString() + ":" + DEFihomeService.deviceItems.get(0).get("Count_1").toString() + DEFihomeService.deviceItems.get(0).get("Unit_1").toString());
	       	// A plain substring test: with Name_1 "Pump" and Message "Pump 2 stopped", the cell
	       	// turns red. An empty Name_1 is contained in every message, so that cell turns red on
	       	// every refresh.
	       	if (DEFihomeService.deviceItems.get(0).get("Message").toString().contains(DEFihomeService.deviceItems.get(0).get("Name_1").toString())) {row0Value1View.setBackgroundColor(getResources().getColor(R.color.red));}
	       	// Columns 2 and 3 are shown only when their name is non-empty, and otherwise made
	       	// INVISIBLE, which keeps the layout space.
	       	if (DEFihomeService.deviceItems.get(0).get("Name_2").toString().length() > 0) {
	       		// Text is name, colon, count and unit joined without spaces. For example, Name_2
	       		// "Temp", Count_2 "21" and Unit_2 "C" give Temp:21C.
	       		row0Value2View.setText(DEFihomeService.deviceItems.get(0).get("Name_2").toString() + ":" + DEFihomeService.deviceItems.get(0).get("Count_2").toString() + DEFihomeService.deviceItems.get(0).get("Unit_2").toString());
		       	if (DEFihomeService.deviceItems.get(0).get("Message").toString().contains(DEFihomeService.deviceItems.get(0).get("Name_2").toString())) {row0Value2View.setBackgroundColor(getResources().getColor(R.color.red));}
	       	}
	       	else row0Value2View.setVisibility(View.INVISIBLE);
	       	if (DEFihomeService.deviceItems.get(0).get("Name_3").toString().length() > 0) {
	       		row0Value3View.setText(DEFihomeService.deviceItems.get(0).get("Name_3").toString() + ":" + DEFihomeService.deviceItems.get(0).get("Count_3").toString() + DEFihomeService.deviceItems.get(0).get("Unit_3").toString());
		       	if (DEFihomeService.deviceItems.get(0).get("Message").toString().contains(DEFihomeService.deviceItems.get(0).get("Name_3").toString())) {row0Value3View.setBackgroundColor(getResources().getColor(R.color.red));}
	       	}
	       	else row0Value3View.setVisibility(View.INVISIBLE);
	
	       	// Rows 1 to 10 repeat the row 0 steps, with a list index equal to the row number, and
	       	// each writes only its own three cells.
	       	row1Value1View.setText(DEFihomeService.deviceItems.get(1).get("Name_1").toString() + ":" + DEFihomeService.deviceItems.get(1).get("Count_1").toString() + DEFihomeService.deviceItems.get(1).get("Unit_1").toString());
	       	if (DEFihomeService.deviceItems.get(1).get("Message").toString().contains(DEFihomeService.deviceItems.get(1).get("Name_1").toString())) {row1Value1View.setBackgroundColor(getResources().getColor(R.color.red));}
	       	if (DEFihomeService.deviceItems.get(1).get("Name_2").toString().length() > 0) {
	       		row1Value2View.setText(DEFihomeService.deviceItems.get(1).get("Name_2").toString() + ":" + DEFihomeService.deviceItems.get(1).get("Count_2").toString() + DEFihomeService.deviceItems.get(1).get("Unit_2").toString());
		       	if (DEFihomeService.deviceItems.get(1).get("Message").toString().contains(DEFihomeService.deviceItems.get(1).get("Name_2").toString())) {row1Value2View.setBackgroundColor(getResources().getColor(R.color.red));}
	       	}
	       	else row1Value2View.setVisibility(View.INVISIBLE);
	       	if (DEFihomeService.deviceItems.get(1).get("Name_3").toString().length() > 0) {
	       		row1Value3View.setText(DEFihomeService.deviceItems.get(1).get("Name_3").toString() + ":" + DEFihomeService.deviceItems.get(1).get("Count_3").toString() + DEFihomeService.deviceItems.get(1).get("Unit_3").toString());
		       	if (DEFihomeService.deviceItems.get(1).get("Message").toString().contains(DEFihomeService.deviceItems.get(1).get("Name_3").toString())) {row1Value3View.setBackgroundColor(getResources().getColor(R.color.red));}
	       	}
	       	else row1Value3View.setVisibility(View.INVISIBLE);
	       	
	       	// If this or any later lookup throws, every column 2 and 3 cell below it stays VISIBLE
	       	// from the loop above. It then shows whatever text it last held, even a cell hidden on
	       	// the previous refresh.
	       	row2Value1View.setText(DEFihomeService.deviceItems.get(2).get("Name_1").toString() + ":" + DEFihomeService.deviceItems.get(2).get("Count_1").toString() + DEFihomeService.deviceItems.get(2).get("Unit_1").toString());
	       	if (DEFihomeService.deviceItems.get(2).get("Message").toString().contains(DEFihomeService.deviceItems.get(2).get("Name_1").toString())) {row2Value1View.setBackgroundColor(getResources().getColor(R.color.red));}
	       	if (DEFihomeService.deviceItems.get(2).get("Name_2").toString().length() > 0) {
	       		row2Value2View.setText(DEFihomeService.deviceItems.get(2).get("Name_2").toString() + ":" + DEFihomeService.deviceItems.get(2).get("Count_2").toString() + DEFihomeService.deviceItems.get(2).get("Unit_2").toString());
	       		if (DEFihomeService.deviceItems.get(2).get("Message").toString().contains(DEFihomeService.deviceItems.get(2).get("Name_2").toString())) {row2Value2View.setBackgroundColor(getResources().getColor(R.color.red));}
	       	}
	       	else row2Value2View.setVisibility(View.INVISIBLE);
	       	if (DEFihomeService.deviceItems.get(2).get("Name_3").toString().length() > 0) {
	       		row2Value3View.setText(DEFihomeService.deviceItems.get(2).get("Name_3").toString() + ":" + DEFihomeService.deviceItems.get(2).get("Count_3").toString() + DEFihomeService.deviceItems.get(2).get("Unit_3").toString());
	       		if (DEFihomeService.deviceItems.get(2).get("Message").toString().contains(DEFihomeService.deviceItems.get(2).get("Name_3").toString())) {row2Value3View.setBackgroundColor(getResources().getColor(R.color.red));}
	       	}
	       	else row2Value3View.setVisibility(View.INVISIBLE);
	       	
	       	row3Value1View.setText(DEFihomeService.deviceItems.get(3).get("Name_1").toString() + ":" + DEFihomeService.deviceItems.get(3).get("Count_1").toString() + DEFihomeService.deviceItems.get(3).get("Unit_1").toString());
	       	if (DEFihomeService.deviceItems.get(3).get("Message").toString().contains(DEFihomeService.deviceItems.get(3).get("Name_1").toString())) {row3Value1View.setBackgroundColor(getResources().getColor(R.color.red));}
	       	if (DEFihomeService.deviceItems.get(3).get("Name_2").toString().length() > 0) {
	       		row3Value2View.setText(DEFihomeService.deviceItems.get(3).get("Name_2").toString() + ":" + DEFihomeService.deviceItems.get(3).get("Count_2").toString() + DEFihomeService.deviceItems.get(3).get("Unit_2").toString());
	       		if (DEFihomeService.deviceItems.get(3).get("Message").toString().contains(DEFihomeService.deviceItems.get(3).get("Name_2").toString())) {row3Value2View.setBackgroundColor(getResources().getColor(R.color.red));}
	       	}
	       	else row3Value2View.setVisibility(View.INVISIBLE);
	       	if (DEFihomeService.deviceItems.get(3).get("Name_3").toString().length() > 0) {
	       		row3Value3View.setText(DEFihomeService.deviceItems.get(3).get("Name_3").toString() + ":" + DEFihomeService.deviceItems.get(3).get("Count_3").toString() + DEFihomeService.deviceItems.get(3).get("Unit_3").toString());
		       	if (DEFihomeService.deviceItems.get(3).get("Message").toString().contains(DEFihomeService.deviceItems.get(3).get("Name_3").toString())) {row3Value3View.setBackgroundColor(getResources().getColor(R.color.red));}
	       	}
	       	else row3Value3View.setVisibility(View.INVISIBLE);

	       	// Each red test compares against the Message of its own row, so a name that appears
	       	// only in another row's message does not colour this row.
	       	row4Value1View.setText(DEFihomeService.deviceItems.get(4).get("Name_1").toString() + ":" + DEFihomeService.deviceItems.get(4).get("Count_1").toString() + DEFihomeService.deviceItems.get(4).get("Unit_1").toString());
	       	if (DEFihomeService.deviceItems.get(4).get("Message").toString().contains(DEFihomeService.deviceItems.get(4).get("Name_1").toString())) {row4Value1View.setBackgroundColor(getResources().getColor(R.color.red));}
	       	if (DEFihomeService.deviceItems.get(4).get("Name_2").toString().length() > 0) {
	       		row4Value2View.setText(DEFihomeService.deviceItems.get(4).get("Name_2").toString() + ":" + DEFihomeService.deviceItems.get(4).get("Count_2").toString() + DEFihomeService.deviceItems.get(4).get("Unit_2").toString());
	       		if (DEFihomeService.deviceItems.get(4).get("Message").toString().contains(DEFihomeService.deviceItems.get(4).get("Name_2").toString())) {row4Value2View.setBackgroundColor(getResources().getColor(R.color.red));}
	       	}
	       	else row4Value2View.setVisibility(View.INVISIBLE);
	       	if (DEFihomeService.deviceItems.get(4).get("Name_3").toString().length() > 0) {
	       		row4Value3View.setText(DEFihomeService.deviceItems.get(4).get("Name_3").toString() + ":" + DEFihomeService.deviceItems.get(4).get("Count_3").toString() + DEFihomeService.deviceItems.get(4).get("Unit_3").toString());
		       	if (DEFihomeService.deviceItems.get(4).get("Message").toString().contains(DEFihomeService.deviceItems.get(4).get("Name_3").toString())) {row4Value3View.setBackgroundColor(getResources().getColor(R.color.red));}
	       	}
	       	else row4Value3View.setVisibility(View.INVISIBLE);

	       	row5Value1View.setText(DEFihomeService.deviceItems.get(5).get("Name_1").toString() + ":" + DEFihomeService.deviceItems.get(5).get("Count_1").toString() + DEFihomeService.deviceItems.get(5).get("Unit_1").toString());
	       	if (DEFihomeService.deviceItems.get(5).get("Message").toString().contains(DEFihomeService.deviceItems.get(5).get("Name_1").toString())) {row5Value1View.setBackgroundColor(getResources().getColor(R.color.red));}
	       	if (DEFihomeService.deviceItems.get(5).get("Name_2").toString().length() > 0) {
	       		row5Value2View.setText(DEFihomeService.deviceItems.get(5).get("Name_2").toString() + ":" + DEFihomeService.deviceItems.get(5).get("Count_2").toString() + DEFihomeService.deviceItems.get(5).get("Unit_2").toString());
	       		if (DEFihomeService.deviceItems.get(5).get("Message").toString().contains(DEFihomeService.deviceItems.get(5).get("Name_2").toString())) {row5Value2View.setBackgroundColor(getResources().getColor(R.color.red));}
	       	}
	       	else row5Value2View.setVisibility(View.INVISIBLE);
	       	if (DEFihomeService.deviceItems.get(5).get("Name_3").toString().length() > 0) {
		       	row5Value3View.setText(DEFihomeService.deviceItems.get(5).get("Name_3").toString() + ":" + DEFihomeService.deviceItems.get(5).get("Count_3").toString() + DEFihomeService.deviceItems.get(5).get("Unit_3").toString());
	       		if (DEFihomeService.deviceItems.get(5).get("Message").toString().contains(DEFihomeService.deviceItems.get(5).get("Name_3").toString())) {row5Value3View.setBackgroundColor(getResources().getColor(R.color.red));}
	       	}
	       	else row5Value3View.setVisibility(View.INVISIBLE);

	       	row6Value1View.setText(DEFihomeService.deviceItems.get(6).get("Name_1").toString() + ":" + DEFihomeService.deviceItems.get(6).get("Count_1").toString() + DEFihomeService.deviceItems.get(6).get("Unit_1").toString());
	       	if (DEFihomeService.deviceItems.get(6).get("Message").toString().contains(DEFihomeService.deviceItems.get(6).get("Name_1").toString())) {row6Value1View.setBackgroundColor(getResources().getColor(R.color.red));}
	       	if (DEFihomeService.deviceItems.get(6).get("Name_2").toString().length() > 0) {
	       		row6Value2View.setText(DEFihomeService.deviceItems.get(6).get("Name_2").toString() + ":" + DEFihomeService.deviceItems.get(6).get("Count_2").toString() + DEFihomeService.deviceItems.get(6).get("Unit_2").toString());
	       		if (DEFihomeService.deviceItems.get(6).get("Message").toString().contains(DEFihomeService.deviceItems.get(6).get("Name_2").toString())) {row6Value2View.setBackgroundColor(getResources().getColor(R.color.red));}
	       	}
	       	else row6Value2View.setVisibility(View.INVISIBLE);
	       	if (DEFihomeService.deviceItems.get(6).get("Name_3").toString().length() > 0) {
	       		row6Value3View.setText(DEFihomeService.deviceItems.get(6).get("Name_3").toString() + ":" + DEFihomeService.deviceItems.get(6).get("Count_3").toString() + DEFihomeService.deviceItems.get(6).get("Unit_3").toString());
		       	if (DEFihomeService.deviceItems.get(6).get("Message").toString().contains(DEFihomeService.deviceItems.get(6).get("Name_3").toString())) {row6Value3View.setBackgroundColor(getResources().getColor(R.color.red));}
	       	}
	       	else row6Value3View.setVisibility(View.INVISIBLE);
	
	       	row7Value1View.setText(DEFihomeService.deviceItems.get(7).get("Name_1").toString() + ":" + DEFihomeService.deviceItems.get(7).get("Count_1").toString() + DEFihomeService.deviceItems.get(7).get("Unit_1").toString());
	       	if (DEFihomeService.deviceItems.get(7).get("Message").toString().contains(DEFihomeService.deviceItems.get(7).get("Name_1").toString())) {row7Value1View.setBackgroundColor(getResources().getColor(R.color.red));}
	       	if (DEFihomeService.deviceItems.get(7).get("Name_2").toString().length() > 0) {
	       		row7Value2View.setText(DEFihomeService.deviceItems.get(7).get("Name_2").toString() + ":" + DEFihomeService.deviceItems.get(7).get("Count_2").toString() + DEFihomeService.deviceItems.get(7).get("Unit_2").toString());
	       		if (DEFihomeService.deviceItems.get(7).get("Message").toString().contains(DEFihomeService.deviceItems.get(7).get("Name_2").toString())) {row7Value2View.setBackgroundColor(getResources().getColor(R.color.red));}
	       	}
	       	else row7Value2View.setVisibility(View.INVISIBLE);
	       	if (DEFihomeService.deviceItems.get(7).get("Name_3").toString().length() > 0) {
	       		row7Value3View.setText(DEFihomeService.deviceItems.get(7).get("Name_3").toString() + ":" + DEFihomeService.deviceItems.get(7).get("Count_3").toString() + DEFihomeService.deviceItems.get(7).get("Unit_3").toString());
		       	if (DEFihomeService.deviceItems.get(7).get("Message").toString().contains(DEFihomeService.deviceItems.get(7).get("Name_3").toString())) {row7Value3View.setBackgroundColor(getResources().getColor(R.color.red));}
	       	}
	       	else row7Value3View.setVisibility(View.INVISIBLE);

	       	row8Value1View.setText(DEFihomeService.deviceItems.get(8).get("Name_1").toString() + ":" + DEFihomeService.deviceItems.get(8).get("Count_1").toString() + DEFihomeService.deviceItems.get(8).get("Unit_1").toString());
	       	if (DEFihomeService.deviceItems.get(8).get("Message").toString().contains(DEFihomeService.deviceItems.get(8).get("Name_1").toString())) {row8Value1View.setBackgroundColor(getResources().getColor(R.color.red));}
	       	if (DEFihomeService.deviceItems.get(8).get("Name_2").toString().length() > 0) {
	       		row8Value2View.setText(DEFihomeService.deviceItems.get(8).get("Name_2").toString() + ":" + DEFihomeService.deviceItems.get(8).get("Count_2").toString() + DEFihomeService.deviceItems.get(8).get("Unit_2").toString());
	       		if (DEFihomeService.deviceItems.get(8).get("Message").toString().contains(DEFihomeService.deviceItems.get(8).get("Name_2").toString())) {row8Value2View.setBackgroundColor(getResources().getColor(R.color.red));}
	       	}
	       	else row8Value2View.setVisibility(View.INVISIBLE);
	       	if (DEFihomeService.deviceItems.get(8).get("Name_3").toString().length() > 0) {
	       		row8Value3View.setText(DEFihomeService.deviceItems.get(8).get("Name_3").toString() + ":" + DEFihomeService.deviceItems.get(8).get("Count_3").toString() + DEFihomeService.deviceItems.get(8).get("Unit_3").toString());
		       	if (DEFihomeService.deviceItems.get(8).get("Message").toString().contains(DEFihomeService.deviceItems.get(8).get("Name_3").toString())) {row8Value3View.setBackgroundColor(getResources().getColor(R.color.red));}
	       	}
	       	else row8Value3View.setVisibility(View.INVISIBLE);

	       	row9Value1View.setText(DEFihomeService.deviceItems.get(9).get("Name_1").toString() + ":" + DEFihomeService.deviceItems.get(9).get("Count_1").toString() + DEFihomeService.deviceItems.get(9).get("Unit_1").toString());
	       	if (DEFihomeService.deviceItems.get(9).get("Message").toString().contains(DEFihomeService.deviceItems.get(9).get("Name_1").toString())) {row9Value1View.setBackgroundColor(getResources().getColor(R.color.red));}
	       	if (DEFihomeService.deviceItems.get(9).get("Name_2").toString().length() > 0) {
	       		row9Value2View.setText(DEFihomeService.deviceItems.get(9).get("Name_2").toString() + ":" + DEFihomeService.deviceItems.get(9).get("Count_2").toString() + DEFihomeService.deviceItems.get(9).get("Unit_2").toString());
	       		if (DEFihomeService.deviceItems.get(9).get("Message").toString().contains(DEFihomeService.deviceItems.get(9).get("Name_2").toString())) {row9Value2View.setBackgroundColor(getResources().getColor(R.color.red));}
	       	}
	       	else row9Value2View.setVisibility(View.INVISIBLE);
	       	if (DEFihomeService.deviceItems.get(9).get("Name_3").toString().length() > 0) {
	       		row9Value3View.setText(DEFihomeService.deviceItems.get(9).get("Name_3").toString() + ":" + DEFihomeService.deviceItems.get(9).get("Count_3").toString() + DEFihomeService.deviceItems.get(9).get("Unit_3").toString());
		       	if (DEFihomeService.deviceItems.get(9).get("Message").toString().contains(DEFihomeService.deviceItems.get(9).get("Name_3").toString())) {row9Value3View.setBackgroundColor(getResources().getColor(R.color.red));}
	       	}
	       	else row9Value3View.setVisibility(View.INVISIBLE);

	       	row10Value1View.setText(DEFihomeService.deviceItems.get(10).get("Name_1").toString() + ":" + DEFihomeService.deviceItems.get(10).get("Count_1").toString() + DEFihomeService.deviceItems.get(10).get("Unit_1").toString());
	       	if (DEFihomeService.deviceItems.get(10).get("Message").toString().contains(DEFihomeService.deviceItems.get(10).get("Name_1").toString())) {row10Value1View.setBackgroundColor(getResources().getColor(R.color.red));}
	       	if (DEFihomeService.deviceItems.get(10).get("Name_2").toString().length() > 0) {
	       		row10Value2View.setText(DEFihomeService.deviceItems.get(10).get("Name_2").toString() + ":" + DEFihomeService.deviceItems.get(10).get("Count_2").toString() + DEFihomeService.deviceItems.get(10).get("Unit_2").toString());
	       		if (DEFihomeService.deviceItems.get(10).get("Message").toString().contains(DEFihomeService.deviceItems.get(10).get("Name_2").toString())) {row10Value2View.setBackgroundColor(getResources().getColor(R.color.red));}
	       	}
	       	else row10Value2View.setVisibility(View.INVISIBLE);
	       	// Column 3 of the last row is the final step. Only when it completes has every row
	       	// been read from the current list.
	       	if (DEFihomeService.deviceItems.get(10).get("Name_3").toString().length() > 0) {
	       		row10Value3View.setText(DEFihomeService.deviceItems.get(10).get("Name_3").toString() + ":" + DEFihomeService.deviceItems.get(10).get("Count_3").toString() + DEFihomeService.deviceItems.get(10).get("Unit_3").toString());
		       	if (DEFihomeService.deviceItems.get(10).get("Message").toString().contains(DEFihomeService.deviceItems.get(10).get("Name_3").toString())) {row10Value3View.setBackgroundColor(getResources().getColor(R.color.red));}
	       	}
	       	else row10Value3View.setVisibility(View.INVISIBLE);
		} catch (Exception e) {}
	}
	/**
	 * Returns true for every view, which marks the long-press as handled so no click is delivered
	 * after it.
	 */
	@Override
	public boolean onLongClick(View view) {
		if (view.getId() == R.id.CurrentTime) {
			// Same hand-over as a missing image in onStart: the shared option is turned off first,
			// then MainScreen is opened and this activity finishes.
			DEFihomeService.customMainScreen = false;
			// Cleared before the switch so the clock thread stops posting at its next tick. finish
			// also leads to onDestroy, which clears it again and releases the wake lock.
			clockRunning = false;
        	Intent intent = new Intent(this, MainScreen.class);
        	startActivity(intent);
        	finish();
		}
		return true;
	}
}
