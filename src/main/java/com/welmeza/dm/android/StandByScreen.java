/*
 * Start-up screen that reads the "PH0_Config" preferences through DEFihomeService.appContext and
 * routes the user onward. The stored DefaultUserClass (0, 1 or 2, default 2) picks the label and
 * whether NetConfigButton shows. A stored PH0 value decides whether login opens FieldSelectScreen
 * or MainScreen. Long presses change the class through a stored SuperPassword or edit
 * RemotePassword, using one reused dialog view. onStart requests runtime permissions on a worker
 * thread, opens system settings pages for special permissions, and jumps to MainScreen when
 * DEFihomeService is already running. onCreate must set appContext before any click handler reads
 * it.
 */
package com.welmeza.dm.android;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import androidx.appcompat.view.ContextThemeWrapper;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class StandByScreen extends Activity implements View.OnClickListener,View.OnLongClickListener{
    /**
     * True while the worker thread in requestPermissions runs, so a second call does not start
     * another worker. It is volatile because the worker clears it from its own thread.
     */
    volatile boolean permissionRequesting = false;
    private Button LoginButton = null;
    private Button NetConfigButton = null;
    TextView Version = null;
    /**
     * Inflated once and reused by every long-press dialog. Each dialog button detaches it from its
     * parent so the next dialog can attach it again, because a view can have only one parent.
     */
    View netConfigView = null;
    /**
     * Text field inside netConfigView. It is looked up before each dialog opens and read in that
     * dialog's button callbacks.
     */
    EditText editText = null;
    private ArrayList<String> permissionsList = new ArrayList<String>();

    private void requestPermissions()
    {
        // A call made while a worker is still running returns at once.
        if (permissionRequesting) return;
        permissionRequesting = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Up to six rounds, two seconds apart. Each round asks only for the first
                // permission still missing, in the order location, storage, phone state, so one
                // system prompt appears at a time. The loop ends early once all three are granted,
                // and takes about 12 seconds at most.
                for (int i = 0; i < 6; i++)
                {

                    if ((ContextCompat.checkSelfPermission(StandByScreen.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                            (ContextCompat.checkSelfPermission(StandByScreen.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                            (ContextCompat.checkSelfPermission(StandByScreen.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED))
                        break;

                    if (ContextCompat.checkSelfPermission(StandByScreen.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    {
                        // Request codes 1, 2 and 5 tell the three prompts apart.
                        ActivityCompat.requestPermissions(StandByScreen.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }
                    //能到这里至少定位权限是对的了
                    else if (ContextCompat.checkSelfPermission(StandByScreen.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    {
                        // Read access is asked for in the same prompt as write access.
                        ActivityCompat.requestPermissions(StandByScreen.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
                    }
                    //能到这里存储权限也是对的了
                    else if (ContextCompat.checkSelfPermission(StandByScreen.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                    {
                        ActivityCompat.requestPermissions(StandByScreen.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 5);
                    }
                    try {
                        Thread.sleep(2000);
                    } catch (Exception ex) {
                    }
                }
                // Background location is a separate permission only from Android 10 (Q). It gets
                // its own six tries, three seconds apart, after the foreground permissions.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    for (int i = 0; i < 6; i++)
                    {
                        if (ContextCompat.checkSelfPermission(StandByScreen.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)
                            break;

                        ActivityCompat.requestPermissions(StandByScreen.this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 6);
                        try {
                            Thread.sleep(3000);
                        } catch (Exception ex) {
                        }
                    }
                }
                // Cleared last so that a later onStart can start a new round of requests.
                permissionRequesting = false;
            }
        }).start();

    }
    /**
     * Compares the fully qualified class names of the services ActivityManager reports with the
     * given class. Integer.MAX_VALUE asks for the list without a length cap.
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

    @Override
    public void onBackPressed() {
        // Back ends the whole process, not just this activity, so anything else running in the
        // same process stops too.
        android.os.Process.killProcess(android.os.Process.myPid());
        this.finish();
    }

    @Override
    public void onClick(View v)
    {
        Context DFC = null;
        Intent intent = null;
        SharedPreferences config = null;

        // appContext is set in onCreate, and preferences are read through that package context
        // rather than through this activity.
        DFC = DEFihomeService.appContext;
        config = DFC.getSharedPreferences("PH0_Config", MODE_PRIVATE);

        switch (v.getId()) {
            case R.id.NetConfigButton:
                // Only classes 0 and 1 may open the configuration screen. Class 2, which is also
                // the value when the key is absent, ignores the tap.
                if (config.getInt("DefaultUserClass", 2) >= 2) break;
                // "NoDefaultField" is the fallback returned when no PH0 key is stored, so a match
                // means no field has been chosen yet.
                if(config.getString("PH0", "NoDefaultField").equals("NoDefaultField"))
                {
                    Toast.makeText(this, getResources().getString(R.string.NoDefaultField), Toast.LENGTH_LONG).show();
                    return;
                }
                intent = new Intent(StandByScreen.this, Configration.class);
                startActivity(intent);
                // Finishing removes this screen, so Back from the next screen does not come back
                // here.
                this.finish();
                break;
            case R.id.LoginButton:
                //查啟動頁面由哪來
                DEFihomeService.authorityLevel = config.getInt("DefaultUserClass", 2);
                //若無配置與場站碼
                if(config.getString("PH0", "NoDefaultField").equals("NoDefaultField")) {
                    //到 場站 配置 與 密碼 配置 畫面
                    intent = new Intent(StandByScreen.this, FieldSelectScreen.class);
                }
                else {
                    //到 啟動頁面 場站碼 顯示
                    DEFihomeService.fieldName = config.getString("PH0", "NoDefaultField");
                    intent = new Intent(StandByScreen.this, MainScreen.class);
                }
                // By this point authorityLevel is set and, when a field is stored, so is
                // DEFihomeService.fieldName, so the next screen can read them.
                startActivity(intent);
                this.finish();
                break;
            default:
                break;
        }
    }

    TextView versionTextView = null;
    TextView defaultFieldView = null;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stand_by_screen);
        // Inflated without a parent so it can later be passed to AlertDialog.setView.
        netConfigView= LayoutInflater.from(StandByScreen.this).inflate(R.layout.edit_name, null);

        LoginButton = (Button) findViewById(R.id.LoginButton);
        LoginButton.setOnClickListener(this);
        // Both buttons and the Version text also react to long presses; see onLongClick.
        LoginButton.setOnLongClickListener(this);
        NetConfigButton = (Button) findViewById(R.id.NetConfigButton);
        NetConfigButton.setOnClickListener(this);
        NetConfigButton.setOnLongClickListener(this);
        Version = (TextView)findViewById(R.id.Version);
        Version.setOnLongClickListener(this);
        versionTextView = (TextView)findViewById(R.id.VersionText);
        defaultFieldView = (TextView)findViewById(R.id.DefaultField);
        defaultFieldView.setText("");

        try {
            // Context for this app's own package. Its SharedPreferences are the store every
            // handler here reads and writes. If creating it fails, only a log line and a toast
            // follow.
            DEFihomeService.appContext =this.createPackageContext(
            "com.welmeza.dm.android",
            Context.CONTEXT_IGNORE_SECURITY);
        } catch (Exception e) {
            Log.e("TAG", "find package error!");
            Toast.makeText(this, getResources().getString(R.string.RootPackageError), Toast.LENGTH_LONG).show();
        }
        SharedPreferences config = DEFihomeService.appContext.getSharedPreferences("PH0_Config", MODE_PRIVATE);
        // Class 2 or higher shows the monitor label and hides NetConfigButton; class 1 and class 0
        // show the button with the server or super label. The three checks test the same value, so
        // at most one of them matches.
        if (config.getInt("DefaultUserClass", 2) > 1) {
            versionTextView.setText(getResources().getString(R.string.RemoteMonitor));
            NetConfigButton.setVisibility(View.INVISIBLE);
        }
        if (config.getInt("DefaultUserClass", 2) == 1) {
            versionTextView.setText(getResources().getString(R.string.Server));
            NetConfigButton.setVisibility(View.VISIBLE);
        }
        if (config.getInt("DefaultUserClass", 2) == 0) {
            versionTextView.setText(getResources().getString(R.string.RemoteSuper));
            NetConfigButton.setVisibility(View.VISIBLE);
        }

        // The stored field code is shown only when one exists; otherwise the view keeps the empty
        // text set above.
        if(!config.getString("PH0", "NoDefaultField").equals("NoDefaultField")) {
            defaultFieldView.setText(config.getString("PH0", "NoDefaultField"));
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        byte[] dates=ByteBuffer.allocate(4).putInt(17291729).array( );

        // The worker starts if any one of the three foreground permissions is missing.
        if ((ContextCompat.checkSelfPermission(StandByScreen.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(StandByScreen.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(StandByScreen.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED))
        {
            requestPermissions();
        }

        // When the service is already running, the user goes to MainScreen and the permission and
        // settings prompts below are skipped for this start.
        if (isServiceRunning(DEFihomeService.class))
        {
            Intent intent = new Intent(StandByScreen.this, MainScreen.class);
            startActivity(intent);
            this.finish();
            return;
        }

        // 判断Android版本是否大于等于10
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(StandByScreen.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                // The flag stops a second worker when the one started above is still running.
                if (!permissionRequesting)
                {
                    requestPermissions();
                }
            }
        }

        // From Android 6 (M) on, each special permission is checked. A missing one opens its
        // system settings page for this package, so up to three pages can launch one after
        // another.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            String packageName = getPackageName();
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            // Asks the user to exempt this package from battery optimisation.
            if(!pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            }

            // Permission to change system settings.
            if (!android.provider.Settings.System.canWrite(this)) {
                Intent intentWrite = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
                startActivity(intentWrite);
            }
            // Permission to draw over other apps.
            if (!android.provider.Settings.canDrawOverlays(this)) {
                Intent intentToSetting = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivity(intentToSetting);
            }
        }

    }

    @Override
    public boolean onLongClick(View v)
    {
        Context DFC = null;
        SharedPreferences config = null;
        SharedPreferences.Editor editor = null;

        DFC = DEFihomeService.appContext;
        config = DFC.getSharedPreferences("PH0_Config", MODE_PRIVATE);

        switch (v.getId())
        {
            case R.id.LoginButton:
                editor = config.edit();
                // "0" means no super password is stored. With one stored, a long press on Login
                // raises class 1 straight to 0 without asking for it; other classes stay
                // unchanged.
                if(!config.getString("SuperPassword", "0").equals("0"))
                {
                    if(config.getInt("DefaultUserClass", 2) == 1)
                    {
                        DEFihomeService.authorityLevel = 0;
                        editor.putInt("DefaultUserClass", 0);
                        // apply writes to storage in the background; the preferences in memory
                        // change at once.
                        editor.apply();
                        versionTextView.setText(getResources().getString(R.string.RemoteSuper));
                        NetConfigButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        int zzz = config.getInt("DefaultUserClass", 2);
                    }
                }
                break;
            case R.id.NetConfigButton:
                // Only class 1 may edit the remote password.
                if (config.getInt("DefaultUserClass", 2) != 1) break;
                editText = (EditText) netConfigView.findViewById(R.id.NameEditText);
                // Fills the field with the saved password, or leaves it empty if none is saved.
                editText.setText( config.getString("RemotePassword", "") );
                // Because of setCancelable(false), the dialog closes only through its two buttons,
                // and both detach netConfigView.
                new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle(getResources().getString(R.string.RemoteAllowedPassword))
                        .setView(netConfigView)
                        .setPositiveButton(R.string.Check, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Context DFC = null;
                                SharedPreferences.Editor editor = null;

                                DFC = DEFihomeService.appContext;
                                editor = DFC.getSharedPreferences("PH0_Config", MODE_PRIVATE).edit();
                                editor.putString("RemotePassword", editText.getText().toString());
                                // commit writes synchronously, so the new password is stored
                                // before the process is killed two lines below. apply might not
                                // finish in time.
                                editor.commit();
                                ((ViewGroup)netConfigView.getParent()).removeView(netConfigView);
                                // The process ends right after the save.
                                android.os.Process.killProcess(android.os.Process.myPid());
                                StandByScreen.this.finish();
                            }
                        })
                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ((ViewGroup)netConfigView.getParent()).removeView(netConfigView);
                            }
                        })
                        .show();
                break;
            case R.id.Version:
                editText = (EditText) netConfigView.findViewById(R.id.NameEditText);
                // The field starts empty, so a stored password is never shown in this dialog.
                editText.setText("");
                new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle("Super Password?")
                        .setView(netConfigView)
                        .setPositiveButton(R.string.Check, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Context DFC = null;
                                SharedPreferences config = null;
                                SharedPreferences.Editor editor = null;

                                DFC = DEFihomeService.appContext;
                                config = DFC.getSharedPreferences("PH0_Config", MODE_PRIVATE);
                                editor = config.edit();
                                // No password stored and non-empty input: the input becomes the
                                // password and the class becomes 0. Password stored: the class
                                // drops to 2 either way, and the password is cleared to "0" only
                                // if the input matches. No password and empty input: nothing
                                // changes. Example: with SuperPassword "abc", typing "abc" locks
                                // and clears the password, while typing "x" only locks.
                                if(config.getString("SuperPassword","0").equals("0") && !editText.getText().toString().equals("")) {
                                    DEFihomeService.authorityLevel = 0;
                                    editor.putInt("DefaultUserClass", 0);
                                    editor.putString("SuperPassword", editText.getText().toString());
                                    editor.commit();
                                    versionTextView.setText(getResources().getString(R.string.RemoteSuper));
                                    NetConfigButton.setVisibility(View.VISIBLE);
                                    Toast.makeText(StandByScreen.this, getResources().getString(R.string.ClassPasswordSet), Toast.LENGTH_SHORT).show();
                                } else if (!config.getString("SuperPassword","0").equals("0")) {
                                    if(editText.getText().toString().equals(config.getString("SuperPassword","0")))
                                    {
                                        // A correct entry clears the password, so the next Version
                                        // long press can set a new one.
                                        DEFihomeService.authorityLevel = 2;
                                        editor.putInt("DefaultUserClass", 2);
                                        editor.putString("SuperPassword","0");
                                        editor.commit();
                                        versionTextView.setText(getResources().getString(R.string.RemoteMonitor));
                                        NetConfigButton.setVisibility(View.INVISIBLE);
                                        Toast.makeText(StandByScreen.this, getResources().getString(R.string.ClassPasswordReset) + "\n" + getResources().getString(R.string.ClassLlock), Toast.LENGTH_SHORT).show();
                                    }
                                    else
                                    {
                                        // A wrong entry still drops the class to 2 but keeps the
                                        // stored password.
                                        DEFihomeService.authorityLevel = 2;
                                        editor.putInt("DefaultUserClass", 2);
                                        editor.commit();
                                        versionTextView.setText(getResources().getString(R.string.RemoteMonitor));
                                        NetConfigButton.setVisibility(View.INVISIBLE);
                                        Toast.makeText(StandByScreen.this, getResources().getString(R.string.ClassLlock), Toast.LENGTH_SHORT).show();
                                    }
                                }
                                ((ViewGroup)netConfigView.getParent()).removeView(netConfigView);
                            }
                        })
                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ((ViewGroup)netConfigView.getParent()).removeView(netConfigView);
                            }
                        })
                        .show();
                break;
        }
        // Returning true consumes the long press, so the normal click does not also fire.
        return true;
    }
}
