/*
 * Edits the per-field operation settings kept in the SharedPreferences file named by
 * DEFihomeService.fieldName, and starts or stops DEFihomeService to match the rolling-show and
 * custom-main-screen choices. It shares static state with DEFihomeService: the manual-start,
 * keep-running, custom-screen and keep-on-top flags are written here, and the service's read/write
 * busy flags are polled before any stop. Background threads never touch views directly; they post
 * to messageHandler, which shows toasts or reveals the LINE notify settings. The LINE notify
 * section stays hidden until a stored auth id matches buildDeviceCode(), which requestLineAuthId()
 * obtains through a socket handshake. testLineAccounts() then sends one Volley POST per account
 * and polls lastLineResponse for each reply.
 */
package com.welmeza.dm.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Serves as its own listener for three roles: checkbox changes persist settings, clicks open
 * dialogs, screens or network work, and a long press on the rolling-show box reveals the custom
 * main screen row.
 */
public class OperationSetting extends Activity
	implements CompoundButton.OnCheckedChangeListener,View.OnClickListener,View.OnLongClickListener{
	/**
	 * Acquired in onCreate with no timeout and released in onDestroy, so it is held exactly while
	 * this screen exists.
	 */
	PowerManager.WakeLock wakeLock=null;
	TextView nameText=null;
	CheckBox offLineNotificationBox=null;
	CheckBox longRunReminderBox=null;
	CheckBox rollingShowBox=null;
	EditText displayTimeInput=null;
	TextView secondsText=null;
	Button displayItemButton=null;	
	/**
	 * Comma-terminated list of device indexes to show, e.g. "0,1,2," for three motors; when empty
	 * it is filled with every index below NumberOfMotors.
	 */
	String displayItemSetting="";	
	Button areaListButton=null;

    private RelativeLayout lineNotifySettingLayout=null;
	private EditText lineRecieverInput=null;
	private Button lineRecieverSaveButton=null;
    private Button lineTestButton=null;
    RequestQueue requestQueue;
    /**
     * Written by the Volley listeners and the send thread, read by the polling thread in
     * testLineAccounts; volatile so the poll sees each write. An empty string means no reply has
     * arrived yet.
     */
    volatile String lastLineResponse="";
    private Button lineNotifyAuthButton=null;
	private RelativeLayout lineNotifyAuthLayout=null;
	CheckBox messageControlBox=null;
	RelativeLayout customMainScreenLayout=null;
	CheckBox customMainScreenBox=null;
	CheckBox customKeepOnTopBox=null;
    // what 0: show obj as toast, what 1: authorization granted
    Handler messageHandler= new Handler(){
        @Override
        public void handleMessage(Message message){
            super.handleMessage(message);
            // For what 1 no obj is attached, so messageText is null there but never used.
            String messageText=(String)message.obj;
            switch(message.what){
                case 0:
                    Toast.makeText(OperationSetting.this, messageText, Toast.LENGTH_LONG).show();
                    break;
				case 1:
					// After a successful authorization the settings panel replaces the request
					// panel without reopening the screen.
					lineNotifySettingLayout.setVisibility(View.VISIBLE);
					lineNotifyAuthLayout.setVisibility(View.GONE);
					break;
            }
        }
    };
	@Override
	public boolean onLongClick(View viewIn){
		// The long press is consumed by returning true, so no click or toggle follows it.
		switch(viewIn.getId()){
			case R.id.RollingShow:
				// The row is revealed only while rolling show is off, because turning rolling show
				// on hides it and clears the custom screen flag.
				if (rollingShowBox.isChecked()==false)
					customMainScreenLayout.setVisibility(View.VISIBLE);
                break;
			default:
				break;
		}
		return true;
	}
	@Override
	public void onBackPressed(){
		// Both the in-memory flags and the persisted HaveManualStarted_PH0 flag are cleared before
		// the service is stopped, so the stopped service is not marked as manually started.
		DEFihomeService.manualStarted = false;
		DEFihomeService.keepRunning = false;

		SharedPreferences pref0 = DEFihomeService.appContext.getSharedPreferences("PH0_Config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor0 = pref0.edit();
		editor0.putBoolean("HaveManualStarted_PH0", false);
		editor0.apply();

		SharedPreferences pref = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// an empty or unreadable display time keeps the saved one
		try {
			// Negative and zero values parse and are stored as typed; only text that is not an
			// integer is dropped.
			editor.putInt("DisplayTime",Integer.parseInt(displayTimeInput.getText().toString()));
		} catch (NumberFormatException eIn) {
		}
		// Saved before the service stops and before this screen finishes, so the value is on disk
		// when the next screen reads it.
		editor.apply();
		
        // Stopping, navigating and finishing are deferred until the service reports idle; finish()
        // removes this screen from the back stack.
        whenServiceIdle(new Runnable() {
            public void run() {
                Intent intent=new Intent(OperationSetting.this, DEFihomeService.class);
                stopService(intent);
                Intent intentSetting=new Intent(OperationSetting.this,FieldSelectScreen.class);
                startActivity(intentSetting);
                finish();
            }
        });
	}
	/** Waits, off the UI thread, until the service has finished its current work, then runs then on the UI thread. */
	private void whenServiceIdle(final Runnable then) {
        // A plain thread keeps the UI responsive while the poll sleeps.
        new Thread(new Runnable() {
            public void run() {
                // Checks once a second with no upper limit, so the wait lasts as long as either
                // flag stays set.
                while (DEFihomeService.readBusy || DEFihomeService.writeBusy) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception eIn) {
                    }
                }
                // then starts services and activities, which must run on the UI thread.
                runOnUiThread(then);
            }
        }).start();
	}
	@Override
	public void onCheckedChanged(CompoundButton compoundButtonIn,boolean baIn){
		SharedPreferences pref0;
		SharedPreferences.Editor editor0;

		switch(compoundButtonIn.getId()){
			case R.id.OffLineNotification:
				pref0 = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, Context.MODE_PRIVATE);
				editor0 = pref0.edit();
				if (baIn==true)
					editor0.putBoolean("OffLineNotification",true);
				else
					editor0.putBoolean("OffLineNotification",false);
				editor0.apply();
				break;
            case R.id.LongRunReminder:
                pref0 = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, Context.MODE_PRIVATE);
                editor0 = pref0.edit();
                if (baIn==true)
                    editor0.putBoolean("LongRunReminder",true);
                else
                    editor0.putBoolean("LongRunReminder",false);
                editor0.apply();
                break;
			case R.id.RollingShow:
				pref0 = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, Context.MODE_PRIVATE);
				editor0 = pref0.edit();
				if (baIn==true){
					displayTimeInput.setVisibility(View.VISIBLE);
					secondsText.setVisibility(View.VISIBLE);
					displayItemButton.setVisibility(View.VISIBLE);
					// With no saved selection every motor is shown, e.g. NumberOfMotors 8 (the
					// default) gives "0,1,2,3,4,5,6,7,".
					if (displayItemSetting.equals("")==true){
						int iNumberOfMotors=pref0.getInt("NumberOfMotors", 8);
						for(int icI=0;icI<iNumberOfMotors;icI++){
							displayItemSetting=displayItemSetting+Integer.toString(icI)+",";
						}
					}
					editor0.putString("DisplayItemSetting",displayItemSetting);
					editor0.putBoolean("RollingShow",true);

                    // From Android O on, startForegroundService is required for a service started
                    // this way.
                    Intent intent=new Intent(this, DEFihomeService.class);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
					    startForegroundService(intent);
                    else
                        startService(intent);
					// Rolling show and the custom main screen exclude each other: enabling rolling
					// show hides the custom row and clears its flag both in memory and on disk.
					customMainScreenLayout.setVisibility(View.GONE);
					DEFihomeService.customMainScreen=false;
					editor0.putBoolean("CustomMainScreen",false);
					editor0.apply();
				}
				else{
					// The time, label and item button belong to rolling show and are hidden while
					// it is off.
					displayTimeInput.setVisibility(View.INVISIBLE);
					secondsText.setVisibility(View.INVISIBLE);
					displayItemButton.setVisibility(View.INVISIBLE);

					editor0.putBoolean("RollingShow",false);
					editor0.apply();
					// Turning rolling show off also clears the manual-start flags, in memory and
					// in PH0_Config, before the deferred stop.
					DEFihomeService.manualStarted = false;

					SharedPreferences pref00 = DEFihomeService.appContext.getSharedPreferences("PH0_Config", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor00 = pref00.edit();
					editor00.putBoolean("HaveManualStarted_PH0", false);
					editor00.apply();

                    whenServiceIdle(new Runnable() {
                        public void run() {
                            Intent intent=new Intent(OperationSetting.this, DEFihomeService.class);
                            stopService(intent);
                        }
                    });
				}

				break;
			case R.id.MessageControl:
				pref0 = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, Context.MODE_PRIVATE);
				editor0 = pref0.edit();
				// The enabled state is saved first; only then, if this package is not among the
				// enabled notification listeners, the system settings page opens so the user can
				// grant access.
				if (baIn==true){
					editor0.putBoolean("ControlByMessageActivated",true);
                    editor0.apply();
					if (isNotificationListenerEnabled() == false)
						startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
					// This break leaves the case early, so the apply after the else branch runs
					// only for the off state.
					break;
				}
				else
					editor0.putBoolean("ControlByMessageActivated",false);
                editor0.apply();
				break;
            case R.id.CustomMainScreenActive:
                pref0 = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, Context.MODE_PRIVATE);
                editor0 = pref0.edit();
                // Turning the custom screen on follows the same path as turning rolling show off:
                // rolling show is saved as off, its inputs are hidden, the manual-start flags are
                // cleared and the service stops once idle.
                if (baIn==true) {
                    DEFihomeService.customMainScreen=true;
					editor0.putBoolean("CustomMainScreen",true);
					displayTimeInput.setVisibility(View.INVISIBLE);
					secondsText.setVisibility(View.INVISIBLE);
					displayItemButton.setVisibility(View.INVISIBLE);
					editor0.putBoolean("RollingShow",false);
					editor0.apply();
					DEFihomeService.manualStarted=false;
					SharedPreferences pref000 = DEFihomeService.appContext.getSharedPreferences("PH0_Config", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor000 = pref000.edit();
					editor000.putBoolean("HaveManualStarted_PH0", false);
					editor000.apply();
                    whenServiceIdle(new Runnable() {
                        public void run() {
                            Intent intent=new Intent(OperationSetting.this, DEFihomeService.class);
                            stopService(intent);
                        }
                    });
				}
                else {
                    DEFihomeService.customMainScreen=false;
                    editor0.putBoolean("CustomMainScreen",false);
                }
                editor0.apply();
                break;
			case R.id.CustomKeepOnTop:
				pref0 = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, Context.MODE_PRIVATE);
				editor0 = pref0.edit();
				if (baIn==true) {
					// The static flag mirrors the saved value so the running service sees the
					// change without reloading preferences.
					DEFihomeService.customKeepOnTop=true;
					editor0.putBoolean("CustomKeepOnTop",true);
				}
				else {
					DEFihomeService.customKeepOnTop=false;
					editor0.putBoolean("CustomKeepOnTop",false);
				}
				editor0.apply();
				break;
		}
	}
	@Override
	public void onClick(View viewIn){
		switch(viewIn.getId()){
			case R.id.DisplayItem:
                // Series 1 needs only device items; any other series also needs a non-empty group
                // list. If the needed lists are empty the click does nothing.
                if (DEFihomeService.deviceSeries != 1) {
                    if (DEFihomeService.groupList.size() == 0 || DEFihomeService.deviceItems.size() == 0)
                        break;
                } else {
                    if (DEFihomeService.deviceItems.size() == 0)
                        break;
                }
				String[] deviceNames=new String[DEFihomeService.deviceItems.size()];
				// One flag per device item, at the same index as in deviceItems; it is a field so
				// the dialog listeners below can update it.
				checkedItems=new boolean[DEFihomeService.deviceItems.size()];
				for(int icI=0;icI<DEFihomeService.deviceItems.size();icI++)
					checkedItems[icI]=false;
				// Entries of the saved list are marked; split drops the trailing empty element, an
				// index at or above the device count is skipped and non-numeric text is swallowed
				// by the catch. Example: "0,2,9," with four devices checks 0 and 2.
				for(int icI=0;icI<displayItemSetting.split(",").length;icI++){
					try{
	    				if (Integer.parseInt(displayItemSetting.split(",")[icI])<DEFihomeService.deviceItems.size())
	    					checkedItems[Integer.parseInt(displayItemSetting.split(",")[icI])]=true;
					} catch (Exception e) {
					}
				}
				for(int icI=0;icI<DEFihomeService.deviceItems.size();icI++)
					deviceNames[icI]=DEFihomeService.deviceItems.get(icI).get("DeviceName").toString();
 		        // Not cancelable, so the dialog closes only through the confirm or cancel button.
 		        AlertDialog dlg=new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
		                .setCancelable(false).setTitle(R.string.ChoosePermissionDevice)
		                .setMultiChoiceItems(deviceNames, checkedItems,
		                        new DialogInterface.OnMultiChoiceClickListener() {
		                            @Override
		                            public void onClick(DialogInterface dialog,int which,boolean isChecked) {
		                        		if (isChecked)
		                        			checkedItems[which] = true;
		                        		else
		                        			checkedItems[which] = false;
		                            }
		                        }		                                               
		                ).setPositiveButton(R.string.check,
		                        		new DialogInterface.OnClickListener(){
		 		                           @Override
		 		                           public void onClick(DialogInterface dialog,int which){
							    				// The list is rebuilt from the checked flags, e.g.
							    				// rows 1 and 3 checked give "1,3,".
							    				StringBuffer sb=new StringBuffer();
							    				SharedPreferences pref0 = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, Context.MODE_PRIVATE);
		                        			    for(int icL=0;icL<checkedItems.length;icL++) {
							    					if (checkedItems[icL])
							                            sb.append(Integer.toString(icL)+",");
							                    }
		                        			    if (sb.length()>0){
							        		    	displayItemSetting=sb.toString();
		                        			    }
		                        			    else {
		                        			    	// nothing selected: show all motors
		                        			    	int iNumberOfMotors=pref0.getInt("NumberOfMotors", 8);
		                        			    	displayItemSetting="";
							        		    	for(int icI=0;icI<iNumberOfMotors;icI++){
							        		    		displayItemSetting=displayItemSetting+Integer.toString(icI)+",";
							        		    	}		                        			    	
		                        			    }
			 	    				            SharedPreferences.Editor editor0 = pref0.edit();
			 	    	                    	editor0.putString("DisplayItemSetting",displayItemSetting);
			 	    	                    	editor0.apply();
		                           }
		                       }
		                ).setNegativeButton(R.string.Cancel, 
		                		new DialogInterface.OnClickListener(){		                		
		 		                   @Override
		 		                   public void onClick(DialogInterface dialog,int which){   				    
		                           }
		                       }
		                ).create();
		        dlg.show();
	        break;
        case R.id.AreaListSetting:
            Intent intent=new Intent(this,AreaList.class);
            startActivity(intent);
            break;
        case R.id.LineRecieverSave:
            SharedPreferences pref2 = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor2 = pref2.edit();
            // The raw text is stored unparsed; testLineAccounts shows the line format it expects.
            editor2.putString("LineRecieverList", lineRecieverInput.getText().toString());
            editor2.apply();
            Toast.makeText(this, getResources().getString(R.string.HaveSaved), Toast.LENGTH_SHORT).show();
            break;
        case R.id.LineTestButton:
            // A new queue is created on every test press and must exist before testLineAccounts
            // runs, since both it and sendLineTestMessage use this field.
            requestQueue = Volley.newRequestQueue(this);
            testLineAccounts(lineRecieverInput.getText().toString());
            break;
        case R.id.LineNotifyAuthLayout:
        // Tapping either the request panel or its button starts the same authorization request.
        case R.id.LineNotifyAuth:
			requestLineAuthId();
			break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.operation_setting);
		// Keeps the screen on only while this window is showing, independent of the wake lock
		// below.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		SharedPreferences pref1;
		SharedPreferences.Editor editor1;

		PowerManager powerManager=(PowerManager)getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired.
		wakeLock=powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK	|
				PowerManager.ACQUIRE_CAUSES_WAKEUP,"DEFi:TAG");
		wakeLock.acquire();		
		
		
		pref1=DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, Context.MODE_PRIVATE);
		nameText=(TextView)findViewById(R.id.Name);
		nameText.setText(DEFihomeService.fieldName+" "+getResources().getString(R.string.OperationSetting));		
		offLineNotificationBox=(CheckBox)findViewById(R.id.OffLineNotification);
		
		// Saved states are applied before each listener is attached, so restoring them writes
		// nothing and starts nothing.
		offLineNotificationBox.setChecked(pref1.getBoolean("OffLineNotification",false));
		offLineNotificationBox.setOnCheckedChangeListener(this);
		longRunReminderBox=(CheckBox)findViewById(R.id.LongRunReminder);
		// Long-run reminders default to on; the other boxes default to off.
		longRunReminderBox.setChecked(pref1.getBoolean("LongRunReminder",true));
		longRunReminderBox.setOnCheckedChangeListener(this);		
		TextView rollingShowText=(TextView)findViewById(R.id.RollingShow_Text);
		rollingShowBox=(CheckBox)findViewById(R.id.RollingShow);
		rollingShowBox.setChecked(pref1.getBoolean("RollingShow",false));
		rollingShowBox.setOnCheckedChangeListener(this);		
		displayTimeInput=(EditText)findViewById(R.id.DisplayTime);
		displayTimeInput.setText(Integer.toString(pref1.getInt("DisplayTime",5)));
		secondsText=(TextView)findViewById(R.id.Sec_Text);
		displayItemButton=(Button)findViewById(R.id.DisplayItem);
		displayItemButton.setOnClickListener(this);
		areaListButton=(Button)findViewById(R.id.AreaListSetting);
		areaListButton.setOnClickListener(this);
        lineNotifySettingLayout=(RelativeLayout)findViewById(R.id.LineNotifySettingLayout);
        lineRecieverInput=(EditText)findViewById(R.id.LineRecieverList);
        lineRecieverSaveButton=(Button)findViewById(R.id.LineRecieverSave);
        lineRecieverSaveButton.setOnClickListener(this);
        lineTestButton=(Button)findViewById(R.id.LineTestButton);
        lineTestButton.setOnClickListener(this);
		lineNotifyAuthLayout=(RelativeLayout)findViewById(R.id.LineNotifyAuthLayout);
		lineNotifyAuthLayout.setOnClickListener(this);
		lineNotifyAuthButton=(Button)findViewById(R.id.LineNotifyAuth);
		lineNotifyAuthButton.setOnClickListener(this);
		messageControlBox=(CheckBox)findViewById(R.id.MessageControl);
		messageControlBox.setChecked(pref1.getBoolean("ControlByMessageActivated",false));
		messageControlBox.setOnCheckedChangeListener(this);
		// The long-click path is how the custom main screen row is revealed while rolling show is
		// off.
		rollingShowBox.setOnLongClickListener(this);
		customMainScreenLayout=(RelativeLayout)findViewById(R.id.CustomMainScreenActiveLayout);
		customMainScreenBox=(CheckBox)findViewById(R.id.CustomMainScreenActive);
		customKeepOnTopBox=(CheckBox)findViewById(R.id.CustomKeepOnTop);
		// The area list button is shown only for device series 1.
		if (DEFihomeService.deviceSeries != 1)
			areaListButton.setVisibility(View.GONE);


		displayItemSetting=pref1.getString("DisplayItemSetting","");

		
		// The saved rolling-show flag decides the initial screen: off hides the rolling-show
		// inputs; on shows them, fills a default item list if needed, saves it and starts the
		// service right away.
		if (pref1.getBoolean("RollingShow",false)==false){
			displayTimeInput.setVisibility(View.INVISIBLE);
			secondsText.setVisibility(View.INVISIBLE);
			displayItemButton.setVisibility(View.INVISIBLE);
		}
		else{
			displayTimeInput.setVisibility(View.VISIBLE);
			secondsText.setVisibility(View.VISIBLE);
			displayItemButton.setVisibility(View.VISIBLE);
			if (displayItemSetting.equals("")==true){
				int iNumberOfMotors;
                iNumberOfMotors=pref1.getInt("NumberOfMotors", 8);
				for(int icI=0;icI<iNumberOfMotors;icI++){
					displayItemSetting=displayItemSetting+Integer.toString(icI)+",";
				}
			}
			editor1=pref1.edit();
        	editor1.putString("DisplayItemSetting",displayItemSetting);
        	editor1.apply();
            Intent intent=new Intent(this, DEFihomeService.class);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                startForegroundService(intent);
            else
                startService(intent);
			// The custom-screen check further down runs after this one and sets the row's
			// visibility again from its own saved flag.
			customMainScreenLayout.setVisibility(View.GONE);
		}
        lineRecieverInput.setText(pref1.getString("LineRecieverList",""));
		// PH0_Auth is a separate file, not keyed by field name, so one authorization covers all
		// fields.
		SharedPreferences pref2=DEFihomeService.appContext.getSharedPreferences("PH0_Auth", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = pref2.edit();
        byte [] btA=buildDeviceCode();
        // The stored id is six colon-separated signed bytes; only one whose fields all equal the
        // current device code hides the request panel, anything else hides the settings panel.
        String strLineNotifyAuthID=pref2.getString("LineNotifyAuthID","");

        // a stored auth id matching this device unlocks the LINE notify settings
        if (strLineNotifyAuthID.equals("")==false
			&&strLineNotifyAuthID.split(":")[0].equals(Byte.toString(btA[0]))
			&&strLineNotifyAuthID.split(":")[1].equals(Byte.toString(btA[1]))
			&&strLineNotifyAuthID.split(":")[2].equals(Byte.toString(btA[2]))
			&&strLineNotifyAuthID.split(":")[3].equals(Byte.toString(btA[3]))
			&&strLineNotifyAuthID.split(":")[4].equals(Byte.toString(btA[4]))
			&&strLineNotifyAuthID.split(":")[5].equals(Byte.toString(btA[5])))
			lineNotifyAuthLayout.setVisibility(View.GONE);
        else
			lineNotifySettingLayout.setVisibility(View.GONE);

		// Restores the custom screen row and box together; the listener is attached only
		// afterwards.
		if (pref1.getBoolean("CustomMainScreen",false)==true) {
			customMainScreenLayout.setVisibility(View.VISIBLE);
			customMainScreenBox.setChecked(true);
		}
		else {
			customMainScreenLayout.setVisibility(View.GONE);
			customMainScreenBox.setChecked(false);
		}
		customMainScreenBox.setOnCheckedChangeListener(this);
		if (pref1.getBoolean("CustomKeepOnTop",false)==true)
			customKeepOnTopBox.setChecked(true);
		else
			customKeepOnTopBox.setChecked(false);
		customKeepOnTopBox.setOnCheckedChangeListener(this);
	}
	@Override
	protected void onDestroy(){
		// the wake lock taken in onCreate is held for as long as the screen lives
		if (wakeLock.isHeld())
			wakeLock.release();
		// The wake lock is released before the superclass teardown.
		super.onDestroy();
	}
	boolean[] checkedItems;
    /**
     * Also used as the request tag, which is how pending test requests are cancelled.
     */
    private final Response.Listener<String> lineResponseListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String responseIn) {
            Log.i("PostActivity", responseIn);
			lastLineResponse=responseIn;
        }
    };
    /**
     * Storing the error text ends the polling wait and carries the error into the failure toast.
     */
    private final Response.ErrorListener lineErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError errorIn) {
            Log.e("PostActivity", errorIn.toString());
			lastLineResponse=errorIn.toString();
        }
    };
    // each line is "name:token" or "adm:name:token"
    private void testLineAccounts(String stIn){        
    	final String accounts=stIn;
        new Thread(new Runnable() {
            public void run() {
                try{
                	// Text without any colon sends nothing and shows no message.
                	if (accounts.length()>0&&accounts.contains(":")){
                		// Lines are split on LF or CRLF.
                		String accountArray[]=accounts.split("\\r?\\n");
                		for(int iP=0;iP<accountArray.length;iP++){
                    	    // For an adm line the token is the third field and the name the
                    	    // second, e.g. "adm:shop:abc" sends to token "abc" with the message
                    	    // "shop " plus the test text.
                    	    if (accountArray[iP].split(":")[0].equals("adm")&&accountArray[iP].split(":").length==3){
                                // Cleared before sending so the loop below waits for this
                                // account's reply only.
                                lastLineResponse="";
                                sendLineTestMessage(accountArray[iP].split(":")[2],accountArray[iP].split(":")[1]+" "+getResources().getString(R.string.LineTestMessage));
                                // Polls every 300 ms and gives up after 21 polls, about 6.3
                                // seconds.
                                int i=0;
                                while(lastLineResponse.equals("")){
                                	try{
                                		Thread.sleep(300);
                                	} catch (Exception e) {
									}
                                	i++;
                                	if (i>20)
                                		break;
                                }                    	        
                                // A reply that comes after the wait would be read as the next account's.
                                requestQueue.cancelAll(lineResponseListener);
                    	        // Success is judged only by the reply text containing "200";
                    	        // anything else, including an error text or an empty reply, is
                    	        // reported with that text.
                    	        if (lastLineResponse.contains("200"))
                    	            messageHandler.sendMessage(messageHandler.obtainMessage(0, getResources().getString(R.string.LineMessageSent)+":"+accountArray[iP].split(":")[1])); 
                    	        else
                    	            messageHandler.sendMessage(messageHandler.obtainMessage(0, getResources().getString(R.string.LineServerResponseError)+":"+accountArray[iP].split(":")[1]+"\n"+lastLineResponse));                    	    	
                    	    }
                    	    else if (accountArray[iP].split(":").length==2){
                                lastLineResponse="";
                                sendLineTestMessage(accountArray[iP].split(":")[1],accountArray[iP].split(":")[0]+" "+getResources().getString(R.string.LineTestMessage));
                                int i=0;
                                while(lastLineResponse.equals("")){
                                	try{
                                		Thread.sleep(300);
                                	} catch (Exception e) {
									}
                                	i++;
                                	if (i>20)
                                		break;
                                }                    	        
                                // A reply that comes after the wait would be read as the next account's.
                                requestQueue.cancelAll(lineResponseListener);
                    	        if (lastLineResponse.contains("200"))
                    	            messageHandler.sendMessage(messageHandler.obtainMessage(0, getResources().getString(R.string.LineMessageSent)+":"+accountArray[iP].split(":")[0])); 
                    	        else
                    	            messageHandler.sendMessage(messageHandler.obtainMessage(0, getResources().getString(R.string.LineServerResponseError)+":"+accountArray[iP].split(":")[0]+"\n"+lastLineResponse));                    	    	
                    	    }
                    	    else {
                	            // Lines with any other field count, including blank lines, show an
                	            // error and skip the pause.
                	            messageHandler.sendMessage(messageHandler.obtainMessage(0, (getResources().getString(R.string.LineAccountSettingError))));
                	            continue;
                    	    }
                    	    try{
                            	// One second between accounts before the next send.
                            	Thread.sleep(1000);
                            } catch (Exception e) {
							}
                		}
                	}
                }
                catch(Exception e){
                    // Any exception ends the loop, so the remaining accounts are not tried.
                    messageHandler.sendMessage(messageHandler.obtainMessage(0, (getResources().getString(R.string.LineAccountSettingError))));
                }
            }
        }
        ).start();
    }
    private void sendLineTestMessage(String stIn0,String stIn1){
    	final String token=stIn0;
    	final String message=stIn1;
        // The request is only queued here; Volley performs the network call and calls the
        // listeners on the main thread.
        new Thread(new Runnable() {
            public void run() {
                try{
                    // POSTs to the LINE Notify endpoint with a Bearer token header and the text as
                    // the form field "message".
                    StringRequest stringRequest=new StringRequest(com.android.volley.Request.Method.POST, "https://notify-api.line.me/api/notify", lineResponseListener, 
                		lineErrorListener){
	            		@Override
	            		public Map<String, String> getHeaders(){
	                        Map<String, String> params = new HashMap();
	                        params.put("Authorization", "Bearer "+token);
	                        return params;		            			
	              		}
	            		@Override
	            	    protected Map<String, String> getParams(){
	                        Map<String, String> params = new HashMap();
	                        params.put("message", message);

	                        return params;		            			
	              		}
                    };
                    // Tagged, so that a reply still pending after the wait can be cancelled.
                    stringRequest.setTag(lineResponseListener);
                    requestQueue.add(stringRequest);
                } catch(Exception e){
                    Log.e("Volley Error",e.toString());
                    // A failure to queue still fills lastLineResponse, so the polling loop ends at
                    // once instead of waiting out its timeout.
                    lastLineResponse="Error:"+e.toString();
                }
            }
        }).start();    	
    }	
    // six bytes derived from build properties and serial; the first byte is always 0xCC
    static byte[] buildDeviceCode(){
    	byte[] byteBuffer=new byte[6];
    	// The id is a fixed digit prefix followed by the last digit of the length of each build
    	// string, e.g. a MODEL of twelve characters adds "2".
    	String m_szLongID="19730403"+Build.CPU_ABI.length()%10+Build.BRAND.length()%10+Build.BOARD.length()%10
        +Build.DEVICE.length()%10+Build.DISPLAY.length()%10+Build.ID.length()%10
        +Build.HOST.length()%10+Build.MANUFACTURER.length()%10+Build.MODEL.length()%10
        +Build.PRODUCT.length()%10+Build.USER.length()%10+Build.TYPE.length()%10+Build.TAGS.length()%10;
    	try{
    		// Build.SERIAL is read by reflection; if reading it throws, the catch branch builds
    		// the code from the literal text "serial" instead.
    		String serial=Build.class.getField("SERIAL").get(null).toString();
    		// Both hash codes are widened to long, and UUID.toString renders them as lowercase hex
    		// groups 8-4-4-4-12, so each picked byte is the character code of one hex digit: bytes
    		// 1 to 3 come from the build-string hash, bytes 4 and 5 from the serial hash.
    		String m_szUniqueID = new UUID(m_szLongID.hashCode(), serial.hashCode()).toString();
    	    byteBuffer[0]=m_szUniqueID.split("-")[1].getBytes()[0];    	    
    	    byteBuffer[1]=m_szUniqueID.split("-")[1].getBytes()[1];    	    
    	    byteBuffer[2]=m_szUniqueID.split("-")[2].getBytes()[2];    	    
    	    byteBuffer[3]=m_szUniqueID.split("-")[2].getBytes()[3];    	    
    	    byteBuffer[4]=m_szUniqueID.split("-")[4].getBytes()[5];    	    
    	    byteBuffer[5]=m_szUniqueID.split("-")[4].getBytes()[6];    	    
    	    byteBuffer[0]=(byte) 0xCC;
    	    return byteBuffer;    		    
        } catch (Exception eIn){
        	// Same byte selection as above, so a device whose serial cannot be read still gets a
        	// stable code.
        	String m_szUniqueID = new UUID(m_szLongID.hashCode(), ("serial").hashCode()).toString();

            byteBuffer[0]=m_szUniqueID.split("-")[1].getBytes()[0];    	    
    	    byteBuffer[1]=m_szUniqueID.split("-")[1].getBytes()[1];    	    
    	    byteBuffer[2]=m_szUniqueID.split("-")[2].getBytes()[2];    	    
    	    byteBuffer[3]=m_szUniqueID.split("-")[2].getBytes()[3];    	    
    	    byteBuffer[4]=m_szUniqueID.split("-")[4].getBytes()[5];    	    
    	    byteBuffer[5]=m_szUniqueID.split("-")[4].getBytes()[6];    	    
    	    byteBuffer[0]=(byte) 0xCC;
    	    return byteBuffer;    		    
        }
    }
	// sends "CX"+device code to the auth server, which confirms with "RX"+device code
	private void requestLineAuthId(){
        new Thread(new Runnable(){
            @Override
            public void run() {
				// The device code is computed once and reused in every frame sent and in the
				// stored id.
				byte[] btA=buildDeviceCode();
				// iS counts empty replies, iSub1 counts failed attempts
                int iS=0;
				int iSub1=0;
				Socket socket=null;
				InputStream inputStream=null;
				OutputStream outputStream=null;

		        messageHandler.sendMessage(messageHandler.obtainMessage(0, (getResources().getString(R.string.RequestingAuth))));

				while(iS<=5){
					try{
						// A new socket is created on every outer attempt.
						socket=new Socket();
					} catch (Exception eIn){
				        messageHandler.sendMessage(messageHandler.obtainMessage(0, (getResources().getString(R.string.RequestingAuth))));
						iSub1++;
						// Up to five failures are retried after a best-effort close whose
						// exceptions are ignored; the sixth shows the failure toast and ends the
						// thread.
						if (iSub1<=5)
		                    try{
		                		socket.close();
		                		inputStream.close();
		                        outputStream.flush();
		                        outputStream.close();
		                    } catch (Exception exIn){
		                    }
						else {
					        messageHandler.sendMessage(messageHandler.obtainMessage(0, (getResources().getString(R.string.FailRequestingAuth))));
					        break;
						}
						continue;
					}
					try{
						// Connecting waits up to five seconds, and each later read waits up to
						// five seconds before throwing.
						socket.connect(new InetSocketAddress("auth.vendor.example", 50000),5000);
						socket.setSoTimeout(5000);
						outputStream=socket.getOutputStream();
					} catch (Exception eIn){
				        messageHandler.sendMessage(messageHandler.obtainMessage(0, (getResources().getString(R.string.RequestingAuth))));
						iSub1++;
						if (iSub1<=5)
		                    try{
		                		socket.close();
		                		inputStream.close();
		                        outputStream.flush();
		                        outputStream.close();
		                    } catch (Exception exIn){
		                    }
						else {
					        messageHandler.sendMessage(messageHandler.obtainMessage(0, (getResources().getString(R.string.FailRequestingAuth))));
					        break;
						}
						continue;
					}
					try{
						inputStream=socket.getInputStream();
						while(iS<=5){
							// Each request frame is eight bytes: two fixed marker bytes followed
							// by the six device code bytes.
							byte[]btBuffer=new byte[8];
							byte[]btReturn=new byte[8];
							btBuffer[0]=0x43;
							btBuffer[1]=0x58;
							btBuffer[2]=btA[0];
							btBuffer[3]=btA[1];
							btBuffer[4]=btA[2];
							btBuffer[5]=btA[3];
							btBuffer[6]=btA[4];
							btBuffer[7]=btA[5];
							outputStream.write(btBuffer);
							// btReturn starts zeroed, so a read that delivers nothing leaves its
							// first byte 0 and is counted as an empty reply.
							inputStream.read(btReturn);
							if (btReturn[0]==0x00)
							{
								iS++;
						        messageHandler.sendMessage(messageHandler.obtainMessage(0, (getResources().getString(R.string.RequestingAuth))));
							}
							else if (btReturn[0]==0x52&&btReturn[1]==0x58&&btReturn[2]==btA[0]&&btReturn[3]==btA[1]&&btReturn[4]==btA[2]
							&&btReturn[5]==btA[3]&&btReturn[6]==btA[4]&&btReturn[7]==btA[5])
							{
								// Stored as signed decimal bytes joined by colons, the same form
								// onCreate compares against; the first byte 0xCC is written as
								// "-52".
								String strLineNotifyAuthID=Byte.toString(btA[0])+":"+Byte.toString(btA[1])+":"+Byte.toString(btA[2])+":"
						                +Byte.toString(btA[3])+":"+Byte.toString(btA[4])+":"+Byte.toString(btA[5]);
								SharedPreferences pref2 = DEFihomeService.appContext.getSharedPreferences("PH0_Auth", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor2 = pref2.edit();
								editor2.putString("LineNotifyAuthID", strLineNotifyAuthID);
								editor2.apply();
						        // what 1 swaps the request panel for the settings panel on the UI
						        // thread.
						        messageHandler.sendMessage(messageHandler.obtainMessage(1));
								break;
							}
							// A non-empty reply that does not match counts as a failure, and after
							// 1.5 seconds the frame is sent again on the same connection.
							iSub1++;
							Thread.sleep(1500);
					        messageHandler.sendMessage(messageHandler.obtainMessage(0, (getResources().getString(R.string.RequestingAuth))));
							if (iSub1>5)
							{
								messageHandler.sendMessage(messageHandler.obtainMessage(0, (getResources().getString(R.string.FailRequestingAuth))));
								break;
							}
						}
						// After success or after giving up, the thread closes the connection and
						// ends without further retries.
						socket.close();
						inputStream.close();
						outputStream.flush();
						outputStream.close();
						return;
					} catch (Exception eIn){
				        // A read timeout or I/O error lands here and counts as one failed attempt
				        // before reconnecting.
				        messageHandler.sendMessage(messageHandler.obtainMessage(0, (getResources().getString(R.string.RequestingAuth))));
						iSub1++;
						if (iSub1<=5)
		                    try{
		                		socket.close();
		                		inputStream.close();
		                        outputStream.flush();
		                        outputStream.close();
		                    } catch (Exception exIn){
		                    }
						else {
					        messageHandler.sendMessage(messageHandler.obtainMessage(0, (getResources().getString(R.string.FailRequestingAuth))));
					        break;
						}
					}
				}
			}}).start();
	}
    /**
     * Checks whether this package has a notification listener enabled in system settings.
     */
    private boolean isNotificationListenerEnabled(){
        String pkgName=getPackageName();
        // The secure setting holds colon-separated flattened component names.
        final String flat= Settings.Secure.getString(getContentResolver(),"enabled_notification_listeners");
        // A null or empty setting means no listener is enabled, so the result is false.
        if (!TextUtils.isEmpty(flat)){
            final String[] names=flat.split(":");
            for(int i=0;i<names.length;i++){
                final ComponentName cn=ComponentName.unflattenFromString(names[i]);
                // Entries that do not parse as a component name are skipped.
                if (cn!=null){
                    if (TextUtils.equals(pkgName,cn.getPackageName())){
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
