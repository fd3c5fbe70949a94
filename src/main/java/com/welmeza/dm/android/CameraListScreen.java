/*
 * Lists the cameras stored at indices 0 to NumberOfCameras-1 under the CameraName_, CameraSource_,
 * CameraAccount_ and CameraPassword_ keys. They live in the prefs file whose name onCreate reads
 * from key PH0 of PH0_Config. Four parallel lists hold those values at matching positions, and
 * only cameraNames backs the adapter, so adds and deletes change all four together. A tap opens
 * CameraSetting with the camera index and closes this screen, and a long press offers rename or
 * delete. onCreate also sets DEFihomeService.appContext and fieldName, which the other handlers
 * read.
 */
package com.welmeza.dm.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.welmeza.dm.android.util.ConfigurationRefresher;

import java.util.ArrayList;

public class CameraListScreen extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener

{
	
	int cameraCount;
	ArrayList<String> cameraNames = new ArrayList<String>();
	/**
	 * Sources, accounts and passwords line up with cameraNames by position, so a delete can
	 * rewrite the remaining keys from memory.
	 */
	ArrayList<String> cameraSources = new ArrayList<String>();
	ArrayList<String> cameraAccounts = new ArrayList<String>();
	ArrayList<String> cameraPasswords = new ArrayList<String>();
	ListView listView;
	ArrayAdapter<String> adapter;
	private ImageButton addButton = null;
	View editView = null;
	EditText nameEditText;
	/**
	 * Static, so the long-pressed row is what the rename and delete callbacks read later.
	 */
	static int selectedIndex;
	/**
	 * Shows NumberOfMotors, the camera limit that onClick applies when the password does not
	 * match.
	 */
	TextView maxAmountText = null;
	
	@Override
	public void onBackPressed()
	{
		finish();
	}

	@Override
	public void onClick(View p1)
	{
		if(p1.getId() == R.id.AddNewCamera)
		{
			SharedPreferences devId = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, Activity.MODE_PRIVATE);
			SharedPreferences user = DEFihomeService.appContext.getSharedPreferences("PH0_Config", Activity.MODE_PRIVATE);
			// without the password, no more cameras than motors
			if(cameraCount >= devId.getInt("NumberOfMotors", 0) && !user.getString("HappyPassword", "test").equals(getResources().getString(R.string.HappyPassword)))
			{
				// For example, with NumberOfMotors 2 and two cameras listed, the add stops here
				// and nothing is changed unless the stored HappyPassword matches the resource
				// string.
				return;
			}
			// A new camera gets the default name and null source, account and password. Only
			// NumberOfCameras is written, so onCreate later reads the missing name as the default
			// and the rest as null.
			cameraCount += 1;
			cameraNames.add(getResources().getString(R.string.DefaultCameraName));
			cameraSources.add(null); cameraAccounts.add(null); cameraPasswords.add(null);
			SharedPreferences.Editor updateNumberOfCameras = devId.edit();
			updateNumberOfCameras.putInt("NumberOfCameras", cameraNames.size());
			updateNumberOfCameras.apply();
			adapter.notifyDataSetChanged();
			try
			{
				// Blocks the UI thread for 500 ms after each add, and any interruption is ignored.
				Thread.sleep(500);
			}
			catch (Exception e)
			{}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		ConfigurationRefresher.refresh(getApplicationContext());
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_list_screen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Shared by every rename dialog, which is why both rename buttons detach it from its
		// parent afterwards.
		editView = LayoutInflater.from(this).inflate(R.layout.edit_name, null);
		try
		{
			// Sets the static DEFihomeService.appContext that AreaList also reads. If the
			// package context cannot be created, the error is logged and the previous value stays.
			DEFihomeService.appContext = this.createPackageContext("com.welmeza.dm.android", Context.CONTEXT_IGNORE_SECURITY);
		}
		catch (Exception e)
		{
			Log.e("TAG", "find package error!");
		}
		// If PH0 is unset, fieldName becomes NoDefaultField and the screen reads a prefs file of
		// that name.
		DEFihomeService.fieldName = DEFihomeService.appContext.getSharedPreferences("PH0_Config", Activity.MODE_PRIVATE).getString("PH0", "NoDefaultField");
		SharedPreferences devId = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, Activity.MODE_PRIVATE);
		cameraCount = devId.getInt("NumberOfCameras", 0);
		cameraNames = new ArrayList<String>();
		// Source, account and password are appended to the field-initialised lists, while
		// cameraNames is recreated just above. For a count of 2, each list ends with two entries.
		for (int i=0; i < cameraCount; i++)
		{
			cameraNames.add(devId.getString("CameraName_" + i, getResources().getString(R.string.DefaultCameraName)));
			cameraSources.add(devId.getString("CameraSource_" + i, null));
			cameraAccounts.add(devId.getString("CameraAccount_" + i, null));
			cameraPasswords.add(devId.getString("CameraPassword_" + i, null));
		}
		adapter = new ArrayAdapter<String>(this, R.layout.my_list_view, cameraNames);
		listView = (ListView)this.findViewById(R.id.CameraNameListView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		this.addButton = (ImageButton)this.findViewById(R.id.AddNewCamera);
		this.addButton.setOnClickListener(this);
		maxAmountText = (TextView)findViewById(R.id.MaxAmount);
		// Fills in the limit text from NumberOfMotors, which is 0 when the key is absent.
		maxAmountText.setText(String.valueOf(devId.getInt("NumberOfMotors", 0)));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> p1, View p2, int p3, long p4)
	{
		String cameraName = cameraNames.get(p3);
		Intent intent = new Intent();
		intent.setClass(this, CameraSetting.class);
		// CameraSetting receives the row position under the extra key "Camera NO.". That position
		// matches the index used in the CameraName_ and related keys.
		intent.putExtra("Camera NO.", p3);
		startActivity(intent);
		// Closing the list means it is rebuilt from prefs by onCreate the next time it opens.
		finish();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> p1, View p2, int p3, long p4)
	{
		selectedIndex = p3;
		new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
			.setMessage(getResources().getString(R.string.To) + cameraNames.get(p3) + getResources().getString(R.string.Do))
			.setCancelable(false)
			.setIcon(R.drawable.appicon)
			.setTitle(R.string.EditCamera)
			.setPositiveButton(R.string.ChangeCameraName, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface p1, int p2)
			{
				nameEditText = (EditText)editView.findViewById(R.id.NameEditText);
				nameEditText.setText(cameraNames.get(selectedIndex));
				new AlertDialog.Builder(new ContextThemeWrapper(CameraListScreen.this, R.style.Theme_AppCompat_Dialog))
					.setCancelable(false)
					.setIcon(R.drawable.appicon)
					.setTitle(R.string.EditCameraName)
					.setView(editView)
					.setPositiveButton(R.string.SaveFieldNameCheck, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface p1, int p2)
					{
						SharedPreferences devId = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, Activity.MODE_PRIVATE);
						SharedPreferences.Editor updateNumberOfCameras = devId.edit();
						// Only CameraName_<index> changes, and the source, account and password
						// keys keep their index.
						cameraNames.set(selectedIndex, nameEditText.getText().toString());
						updateNumberOfCameras.putString("CameraName_" + selectedIndex, cameraNames.get(selectedIndex));
						updateNumberOfCameras.apply();
						adapter.notifyDataSetChanged();
						((ViewGroup)editView.getParent()).removeView(editView);
					}}
				)
					.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface p1, int p2)
					{
						((ViewGroup)editView.getParent()).removeView(editView);
					}}
				)
				.show(); 
			}}
		)
			.setNeutralButton(R.string.DeleteCameraCheck, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface p1, int p2)
			{
				SharedPreferences devId = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, Activity.MODE_PRIVATE);
				SharedPreferences.Editor updateNumberOfCameras = devId.edit();
				// Removing row 0 of three cameras rewrites entries 0 and 1 from the shifted lists
				// and removes all four index-2 keys.
				cameraCount -= 1;
				cameraNames.remove(selectedIndex);
				cameraSources.remove(selectedIndex);
				cameraAccounts.remove(selectedIndex);
				cameraPasswords.remove(selectedIndex);
				updateNumberOfCameras.putInt("NumberOfCameras", cameraCount);
				// rewrite the remaining cameras so their indices stay contiguous
				for(int i=0;i<cameraCount;i++)
				{
					updateNumberOfCameras.putString("CameraName_" + i, cameraNames.get(i));
					// A camera added without details passes null here. putString with null is
					// equivalent to removing the key, so onCreate reads the value back as null.
					updateNumberOfCameras.putString("CameraSource_" + i, cameraSources.get(i));
					updateNumberOfCameras.putString("CameraAccount_" + i, cameraAccounts.get(i));
					updateNumberOfCameras.putString("CameraPassword_" + i, cameraPasswords.get(i));
				}
				updateNumberOfCameras.remove("CameraName_" + cameraCount);
				updateNumberOfCameras.remove("CameraSource_" + cameraCount);
				updateNumberOfCameras.remove("CameraAccount_" + cameraCount);
				updateNumberOfCameras.remove("CameraPassword_" + cameraCount);
				updateNumberOfCameras.apply();
				adapter.notifyDataSetChanged();
				
			}}
		)
			.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface p1, int p2)
			{
			}}
		).show();
		// Returning true consumes the long press, so the tap handler does not also open
		// CameraSetting.
		return true;
	}
		

	/**
	 * This and the overrides below only call the superclass. The list is built only in onCreate.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

}
