/*
 * Edits one client's password, name and server permission, with the client index taken from the
 * "Client NO." extra set by ClientList. onCreate builds serverNames, serverTypes and
 * selectedServers with NumberOfMotors + 1 entries from MasterType and the ServerType_ and
 * ServerName_ keys. The permission button turns the stored comma list into check marks, shows a
 * multi-choice dialog, and on confirm rebuilds the string and commits it at once. The save button
 * writes the password together with the current permission. Long-pressing the title renames the
 * client, and back returns to ClientList.
 */
package com.welmeza.dm.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import java.util.ArrayList;

public class ClientSetting extends Activity implements View.OnClickListener, View.OnLongClickListener
{
	/**
	 * Suffix for every ClientName_, ClientPassword_ and ClientPermission_ key this screen reads or
	 * writes.
	 */
	int clientIndex = 0;
	EditText nameEditText;
	EditText passwordEditText = null;
	TextView titleView;
	Button permissionButton = null;
	Button saveButton = null;
	/**
	 * Index 0 is the master server and 1..NumberOfMotors the panels, so the array has
	 * NumberOfMotors + 1 entries.
	 */
	boolean[] selectedServers;
	// "100" marks a client without any selected server
	String permission = "100";
	View editView = null;
	String[] serverNames = null;
	/**
	 * Parallel to serverNames: entry 0 is MasterType, entry i is ServerType_i.
	 */
	ArrayList<String> serverTypes = new ArrayList();
	/**
	 * Server indices parsed from the permission string, rebuilt each time the permission dialog
	 * opens.
	 */
	ArrayList<Integer> permittedServers = new ArrayList();

	public void onBackPressed()
	{
		Intent intent = new Intent(ClientSetting.this, ClientList.class);
		startActivity(intent);
		finish();
	}

	public void onClick(View v)
	{
		// The editor is final so the confirm handler of the permission dialog can commit through
		// it later.
		SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0);
		final SharedPreferences.Editor editor = settings.edit();
		final SharedPreferences prefs = settings;

		switch(v.getId())
		{
		case R.id.SaveClientSetting:
			// Writes whatever permission holds now: the loaded value or the last one confirmed in
			// the dialog.
			editor.putString("ClientPassword_" + clientIndex, passwordEditText.getText().toString());
			editor.putString("ClientPermission_" + clientIndex, permission);
			editor.commit();
			break;
		case R.id.ClientPermission:
			// Anything other than the "100" marker or a blank string is treated as a comma list of
			// indices.
			permittedServers = new ArrayList();

			if(!permission.equals("100") && !permission.trim().equals(""))
			{
				// split drops trailing empty strings, so the stored form "0,2," yields ["0","2"].
				String[] PS = permission.split(",");

				for(int i = 0; i < PS.length; ++i) {
					permittedServers.add(Integer.parseInt(PS[i]));
				}

				// The bound re-reads NumberOfMotors and is inclusive. It must still match the
				// array sizes set in onCreate, or indexing goes out of range.
				for(int i = 0; i <= prefs.getInt("NumberOfMotors", 0); ++i)
				{
					// Servers of type SensorUni start checked even when not listed in the
					// permission.
					if(permittedServers.contains(i)) {
						selectedServers[i] = true;
					}
					else if(serverTypes.get(i).equals("SensorUni"))
					{
						selectedServers[i] = true;
					}
					else
					{
						selectedServers[i] = false;
					}
				}
			}
			else
			{
				// With no stored permission, only SensorUni servers start checked.
				for(int i = 0; i <= prefs.getInt("NumberOfMotors", 0); ++i)
				{
					if(serverTypes.get(i).equals("SensorUni")) {
						selectedServers[i] = true;
					}
					else {
						selectedServers[i] = false;
					}
				}

			}

			// selectedServers gives the initial check marks, and the listener keeps it in step
			// with each toggle so the confirm handler can read it.
			new AlertDialog.Builder(new ContextThemeWrapper(ClientSetting.this, R.style.Theme_AppCompat_Dialog)).setCancelable(false).setTitle(R.string.ChoosePermissionDevice).setMultiChoiceItems(serverNames, selectedServers, new DialogInterface.OnMultiChoiceClickListener()
			{
				public void onClick(DialogInterface dialog, int which, boolean isChecked)
				{
					if(isChecked) {
						selectedServers[which] = true;
					}
					else {
						selectedServers[which] = false;
					}
				}
			}).setPositiveButton(R.string.check, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Builds the list from the checked entries, e.g. with NumberOfMotors 3 and
					// entries 0 and 2 checked it gives "0,2,".
					StringBuffer item = new StringBuffer();

					for(int i = 0; i <= prefs.getInt("NumberOfMotors", 0); ++i)
					{
						if(selectedServers[i])
						{
							item.append(Integer.toString(i) + ",");
						}
					}

					if(item.length() > 0) {
						permission = item.toString();
					}
					else {
						// With nothing checked the "100" marker is stored instead of an empty
						// string.
						permission = "100";
					}

					// Committed immediately, so the permission is saved even if the save button is
					// never pressed.
					editor.putString("ClientPermission_" + clientIndex, permission);
					editor.commit();
				}
			}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
				}
			}).create().show();
		}
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.client_setting);
		// Keep the screen on
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		editView = LayoutInflater.from(this).inflate(R.layout.edit_name, null);
		SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0);
		Intent intent = getIntent();
		// Defaults to client 0 when the extra is absent.
		clientIndex = intent.getIntExtra("Client NO.", 0);
		int clientCount = settings.getInt("NumberOfClients", 0);
		titleView = (TextView) findViewById(R.id.ClientSettingTitle);
		titleView.setOnLongClickListener(this);
		passwordEditText = (EditText) findViewById(R.id.ClientLoginPassword);
		permissionButton = (Button) findViewById(R.id.ClientPermission);
		permissionButton.setOnClickListener(this);
		saveButton = (Button) findViewById(R.id.SaveClientSetting);
		saveButton.setOnClickListener(this);
		titleView.setText(settings.getString("ClientName_" + clientIndex, getResources().getString(R.string.DefaultClientName)));

		// The null default means the field is filled only when a password is stored, leaving the
		// layout's own text otherwise.
		if(settings.getString("ClientPassword_" + clientIndex, null) != null) {
			passwordEditText.setText(settings.getString("ClientPassword_" + clientIndex, null));
		}

		permission = settings.getString("ClientPermission_" + clientIndex, "100");
		// One slot for the master plus one per panel; the permission code reads NumberOfMotors
		// again and must get this same value.
		serverNames = new String[settings.getInt("NumberOfMotors", 0) + 1];
		selectedServers = new boolean[settings.getInt("NumberOfMotors", 0) + 1];
		serverTypes.add(settings.getString("MasterType", "Unknown"));
		// A server without a stored name is shown by its type.
		serverNames[0] = settings.getString("ServerName_0", serverTypes.get(0));

		for(int i = 1; i <= settings.getInt("NumberOfMotors", 0); ++i)
		{
			serverTypes.add(settings.getString("ServerType_" + i, "Unknown"));
			serverNames[i] = settings.getString("ServerName_" + i, serverTypes.get(i));
		}
	}

	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Only the title is handled; returning true consumes every long press.
	 */
	public boolean onLongClick(View v)
	{
		SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0);

		switch(v.getId())
		{
		case R.id.ClientSettingTitle:
			// The one inflated editView is reused by each rename dialog and detached in both
			// buttons so it can be attached again.
			nameEditText = (EditText) editView.findViewById(R.id.NameEditText);
			nameEditText.setText(settings.getString("ClientName_" + clientIndex, getResources().getString(R.string.DefaultClientName)));
			new AlertDialog.Builder(new ContextThemeWrapper(ClientSetting.this, R.style.Theme_AppCompat_Dialog)).setCancelable(false).setIcon(R.drawable.appicon).setTitle(R.string.EditClientName).setView(editView).setPositiveButton(R.string.SaveFieldNameCheck, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("ClientName_" + clientIndex, nameEditText.getText().toString());
					editor.commit();
					// The title is reloaded from the committed preferences, so it shows the stored
					// name.
					titleView.setText(settings.getString("ClientName_" + clientIndex, getResources().getString(R.string.DefaultClientName)));
					((ViewGroup) editView.getParent()).removeView(editView);
				}
			}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					((ViewGroup) editView.getParent()).removeView(editView);
				}
			}).show();
		}

		return true;
	}

	protected void onPause()
	{
		super.onPause();
	}

	protected void onRestart()
	{
		super.onRestart();
	}

	protected void onResume()
	{
		super.onResume();
	}

	protected void onStart()
	{
		super.onStart();
	}

	protected void onStop()
	{
		super.onStop();
	}
}
