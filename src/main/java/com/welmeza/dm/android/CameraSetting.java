package com.welmeza.dm.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Edits the camera chosen by the "Camera NO." extra: CameraName_i, CameraSource_i
 * (host[:port]/path without a scheme, as CameraView_two puts "http://" in front), CameraAccount_i
 * and CameraPassword_i in the field's prefs.
 */
public class CameraSetting extends Activity implements View.OnClickListener
{
	int cameraIndex = 0;
	TextView titleView;
	EditText nameEditText = null;
	EditText sourceEditText = null;
	EditText accountEditText = null;
	EditText passwordEditText = null;
	Button saveButton = null;

	/**
	 * Starts a fresh CameraListScreen, which reloads from preferences, so a change made here
	 * appears there.
	 */
	public void onBackPressed()
	{
		Intent intent = new Intent(CameraSetting.this, CameraListScreen.class);
		startActivity(intent);
		finish();
	}

	public void onClick(View v)
	{
		if(v.getId() == R.id.SaveCameraSetting)
		{
			SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("CameraName_" + cameraIndex, nameEditText.getText().toString());
			editor.putString("CameraSource_" + cameraIndex, sourceEditText.getText().toString().trim());
			editor.putString("CameraAccount_" + cameraIndex, accountEditText.getText().toString());
			editor.putString("CameraPassword_" + cameraIndex, passwordEditText.getText().toString());
			editor.commit();
			titleView.setText(nameEditText.getText().toString());
			Toast.makeText(this, getResources().getString(R.string.CameraSettingSaved), Toast.LENGTH_SHORT).show();
		}
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_setting);
		// Keep the screen on
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0);
		// A missing extra falls back to camera 0.
		cameraIndex = getIntent().getIntExtra("Camera NO.", 0);
		titleView = (TextView) findViewById(R.id.CameraSettingTitle);
		nameEditText = (EditText) findViewById(R.id.CameraSettingName);
		sourceEditText = (EditText) findViewById(R.id.CameraSettingSource);
		accountEditText = (EditText) findViewById(R.id.CameraSettingAccount);
		passwordEditText = (EditText) findViewById(R.id.CameraSettingPassword);
		saveButton = (Button) findViewById(R.id.SaveCameraSetting);
		saveButton.setOnClickListener(this);
		titleView.setText(settings.getString("CameraName_" + cameraIndex, getResources().getString(R.string.DefaultCameraName)));
		nameEditText.setText(titleView.getText());
		sourceEditText.setText(settings.getString("CameraSource_" + cameraIndex, ""));
		accountEditText.setText(settings.getString("CameraAccount_" + cameraIndex, ""));
		passwordEditText.setText(settings.getString("CameraPassword_" + cameraIndex, ""));
	}
}
