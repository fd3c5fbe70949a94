/*
 * Lists the clients stored in the current field's shared preferences and lets the user add,
 * rename, delete or open them. onCreate loads NumberOfClients and the per-index ClientName_,
 * ClientPassword_ and ClientPermission_ keys into three parallel lists kept at the same length,
 * and clientNames directly backs the list adapter. Every handler changes those lists, writes the
 * matching keys, then calls notifyDataSetChanged so the list redraws. Preferences always come from
 * DEFihomeService.appContext under DEFihomeService.fieldName.
 */
package com.welmeza.dm.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.welmeza.dm.android.util.ConfigurationRefresher;

import java.util.ArrayList;

public class ClientList extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	ListView clientListView;
	private ImageButton addButton = null;
	ArrayAdapter<String> clientAdapter;
	EditText nameEditText;
	View editView = null;
	int clientCount;
	/**
	 * Static, so it holds the last long-pressed row across instances; the dialog handlers read it
	 * instead of the pos argument.
	 */
	static int selectedClient;
	ArrayList<String> clientNames = new ArrayList<String>();
	ArrayList<String> clientPasswords = new ArrayList<String>();
	ArrayList<String> clientPermissions = new ArrayList<String>();

	/**
	 * Opens a dialog offering to rename or delete the pressed client; returning true stops a
	 * normal click from also firing.
	 */
	public boolean onItemLongClick(AdapterView<?> adapter, View v, final int pos, long arg3)
	{
		selectedClient = pos;

		new AlertDialog.Builder(new ContextThemeWrapper(ClientList.this, R.style.Theme_AppCompat_Dialog)).setMessage(getResources().getString(R.string.To) + clientNames.get(pos) + getResources().getString(R.string.Do)).setCancelable(false).setIcon(R.drawable.appicon).setTitle(R.string.ClientSetting).setPositiveButton(R.string.EditClientName, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// The single inflated editView is reused for every rename dialog, so it must be
				// detached from its old parent before the next setView.
				nameEditText = (EditText) editView.findViewById(R.id.NameEditText);
				nameEditText.setText(clientNames.get(selectedClient));

				new AlertDialog.Builder(new ContextThemeWrapper(ClientList.this, R.style.Theme_AppCompat_Dialog)).setCancelable(false).setIcon(R.drawable.appicon).setTitle(R.string.EditClientName).setView(editView).setPositiveButton(R.string.SaveFieldNameCheck, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0);
						SharedPreferences.Editor editor = settings.edit();
						clientNames.set(selectedClient, nameEditText.getText().toString());
						// Only the name key is rewritten; password and permission at this index
						// stay as they were.
						editor.putString("ClientName_" + selectedClient, clientNames.get(selectedClient));
						editor.commit();
						clientAdapter.notifyDataSetChanged();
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
		}).setNeutralButton(R.string.DeleteClient, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0);
				SharedPreferences.Editor editor = settings.edit();
				// Deleting shifts later clients down one index, e.g. with 3 clients deleting index
				// 1 leaves 2, rewrites keys _0 and _1 from the shrunk lists, then removes the now
				// stale _2 keys.
				clientCount--;
				clientNames.remove(selectedClient);
				clientPasswords.remove(selectedClient);
				clientPermissions.remove(selectedClient);
				editor.putInt("NumberOfClients", clientCount);

				// Rewrite the remaining clients so their indices stay contiguous
				for(int i = 0; i < clientCount; ++i) {
					editor.putString("ClientName_" + i, clientNames.get(i));
					editor.putString("ClientPassword_" + i, clientPasswords.get(i));
					editor.putString("ClientPermission_" + i, clientPermissions.get(i));
				}

				editor.remove("ClientName_" + clientCount);
				editor.remove("ClientPassword_" + clientCount);
				editor.remove("ClientPermission_" + clientCount);
				editor.commit();
				clientAdapter.notifyDataSetChanged();
			}
		}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		}).show();
		// Consumes the long press.
		return true;
	}

	/**
	 * The row position becomes the "Client NO." extra that ClientSetting uses as the key suffix;
	 * this screen finishes so that screen's back button reopens a fresh list.
	 */
	public void onItemClick(AdapterView<?> adapter, View v, int pos, long id)
	{
		Intent intent = new Intent(ClientList.this, ClientSetting.class);
		intent.putExtra("Client NO.", pos);
		startActivity(intent);
		finish();
	}

	public void onBackPressed()
	{
		Intent intent = new Intent(ClientList.this, FieldSelectScreen.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Only the add button is handled; other ids fall through and do nothing.
	 */
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.AddNewClient:
			SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0);
			clientCount++;
			clientNames.add(getResources().getString(R.string.DefaultClientName));
			clientPasswords.add(" ");
			clientPermissions.add(" ");
			SharedPreferences.Editor editor = settings.edit();
			// Only the count is stored; on the next onCreate the new index has no keys yet, so it
			// loads with the default name and " " password and permission.
			editor.putInt("NumberOfClients", clientNames.size());
			editor.commit();
			clientAdapter.notifyDataSetChanged();
			try
			{
				// Pauses the calling thread for half a second after the add; an interruption is
				// ignored.
				Thread.sleep(500L);
			}
			catch(Exception e)
			{
			}
		}
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		ConfigurationRefresher.refresh(getApplicationContext());
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.client_list);

		// Keep the screen on
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		editView = LayoutInflater.from(this).inflate(R.layout.edit_name, null);
		SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0);
		clientCount = settings.getInt("NumberOfClients", 0);
		// The adapter below is built after the loop and wraps this same list, so later add, set
		// and remove calls on it show up after notifyDataSetChanged.
		clientNames = new ArrayList<String>();

		// The default name and " " fill in any index whose keys are missing.
		for(int i = 0; i < clientCount; ++i) {
			clientNames.add(settings.getString("ClientName_" + i, getResources().getString(R.string.DefaultClientName)));
			clientPasswords.add(settings.getString("ClientPassword_" + i, " "));
			clientPermissions.add(settings.getString("ClientPermission_" + i, " "));
		}

		clientAdapter = new ArrayAdapter<String>(this, R.layout.my_list_view, clientNames);
		clientListView = (ListView) findViewById(R.id.ClientListView);
		clientListView.setAdapter(clientAdapter);
		clientListView.setOnItemClickListener(this);
		clientListView.setOnItemLongClickListener(this);
		this.addButton = ((ImageButton) findViewById(R.id.AddNewClient));
		this.addButton.setOnClickListener(this);
	}

	protected void onDestroy()
	{
		super.onDestroy();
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
