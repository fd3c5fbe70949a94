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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import com.welmeza.dm.android.util.ConfigurationRefresher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class FieldSelectScreen extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{

	ListView fieldListView;
	static ArrayList<String> fieldNames = new ArrayList<String>();
	ArrayAdapter<String> adapter;
    private ImageButton addNewFieldButton = null;
    int fieldCount;
    EditText nameInput, ipInput, authorityInput;
    static int selectedPosition;
    View dialogView = null;
    Button listUpButton = null, listDownButton = null, moveCheckButton = null;
    String editedName = "";
    int movePosition = 100;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences field_list = null;
        try { 
            DEFihomeService.appContext  =  FieldSelectScreen.this.createPackageContext("com.welmeza.dm.android",  Context.CONTEXT_IGNORE_SECURITY);
        } 
        catch (Exception e) { 
            Log.e("TAG", "find package error!");
            Toast.makeText(FieldSelectScreen.this, this.getResources().getString(R.string.RootPackageError), Toast.LENGTH_LONG).show();
        } 
        field_list = DEFihomeService.appContext.getSharedPreferences("FieldList", Context.MODE_PRIVATE);
        setContentView(R.layout.field_select_screen);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dialogView = LayoutInflater.from(this).inflate(R.layout.edit_field_data, null);
        
        File file = getDatabasePath("FieldList.xml");
        if (file != null)
            Log.i("TAG", file.getAbsolutePath());
        
        fieldCount = field_list.getInt("NumberOfFields", 0);
        fieldNames = new ArrayList<String>();
        for(int i = 0; i < fieldCount; i++)
            fieldNames.add(field_list.getString("FieldName_" + i, this.getResources().getString(R.string.DefaultFieldName)));
        
        adapter = new ArrayAdapter<String>(this, R.layout.my_list_view, fieldNames);
        fieldListView = (ListView) findViewById(R.id.FieldNameListView);
        fieldListView.setAdapter(adapter);
        fieldListView.setTextFilterEnabled(true);
        fieldListView.setOnItemClickListener(this);
        fieldListView.setOnItemLongClickListener(this);
        
        addNewFieldButton = (ImageButton) findViewById(R.id.AddNewField);
        addNewFieldButton.setOnClickListener(this);
        
        listUpButton = (Button) findViewById(R.id.ListUpButton);
        listUpButton.setOnClickListener(this);
        listDownButton = (Button) findViewById(R.id.ListDownButton);
        listDownButton.setOnClickListener(this);
        moveCheckButton = (Button) findViewById(R.id.MoveCheck);
        moveCheckButton.setOnClickListener(this);
        
        moveCheckButton.setVisibility(View.GONE);
        listUpButton.setVisibility(View.GONE);
        listDownButton.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, StandByScreen.class));
        this.finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View view) {
		SharedPreferences field_list = null;
		switch(view.getId())
		{
		case R.id.AddNewField:
			moveCheckButton.setVisibility(View.GONE);
			listUpButton.setVisibility(View.GONE);
			listDownButton.setVisibility(View.GONE);
			fieldCount++;
			fieldNames.add(this.getResources().getString(R.string.DefaultFieldName));
			field_list = DEFihomeService.appContext.getSharedPreferences("FieldList", Context.MODE_PRIVATE);
			SharedPreferences.Editor fieldListEditor = field_list.edit();
			fieldListEditor.putInt("NumberOfFields", fieldNames.size());
			fieldListEditor.commit();
			adapter.notifyDataSetChanged();
			break;
		case R.id.ListUpButton:
			if(movePosition != 0)
			{
				Collections.swap(fieldNames, movePosition - 1, movePosition);
				adapter.notifyDataSetChanged();
				movePosition--;
			}
			else return;
			break;
		case R.id.ListDownButton:
			if(movePosition != (fieldCount - 1))
			{
				Collections.swap(fieldNames, movePosition, movePosition + 1);
				adapter.notifyDataSetChanged();
				movePosition++;
			}
			else return;
			break;
		case R.id.MoveCheck:
			fieldNames.set(movePosition, editedName);
			adapter.notifyDataSetChanged();
			field_list = DEFihomeService.appContext.getSharedPreferences("FieldList", Context.MODE_PRIVATE);
			fieldListEditor = field_list.edit();
			for(int i = 0; i < fieldCount; i++)
                fieldListEditor.putString("FieldName_" + i, fieldNames.get(i));
			fieldListEditor.commit();
			moveCheckButton.setVisibility(View.GONE);
			listUpButton.setVisibility(View.GONE);
			listDownButton.setVisibility(View.GONE);
			return;
		default:
			return;
		}
		try { Thread.sleep(500); } catch (Exception e) { }
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		moveCheckButton.setVisibility(View.GONE);
		listUpButton.setVisibility(View.GONE);
		listDownButton.setVisibility(View.GONE);
		DEFihomeService.fieldName = fieldNames.get(position);
		SharedPreferences pH0_config = DEFihomeService.appContext.getSharedPreferences("PH0_Config",
                Context.MODE_PRIVATE);
		SharedPreferences.Editor pH0_config_editor = pH0_config.edit();
		pH0_config_editor.putString("PH0", DEFihomeService.fieldName);
		pH0_config_editor.commit();
		Intent intent1 = new Intent(FieldSelectScreen.this, MainScreen.class);
		startActivity(intent1);
		FieldSelectScreen.this.finish();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final String selectedName;
		moveCheckButton.setVisibility(View.GONE);
		listUpButton.setVisibility(View.GONE);
		listDownButton.setVisibility(View.GONE);
		selectedPosition = position;
		selectedName = fieldNames.get(selectedPosition);
		new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
        .setMessage(this.getResources().getString(R.string.To) + " " + fieldNames.get(position) + " " + this.getResources().getString(R.string.Do))
        .setCancelable(true)
        .setIcon(R.drawable.appicon)
        .setTitle(R.string.EditField)
        .setPositiveButton(R.string.FieldSetting, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				nameInput = (EditText) dialogView.findViewById(R.id.NameInput);
				nameInput.setText(fieldNames.get(selectedPosition));
				final SharedPreferences field_name = DEFihomeService.appContext.getSharedPreferences(fieldNames.get(selectedPosition), Context.MODE_PRIVATE);
                ipInput = (EditText) dialogView.findViewById(R.id.IPinput);
                ipInput.setText(field_name.getString("ServerIP", "000.000.000.000:51100"));
                authorityInput = (EditText) dialogView.findViewById(R.id.AuthorityInput);
                authorityInput.setText(field_name.getString("FieldAuthority", "111111111111"));
                new AlertDialog.Builder(new ContextThemeWrapper(FieldSelectScreen.this, R.style.Theme_AppCompat_Dialog))
                .setCancelable(false)
                .setIcon(R.drawable.appicon)
                .setTitle(R.string.FieldSetting)
                .setView(dialogView)
                .setPositiveButton(R.string.Check, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
                    {
						if(!nameInput.getText().toString().contains(" "))
						{
							SharedPreferences field_list = DEFihomeService.appContext.getSharedPreferences("FieldList", Context.MODE_PRIVATE);
							SharedPreferences.Editor fieldListEditor = field_list.edit();
							fieldNames.set(selectedPosition, nameInput.getText().toString());
							fieldListEditor.putString("FieldName_" + selectedPosition, fieldNames.get(selectedPosition));
							fieldListEditor.commit();
							SharedPreferences old_field_name = DEFihomeService.appContext.getSharedPreferences(selectedName, Context.MODE_PRIVATE);
							SharedPreferences new_field_name = DEFihomeService.appContext.getSharedPreferences(nameInput.getText().toString(), Context.MODE_PRIVATE);
							copyPreferences(old_field_name, new_field_name);
                            adapter.notifyDataSetChanged();
                            SharedPreferences.Editor new_field_editor = new_field_name.edit();
                            new_field_editor.putString("ServerIP", ipInput.getText().toString());
                            new_field_editor.putString("FieldAuthority", authorityInput.getText().toString());
                            new_field_editor.commit();
                            editedName = fieldNames.get(selectedPosition);
                            movePosition = selectedPosition;
                            moveCheckButton.setVisibility(View.VISIBLE);
                            listUpButton.setVisibility(View.VISIBLE);
                            listDownButton.setVisibility(View.VISIBLE);
						}
                        else
                        	Toast.makeText(FieldSelectScreen.this, FieldSelectScreen.this.getResources().getString(R.string.FoundSpaceInName), Toast.LENGTH_LONG).show();
						((ViewGroup) dialogView.getParent()).removeView(dialogView); // Important
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						((ViewGroup) dialogView.getParent()).removeView(dialogView); // Important
					}
				})
                .show();
			}
		})

		.setNegativeButton(R.string.Delete, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				SharedPreferences old_field_name = DEFihomeService.appContext.getSharedPreferences(fieldNames.get(selectedPosition), Context.MODE_PRIVATE);
				SharedPreferences.Editor old_field_editor = old_field_name.edit();
				old_field_editor.clear();
				old_field_editor.commit();
				SharedPreferences field_list = DEFihomeService.appContext.getSharedPreferences("FieldList", Context.MODE_PRIVATE);
				SharedPreferences.Editor fieldListEditor = field_list.edit();
                fieldCount--;
				fieldNames.remove(selectedPosition);
				fieldListEditor.putInt("NumberOfFields", fieldCount);
				for(int i = 0; i < fieldCount; i++)
	                fieldListEditor.putString("FieldName_" + i, fieldNames.get(i));
				fieldListEditor.remove("FieldName_" + fieldCount);
				fieldListEditor.commit();
                adapter.notifyDataSetChanged();
			}
		})
		.setNeutralButton(R.string.OperationSetting, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				DEFihomeService.fieldName = fieldNames.get(selectedPosition);
				SharedPreferences pH0_config = DEFihomeService.appContext.getSharedPreferences("PH0_Config", Context.MODE_PRIVATE);
				SharedPreferences.Editor pH0_config_editor = pH0_config.edit();
				pH0_config_editor.putString("PH0", DEFihomeService.fieldName);
				pH0_config_editor.commit();
				DEFihomeService.fromFieldSelect = true;
				Intent intent = new Intent(FieldSelectScreen.this, OperationSetting.class);
                startActivity(intent); 
			}
		})
		.show();
		return true;
	}
	
	public static void copyPreferencesToEditor(SharedPreferences originalPrefs, SharedPreferences.Editor dbPref) {
	    for (Map.Entry<String, ?> entry : originalPrefs.getAll().entrySet()) {
	    	Object v = entry.getValue();
	    	String key = entry.getKey();

	    	if (v instanceof String) {
	    		dbPref.putString(key, ((String) v));
	    	} else if (v instanceof Set<?>) {
	    		@SuppressWarnings("unchecked")
	    		Set<String> ss = (Set<String>) v;
	    		dbPref.putStringSet(key, ss);
	    	} else if (v instanceof Integer) {
	    		dbPref.putInt(key, ((Integer) v));
	    	} else if (v instanceof Long) {
	    		dbPref.putLong(key, ((Long) v));
	    	} else if (v instanceof Float) {
	    		dbPref.putFloat(key, ((Float) v));
	    	} else if (v instanceof Boolean) {
	    		dbPref.putBoolean(key, ((Boolean) v));
	    	}
	    }
	}
	
	public static void copyPreferences(SharedPreferences originalPrefs, SharedPreferences dbPrefs) {
	    copyPreferencesClearing(originalPrefs, dbPrefs, false);
	}

	public static void copyPreferencesClearing(SharedPreferences originalPrefs, SharedPreferences dbPrefs, boolean clear) {
	    SharedPreferences.Editor dbPref = dbPrefs.edit();
	    if (clear) {
	        dbPref.clear();
	    }

	    copyPreferencesToEditor(originalPrefs, dbPref);
	    dbPref.commit();
	 }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ConfigurationRefresher.refresh(this.getApplicationContext());
	}
}
