package com.welmeza.dm.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Receives Superviser's alarm (extra msg = "RegularCheck") and BOOT_COMPLETED, and starts
 * Superviser again; after a boot with JustBoot = true, which Superviser reads.
 */
public class AlarmManagerReciever extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("AlarmManagerReciever", intent.getAction() + " " + intent.getStringExtra("msg"));
		Intent service = new Intent(context, Superviser.class);
		if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
		{
			service.putExtra("JustBoot", true);
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			context.startForegroundService(service);
		}
		else
		{
			context.startService(service);
		}
	}
}
