package com.welmeza.dm.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.WindowManager;
import android.widget.TextView;

public class ParameterSetting_Empty extends Activity {
	
	PowerManager.WakeLock wakeLock = null;
	String motorName = "";
	TextView nameView = null;
	static boolean isActivityVisible;

	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.parameter_setting_empty);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "DEFi:TAG");
        wakeLock.acquire();
        motorName = getIntent().getStringExtra("MotorName");
		nameView = (TextView) findViewById(R.id.Name);
        nameView.setText(motorName);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DEFihomeService.parameterScreenShown = false;
		isActivityVisible = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		isActivityVisible = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActivityVisible = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		isActivityVisible = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		DEFihomeService.parameterScreenShown = false;
		isActivityVisible = false;
	}
}
