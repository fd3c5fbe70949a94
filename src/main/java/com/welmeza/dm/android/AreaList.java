/*
 * Keeps the area list on screen in step with the prefs file named by DEFihomeService.fieldName,
 * which each handler reopens through DEFihomeService.appContext. onCreate loads the names into
 * areaNames, and that list backs the adapter, so each change edits the list and then calls
 * notifyDataSetChanged. A tap opens a multi-choice dialog of motors whose checks come from the
 * AreaBelong_ keys. A long press offers rename or delete; both rewrite the AreaBelong_ keys that
 * hold the old name and copy the change into DEFihomeService.motorAreas. selectedIndex,
 * oldAreaName, motorChecked and motorSaved carry state from a handler into its dialog callbacks.
 */
package com.welmeza.dm.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.welmeza.dm.android.util.ConfigurationRefresher;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Lists the areas stored in the prefs file named by DEFihomeService.fieldName. NumberOfAreas
 * holds the count and AreaName_0 to AreaName_{n-1} hold the names. A motor joins an area through
 * its AreaBelong_<motor index> key, whose value is the area's name rather than its position.
 */
public class AreaList extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	/**
	 * Starts as NumberOfAreas and matches areaNames.size(): adding raises it by one and deleting
	 * lowers it by one before it is written back.
	 */
	int areaCount;
	ArrayList<String> areaNames = new ArrayList<String>();
	ListView listView;
	ArrayAdapter<String> adapter;
	private ImageButton addButton = null;
	View editView = null;
	EditText nameEditText;
	/**
	 * Static, so the row picked by a long press is the one the rename and delete callbacks read
	 * after their dialogs open.
	 */
	static int selectedIndex;
	/**
	 * The open motor dialog's checks, indexed by motor index. The dialog writes into this same
	 * array as boxes are toggled.
	 */
	boolean[] motorChecked;
	/**
	 * The area's name before a rename or delete. It is matched against AreaBelong_ values to find
	 * the motors that must follow the change.
	 */
	String oldAreaName = "";
	/**
	 * The checks as loaded from prefs when the dialog opened. On confirm they are compared with
	 * motorChecked to find motors that joined or left the area.
	 */
	boolean[] motorSaved;

	@Override
	public void onBackPressed()
	{
		finish();
	}

	@Override
	public void onClick(View p1)
	{
		// Only NumberOfAreas is stored, so AreaName_<new index> stays unwritten until a rename.
		// onCreate then reads the missing key as the default name.
		if(p1.getId() == R.id.AddNewArea)
		{
			SharedPreferences prefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, Activity.MODE_PRIVATE);
			areaCount += 1;
			areaNames.add(getResources().getString(R.string.DefaultAreaName));
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("NumberOfAreas", areaNames.size());
			editor.commit();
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
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.area_list);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Inflated once and reused by every rename dialog. This is why each rename callback
		// detaches it from its parent before the next dialog attaches it again.
		editView = LayoutInflater.from(this).inflate(R.layout.edit_name, null);
		SharedPreferences prefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, Activity.MODE_PRIVATE);
		// With no NumberOfAreas key the count is 0 and the list starts empty.
		areaCount = prefs.getInt("NumberOfAreas", 0);
		areaNames = new ArrayList<String>();
		for (int i=0; i < areaCount; i++)
		{
			// For NumberOfAreas 2 this reads AreaName_0 and AreaName_1, and a missing key gives
			// the default area name.
			areaNames.add(prefs.getString("AreaName_" + i, getResources().getString(R.string.DefaultAreaName)));
		}
		// The adapter is bound to this list object, so edits made to areaNames appear after
		// notifyDataSetChanged.
		adapter = new ArrayAdapter<String>(this, R.layout.my_list_view, areaNames);
		listView = (ListView)this.findViewById(R.id.AreaListView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		addButton = (ImageButton)this.findViewById(R.id.AddNewArea);
		addButton.setOnClickListener(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> p1, View p2, final int p3, long p4)
	{
		SharedPreferences prefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, Activity.MODE_PRIVATE);
		final int motorCount = prefs.getInt("NumberOfMotors", 0);
		final String areaName = areaNames.get(p3);
		String[] motor = new String[motorCount];
		motorChecked = new boolean[motorCount];
		motorSaved = new boolean[motorCount];
		for (int i=0; i < motorCount; i++)
		{
			// A missing MotorName_ key gives the default motor name followed by the index; for
			// index 3, that is the name with 3 appended.
			motor[i] = prefs.getString("MotorName_" + i, getResources().getString(R.string.DefaultMotorName) + i);
			motorChecked[i] = false;
			motorSaved[i] = false;
		}
		// Scans every key. An AreaBelong_ key whose value equals the tapped area's name marks the
		// motor numbered after the first underscore. For example, AreaBelong_4 holding that name
		// checks row 4 in both arrays.
		Map<String, ?> all = prefs.getAll();
		for (Map.Entry<String,?> entry : all.entrySet())  
		{ 
			Object value = entry.getValue();
			String key = entry.getKey();
			if (key.contains("AreaBelong_"))
			{
				if (value.toString().equals(areaNames.get(p3)))
				{
					motorChecked[Integer.parseInt(key.split("_")[1])] = true;
					motorSaved[Integer.parseInt(key.split("_")[1])] = true;
				}
			} 
		}
		// motorChecked is passed in as the initial checks and is also updated by the listener, so
		// it holds the final choices when confirm runs.
		new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
			.setCancelable(true)
			.setTitle(areaName + " " + getResources().getString(R.string.ChooseDevice))
			.setMultiChoiceItems(motor, motorChecked,
								 new DialogInterface.OnMultiChoiceClickListener(){
									 public void onClick(DialogInterface p1, int p2, boolean p3)
									 {
										 motorChecked[p2] = p3;
									 }
								 }
		)
			.setPositiveButton(R.string.check, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface p1, int p2)
			{
				SharedPreferences prefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// only motors whose selection changed are written back
				for(int i=0;i<motorCount;i++)
				{
					// A newly checked motor gets this area's name and a SettingModifyTime_ in
					// epoch milliseconds. AreaBelong_<i> holds a single name, so checking a motor
					// that sits in another area moves it here. A failing motorAreas.set is
					// swallowed, and the prefs are still written.
					if(motorSaved[i] == false && motorChecked[i] == true)
					{
						editor.putString("AreaBelong_" + i, areaName);
						editor.putLong("SettingModifyTime_" + i, new Date().getTime());
						editor.apply();
						try
						{
							DEFihomeService.motorAreas.set(i, areaName);
						}
						catch (Exception e)
						{}
					}
					else if(motorSaved[i] == true && motorChecked[i] == false)
					{
						editor.putString("AreaBelong_" + i, getResources().getString(R.string.Empty));
						editor.putLong("SettingModifyTime_" + i, new Date().getTime());
						editor.apply();
						try
						{
							DEFihomeService.motorAreas.set(i, getResources().getString(R.string.Empty));
						}
						catch (Exception e)
						{}
					}
					
				}
				
			}}
		)
			.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface p1, int p2)
			{
				
			}}
		)
		.create()
		.show(); 
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> p1, View p2, int p3, long p4)
	{
		// The pressed row goes into the static selectedIndex for the nested callbacks. oldAreaName
		// is cleared so that each rename or delete sets it again.
		selectedIndex = p3;
		oldAreaName = "";
		new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
			.setMessage(getResources().getString(R.string.To) + areaNames.get(p3) + getResources().getString(R.string.Do))
			.setCancelable(false)
			.setIcon(R.drawable.appicon)
			.setTitle(R.string.AreaSetting)
			.setPositiveButton(R.string.EditAreaName, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface p1, int p2)
			{
				nameEditText = (EditText)editView.findViewById(R.id.NameEditText);
				nameEditText.setText(areaNames.get(selectedIndex));
				// Captured before the user edits, so the prefs scan can still find the motors that
				// hold the previous name.
				oldAreaName = areaNames.get(selectedIndex);
				new AlertDialog.Builder(new ContextThemeWrapper(AreaList.this, R.style.Theme_AppCompat_Dialog))
					.setCancelable(false)
					.setIcon(R.drawable.appicon)
					.setTitle(R.string.EditAreaName)
					.setView(editView)
					.setPositiveButton(R.string.SaveFieldNameCheck, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface p1, int p2)
					{
						SharedPreferences prefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, Activity.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						// The new text replaces the list entry, and AreaName_<index> is written in
						// the same commit as the AreaBelong_ updates.
						areaNames.set(selectedIndex, nameEditText.getText().toString());
						editor.putString("AreaName_" + selectedIndex, areaNames.get(selectedIndex));
						// motors assigned to the old name follow the new one
						Map<String, ?> all = prefs.getAll();
						for (Map.Entry<String,?> entry : all.entrySet())  
						{ 
							Object value = entry.getValue();
							String key = entry.getKey();
							if (key.contains("AreaBelong_"))
							{
								if (value.toString().equals(oldAreaName))
								{
									editor.putString(key, nameEditText.getText().toString());
									try { DEFihomeService.motorAreas.set(Integer.parseInt(key.split("_")[1]), nameEditText.getText().toString()); } catch (Exception e) {}
								}
							} 
						}
						editor.commit();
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
			.setNeutralButton(R.string.Delete, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface p1, int p2)
			{
				SharedPreferences prefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// Deleting shifts later areas up. With three areas and row 1 removed, AreaName_0
				// and AreaName_1 are rewritten from the list and AreaName_2 is removed.
				oldAreaName = areaNames.get(selectedIndex);
				areaCount -= 1;
				areaNames.remove(selectedIndex);
				editor.putInt("NumberOfAreas", areaCount);
				for(int i=0;i<areaCount;i++)
					editor.putString("AreaName_" + i, areaNames.get(i));
				editor.remove("AreaName_" + areaCount);
				// AreaBelong_ stores names rather than positions, so shifting the AreaName_
				// indices leaves other motors untouched. Only motors in the deleted area lose
				// their key, get a new SettingModifyTime_, and read as Empty in motorAreas.
				Map<String, ?> all = prefs.getAll();
				for (Map.Entry<String,?> entry : all.entrySet())  
				{ 
					Object value = entry.getValue();
					String key = entry.getKey();
					if (key.contains("AreaBelong_"))
					{
						if (value.toString().equals(oldAreaName))
						{
							try
							{
								DEFihomeService.motorAreas.set(Integer.parseInt(key.split("_")[1]), getResources().getString(R.string.Empty));
							}
							catch (Exception e)
							{}
							editor.putLong("SettingModifyTime_" + key.split("_")[1], new Date().getTime());
							editor.remove(key);
						}
					} 
				}
				editor.commit();
				adapter.notifyDataSetChanged();
				
			}}
		)
			.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface p1, int p2)
			{
			}}
		).show();
		// Returning true consumes the long press, so onItemClick does not also fire for it.
		return true;
	}
		

	/**
	 * This and the overrides below only call the superclass. Nothing is saved or reloaded on
	 * resume, so within this class the list is built only in onCreate.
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
