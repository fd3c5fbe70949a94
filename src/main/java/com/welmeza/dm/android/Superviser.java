/*
 * Runs a supervising background service that keeps DEFihomeService and a companion package's
 * service alive, or else holds a socket session with a server and shows what the server sends as
 * notifications. onStartCommand starts monitorServices only when lastCheckTime is more than 60 s
 * old; its thread refreshes that stamp every 5 s while the HaveManualStarted_PH0 preference is
 * set. When the preference is off, the monitor arms a RegularCheck alarm and exits, then either
 * runs runCloudConnection or stops the service. Worker threads never touch the UI themselves: they
 * post to handler, which builds notifications and calls writeLog. Static fields here and on
 * DEFihomeService are the state shared between these threads.
 */
package com.welmeza.dm.android;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("NewApi")
public class Superviser extends Service{

	/**
	 * Taken from the "JustBoot" extra in onStartCommand and read once by the monitor thread to
	 * decide whether to launch DEFihomeService and MainScreen after boot.
	 */
	boolean bootStarted = false;
	/**
	 * Heartbeat stamp refreshed on every pass of the monitor loop and the cloud loops.
	 * onStartCommand compares against it so that a second start within 60 s of a live pass does
	 * not spawn a duplicate monitor thread.
	 */
	static long lastCheckTime = 0;
	/**
	 * Shared by every instance; onStartCommand sets it to true before each new monitor thread, and
	 * all worker loops in this class require it.
	 */
	static volatile boolean running = true;
	// Set when this instance is destroyed, and ends its threads. The static running can't do
	// that, since a restart sets it again before the old threads look.
	private volatile boolean destroyed = false;
	/**
	 * Set to true each time this class stops DEFihomeService on purpose; nothing in this class
	 * clears it.
	 */
	static boolean restartRequested = false;
	
	/**
	 * Opens MainScreen when a notification from handler cases 2 or 4 is tapped.
	 */
	PendingIntent contentIntent;
	
	private PowerManager powerManager = null;
	/**
	 * Wake lock of the monitor loop; a new one is acquired at the start of each pass and released
	 * before the pass sleeps.
	 */
	private PowerManager.WakeLock wakeLock = null;

	private NotificationManager notificationManager = null;
	
	/**
	 * Notification id used by handler cases 2 and 4. The three status strings force it to 1000,
	 * 1001 or 1002 so that they replace one another and can be cancelled by id. Other messages use
	 * whatever value the cloud loop has counted up to.
	 */
	int notificationId = 0;


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		
		super.onCreate();

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// Channels exist only on API 26 and later. The foreground notification on channel "1119"
		// has importance NONE, so the service stays in the foreground without showing an alert.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String CHANNEL_ONE_ID = "1119";
			String CHANNEL_ONE_NAME = "DEFi_superviser";
			NotificationChannel channelThree = new NotificationChannel(CHANNEL_ONE_ID,CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_NONE);
			channelThree.enableLights(false);
			channelThree.setShowBadge(false);
			channelThree.setDescription("DEFi");
			channelThree.setSound(null, null);
			notificationManager.createNotificationChannel(channelThree);
			
			Notification.Builder builder = new Notification.Builder(this,CHANNEL_ONE_ID)
					.setSmallIcon(R.drawable.service_icon)
					.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.appicon))
					.setTicker(getResources().getString(R.string.ServiceRunning))
					.setWhen(System.currentTimeMillis())
					.setAutoCancel(true)
					.setContentTitle(getResources().getString(R.string.ServiceRunning))
					.setContentText("Superviser")
					.setShowWhen(true);
			
			Notification notification = builder.build();
			
			startForeground(1000, notification);
			
		}

		// Built once here and reused by every cloud-message notification.
		contentIntent = PendingIntent.getActivity(this,0, new Intent(this,MainScreen.class), 0);
			
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

		
	    // Channel "1118" carries handler cases 1 and 2, with red light and badge. Channel "0902"
	    // below carries the lower-importance case 4 status messages.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    	String CHANNEL_ONE_ID = "1118";
	    	String CHANNEL_ONE_NAME = "DEFi_Message";
	    	NotificationChannel channelThree = new NotificationChannel(CHANNEL_ONE_ID,CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_DEFAULT);
	    	channelThree.enableLights(true);
	    	channelThree.setLightColor(Color.RED);
	    	channelThree.setShowBadge(true);
	    	channelThree.setDescription("DEFi");
	    	notificationManager.createNotificationChannel(channelThree);
		}
		
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String CHANNEL_ONE_ID = "0902";
			String CHANNEL_ONE_NAME = "DEFi_OffLineStatus";
			NotificationChannel channelThree = new NotificationChannel(CHANNEL_ONE_ID,CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);
			channelThree.enableLights(true);
			channelThree.setLightColor(Color.BLUE);
			channelThree.setShowBadge(true);
			channelThree.setDescription("DEFi");
			notificationManager.createNotificationChannel(channelThree);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends this instance's loops at their next condition check. The reset of lastCheckTime
		// lets the next onStartCommand start a monitor right away.
		destroyed = true;
		lastCheckTime = 0;
	}

	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// On a sticky restart the intent is null, so getExtras throws. The empty catch leaves
		// bootStarted at false on the new instance.
		try{
		Bundle myBundle = intent.getExtras();
		bootStarted = myBundle.getBoolean("JustBoot");
		}catch(Exception e){}
		
		// Example: after onDestroy lastCheckTime is 0, so the difference is huge and a monitor
		// starts. While a loop is alive it refreshes the stamp every 5 s, so the gap stays under
		// 60 000 ms and no second thread starts.
		if(new Date().getTime()-lastCheckTime > 60000){
			running = true;
			monitorServices();
		}
		// START_STICKY asks the system to recreate the service after it is killed, with a null
		// intent.
		return Service.START_STICKY;
	}
	
	/**
	 * Created with the service, so it runs on the thread that constructs the service. Worker
	 * threads post here instead of calling NotificationManager and Toast directly. The String in
	 * msg.obj is the text to show.
	 */
	Handler handler = new Handler() {  
	    public void handleMessage(Message msg) {  
	    	super.handleMessage(msg);
	    	String message = (String) msg.obj;
	    	// The field name is re-read on every message, so sound preferences follow the
	    	// currently selected field.
	    	DEFihomeService.fieldName = DEFihomeService.appContext.getSharedPreferences("PH0_Config", Context.MODE_PRIVATE).getString("PH0","NoDefaultField");
	    	SharedPreferences prefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, Context.MODE_PRIVATE);
	    	
	    	// what codes used: 1 is a local alert with fixed id 0, 2 is a logged cloud message on
	    	// channel 1118, 3 is a toast, and 4 is a logged status message on channel 0902.
	    	switch (msg.what) {
	    	case 1:
	    		Notification.Builder builder00 = new Notification.Builder(Superviser.this)
	    		.setSmallIcon(R.drawable.reminder_icon)
	    		.setLargeIcon(BitmapFactory.decodeResource(Superviser.this.getResources(), R.drawable.appicon))
	    		.setTicker(message)
	    		.setWhen(System.currentTimeMillis())
	    		.setAutoCancel(true)
	    		.setShowWhen(true)
	    		.setContentTitle(message);
	    		
	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    			builder00.setChannelId("1118");
	    		}
	    		Notification notification00 = builder00.build();
	    		// Uses the field's CustomNotificationSound URI string when set, otherwise the
	    		// system default notification sound.
	    		notification00.sound = Uri.parse(prefs.getString("CustomNotificationSound", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
	    		// The pattern alternates off and on times in ms: wait 10, buzz 200, pause 100,
	    		// buzz 200, pause 100, buzz 500.
	    		notification00.vibrate = new long[]{10, 200, 100, 200, 100, 500};
	    		notification00.defaults |= Notification.DEFAULT_LIGHTS;
	    		// The fixed id 0 makes each new alert replace the previous one.
	    		notificationManager.notify(0, notification00);
	    		break;
	    	
	    	case 2:
	    		// The line is written as date, a comma, then the message, ended by CRLF, so each
	    		// message is one line in the log file.
	    		writeLog(DateFormat.format("yyyy/MMdd/kk:mm:ss", new Date().getTime()) + "," + message+"\r\n");
	    		Notification.Builder builder2 = new Notification.Builder(Superviser.this)
							.setContentIntent(contentIntent)
	    					.setSmallIcon(R.drawable.reminder_icon)
	    					.setLargeIcon(BitmapFactory.decodeResource(Superviser.this.getResources(), R.drawable.appicon))
	    					.setTicker(DEFihomeService.fieldName+" "+getResources().getString(R.string.CloudMessage))
	    					.setWhen(System.currentTimeMillis())
	    					.setShowWhen(true)
	    					.setAutoCancel(true)
	    					.setContentTitle(DEFihomeService.fieldName+" "+getResources().getString(R.string.CloudMessage))
	    					.setStyle(new Notification.BigTextStyle().bigText(message))
	    					.setContentText(message);
	    		
	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    			builder2.setChannelId("1118");
	    		}
	    		Notification notification2 = builder2.build();
	    		notification2.sound = Uri.parse(prefs.getString("CustomNotificationSound", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
	    		notification2.vibrate = new long[]{10, 200, 100, 200, 100, 500};
	    		notification2.defaults |=Notification.DEFAULT_LIGHTS;
	    		// Only these three texts get fixed ids. Any other text keeps the current
	    		// notificationId, so server messages counted up in the cloud loop land in separate
	    		// slots.
	    		if(message.equals(getResources().getString(R.string.CloudMessageDisconnect)))
	    		{notificationId = 1000;}
	    		if(message.equals(getResources().getString(R.string.PrepareCloudMessage)))
	    		{notificationId = 1001;}
	    		if(message.equals(getResources().getString(R.string.CloudMessageReady)))
	    		{notificationId = 1002;}
	    		notificationManager.notify(notificationId, notification2);
	    		break;
	    	
	    	case 3:
	    		Toast.makeText(Superviser.this, message, Toast.LENGTH_LONG).show();
	    		break;
	    	
	    	case 4:
	    		// Same as case 2, except for the lower-importance status channel and no big-text
	    		// style.
	    		writeLog(DateFormat.format("yyyy/MMdd/kk:mm:ss", new Date().getTime()) + "," + message+"\r\n");
	    		Notification.Builder builder3 = new Notification.Builder(Superviser.this)
								.setContentIntent(contentIntent)
	    						.setSmallIcon(R.drawable.reminder_icon)
	    						.setLargeIcon(BitmapFactory.decodeResource(Superviser.this.getResources(), R.drawable.appicon))
	    						.setTicker(DEFihomeService.fieldName+" "+getResources().getString(R.string.CloudMessage))
	    						.setWhen(System.currentTimeMillis())
	    						.setShowWhen(true)
	    						.setAutoCancel(true)
	    						.setContentTitle(DEFihomeService.fieldName+" "+getResources().getString(R.string.CloudMessage))
	    						.setContentText(message);
	    		
	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    			builder3.setChannelId("0902");
	    		}
	    		Notification notification3 = builder3.build();
	    		notification3.sound = Uri.parse(prefs.getString("CustomNotificationSound", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
	    		notification3.vibrate = new long[]{10, 200, 100, 200, 100, 500};
	    		notification3.defaults |= Notification.DEFAULT_LIGHTS;
	    		if(message.equals(getResources().getString(R.string.CloudMessageDisconnect)))
	    		{notificationId = 1000;}
	    		if(message.equals(getResources().getString(R.string.PrepareCloudMessage)))
	    		{notificationId = 1001;}
	    		if(message.equals(getResources().getString(R.string.CloudMessageReady)))
	    		{notificationId = 1002;}
	    		notificationManager.notify(notificationId, notification3);
	    		break;
	    	}
	    }  
	};
	
	/**
	 * Starts the monitor thread. The order in the loop matters: heartbeat first, then the
	 * companion check, then the restart checks, and last the wake-lock release and sleep.
	 */
	private void monitorServices(){

		new Thread(new Runnable(){
			@SuppressLint("InvalidWakeLockTag")
			@Override
			public void run() {


				try {
					// If this fails, appContext keeps whatever value it held before, and the
					// preference reads below depend on it.
					DEFihomeService.appContext = createPackageContext("com.welmeza.dm.android",Context.CONTEXT_IGNORE_SECURITY);
				}
				catch (Exception e) {
					Log.e("TAG", "find package error!");
					Toast.makeText(Superviser.this, getResources().getString(R.string.ConnectionCheck), Toast.LENGTH_LONG).show();
				}

				DEFihomeService.fieldName = DEFihomeService.appContext.getSharedPreferences("PH0_Config", Context.MODE_PRIVATE).getString("PH0","NoDefaultField");

				SharedPreferences prefsC = DEFihomeService.appContext.getSharedPreferences("PH0_Config", Context.MODE_PRIVATE);
				SharedPreferences prefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, Context.MODE_PRIVATE);

				// The boot launch needs three things: BootStart_PH0 (default true), a boot-time
				// start, and DefaultUserClass equal to 1. The default of 2 means class 1 has to be
				// stored explicitly.
				if (prefsC.getBoolean("BootStart_PH0", true) && bootStarted) {
					if(prefsC.getInt("DefaultUserClass", 2) == 1){
						if(!isServiceRunning(DEFihomeService.class)){

							Intent intentS = new Intent(Superviser.this, DEFihomeService.class);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								// On API 26 and later a service started with
								// startForegroundService must call startForeground soon, or the
								// system stops it.
								startForegroundService(intentS);
							}else{
								startService(intentS);
							}

							Intent intentDM = new Intent(Superviser.this, MainScreen.class);
							intentDM.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intentDM);

						}
					}

				}


				// Counts 5 s passes. 2160 passes × 5 s = 10 800 s, which is the 3-hour forced
				// restart. cycle % 6 == 0 means one check every 30 s.
				int cycle=0;
				while(running && !destroyed){

					// Reference counting is turned off, so a single release frees the lock no
					// matter how often acquire was called.
					wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DEFi:WiFiKeepAwake");
					wakeLock.setReferenceCounted(false);
					wakeLock.acquire();

					Log.d("Superviser", "Start");
					
					lastCheckTime = new Date().getTime();
					
					ensureCompanionServiceRunning();

					// With this preference set, the loop watches DEFihomeService. Without it, the
					// loop arms an alarm and hands off to the offline path after the loop.
					if(prefsC.getBoolean("HaveManualStarted_PH0", false)){

						if(! isServiceRunning(DEFihomeService.class)){

							Intent intentS = new Intent(Superviser.this, DEFihomeService.class);

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								startForegroundService(intentS);
							}else{
								startService(intentS);
							}

						}
						else{
							try{
								Date d = new Date();
								// Example: if lastAliveTime is 50 s old, 50 000 > 45 000, so the
								// service is marked not running and stopped. A later pass that no
								// longer finds it running starts it again.
								if(d.getTime()-DEFihomeService.lastAliveTime>45000){
									DEFihomeService.serviceRunning = false;
									restartRequested = true;
									Intent intentD = new Intent(Superviser.this, DEFihomeService.class);
									stopService(intentD);
								}
							}
							catch(Exception e){}
						}

						// Forced restart every 3 hours: finish MainScreen, arm a RegularCheck in 5
						// s, and stop DEFihomeService. The next pass that finds it stopped starts
						// it again.
						if(cycle>=2160){

							restartRequested = true;
							DEFihomeService.serviceRunning = false;
							try {
								if (!MainScreen.activeScreen.isFinishing()){
									MainScreen.activeScreen.finish();}
							} catch (Exception e) {}


							Intent intent = new Intent(Superviser.this, AlarmManagerReciever.class);
							intent.putExtra("msg", "RegularCheck");
							// Every RegularCheck alarm here uses request code 1 and the same
							// intent, so FLAG_UPDATE_CURRENT and AlarmManager replace any pending
							// one instead of adding another.
							PendingIntent sender = PendingIntent.getBroadcast(Superviser.this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
							Calendar calendar = Calendar.getInstance();
							calendar.setTimeInMillis(System.currentTimeMillis());
							calendar.add(Calendar.SECOND, 5);
							AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
								// From KitKat on, set() may be deferred, so setExact is used to
								// keep the 5 s delay.
								am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
							} else {
								am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
							}
							
							Intent intentS = new Intent(Superviser.this, DEFihomeService.class);
							stopService(intentS);

							cycle = 0;
						}


						// Every 30 s, if ControlByMessageActivated is on and this package is
						// missing from the enabled notification listeners, the user is alerted and
						// the listener settings screen is opened.
						if(cycle % 6 == 0) { 
							if(prefs.getBoolean("ControlByMessageActivated", false)){
								if(!isNotificationListenerEnabled()){

										handler.sendMessage(handler.obtainMessage(1,"EM "+getResources().getString(R.string.NM_been_disable)));

										Intent intentTA = new Intent(
												"android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");

									intentTA.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intentTA);
								}
							}
						}

						cycle++;

						// Released before sleeping, so the device may sleep between passes.
						if (wakeLock != null) { wakeLock.release(); wakeLock = null;}

						try {
							Thread.sleep(5000);
						} catch (Exception e) {}
					
					}

					else{				

						// The alarm is armed before the loop exits, so a check comes back 60 s
						// later even if the service stops.
						Intent intent = new Intent(Superviser.this, AlarmManagerReciever.class);
						intent.putExtra("msg", "RegularCheck");
						PendingIntent sender = PendingIntent.getBroadcast(Superviser.this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(System.currentTimeMillis());
						calendar.add(Calendar.SECOND, 60);

						AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
						} else {
							am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
						}


						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

							try {Thread.sleep(1000);} catch (Exception e) {}

							// On API 26 and later, after a 1 s pause, this removes every
							// notification the app has posted.
							if (notificationManager != null) {

								notificationManager.cancelAll();

							}

						}

						// Leaves the loop with the wake lock still held; the release after the
						// loop covers that path.
						break;
					}

				}

				if (wakeLock != null) { wakeLock.release(); wakeLock = null;}

				// The offline cloud session runs only when the field has OffLineNotification on
				// and the user class is not 1. Otherwise the service stops itself after one more
				// companion check.
				if(prefs.getBoolean("OffLineNotification", false) && prefsC.getInt("DefaultUserClass", 2) != 1){

					Log.d("OffLineNotification", "Start");
					runCloudConnection();
				}
				else{
					Log.d("Stop_Superviser", "Check");
					ensureCompanionServiceRunning();
					stopSelf();
				}

			}

		}).start();
	}


	/**
	 * Appends on its own thread to DM_Log/<fieldName>/Log.txt under external storage. mkdir
	 * creates one level at a time, so the parent folder is made first. Write errors are only
	 * logged.
	 */
	private void writeLog(final String message){

		new Thread(new Runnable(){

			@Override
			public void run() {

				String basePath = Environment.getExternalStorageDirectory().getPath();

				String sufPath = "/DM_Log";
				String fileDirectory = basePath + sufPath;
				File myDataPath = new File(fileDirectory);
				if (!myDataPath.exists()) {	myDataPath.mkdir();}

				sufPath = "/"+DEFihomeService.fieldName;
				fileDirectory = fileDirectory + sufPath;
				myDataPath = new File(fileDirectory);
				if (!myDataPath.exists()) {	myDataPath.mkdir();}

				fileDirectory = fileDirectory+ "/Log.txt";
				try {
					FileWriter fileWritter = new FileWriter(fileDirectory,true);
					BufferedWriter bufferWritter = new BufferedWriter(fileWritter);
					bufferWritter.write(message);
					bufferWritter.close();
				} catch  (Exception e) {
					Log.e("writeData", e.toString());
				}

			}
		}).start();


	}
		/**
		 * Matches by fully qualified class name among the running services that ActivityManager
		 * reports.
		 */
		private boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Re-armed on every pass of the cloud loops. Because it replaces the same pending alarm, the
	 * 30 s deadline keeps moving forward and is reached only if the loop stops passing here.
	 */
	private void scheduleRegularCheck() {
		Intent intent = new Intent(this, AlarmManagerReciever.class);
		intent.putExtra("msg", "RegularCheck");
		PendingIntent sender = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, 30);

		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
		}
	}


	/**
	 * Reports false when PackageManager throws NameNotFoundException.
	 */
	private boolean isPackageInstalled(String packageName) {
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packageInfo != null;
	}


	/**
	 * Offline session. The outer loop reconnects and the inner loop serves one connection. Both
	 * end when HaveManualStarted_PH0 turns true, when running or destroyed stop them, after 3
	 * hours, or after 270 s without a server exchange.
	 */
	private void runCloudConnection(){
		new Thread(new Runnable(){
			@Override
			public void run() {

				try {
					DEFihomeService.appContext = createPackageContext("com.welmeza.dm.android",Context.CONTEXT_IGNORE_SECURITY);
				}
				catch (Exception e) {
					Log.e("TAG", "find package error!");
					Toast.makeText(Superviser.this, getResources().getString(R.string.ConnectionCheck), Toast.LENGTH_LONG).show();
				}

				DEFihomeService.fieldName = DEFihomeService.appContext.getSharedPreferences("PH0_Config", Context.MODE_PRIVATE).getString("PH0","NoDefaultField");

				SharedPreferences prefsC = DEFihomeService.appContext.getSharedPreferences("PH0_Config", Context.MODE_PRIVATE);
				SharedPreferences prefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, Context.MODE_PRIVATE);

				// Shows the prepare status under id 1001; it is cancelled once a connection
				// succeeds.
				handler.sendMessage(handler.obtainMessage(4,getResources().getString(R.string.PrepareCloudMessage)));

				// DisplayCheckTime marks the start of the session for the 3-hour limit.
				// LastSignalTime marks the last good exchange with the server.
				long DisplayCheckTime = new Date().getTime();
				long LastSignalTime = new Date().getTime();

				outerRCM:
				while(!(prefsC.getBoolean("HaveManualStarted_PH0", false)) && running && !destroyed){

					scheduleRegularCheck();

					lastCheckTime = new Date().getTime();

					// A multi-line FieldAuthority is joined with '#'. Example: "a\nb" becomes
					// "a#b#". A single-line value is sent as it stands.
					String listAtt = prefs.getString("FieldAuthority", "000000000000");
					String[] ServerInfo = listAtt.split("\\r?\\n");
					if (ServerInfo.length <= 1) {
						listAtt = prefs.getString("FieldAuthority", "000000000000");

					} else {

						listAtt = "";
						for (int Loop = 0; Loop < ServerInfo.length; Loop++) {
							listAtt += ServerInfo[Loop] + "#";
						}
					}

					String message = listAtt;

					Socket c = null;
					c = new Socket();
					BufferedReader in;
					BufferedWriter out;

					PowerManager.WakeLock wakeLockKCM = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DEFi:WiFiKeepAwake");
					wakeLockKCM.setReferenceCounted(false);
					wakeLockKCM.acquire();


					try {

						// The host is the part of ServerIP before any ':'; the port is always
						// 50400.
						String add = prefs.getString("ServerIP", "000.000.000.000").split(":")[0];
						int port1 = 50400;
						String port3 = prefs.getString("CloudPort", "51100");

						// Connect gives up after 5 s. The 25 s read timeout makes readLine throw
						// when the server is silent, which lands in the catch below.
						c.connect(new InetSocketAddress(add, port1), 5000);
						c.setSoTimeout(25000);
						// A successful connect clears the disconnect and prepare notices.
						notificationManager.cancel(1000);
						notificationManager.cancel(1001);

						notificationId++;

						out = new BufferedWriter(new OutputStreamWriter(
								c.getOutputStream()));
						in = new BufferedReader(new InputStreamReader(
								c.getInputStream()));

						int updateLoop = 0;

						while ( (!(prefsC.getBoolean("HaveManualStarted_PH0", false)) && running && !destroyed) ) {



							scheduleRegularCheck();

							/*****************************
							 * send Field message to
							 * server
							 *****************************/

							lastCheckTime = new Date().getTime();

							Log.d("KeepClientMessage", "going");
							// The server speaks first. "ACK Alive" is answered with the authority
							// string. Other text is split on '#', each part is notified, and the
							// whole is answered with "ACK". Any other reply ends this connection.
							String s = in.readLine();

							if (s != null && s.equals("ACK Alive")) {

								out.write(message + "\n");
								out.flush();
								LastSignalTime = new Date().getTime();

							} else if (s != null && s.split("#").length != 0) {

								Log.d("Message", s);
								int m=0;
								while (m< s.split("#").length) {


									notificationId++;
									Message AirMessage;
									// Parts containing the connection-error text go to the status
									// channel (what 4); the rest are ordinary cloud messages (what
									// 2).
									if (s.split("#")[m].contains(getResources().getString(R.string.TTSforConnectionError))) {
										AirMessage = handler.obtainMessage(4, s.split("#")[m]);

									} else {
										AirMessage = handler.obtainMessage(2, s.split("#")[m]);

									}
									handler.sendMessage(AirMessage);

									// Notifications are spaced 500 ms apart.
									try {Thread.sleep(500);} catch (Exception e) {}

									m++;

								}

								out.write("ACK"+ "\n");
								out.flush();
								LastSignalTime = new Date().getTime();

							} else {
								Log.d("Message", s);
								break;
							}
							ensureCompanionServiceRunning();
							try { Thread.sleep(1000);
							} catch (Exception e) { }

							updateLoop++;
							// After the second exchange the ready status replaces the prepare
							// status; after the third the ready notice is cleared as well.
							if(updateLoop == 2){
								handler.sendMessage(handler.obtainMessage(4,getResources().getString(R.string.CloudMessageReady)));
								notificationManager.cancel(1001);
							}
							if(updateLoop == 3){
								notificationManager.cancel(1002);
								notificationManager.cancel(1001);
							}

							// The connection ends after 3 hours (10 800 000 ms) or after 90 s
							// without an exchange; 270 s without one ends the whole session.
							if ( ( (new Date().getTime()-DisplayCheckTime) > 10800000 ) || ( (new Date().getTime()-LastSignalTime) > 90000 )  ){ break; }

						}

						// Stop for good after 3 hours or after 270 s without a signal from the server
						if( ( (new Date().getTime()-DisplayCheckTime) > 10800000 ) || ( (new Date().getTime()-LastSignalTime) > 270000 )  ){
							c.close();
							if (wakeLockKCM != null) { wakeLockKCM.release(); wakeLockKCM = null;}
							break outerRCM;
						}
						// Shows the disconnect notice only in the last 10 s of each 90 s silence
						// window. Example: 85 s silent gives 85 000 % 90 000 = 85 000 > 80 000, so
						// it shows; 100 s gives 10 000, so it does not.
						if((new Date().getTime()-LastSignalTime)%90000 > 80000){
							notificationId = 1000;
							handler.sendMessage(handler.obtainMessage(4,getResources().getString(R.string.CloudMessageDisconnect)));
							notificationManager.cancel(1002);
							notificationManager.cancel(1001);
						}

						c.close();
						in.close();
						out.flush();
						out.close();

					} catch (Exception e) {


						// SocketTimeoutException's text contains "Timeout", so a timeout
						// reconnects right away, while other errors wait 5 s first.
						if(!e.toString().contains("Timeout")){
							try {
								Thread.sleep(5000);
							} catch (Exception e1) {}

						}

						if( ( (new Date().getTime()-DisplayCheckTime) > 10800000 ) || ( (new Date().getTime()-LastSignalTime) > 270000 )  ){
							try { c.close(); } catch (Exception e1) {}
							if (wakeLockKCM != null) { wakeLockKCM.release(); wakeLockKCM = null;}
							break;
						}
						if((new Date().getTime()-LastSignalTime)%90000 > 80000){
							notificationId = 1000;
							handler.sendMessage(handler.obtainMessage(4,getResources().getString(R.string.CloudMessageDisconnect)));
							notificationManager.cancel(1002);
							notificationManager.cancel(1001);
						}

					}

					// Pause before the next connection attempt; closing an already closed socket
					// has no effect.
					try {
						Thread.sleep(5000);
						c.close();
					} catch (Exception e) {}

					if (wakeLockKCM != null) { wakeLockKCM.release(); wakeLockKCM = null;}

					if( ( (new Date().getTime()-DisplayCheckTime) > 10800000 ) || ( (new Date().getTime()-LastSignalTime) > 270000 )  ) break;
				}

				Log.d("KeepClientMessage", "Stop");

				// After the session, a RegularCheck is armed for 5 s ahead before the service
				// stops itself.
				Intent intent = new Intent(Superviser.this, AlarmManagerReciever.class);
				intent.putExtra("msg", "RegularCheck");
				PendingIntent sender = PendingIntent.getBroadcast(Superviser.this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				calendar.add(Calendar.SECOND, 5);
				AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
				} else {
					am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
				}

				Superviser.this.stopSelf();
			}

		}).start();

	}

	/**
	 * Compares full class names, so it can find services of other packages by name.
	 */
	private boolean isServiceRunningByName(String serviceName) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);;
		String runningService = "";

		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			runningService = service.service.getClassName().toString();
			if (serviceName.equals(runningService)){
				return true;
			}
		}
		return false;
	}

	/**
	 * If the companion package is installed and its service is not listed as running, starts it
	 * through an explicit ComponentName.
	 */
	private void ensureCompanionServiceRunning() {
		if (isPackageInstalled("com.welmeza.DEFi_Super.android")) {
			if (!isServiceRunningByName("com.welmeza.DEFi_Super.android.DEFihomeService")) {
				Intent intentS = new Intent();
				intentS.setComponent(new ComponentName("com.welmeza.DEFi_Super.android",
						"com.welmeza.DEFi_Super.android.DEFihomeService"));
				startService(intentS);
			}
		}
	}

	/**
	 * Reads the secure setting that lists enabled notification listeners as flattened component
	 * names separated by ':'. It returns true if any entry belongs to this package; an empty or
	 * null setting gives false.
	 */
	private boolean isNotificationListenerEnabled() {
		String pkgName = getPackageName();
		final String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
		if (!TextUtils.isEmpty(flat)) {
			final String[] names = flat.split(":");
			for (int i = 0; i < names.length; i++) {
				final ComponentName cn = ComponentName.unflattenFromString(names[i]);
				if (cn != null) {
					if (TextUtils.equals(pkgName, cn.getPackageName())) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
