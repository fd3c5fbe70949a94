package com.welmeza.dm.android;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

@SuppressLint("NewApi")
public class NotificationMonitor extends NotificationListenerService {
	
	private void handleMatchingNotification(final String message) {
		new Thread(new Runnable()
		{
			public void run()
			{
				SharedPreferences pH0_config;
				try
				{
					if(message.contains(":" + getResources().getString(R.string.Report)) || message.contains(":" + getResources().getString(R.string.ReportFile)) || message.contains(":" + getResources().getString(R.string.OnStatus)) || message.contains(":" + getResources().getString(R.string.OffStatus)))
					{
						if(!isServiceRunning(DEFihomeService.class))
						{
							Intent service = new Intent(NotificationMonitor.this, DEFihomeService.class);
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
								startForegroundService(service);
							else
								startService(service);
							Thread.sleep(1500);
							while(DEFihomeService.serverConnections.size() == 0) // block until the service's list is filled
								Thread.sleep(1500);
						}
						pH0_config = DEFihomeService.appContext.getSharedPreferences("PH0_Config", Context.MODE_PRIVATE);
						SharedPreferences.Editor pH0_config_editor = pH0_config.edit();
						pH0_config_editor.putBoolean("HaveManualStarted_PH0", true);
						pH0_config_editor.apply();
						DEFihomeService.pendingMessages.add(message);
					}
				}
				catch(Exception e){ Log.e("NLS", "parse notification error"); }
			}
		}).start();
	}
	
	@Override
	public void onListenerDisconnected()
	{
		super.onListenerDisconnected();
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
		{
			PackageManager pm = getPackageManager();
			pm.setComponentEnabledSetting(new ComponentName(this, NotificationMonitor.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			pm.setComponentEnabledSetting(new ComponentName(this, NotificationMonitor.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		}
		else
		{
			try
			{
				requestRebind(new ComponentName(getPackageName(), getClass().getCanonicalName()));
			}catch(Exception ex){}
		}
	}
	
	@Override
	public void onNotificationPosted(StatusBarNotification es)
	{
		try { DEFihomeService.appContext  =  NotificationMonitor.this.createPackageContext("com.welmeza.dm.android",  Context.CONTEXT_IGNORE_SECURITY); } catch (Exception e) { Log.e("TAG", "find package error!"); }
		SharedPreferences pH0_config = DEFihomeService.appContext.getSharedPreferences("PH0_Config", Context.MODE_PRIVATE);
        DEFihomeService.fieldName = pH0_config.getString("PH0", "NoDefaultField");
		SharedPreferences field_name;
		String content = "";
		try {
			content += es.getNotification().extras.get("android.text");
			if (es.getNotification().tickerText != null)
				content += (" " + es.getNotification().tickerText.toString());
			Log.d("N", content);
		}
		catch(Exception e) {
			Log.e("NLS", "Notification posted error");
		}
		field_name = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, Context.MODE_PRIVATE);
		if(!"".equals(content) && field_name.getBoolean("ControlByMessageActivated", false))
			handleMatchingNotification(content);
		if(!isServiceRunning(Superviser.class))
		{
			Intent mintent = new Intent(this, Superviser.class);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				startForegroundService(mintent);
			else
				startService(mintent);
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification es) {
		Log.i("SevenNLS", "Notification removed");
	}
	
	private boolean isServiceRunning(Class<?> serviceClass)
	{
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for(ActivityManager.RunningServiceInfo rs:am.getRunningServices(Integer.MAX_VALUE))
			if(serviceClass.getName().equals(rs.service.getClassName()))
				return true;
		return false;
	}
}
