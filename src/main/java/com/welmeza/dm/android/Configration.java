package com.welmeza.dm.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

/**
 * Hub of the configuration screens, opened by StandByScreen's NetConfig: SystemSetting (whose Back
 * opens this hub again), CameraListScreen, ClientList and DriveUI. Back returns to StandByScreen.
 */
public class Configration extends Activity implements View.OnClickListener
{
	@Override
	public void onBackPressed()
	{
		Intent intent = new Intent(Configration.this, StandByScreen.class);
		startActivity(intent);
		finish();
	}

	public void onClick(View v)
	{
		Intent intent = null;
		switch(v.getId())
		{
		case R.id.ConfigSystemSetting:
			intent = new Intent(Configration.this, SystemSetting.class);
			startActivity(intent);
			// SystemSetting's Back starts a new hub
			finish();
			return;
		case R.id.ConfigCameraList:
			intent = new Intent(Configration.this, CameraListScreen.class);
			break;
		case R.id.ConfigClientList:
			intent = new Intent(Configration.this, ClientList.class);
			break;
		case R.id.ConfigDrive:
			intent = new Intent(Configration.this, DriveUI.class);
			break;
		default:
			return;
		}
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try {
			DEFihomeService.appContext = createPackageContext("com.welmeza.dm.android", Context.CONTEXT_IGNORE_SECURITY);
		}catch (Exception e){
			Log.e("TAG", "find package error!");
		}
		// The screens opened from here read the field chosen on StandByScreen.
		SharedPreferences config = DEFihomeService.appContext.getSharedPreferences("PH0_Config", 0);
		DEFihomeService.fieldName = config.getString("PH0", "NoDefaultField");

		setContentView(R.layout.configration);
		((Button) findViewById(R.id.ConfigSystemSetting)).setOnClickListener(this);
		((Button) findViewById(R.id.ConfigCameraList)).setOnClickListener(this);
		((Button) findViewById(R.id.ConfigClientList)).setOnClickListener(this);
		((Button) findViewById(R.id.ConfigDrive)).setOnClickListener(this);
	}
}
