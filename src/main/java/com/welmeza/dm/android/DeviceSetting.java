package com.welmeza.dm.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The activity is its own click, long-click and checked-change listener, so one onClick, one
 * onLongClick and one onCheckedChanged serve every registered view and dispatch on the view id; a
 * new button or check box must be added to the matching switch, or its events fall to the default
 * case and do nothing.
 */
public class DeviceSetting extends Activity implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener
{
    /**
     * Static so other classes can read it without an instance; onStart, onRestart and onResume set
     * it true and onStop and onDestroy set it false, so it is true only while this screen is
     * started.
     */
    static boolean isActive;
    /**
     * Acquired in onCreate and released in onDestroy; its flags keep the screen fully on and also
     * turn the screen on at the moment of acquiring.
     */
    PowerManager.WakeLock wl = null;
    /**
     * Index of the device being edited; it selects the entry in every DEFihomeService list and
     * array and is appended to every preference key, so with index 2 the first counter's name is
     * read from "Name_1_2" and stored into counterNames1 at position 2.
     */
    int motorPosition = 0;
    EditText nameEdit1 = null;
    EditText nameEdit2 = null;
    EditText nameEdit3 = null;
    EditText unitEdit1 = null;
    EditText unitEdit2 = null;
    EditText unitEdit3 = null;
    EditText floatDotEdit1 = null;
    EditText floatDotEdit2 = null;
    EditText floatDotEdit3 = null;
    EditText upperThresholdEdit1 = null;
    EditText upperThresholdMessageEdit1 = null;
    EditText lowerThresholdEdit1 = null;
    EditText lowerThresholdMessageEdit1 = null;
    EditText upperThresholdEdit2 = null;
    EditText upperThresholdMessageEdit2 = null;
    EditText lowerThresholdEdit2 = null;
    EditText lowerThresholdMessageEdit2 = null;
    EditText upperThresholdEdit3 = null;
    EditText upperThresholdMessageEdit3 = null;
    EditText lowerThresholdEdit3 = null;
    EditText lowerThresholdMessageEdit3 = null;
    EditText upperReleaseMessageEdit1 = null;
    EditText lowerReleaseMessageEdit1 = null;
    EditText upperReleaseMessageEdit2 = null;
    EditText lowerReleaseMessageEdit2 = null;
    EditText upperReleaseMessageEdit3 = null;
    EditText lowerReleaseMessageEdit3 = null;
    EditText sensorMessageEdit = null;
    EditText authorityKeyEdit = null;
    Button saveButton = null;
    Button applyAllButton = null;
    TextView motorNameView = null;
    /**
     * Inflated once in onCreate and reused as the body of the offset dialog; because a view can
     * have only one parent, the dialog's OK handler detaches it after each use so the next long
     * press can attach it again.
     */
    View editNameView = null;
    /**
     * Looked up inside editNameView each time the offset dialog's OK is pressed, so it always
     * refers to the field of the shared inflated view.
     */
    EditText dialogNameEdit = null;
    /**
     * Stored under "MotorIP_" plus the index; sendOffset cuts the host from before the first ':'
     * and the port from between that ':' and the next '/', so the value must contain both
     * characters in that order.
     */
    String motorIp = "";
    private TextView unitTitle2 = null;
    private TextView unitTitle3 = null;
    private TextView floatDotTitle2 = null;
    private TextView floatDotTitle3 = null;
    private TextView upperThresholdTitle2 = null;
    private TextView upperThresholdMessageTitle2 = null;
    private TextView lowerThresholdTitle2 = null;
    private TextView lowerThresholdMessageTitle2 = null;
    private TextView upperThresholdTitle3 = null;
    private TextView upperThresholdMessageTitle3 = null;
    private TextView lowerThresholdTitle3 = null;
    private TextView lowerThresholdMessageTitle3 = null;
    private TextView upperReleaseMessageTitle2 = null;
    private TextView lowerReleaseMessageTitle2 = null;
    private TextView upperReleaseMessageTitle3 = null;
    private TextView lowerReleaseMessageTitle3 = null;
    private TextView inactivatedLabel2 = null;
    private TextView inactivatedLabel3 = null;
    Button relatedCameraButton = null;
    TextView cameraNameView = null;
    /**
     * Camera committed for this device, -1 meaning none; the camera dialog opens with it checked,
     * and it changes only when that dialog's OK is pressed.
     */
    int relatedCameraIndex = -1;
    /**
     * Camera currently picked in the dialog, set by each item tap before OK; Apply to all copies
     * this value to every matching device.
     */
    int selectedCameraIndex = 0;
    /**
     * Built once in onCreate from the camera names in preferences, with the "None" entry in front,
     * so its length is the stored camera count plus one.
     */
    String[] cameraNames;
    /**
     * Stop flag for the status polling thread. onBackPressed and onDestroy set it.
     */
    boolean finished = false;
    RelativeLayout countLayout1 = null;
    RelativeLayout countLayout2 = null;
    RelativeLayout countLayout3 = null;
    RelativeLayout authorityLayout = null;
    /**
     * authorityCode1 to authorityCode4 are parsed from the "FieldAuthority" preference only at
     * level 1 and go out as bytes 3 to 6 of the offset packet; at other levels they keep the
     * default 0.
     */
    private int authorityCode1;
    int authorityCode2, authorityCode3, authorityCode4;
    SeekBar sendMessageCycleBar = null;
    SeekBar recordFileCycleBar = null;
    TextView sendMessageCycleValueView = null;
    TextView recordFileCycleValueView = null;
    /**
     * Seconds between sent messages, kept in step with the message seek bar; the 1800 here holds
     * only until onCreate reads the stored value.
     */
    int sendMessageCycleSeconds = 1800;
    /**
     * Seconds per record file, kept in step with its seek bar; onCreate replaces the 10 here with
     * the stored value or its default of 900.
     */
    int recordFileCycleSeconds = 10;
    CheckBox keepAlarmCheck1 = null;
    CheckBox keepAlarmCheck2 = null;
    CheckBox keepAlarmCheck3 = null;
    TextView keepAlarmText2 = null;
    TextView keepAlarmText3 = null;
    TextView areaNameView = null;
    Button chooseAreaButton = null;
    /**
     * Position picked in the area dialog; -1 when the current area text is not in the list, which
     * makes the dialog's OK do nothing.
     */
    int selectedAreaIndex = 0;
    CheckBox sendMessageCycleCheck = null;
    CheckBox recordFileCycleCheck = null;
    EditText upperTriggerDelayEdit1 = null;
    EditText lowerTriggerDelayEdit1 = null;
    EditText upperReleaseDelayEdit1 = null;
    EditText lowerReleaseDelayEdit1 = null;
    EditText upperTriggerDelayEdit2 = null;
    EditText lowerTriggerDelayEdit2 = null;
    EditText upperReleaseDelayEdit2 = null;
    EditText lowerReleaseDelayEdit2 = null;
    EditText upperTriggerDelayEdit3 = null;
    EditText lowerTriggerDelayEdit3 = null;
    EditText upperReleaseDelayEdit3 = null;
    EditText lowerReleaseDelayEdit3 = null;
    TextView upperTriggerDelayTitle2 = null;
    TextView upperReleaseDelayTitle2 = null;
    TextView delayUnitUT2 = null;
    TextView delayUnitUL2 = null;
    TextView lowerTriggerDelayTitle2 = null;
    TextView lowerReleaseDelayTitle2 = null;
    TextView delayUnitLT2 = null;
    TextView delayUnitLL2 = null;
    TextView upperTriggerDelayTitle3 = null;
    TextView upperReleaseDelayTitle3 = null;
    TextView delayUnitUT3 = null;
    TextView delayUnitUL3 = null;
    TextView lowerTriggerDelayTitle3 = null;
    TextView lowerReleaseDelayTitle3 = null;
    TextView delayUnitLT3 = null;
    TextView delayUnitLL3 = null;
    EditText compensateEdit1 = null;
    EditText compensateEdit2 = null;
    EditText compensateEdit3 = null;
    TextView compensateTextView1 = null;
    TextView compensateTextView2 = null;
    TextView compensateTextView3 = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // setContentView has to run before every findViewById below, which would otherwise find no
        // views and return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_setting);

        // The flag keeps the screen on while this window is visible, and the wake lock taken next
        // also wakes the screen when it is acquired.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        wl = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock
                (PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "DEFi:TAG");
        // Taken without a timeout, so it stays held until onDestroy releases it.
        wl.acquire();

        Intent intent = getIntent();
        // Without the extra the screen edits device 0.
        motorPosition = intent.getIntExtra("MotorPosition", 0);

        // Get EditText id
        motorNameView = (TextView) findViewById(R.id.Name);
        // A long press on the device name opens the offset dialog in onLongClick, and only at
        // authority level 1 does it do anything.
        motorNameView.setOnLongClickListener(this);
        // Fields with a number suffix belong to counter 1, 2 or 3; the same suffix appears in
        // their preference keys and in the DEFihomeService list names.
        nameEdit1 = (EditText) findViewById(R.id.Name_1);
        nameEdit2 = (EditText) findViewById(R.id.Name_2);
        nameEdit3 = (EditText) findViewById(R.id.Name_3);
        unitEdit1 = (EditText) findViewById(R.id.Unit_1);
        unitEdit2 = (EditText) findViewById(R.id.Unit_2);
        unitEdit3 = (EditText) findViewById(R.id.Unit_3);
        floatDotEdit1 = (EditText) findViewById(R.id.FloatDot_1);
        floatDotEdit2 = (EditText) findViewById(R.id.FloatDot_2);
        floatDotEdit3 = (EditText) findViewById(R.id.FloatDot_3);
        upperThresholdEdit1 = (EditText) findViewById(R.id.UpperThreshold_1);
        upperThresholdMessageEdit1 = (EditText) findViewById(R.id.UpperThresholdMessage_1);
        lowerThresholdEdit1 = (EditText) findViewById(R.id.LowerThreshold_1);
        lowerThresholdMessageEdit1 = (EditText) findViewById(R.id.LowerThresholdMessage_1);
        upperThresholdEdit2 = (EditText) findViewById(R.id.UpperThreshold_2);
        upperThresholdMessageEdit2 = (EditText) findViewById(R.id.UpperThresholdMessage_2);
        lowerThresholdEdit2 = (EditText) findViewById(R.id.LowerThreshold_2);
        lowerThresholdMessageEdit2 = (EditText) findViewById(R.id.LowerThresholdMessage_2);
        upperThresholdEdit3 = (EditText) findViewById(R.id.UpperThreshold_3);
        upperThresholdMessageEdit3 = (EditText) findViewById(R.id.UpperThresholdMessage_3);
        lowerThresholdEdit3 = (EditText) findViewById(R.id.LowerThreshold_3);
        lowerThresholdMessageEdit3 = (EditText) findViewById(R.id.LowerThresholdMessage_3);
        upperReleaseMessageEdit1 = (EditText) findViewById(R.id.UpperReleaseMessage_1);
        lowerReleaseMessageEdit1 = (EditText) findViewById(R.id.LowerReleaseMessage_1);
        upperReleaseMessageEdit2 = (EditText) findViewById(R.id.UpperReleaseMessage_2);
        lowerReleaseMessageEdit2 = (EditText) findViewById(R.id.LowerReleaseMessage_2);
        upperReleaseMessageEdit3 = (EditText) findViewById(R.id.UpperReleaseMessage_3);
        lowerReleaseMessageEdit3 = (EditText) findViewById(R.id.LowerReleaseMessage_3);
        upperTriggerDelayEdit1 = (EditText) findViewById(R.id.UpperTriggerDelay_1);
        lowerTriggerDelayEdit1 = (EditText) findViewById(R.id.LowerTriggerDelay_1);
        upperReleaseDelayEdit1 = (EditText) findViewById(R.id.UpperReleaseDelay_1);
        lowerReleaseDelayEdit1 = (EditText) findViewById(R.id.LowerReleaseDelay_1);
        upperTriggerDelayEdit2 = (EditText) findViewById(R.id.UpperTriggerDelay_2);
        lowerTriggerDelayEdit2 = (EditText) findViewById(R.id.LowerTriggerDelay_2);
        upperReleaseDelayEdit2 = (EditText) findViewById(R.id.UpperReleaseDelay_2);
        lowerReleaseDelayEdit2 = (EditText) findViewById(R.id.LowerReleaseDelay_2);
        upperTriggerDelayEdit3 = (EditText) findViewById(R.id.UpperTriggerDelay_3);
        lowerTriggerDelayEdit3 = (EditText) findViewById(R.id.LowerTriggerDelay_3);
        upperReleaseDelayEdit3 = (EditText) findViewById(R.id.UpperReleaseDelay_3);
        lowerReleaseDelayEdit3 = (EditText) findViewById(R.id.LowerReleaseDelay_3);
        // The counter-1 titles and units are local variables because counter 1 is never hidden;
        // only counters 2 and 3 change visibility later, so only their titles are kept as fields.
        TextView upperTriggerDelayTitle1 = (TextView) findViewById(R.id.UpperTriggerDelayTitle_1);
        TextView upperReleaseDelayTitle1 = (TextView) findViewById(R.id.UpperReleaseDelayTitle_1);
        TextView delayUnitUT1 = (TextView) findViewById(R.id.DelayUnit_UT1);
        TextView delayUnitUL1 = (TextView) findViewById(R.id.DelayUnit_UL1);
        TextView lowerTriggerDelayTitle1 = (TextView) findViewById(R.id.LowerTriggerDelayTitle_1);
        TextView lowerReleaseDelayTitle1 = (TextView) findViewById(R.id.LowerReleaseDelayTitle_1);
        TextView delayUnitLT1 = (TextView) findViewById(R.id.DelayUnit_LT1);
        TextView delayUnitLL1 = (TextView) findViewById(R.id.DelayUnit_LL1);
        upperTriggerDelayTitle2 = (TextView) findViewById(R.id.UpperTriggerDelayTitle_2);
        upperReleaseDelayTitle2 = (TextView) findViewById(R.id.UpperReleaseDelayTitle_2);
        delayUnitUT2 = (TextView) findViewById(R.id.DelayUnit_UT2);
        delayUnitUL2 = (TextView) findViewById(R.id.DelayUnit_UL2);
        lowerTriggerDelayTitle2 = (TextView) findViewById(R.id.LowerTriggerDelayTitle_2);
        lowerReleaseDelayTitle2 = (TextView) findViewById(R.id.LowerReleaseDelayTitle_2);
        delayUnitLT2 = (TextView) findViewById(R.id.DelayUnit_LT2);
        delayUnitLL2 = (TextView) findViewById(R.id.DelayUnit_LL2);
        upperTriggerDelayTitle3 = (TextView) findViewById(R.id.UpperTriggerDelayTitle_3);
        upperReleaseDelayTitle3 = (TextView) findViewById(R.id.UpperReleaseDelayTitle_3);
        delayUnitUT3 = (TextView) findViewById(R.id.DelayUnit_UT3);
        delayUnitUL3 = (TextView) findViewById(R.id.DelayUnit_UL3);
        lowerTriggerDelayTitle3 = (TextView) findViewById(R.id.LowerTriggerDelayTitle_3);
        lowerReleaseDelayTitle3 = (TextView) findViewById(R.id.LowerReleaseDelayTitle_3);
        delayUnitLT3 = (TextView) findViewById(R.id.DelayUnit_LT3);
        delayUnitLL3 = (TextView) findViewById(R.id.DelayUnit_LL3);
        sensorMessageEdit = (EditText) findViewById(R.id.SensorMessage);
        authorityKeyEdit = (EditText) findViewById(R.id.AuthorityKey);
        saveButton = (Button) findViewById(R.id.SaveDeviceSetting);
        // Both buttons go to onClick of this activity, which dispatches on their ids; onStart
        // hides them above level 1.
        saveButton.setOnClickListener(this);
        applyAllButton = (Button) findViewById(R.id.ApplyToAll);
        applyAllButton.setOnClickListener(this);
        // The name titles are only looked up here and not used afterwards; nothing later changes
        // their visibility.
        TextView nameTitle1 = (TextView) findViewById(R.id.NameTitle_1);
        TextView nameTitle2 = (TextView) findViewById(R.id.NameTitle_2);
        TextView nameTitle3 = (TextView) findViewById(R.id.NameTitle_3);
        TextView unitTitle1 = (TextView) findViewById(R.id.UnitTitle_1);
        unitTitle2 = (TextView) findViewById(R.id.UnitTitle_2);
        unitTitle3 = (TextView) findViewById(R.id.UnitTitle_3);
        TextView floatDotTitle1 = (TextView) findViewById(R.id.FloatDotTitle_1);
        floatDotTitle2 = (TextView) findViewById(R.id.FloatDotTitle_2);
        floatDotTitle3 = (TextView) findViewById(R.id.FloatDotTitle_3);
        inactivatedLabel2 = (TextView) findViewById(R.id.Inactivated_2);
        inactivatedLabel3 = (TextView) findViewById(R.id.Inactivated_3);
        TextView upperThresholdTitle1 = (TextView) findViewById(R.id.UpperThresholdTitle_1);
        TextView upperThresholdMessageTitle1 = (TextView) findViewById(R.id.UpperThresholdMessageTitle_1);
        TextView lowerThresholdTitle1 = (TextView) findViewById(R.id.LowerThresholdTitle_1);
        TextView lowerThresholdMessageTitle1 = (TextView) findViewById(R.id.LowerThresholdMessageTitle_1);
        upperThresholdTitle2 = (TextView) findViewById(R.id.UpperThresholdTitle_2);
        upperThresholdMessageTitle2 = (TextView) findViewById(R.id.UpperThresholdMessageTitle_2);
        lowerThresholdTitle2 = (TextView) findViewById(R.id.LowerThresholdTitle_2);
        lowerThresholdMessageTitle2 = (TextView) findViewById(R.id.LowerThresholdMessageTitle_2);
        upperThresholdTitle3 = (TextView) findViewById(R.id.UpperThresholdTitle_3);
        upperThresholdMessageTitle3 = (TextView) findViewById(R.id.UpperThresholdMessageTitle_3);
        lowerThresholdTitle3 = (TextView) findViewById(R.id.LowerThresholdTitle_3);
        lowerThresholdMessageTitle3 = (TextView) findViewById(R.id.LowerThresholdMessageTitle_3);
        TextView upperReleaseMessageTitle1 = (TextView) findViewById(R.id.UpperReleaseMessageTitle_1);
        TextView lowerReleaseMessageTitle1 = (TextView) findViewById(R.id.LowerReleaseMessageTitle_1);
        upperReleaseMessageTitle2 = (TextView) findViewById(R.id.UpperReleaseMessageTitle_2);
        lowerReleaseMessageTitle2 = (TextView) findViewById(R.id.LowerReleaseMessageTitle_2);
        upperReleaseMessageTitle3 = (TextView) findViewById(R.id.UpperReleaseMessageTitle_3);
        lowerReleaseMessageTitle3 = (TextView) findViewById(R.id.LowerReleaseMessageTitle_3);
        TextView authorityTitle = (TextView) findViewById(R.id.AuthorityTitle);
        relatedCameraButton = (Button) findViewById(R.id.RelatedCamera);
        // The camera button opens a single-choice dialog built from cameraNames in onClick.
        relatedCameraButton.setOnClickListener(this);
        cameraNameView = (TextView) findViewById(R.id.CameraNameWhenAbnormal);
        // The three count layouts and the authority layout are hidden in onStart depending on the
        // authority level.
        countLayout1 = (RelativeLayout) findViewById(R.id.CountLayout_1);
        countLayout2 = (RelativeLayout) findViewById(R.id.CountLayout_2);
        countLayout3 = (RelativeLayout) findViewById(R.id.CountLayout_3);
        authorityLayout = (RelativeLayout) findViewById(R.id.AuthorityLayout);
        keepAlarmCheck1 = (CheckBox) findViewById(R.id.KeepAlarmButton_1);
        keepAlarmCheck2 = (CheckBox) findViewById(R.id.KeepAlarmButton_2);
        keepAlarmCheck3 = (CheckBox) findViewById(R.id.KeepAlarmButton_3);
        TextView keepAlarmText1 = (TextView) findViewById(R.id.KeepAlarmText_1);
        keepAlarmText2 = (TextView) findViewById(R.id.KeepAlarmText_2);
        keepAlarmText3 = (TextView) findViewById(R.id.KeepAlarmText_3);
        areaNameView = (TextView) findViewById(R.id.AreaName);
        chooseAreaButton = (Button) findViewById(R.id.ChooseArea);
        // The area button starts the area dialog, which may first fetch the list from the service
        // on a worker thread.
        chooseAreaButton.setOnClickListener(this);
        sendMessageCycleCheck = (CheckBox) findViewById(R.id.SendMessageCycleActivated);
        recordFileCycleCheck = (CheckBox) findViewById(R.id.RecordFileCycleActivated);

        // The compensation fields are only shown and saved at level 1; at other levels they are
        // hidden just below.
        compensateEdit1 = (EditText) findViewById(R.id.Compensate_A);
        compensateEdit2 = (EditText) findViewById(R.id.Compensate_B);
        compensateEdit3 = (EditText) findViewById(R.id.Compensate_C);
        compensateTextView1 = (TextView) findViewById(R.id.CompensateText_A);
        compensateTextView2 = (TextView) findViewById(R.id.CompensateText_B);
        compensateTextView3 = (TextView) findViewById(R.id.CompensateText_C);

        // Every read below comes from this one preferences file; onClick, the seek bar listeners
        // and onCheckedChanged write to the same file.
        SharedPreferences pref = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, MODE_PRIVATE);

        try
        {
            // Prefers the name from the service's device list; any exception, such as no entry at
            // this index or no "DeviceName" value, falls through to the stored name.
            motorNameView.setText(DEFihomeService.deviceItems.get(motorPosition).get("DeviceName").toString());
        }
        catch(Exception e)
        {
            // Fallback is the "MotorName_" key for this index, or the default name string if that
            // was never stored.
            motorNameView.setText(pref.getString("MotorName_" + motorPosition, getResources().getString(R.string.DefaultMotorName)));
        }

        // At level 1, names, units, decimal places, area and compensation come from preferences
        // and stay editable; at any other level they come from intent extras, the first nine
        // fields become read-only, and compensation is hidden.
        if(DEFihomeService.authorityLevel == 1)
        {
            nameEdit1.setText(pref.getString("Name_1_" + motorPosition, getResources().getString(R.string.Counter_1)));
            nameEdit2.setText(pref.getString("Name_2_" + motorPosition, getResources().getString(R.string.Counter_2)));
            nameEdit3.setText(pref.getString("Name_3_" + motorPosition, getResources().getString(R.string.Counter_3)));
            unitEdit1.setText(pref.getString("Unit_1_" + motorPosition, ""));
            unitEdit2.setText(pref.getString("Unit_2_" + motorPosition, ""));
            unitEdit3.setText(pref.getString("Unit_3_" + motorPosition, ""));
            // Decimal places are stored as an int and shown as text; Save parses them back with
            // Integer.parseInt, so a blank or non-integer value makes Save fail.
            floatDotEdit1.setText(Integer.toString(pref.getInt("FloatDot_1_" + motorPosition, 0)));
            floatDotEdit2.setText(Integer.toString(pref.getInt("FloatDot_2_" + motorPosition, 0)));
            floatDotEdit3.setText(Integer.toString(pref.getInt("FloatDot_3_" + motorPosition, 0)));
            areaNameView.setText(pref.getString("AreaBelong_" + motorPosition, getResources().getString(R.string.Empty)));
            // Float.toString renders the default as "0.0", a form Float.parseFloat reads back on
            // save.
            compensateEdit1.setText(Float.toString(pref.getFloat("Compensate_A_" + motorPosition, 0)));
            compensateEdit2.setText(Float.toString(pref.getFloat("Compensate_B_" + motorPosition, 0)));
            compensateEdit3.setText(Float.toString(pref.getFloat("Compensate_C_" + motorPosition, 0)));
        }
        else
        {
            // Values come from the intent that opened the screen; an empty second or third name
            // here hides that counter's rows below and in the handler.
            nameEdit1.setText(intent.getStringExtra("Name_1"));
            nameEdit2.setText(intent.getStringExtra("Name_2"));
            nameEdit3.setText(intent.getStringExtra("Name_3"));
            unitEdit1.setText(intent.getStringExtra("Unit_1"));
            unitEdit2.setText(intent.getStringExtra("Unit_2"));
            unitEdit3.setText(intent.getStringExtra("Unit_3"));
            // Decimal places are shown as 0 at these levels, while the threshold texts below are
            // still formatted with the stored FloatDot values.
            floatDotEdit1.setText("0");
            floatDotEdit2.setText("0");
            floatDotEdit3.setText("0");

            // Neither touch nor keyboard focus can reach these fields, so at these levels they
            // only display the values passed in.
            nameEdit1.setFocusable(false);
            nameEdit1.setFocusableInTouchMode(false);
            nameEdit2.setFocusable(false);
            nameEdit2.setFocusableInTouchMode(false);
            nameEdit3.setFocusable(false);
            nameEdit3.setFocusableInTouchMode(false);
            unitEdit1.setFocusable(false);
            unitEdit1.setFocusableInTouchMode(false);
            unitEdit2.setFocusable(false);
            unitEdit2.setFocusableInTouchMode(false);
            unitEdit3.setFocusable(false);
            unitEdit3.setFocusableInTouchMode(false);
            floatDotEdit1.setFocusable(false);
            floatDotEdit1.setFocusableInTouchMode(false);
            floatDotEdit2.setFocusable(false);
            floatDotEdit2.setFocusableInTouchMode(false);
            floatDotEdit3.setFocusable(false);
            floatDotEdit3.setFocusableInTouchMode(false);
            // The area comes from the intent as well; the area dialog can still change it, and
            // that change is stored at once.
            areaNameView.setText(intent.getStringExtra("AreaBelong"));
            // Hidden fields keep the text they got from preferences-free defaults; Save only reads
            // them at level 1, so nothing from them is stored here.
            compensateTextView1.setVisibility(View.GONE);
            compensateEdit1.setVisibility(View.GONE);
            compensateTextView2.setVisibility(View.GONE);
            compensateEdit2.setVisibility(View.GONE);
            compensateTextView3.setVisibility(View.GONE);
            compensateEdit3.setVisibility(View.GONE);
        }


        // The stored decimal places set the precision: FloatDot 2 with 12.5 gives "12.50", and
        // FloatDot 0 gives "13". Locale.US keeps the '.' that Float.parseFloat reads on save.
        upperThresholdEdit1.setText(String.format(Locale.US, "%." + Integer.toString(pref.getInt("FloatDot_1_" + motorPosition, 0)) + "f", pref.getFloat("UpperThreshold_1_" + motorPosition, 0f)));
        // From here the form reads preferences at every authority level; missing messages default
        // to empty and missing delays to 0.
        upperThresholdMessageEdit1.setText(pref.getString("UpperThresholdMessage_1_" + motorPosition, ""));
        lowerThresholdEdit1.setText(String.format(Locale.US, "%." + Integer.toString(pref.getInt("FloatDot_1_" + motorPosition, 0)) + "f", pref.getFloat("LowerThreshold_1_" + motorPosition, 0f)));
        lowerThresholdMessageEdit1.setText(pref.getString("LowerThresholdMessage_1_" + motorPosition, ""));
        upperReleaseMessageEdit1.setText(pref.getString("UpperReleaseMessage_1_" + motorPosition, ""));
        lowerReleaseMessageEdit1.setText(pref.getString("LowerReleaseMessage_1_" + motorPosition, ""));
        // Delays are ints; Save parses these fields with Integer.parseInt, so a value with a
        // decimal point makes Save fail with InvalidData.
        upperTriggerDelayEdit1.setText(Integer.toString(pref.getInt("UpperTriggerDelay_1_" + motorPosition, 0)));
        upperReleaseDelayEdit1.setText(Integer.toString(pref.getInt("UpperReleaseDelay_1_" + motorPosition, 0)));
        lowerTriggerDelayEdit1.setText(Integer.toString(pref.getInt("LowerTriggerDelay_1_" + motorPosition, 0)));
        lowerReleaseDelayEdit1.setText(Integer.toString(pref.getInt("LowerReleaseDelay_1_" + motorPosition, 0)));
        upperThresholdEdit2.setText(String.format(Locale.US, "%." + Integer.toString(pref.getInt("FloatDot_2_" + motorPosition, 0)) + "f", pref.getFloat("UpperThreshold_2_" + motorPosition, 0f)));
        upperThresholdMessageEdit2.setText(pref.getString("UpperThresholdMessage_2_" + motorPosition, ""));
        lowerThresholdEdit2.setText(String.format(Locale.US, "%." + Integer.toString(pref.getInt("FloatDot_2_" + motorPosition, 0)) + "f", pref.getFloat("LowerThreshold_2_" + motorPosition, 0f)));
        lowerThresholdMessageEdit2.setText(pref.getString("LowerThresholdMessage_2_" + motorPosition, ""));
        upperReleaseMessageEdit2.setText(pref.getString("UpperReleaseMessage_2_" + motorPosition, ""));
        lowerReleaseMessageEdit2.setText(pref.getString("LowerReleaseMessage_2_" + motorPosition, ""));
        upperTriggerDelayEdit2.setText(Integer.toString(pref.getInt("UpperTriggerDelay_2_" + motorPosition, 0)));
        upperReleaseDelayEdit2.setText(Integer.toString(pref.getInt("UpperReleaseDelay_2_" + motorPosition, 0)));
        lowerTriggerDelayEdit2.setText(Integer.toString(pref.getInt("LowerTriggerDelay_2_" + motorPosition, 0)));
        lowerReleaseDelayEdit2.setText(Integer.toString(pref.getInt("LowerReleaseDelay_2_" + motorPosition, 0)));
        upperThresholdEdit3.setText(String.format(Locale.US, "%." + Integer.toString(pref.getInt("FloatDot_3_" + motorPosition, 0)) + "f", pref.getFloat("UpperThreshold_3_" + motorPosition, 0f)));
        upperThresholdMessageEdit3.setText(pref.getString("UpperThresholdMessage_3_" + motorPosition, ""));
        lowerThresholdEdit3.setText(String.format(Locale.US, "%." + Integer.toString(pref.getInt("FloatDot_3_" + motorPosition, 0)) + "f", pref.getFloat("LowerThreshold_3_" + motorPosition, 0f)));
        lowerThresholdMessageEdit3.setText(pref.getString("LowerThresholdMessage_3_" + motorPosition, ""));
        upperReleaseMessageEdit3.setText(pref.getString("UpperReleaseMessage_3_" + motorPosition, ""));
        lowerReleaseMessageEdit3.setText(pref.getString("LowerReleaseMessage_3_" + motorPosition, ""));
        upperTriggerDelayEdit3.setText(Integer.toString(pref.getInt("UpperTriggerDelay_3_" + motorPosition, 0)));
        upperReleaseDelayEdit3.setText(Integer.toString(pref.getInt("UpperReleaseDelay_3_" + motorPosition, 0)));
        lowerTriggerDelayEdit3.setText(Integer.toString(pref.getInt("LowerTriggerDelay_3_" + motorPosition, 0)));
        lowerReleaseDelayEdit3.setText(Integer.toString(pref.getInt("LowerReleaseDelay_3_" + motorPosition, 0)));
        // The sensor message is hidden above level 1 by onStart, but is still loaded here.
        sensorMessageEdit.setText(pref.getString("SensorMessage_" + motorPosition, ""));
        // The device's own authority key; Save writes it back under the same key and into
        // deviceAuthorities, while Apply to all leaves other devices' keys alone.
        authorityKeyEdit.setText(pref.getString("DeviceAuthority_" + motorPosition, ""));

        // The default -1 means no camera, shown as the "None" string.
        relatedCameraIndex = pref.getInt("AllDeviceRelatedCamera_WhenON_" + motorPosition, -1);
        if(relatedCameraIndex == -1)
        {
            cameraNameView.setText(getResources().getString(R.string.None));
            selectedCameraIndex = -1;
        }
        else
        {
            // The camera name key uses the camera index directly: index 2 reads "CameraName_2",
            // and the dialog shows that camera at position 3.
            cameraNameView.setText(pref.getString("CameraName_" + pref.getInt("AllDeviceRelatedCamera_WhenON_" + motorPosition, -1), getResources().getString(R.string.DefaultCameraName)));
            // Both indexes start equal, so opening the dialog and pressing OK without tapping
            // stores the same camera again.
            selectedCameraIndex = pref.getInt("AllDeviceRelatedCamera_WhenON_" + motorPosition, -1);
        }
        // Get camera names
        cameraNames = new String[pref.getInt("NumberOfCameras", 0) + 1];
        cameraNames[0] = getResources().getString(R.string.None);
        for(int i = 1; i <= pref.getInt("NumberOfCameras", 0); i++)
            cameraNames[i] = pref.getString("CameraName_" + (i - 1), getResources().getString(R.string.DefaultCameraName));

        // Keep-alarm flags default to true; they are set before the listener is attached near the
        // end of onCreate, so loading them does not write them back.
        keepAlarmCheck1.setChecked(pref.getBoolean("KeepAlarm_1_" + motorPosition, true));
        keepAlarmCheck2.setChecked(pref.getBoolean("KeepAlarm_2_" + motorPosition, true));
        keepAlarmCheck3.setChecked(pref.getBoolean("KeepAlarm_3_" + motorPosition, true));

        // The stored default of 1800 seconds appears as 30 minutes at bar position 2 below.
        sendMessageCycleSeconds = pref.getInt("SendMessageCycleValue_" + motorPosition, 1800);
        sendMessageCycleBar = (SeekBar) findViewById(R.id.SendMessageCycleBar);
        sendMessageCycleValueView = (TextView) findViewById(R.id.SendMessageCycleValue);
        // Maps each bar position to a fixed interval, shows it with a minutes or hours unit and,
        // for moves made by the user, stores it right away in the service array and preferences
        // without waiting for Save.
        sendMessageCycleBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) { }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) { }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // The unit starts as minutes and switches to hours for every position from 3 up.
                int valueId = R.string.Minutes;
                // The setProgress calls that restore the bar below also reach this method, with
                // fromUser false, so loading the stored value writes nothing.
                if(fromUser)
                {
                    // Positions 1 and 2 give 15 and 30 minutes, 900 and 1800 seconds.
                    if(progress == 1)
                    {
                        sendMessageCycleSeconds = 900;
                        sendMessageCycleValueView.setText("15" + getResources().getString(valueId));
                    }
                    else if(progress == 2)
                    {
                        sendMessageCycleSeconds = 1800;
                        sendMessageCycleValueView.setText("30" + getResources().getString(valueId));
                    }
                    else
                    {
                        // Positions 3 to 7 step by half an hour from 1 to 3 hours; positions 8 to
                        // 16 are whole hours, position p giving p minus 4 hours, so 16 gives 12
                        // hours, 43200 seconds.
                        valueId = R.string.Hours;

                        if(progress == 3)
                        {
                            sendMessageCycleSeconds = 3600;
                            sendMessageCycleValueView.setText("1" + getResources().getString(valueId));
                        }
                        else if(progress == 4)
                        {
                            sendMessageCycleSeconds = 5400;
                            sendMessageCycleValueView.setText("1.5" + getResources().getString(valueId));
                        }
                        else if(progress == 5)
                        {
                            sendMessageCycleSeconds = 7200;
                            sendMessageCycleValueView.setText("2" + getResources().getString(valueId));
                        }
                        else if(progress == 6)
                        {
                            sendMessageCycleSeconds = 9000;
                            sendMessageCycleValueView.setText("2.5" + getResources().getString(valueId));
                        }
                        else if(progress == 7)
                        {
                            sendMessageCycleSeconds = 10800;
                            sendMessageCycleValueView.setText("3" + getResources().getString(valueId));
                        }
                        else if(progress == 8)
                        {
                            sendMessageCycleSeconds = 14400;
                            sendMessageCycleValueView.setText("4" + getResources().getString(valueId));
                        }
                        else if(progress == 9)
                        {
                            sendMessageCycleSeconds = 18000;
                            sendMessageCycleValueView.setText("5" + getResources().getString(valueId));
                        }
                        else if(progress == 10)
                        {
                            sendMessageCycleSeconds = 21600;
                            sendMessageCycleValueView.setText("6" + getResources().getString(valueId));
                        }
                        else if(progress == 11)
                        {
                            sendMessageCycleSeconds = 25200;
                            sendMessageCycleValueView.setText("7" + getResources().getString(valueId));
                        }
                        else if(progress == 12)
                        {
                            sendMessageCycleSeconds = 28800;
                            sendMessageCycleValueView.setText("8" + getResources().getString(valueId));
                        }
                        else if(progress == 13)
                        {
                            sendMessageCycleSeconds = 32400;
                            sendMessageCycleValueView.setText("9" + getResources().getString(valueId));
                        }
                        else if(progress == 14)
                        {
                            sendMessageCycleSeconds = 36000;
                            sendMessageCycleValueView.setText("10" + getResources().getString(valueId));
                        }
                        else if(progress == 15)
                        {
                            sendMessageCycleSeconds = 39600;
                            sendMessageCycleValueView.setText("11" + getResources().getString(valueId));
                        }
                        else if(progress == 16)
                        {
                            sendMessageCycleSeconds = 43200;
                            sendMessageCycleValueView.setText("12" + getResources().getString(valueId));
                        }
                    }

                    // Runs for every user move, including a position missing from the table such
                    // as 0; then the label is left as it was and the previous seconds value is
                    // stored again.
                    DEFihomeService.sendMessageCycleValues[motorPosition] = sendMessageCycleSeconds;
                    SharedPreferences.Editor editor = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, MODE_PRIVATE).edit();
                    editor.putInt("SendMessageCycleValue_" + motorPosition, sendMessageCycleSeconds);
                    // apply updates the in-memory preferences at once and writes the file in the
                    // background, so later reads in this screen see the new value immediately.
                    editor.apply();
                }
            }
        });
        // The inverse of the table above, restoring bar position and label from the stored
        // seconds; a stored value not in the table leaves both as the layout sets them.
        if(sendMessageCycleSeconds == 900)
        {
            sendMessageCycleBar.setProgress(1);
            sendMessageCycleValueView.setText("15" + getResources().getString(R.string.Minutes));
        }
        else if(sendMessageCycleSeconds == 1800)
        {
            sendMessageCycleBar.setProgress(2);
            sendMessageCycleValueView.setText("30" + getResources().getString(R.string.Minutes));
        }
        else if(sendMessageCycleSeconds == 3600)
        {
            sendMessageCycleBar.setProgress(3);
            sendMessageCycleValueView.setText("1" + getResources().getString(R.string.Hours));
        }
        else if(sendMessageCycleSeconds == 5400)
        {
            sendMessageCycleBar.setProgress(4);
            sendMessageCycleValueView.setText("1.5" + getResources().getString(R.string.Hours));
        }
        else if(sendMessageCycleSeconds == 7200)
        {
            sendMessageCycleBar.setProgress(5);
            sendMessageCycleValueView.setText("2" + getResources().getString(R.string.Hours));
        }
        else if(sendMessageCycleSeconds == 9000)
        {
            sendMessageCycleBar.setProgress(6);
            sendMessageCycleValueView.setText("2.5" + getResources().getString(R.string.Hours));
        }
        else if(sendMessageCycleSeconds == 10800)
        {
            sendMessageCycleBar.setProgress(7);
            sendMessageCycleValueView.setText("3" + getResources().getString(R.string.Hours));
        }
        else if(sendMessageCycleSeconds == 14400)
        {
            sendMessageCycleBar.setProgress(8);
            sendMessageCycleValueView.setText("4" + getResources().getString(R.string.Hours));
        }
        else if(sendMessageCycleSeconds == 18000)
        {
            sendMessageCycleBar.setProgress(9);
            sendMessageCycleValueView.setText("5" + getResources().getString(R.string.Hours));
        }
        else if(sendMessageCycleSeconds == 21600)
        {
            sendMessageCycleBar.setProgress(10);
            sendMessageCycleValueView.setText("6" + getResources().getString(R.string.Hours));
        }
        else if(sendMessageCycleSeconds == 25200)
        {
            sendMessageCycleBar.setProgress(11);
            sendMessageCycleValueView.setText("7" + getResources().getString(R.string.Hours));
        }
        else if(sendMessageCycleSeconds == 28800)
        {
            sendMessageCycleBar.setProgress(12);
            sendMessageCycleValueView.setText("8" + getResources().getString(R.string.Hours));
        }
        else if(sendMessageCycleSeconds == 32400)
        {
            sendMessageCycleBar.setProgress(13);
            sendMessageCycleValueView.setText("9" + getResources().getString(R.string.Hours));
        }
        else if(sendMessageCycleSeconds == 36000)
        {
            sendMessageCycleBar.setProgress(14);
            sendMessageCycleValueView.setText("10" + getResources().getString(R.string.Hours));
        }
        else if(sendMessageCycleSeconds == 39600)
        {
            sendMessageCycleBar.setProgress(15);
            sendMessageCycleValueView.setText("11" + getResources().getString(R.string.Hours));
        }
        else if(sendMessageCycleSeconds == 43200)
        {
            sendMessageCycleBar.setProgress(16);
            sendMessageCycleValueView.setText("12" + getResources().getString(R.string.Hours));
        }

        // The stored default here is 900 seconds, 15 minutes, at bar position 5.
        recordFileCycleSeconds = pref.getInt("RecordFileCycleValue_" + motorPosition, 900);
        recordFileCycleBar = (SeekBar) findViewById(R.id.RecordFileCycleBar);
        recordFileCycleValueView = (TextView) findViewById(R.id.RecordFileCycleValue);
        // Same scheme as the message bar: moves by the user store the interval at once into
        // recordFileCycleValues and the "RecordFileCycleValue_" key for this index.
        recordFileCycleBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) { }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) { }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                int valueId = R.string.Minutes;
                if(fromUser)
                {
                    // Positions 1 to 7 give 1, 3, 6, 10, 15, 20 and 30 minutes; position 8 gives 1
                    // hour, 3600 seconds.
                    if(progress == 1)
                    {
                        recordFileCycleSeconds = 60;
                        recordFileCycleValueView.setText("1" + getResources().getString(valueId));
                    }
                    else if(progress == 2)
                    {
                        recordFileCycleSeconds = 180;
                        recordFileCycleValueView.setText("3" + getResources().getString(valueId));
                    }
                    else if(progress == 3)
                    {
                        recordFileCycleSeconds = 360;
                        recordFileCycleValueView.setText("6" + getResources().getString(valueId));
                    }
                    else if(progress == 4)
                    {
                        recordFileCycleSeconds = 600;
                        recordFileCycleValueView.setText("10" + getResources().getString(valueId));
                    }
                    else if(progress == 5)
                    {
                        recordFileCycleSeconds = 900;
                        recordFileCycleValueView.setText("15" + getResources().getString(valueId));
                    }
                    else if(progress == 6)
                    {
                        recordFileCycleSeconds = 1200;
                        recordFileCycleValueView.setText("20" + getResources().getString(valueId));
                    }
                    else if(progress == 7)
                    {
                        recordFileCycleSeconds = 1800;
                        recordFileCycleValueView.setText("30" + getResources().getString(valueId));
                    }
                    else
                    {
                        // Any position other than 1 to 8, such as 0, keeps the previous seconds
                        // value and label, and that value is stored again below.
                        valueId = R.string.Hours;

                        if(progress == 8)
                        {
                            recordFileCycleSeconds = 3600;
                            recordFileCycleValueView.setText("1" + getResources().getString(valueId));
                        }
                    }

                    // Written for every user move, so this value is live before Save is pressed;
                    // Save and Apply to all write it again.
                    DEFihomeService.recordFileCycleValues[motorPosition] = recordFileCycleSeconds;
                    SharedPreferences.Editor editor = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, MODE_PRIVATE).edit();
                    editor.putInt("RecordFileCycleValue_" + motorPosition, recordFileCycleSeconds);
                    editor.apply();
                }
            }
        });
        // Inverse table from stored seconds to bar position; a value outside the eight listed
        // leaves the bar and its label at the layout's defaults.
        if(recordFileCycleSeconds == 60)
        {
            recordFileCycleBar.setProgress(1);
            recordFileCycleValueView.setText("1" + getResources().getString(R.string.Minutes));
        }
        else if(recordFileCycleSeconds == 180)
        {
            recordFileCycleBar.setProgress(2);
            recordFileCycleValueView.setText("3" + getResources().getString(R.string.Minutes));
        }
        else if(recordFileCycleSeconds == 360)
        {
            recordFileCycleBar.setProgress(3);
            recordFileCycleValueView.setText("6" + getResources().getString(R.string.Minutes));
        }
        else if(recordFileCycleSeconds == 600)
        {
            recordFileCycleBar.setProgress(4);
            recordFileCycleValueView.setText("10" + getResources().getString(R.string.Minutes));
        }
        else if(recordFileCycleSeconds == 900)
        {
            recordFileCycleBar.setProgress(5);
            recordFileCycleValueView.setText("15" + getResources().getString(R.string.Minutes));
        }
        else if(recordFileCycleSeconds == 1200)
        {
            recordFileCycleBar.setProgress(6);
            recordFileCycleValueView.setText("20" + getResources().getString(R.string.Minutes));
        }
        else if(recordFileCycleSeconds == 1800)
        {
            recordFileCycleBar.setProgress(7);
            recordFileCycleValueView.setText("30" + getResources().getString(R.string.Minutes));
        }
        else if(recordFileCycleSeconds == 3600)
        {
            recordFileCycleBar.setProgress(8);
            recordFileCycleValueView.setText("1" + getResources().getString(R.string.Hours));
        }

        // Inflated without a parent; the offset dialog in onLongClick attaches it with setView
        // each time it opens.
        editNameView = LayoutInflater.from(this).inflate(R.layout.edit_name, null);

        String authority = "";
        // The string is split by character position into four parts, 0 to 3, 3 to 6, 6 to 9 and 9
        // to the end, and each part is parsed as an int.
        authority = pref.getString("FieldAuthority", "000000000000");

        // Only level 1 parses the codes, and only level 1 can reach sendOffset through the long
        // press, so the packet always gets the parsed values.
        if(DEFihomeService.authorityLevel == 1)
        {
            try
            {
                // A string shorter than twelve characters or with a non-digit part throws, and the
                // empty catch keeps whatever codes were parsed before the failing part; the rest
                // stay at 0.
                authorityCode1 = Integer.parseInt(authority.substring(0, 3));
                authorityCode2 = Integer.parseInt(authority.substring(3, 6));
                authorityCode3 = Integer.parseInt(authority.substring(6, 9));
                authorityCode4 = Integer.parseInt(authority.substring(9));
            }
            catch(Exception e) { }
        }

        // Read once here; sendOffset splits it again on each send.
        motorIp = pref.getString("MotorIP_" + motorPosition, getResources().getString(R.string.DefaultMotorIP));  // Format: IP:Port/...

        // Same rule as the handler applies each second: an empty second name hides every counter-2
        // row and shows the "inactivated" label in their place.
        if(nameEdit2.getText().toString().length() == 0)
        {
            inactivatedLabel2.setVisibility(View.VISIBLE);
            unitTitle2.setVisibility(View.GONE);
            floatDotTitle2.setVisibility(View.GONE);
            upperThresholdTitle2.setVisibility(View.GONE);
            upperThresholdMessageTitle2.setVisibility(View.GONE);
            lowerThresholdTitle2.setVisibility(View.GONE);
            lowerThresholdMessageTitle2.setVisibility(View.GONE);
            unitEdit2.setVisibility(View.GONE);
            floatDotEdit2.setVisibility(View.GONE);
            upperThresholdEdit2.setVisibility(View.GONE);
            upperThresholdMessageEdit2.setVisibility(View.GONE);
            lowerThresholdEdit2.setVisibility(View.GONE);
            lowerThresholdMessageEdit2.setVisibility(View.GONE);
            upperReleaseMessageTitle2.setVisibility(View.GONE);
            lowerReleaseMessageTitle2.setVisibility(View.GONE);
            upperReleaseMessageEdit2.setVisibility(View.GONE);
            lowerReleaseMessageEdit2.setVisibility(View.GONE);
            keepAlarmCheck2.setVisibility(View.GONE);
            keepAlarmText2.setVisibility(View.GONE);
            upperTriggerDelayEdit2.setVisibility(View.GONE);
            upperReleaseDelayEdit2.setVisibility(View.GONE);
            lowerTriggerDelayEdit2.setVisibility(View.GONE);
            lowerReleaseDelayEdit2.setVisibility(View.GONE);
            upperTriggerDelayTitle2.setVisibility(View.GONE);
            upperReleaseDelayTitle2.setVisibility(View.GONE);
            delayUnitUT2.setVisibility(View.GONE);
            delayUnitUL2.setVisibility(View.GONE);
            lowerTriggerDelayTitle2.setVisibility(View.GONE);
            lowerReleaseDelayTitle2.setVisibility(View.GONE);
            delayUnitLT2.setVisibility(View.GONE);
            delayUnitLL2.setVisibility(View.GONE);
        }
        else
        {
            // When the counter is in use, the label becomes INVISIBLE rather than GONE, so it
            // keeps its space in the layout while the rows show.
            inactivatedLabel2.setVisibility(View.INVISIBLE);
            unitTitle2.setVisibility(View.VISIBLE);
            floatDotTitle2.setVisibility(View.VISIBLE);
            upperThresholdTitle2.setVisibility(View.VISIBLE);
            upperThresholdMessageTitle2.setVisibility(View.VISIBLE);
            lowerThresholdTitle2.setVisibility(View.VISIBLE);
            lowerThresholdMessageTitle2.setVisibility(View.VISIBLE);
            unitEdit2.setVisibility(View.VISIBLE);
            floatDotEdit2.setVisibility(View.VISIBLE);
            upperThresholdEdit2.setVisibility(View.VISIBLE);
            upperThresholdMessageEdit2.setVisibility(View.VISIBLE);
            lowerThresholdEdit2.setVisibility(View.VISIBLE);
            lowerThresholdMessageEdit2.setVisibility(View.VISIBLE);
            upperReleaseMessageTitle2.setVisibility(View.VISIBLE);
            lowerReleaseMessageTitle2.setVisibility(View.VISIBLE);
            upperReleaseMessageEdit2.setVisibility(View.VISIBLE);
            lowerReleaseMessageEdit2.setVisibility(View.VISIBLE);
            keepAlarmCheck2.setVisibility(View.VISIBLE);
            keepAlarmText2.setVisibility(View.VISIBLE);
            upperTriggerDelayEdit2.setVisibility(View.VISIBLE);
            upperReleaseDelayEdit2.setVisibility(View.VISIBLE);
            lowerTriggerDelayEdit2.setVisibility(View.VISIBLE);
            lowerReleaseDelayEdit2.setVisibility(View.VISIBLE);
            upperTriggerDelayTitle2.setVisibility(View.VISIBLE);
            upperReleaseDelayTitle2.setVisibility(View.VISIBLE);
            delayUnitUT2.setVisibility(View.VISIBLE);
            delayUnitUL2.setVisibility(View.VISIBLE);
            lowerTriggerDelayTitle2.setVisibility(View.VISIBLE);
            lowerReleaseDelayTitle2.setVisibility(View.VISIBLE);
            delayUnitLT2.setVisibility(View.VISIBLE);
            delayUnitLL2.setVisibility(View.VISIBLE);
        }
        // Same rule for counter 3, keyed on its own name field.
        if(nameEdit3.getText().toString().length() == 0)
        {
            inactivatedLabel3.setVisibility(View.VISIBLE);
            unitTitle3.setVisibility(View.GONE);
            floatDotTitle3.setVisibility(View.GONE);
            upperThresholdTitle3.setVisibility(View.GONE);
            upperThresholdMessageTitle3.setVisibility(View.GONE);
            lowerThresholdTitle3.setVisibility(View.GONE);
            lowerThresholdMessageTitle3.setVisibility(View.GONE);
            unitEdit3.setVisibility(View.GONE);
            floatDotEdit3.setVisibility(View.GONE);
            upperThresholdEdit3.setVisibility(View.GONE);
            upperThresholdMessageEdit3.setVisibility(View.GONE);
            lowerThresholdEdit3.setVisibility(View.GONE);
            lowerThresholdMessageEdit3.setVisibility(View.GONE);
            upperReleaseMessageTitle3.setVisibility(View.GONE);
            lowerReleaseMessageTitle3.setVisibility(View.GONE);
            upperReleaseMessageEdit3.setVisibility(View.GONE);
            lowerReleaseMessageEdit3.setVisibility(View.GONE);
            keepAlarmCheck3.setVisibility(View.GONE);
            keepAlarmText3.setVisibility(View.GONE);
            upperTriggerDelayEdit3.setVisibility(View.GONE);
            upperReleaseDelayEdit3.setVisibility(View.GONE);
            lowerTriggerDelayEdit3.setVisibility(View.GONE);
            lowerReleaseDelayEdit3.setVisibility(View.GONE);
            upperTriggerDelayTitle3.setVisibility(View.GONE);
            upperReleaseDelayTitle3.setVisibility(View.GONE);
            delayUnitUT3.setVisibility(View.GONE);
            delayUnitUL3.setVisibility(View.GONE);
            lowerTriggerDelayTitle3.setVisibility(View.GONE);
            lowerReleaseDelayTitle3.setVisibility(View.GONE);
            delayUnitLT3.setVisibility(View.GONE);
            delayUnitLL3.setVisibility(View.GONE);
        }
        else
        {
            inactivatedLabel3.setVisibility(View.INVISIBLE);
            unitTitle3.setVisibility(View.VISIBLE);
            floatDotTitle3.setVisibility(View.VISIBLE);
            upperThresholdTitle3.setVisibility(View.VISIBLE);
            upperThresholdMessageTitle3.setVisibility(View.VISIBLE);
            lowerThresholdTitle3.setVisibility(View.VISIBLE);
            lowerThresholdMessageTitle3.setVisibility(View.VISIBLE);
            unitEdit3.setVisibility(View.VISIBLE);
            floatDotEdit3.setVisibility(View.VISIBLE);
            upperThresholdEdit3.setVisibility(View.VISIBLE);
            upperThresholdMessageEdit3.setVisibility(View.VISIBLE);
            lowerThresholdEdit3.setVisibility(View.VISIBLE);
            lowerThresholdMessageEdit3.setVisibility(View.VISIBLE);
            upperReleaseMessageTitle3.setVisibility(View.VISIBLE);
            lowerReleaseMessageTitle3.setVisibility(View.VISIBLE);
            upperReleaseMessageEdit3.setVisibility(View.VISIBLE);
            lowerReleaseMessageEdit3.setVisibility(View.VISIBLE);
            keepAlarmCheck3.setVisibility(View.VISIBLE);
            keepAlarmText3.setVisibility(View.VISIBLE);
            upperTriggerDelayEdit3.setVisibility(View.VISIBLE);
            upperReleaseDelayEdit3.setVisibility(View.VISIBLE);
            lowerTriggerDelayEdit3.setVisibility(View.VISIBLE);
            lowerReleaseDelayEdit3.setVisibility(View.VISIBLE);
            upperTriggerDelayTitle3.setVisibility(View.VISIBLE);
            upperReleaseDelayTitle3.setVisibility(View.VISIBLE);
            delayUnitUT3.setVisibility(View.VISIBLE);
            delayUnitUL3.setVisibility(View.VISIBLE);
            lowerTriggerDelayTitle3.setVisibility(View.VISIBLE);
            lowerReleaseDelayTitle3.setVisibility(View.VISIBLE);
            delayUnitLT3.setVisibility(View.VISIBLE);
            delayUnitLL3.setVisibility(View.VISIBLE);
        }

        // Attached only after every check box holds its loaded state, so onCheckedChanged sees
        // changes made by the user, not the initial setChecked calls.
        keepAlarmCheck1.setOnCheckedChangeListener(this);
        keepAlarmCheck2.setOnCheckedChangeListener(this);
        keepAlarmCheck3.setOnCheckedChangeListener(this);

        // The cycle flags are taken from the service's in-memory arrays rather than preferences;
        // onCheckedChanged keeps both in step on each change.
        sendMessageCycleCheck.setChecked(DEFihomeService.sendMessageCycleActivated[motorPosition]);
        recordFileCycleCheck.setChecked(DEFihomeService.recordFileCycleActivated[motorPosition]);
        sendMessageCycleCheck.setOnCheckedChangeListener(this);
        recordFileCycleCheck.setOnCheckedChangeListener(this);

        // Started last, once every view the handler touches has been found, since its first
        // message can arrive within moments.
        startStatusPolling();
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // onStart, onRestart and onResume all set the flag, so every path back to the foreground
        // leaves it true.
        DeviceSetting.isActive = true;
    }


    @Override
    protected void onPause()
    {
        super.onPause();
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Clears the service's flag and this class's flag, as onStop does too, so both are false
        // as soon as the screen stops.
        DEFihomeService.deviceSettingActive = false;
        DeviceSetting.isActive = false;
        // Ends the polling thread and releases the wake lock taken in onCreate.
        finished = true;
        // Paired with the acquire in onCreate; onBackPressed leads here through finish, so leaving
        // by Back also releases it.
        wl.release();
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();
        DeviceSetting.isActive = true;
    }


    @Override
    protected void onStart()
    {
        super.onStart();
        DeviceSetting.isActive = true;
        // Runs on every start, after onCreate; above level 1 the screen is read-only, with the
        // count layouts, authority, sensor message and both save buttons hidden.
        if(DEFihomeService.authorityLevel > 1)
        {
            countLayout1.setVisibility(View.GONE);
            countLayout2.setVisibility(View.GONE);
            countLayout3.setVisibility(View.GONE);
            authorityLayout.setVisibility(View.GONE);
            sensorMessageEdit.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            applyAllButton.setVisibility(View.GONE);
        }
        // The authority key stays visible only at level 1, so a level of 0 or below also loses it,
        // while keeping everything else.
        if(DEFihomeService.authorityLevel != 1)
            authorityLayout.setVisibility(View.GONE);
    }


    @Override
    protected void onStop()
    {
        super.onStop();
        DEFihomeService.deviceSettingActive = false;
        DeviceSetting.isActive = false;
    }


    @Override
    public void onBackPressed()
    {
        // Opens MainScreen explicitly rather than returning to the previous screen, then stops the
        // polling loop and finishes; onDestroy later sets the flag again and releases the wake
        // lock.
        startActivity(new Intent(DeviceSetting.this, MainScreen.class));
        finished = true;
        finish();
    }


    /**
     * Called once from onCreate; each call would start another thread with the same loop, all
     * stopped by the single finished flag.
     */
    private void startStatusPolling()
    {
        // Posts what 1 to messageHandler about once a second until finished turns true; the
        // visibility work itself runs on the main thread, because the handler belongs to it.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while(!finished)
                {
                    // The handler re-checks the second and third name fields, so their rows follow
                    // what the user types within about a second.
                    messageHandler.sendMessage(messageHandler.obtainMessage(1));
                    // An interrupt only cuts the current pause short; the loop ends only through
                    // finished.
                    try { Thread.sleep(1000); }
                    catch(InterruptedException e) { }
                }
            }
        });
        thread.start();
    }


    /**
     * Handles the area, camera, Save and Apply-to-all buttons; the area and camera choices are
     * stored as soon as their dialogs are confirmed, while Save and Apply to all take the text
     * fields.
     */
    public void onClick(View arg0)
    {
        // prefs and editor are shared by the cases below; the Apply-to-all dialog captures both,
        // so they must stay effectively final.
        SharedPreferences prefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        switch(arg0.getId())
        {
            case R.id.ChooseArea:
                // Filled completely, by the worker thread or the main thread, before runOnUiThread
                // builds the dialog from it, so the dialog never sees a list that is still
                // growing.
                final ArrayList<String> areaNameList = new ArrayList<String>();
                // Outside mode 1 this runs on a worker thread, so the wait below does not hold
                // the main thread; the dialog is shown on the main thread.
                Runnable chooseArea = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Outside level 1 the names come from the service: a command goes into its
                        // queue and the reply appears in DEFihomeService.areaNameList; at level 1
                        // they are read from preferences.
                        if(DEFihomeService.authorityLevel != 1)
                        {
                            // The contains check keeps repeated taps from queuing the same command
                            // more than once.
                            if(!DEFihomeService.commandQueue.contains("# RetrieveAreaNameList"))
                                DEFihomeService.commandQueue.add("# RetrieveAreaNameList");

                            // Polls every 100 ms for at most 100 rounds, about 10 seconds, sleeping on the
                            // worker thread. A progress toast is queued at rounds 10, 30, 50,
                            // 70 and 90, roughly every two seconds starting after one second.
                            int waitCount = 0;
                            // Cleared first so the loop waits for a fresh reply; whatever sets it
                            // to a non-empty string ends the wait.
                            DEFihomeService.areaNameList = "";
                            while(DEFihomeService.areaNameList.equals(""))
                            {
                                if(waitCount % 20 == 10)
                                    messageHandler.sendMessage(messageHandler.obtainMessage(0, getResources().getString(R.string.RetrievingAreaNameList)));
                                try { Thread.sleep(100); }
                                catch(Exception e) { }
                                // Example: a reply arriving after about 2.5 seconds ends the loop
                                // near round 25, after one progress toast at round 10.
                                waitCount++;
                                if(waitCount >= 100)
                                    break;
                            }

                            // Removes the command whether a reply came or not, so a timed-out
                            // request does not stay queued.
                            DEFihomeService.commandQueue.remove("# RetrieveAreaNameList");

                            // On timeout the list stays empty, so the dialog below opens with no
                            // items and its OK does nothing, since selectedAreaIndex is -1.
                            if(waitCount >= 100)
                                messageHandler.sendMessage(messageHandler.obtainMessage(0, getResources().getString(R.string.RetrievingAreaNameFail)));
                            else if(!DEFihomeService.areaNameList.equals(""))
                            {
                                // The reply is comma-separated: "A,B" gives the empty-area entry,
                                // then "A" and "B", with the empty-area entry always first so an
                                // area can be cleared.
                                String[] areaNames = DEFihomeService.areaNameList.split(",");
                                areaNameList.add(getResources().getString(R.string.Empty));
                                for(int i = 0; i < areaNames.length; i++)
                                    areaNameList.add(areaNames[i]);
                            }
                        }
                        else
                        {
                            // Level-1 list: the empty-area entry, then "AreaName_0" up to the last
                            // index below "NumberOfAreas", each falling back to the default area
                            // name.
                            areaNameList.add(getResources().getString(R.string.Empty));
                            SharedPreferences sharedPref = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, MODE_PRIVATE);
                            for(int i = 0; i < sharedPref.getInt("NumberOfAreas", 0); i++)
                                areaNameList.add(sharedPref.getString("AreaName_" + i, getResources().getString(R.string.DefaultAreaName)));
                        }
                        // Dialogs must be built on the main thread; at level 1 this code already
                        // runs there, and runOnUiThread then runs the block at once.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The screen may have closed during the wait.
                                if(isFinishing() || isDestroyed())
                                    return;
                                // The dialog API takes an array, so the list is copied in order;
                                // positions match the list indexes used below.
                                final String[] areaNames = new String[areaNameList.size()];
                                for(int i = 0; i < areaNameList.size(); i++)
                                    areaNames[i] = areaNameList.get(i);

                                // The current area text picks the checked item; an area that is no
                                // longer in the list gives -1, so no item is checked.
                                selectedAreaIndex = areaNameList.indexOf(areaNameView.getText().toString());
                                // Not cancelable, so it closes only through OK or Cancel.
                                new AlertDialog.Builder(new ContextThemeWrapper(DeviceSetting.this, R.style.Theme_AppCompat_Dialog))
                                        .setCancelable(false).setIcon(R.drawable.appicon)
                                        .setTitle(getResources().getString(R.string.Choose) + " " + getResources().getString(R.string.AreaBelong))
                                        .setSingleChoiceItems(areaNames, selectedAreaIndex, new
                                                DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which)
                                                    { selectedAreaIndex = which; }
                                                })
                                        .setPositiveButton(R.string.check, new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                // Nothing chosen and the current area is not in the list
                                                if(selectedAreaIndex < 0)
                                                    return;
                                                // areaNames is the array built just above, so the
                                                // index from the tap always points inside it.
                                                areaNameView.setText(areaNames[selectedAreaIndex]);
                                                // The area choice is stored right away in motorAreas
                                                // and preferences, with a fresh modify time, without
                                                // waiting for Save; Save later writes the shown area
                                                // again.
                                                DEFihomeService.motorAreas.set(motorPosition, areaNameView.getText().toString());

                                                SharedPreferences.Editor editor = DEFihomeService.appContext
                                                        .getSharedPreferences(DEFihomeService.fieldName, MODE_PRIVATE).edit();
                                                editor.putString("AreaBelong_" + motorPosition, areaNameView.getText().toString());
                                                editor.putLong("SettingModifyTime_" + motorPosition, new Date().getTime());
                                                editor.apply();
                                            }
                                        })
                                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which){}
                                        }).show();
                            }
                        });
                    }
                };
                // The waiting loop sleeps, so for remote levels it runs on a new thread; level 1
                // reads preferences and needs no wait.
                if(DEFihomeService.authorityLevel != 1)
                    new Thread(chooseArea).start();
                else
                    chooseArea.run();
                break;
            case R.id.RelatedCamera:
                // The list starts with "None", so camera n sits at position n + 1
                selectedCameraIndex = relatedCameraIndex;

                // Dialog positions are camera index plus one: tapping position 0 picks -1, none,
                // and tapping position 3 picks camera 2.
                new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon).setTitle(R.string.SelectCameraViewTitle)
                        .setSingleChoiceItems(cameraNames, relatedCameraIndex + 1, new
                                DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    { selectedCameraIndex = which - 1; }
                                })
                        .setPositiveButton(R.string.check, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // apply below updates the in-memory values at once, so reading the
                                // key back right after it returns the new index.
                                SharedPreferences pref = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, MODE_PRIVATE);
                                SharedPreferences.Editor editor = pref.edit();

                                // The choice is written under two keys for this device, and Apply
                                // to all later copies only the first one.
                                editor.putInt("AllDeviceRelatedCamera_WhenON_" + motorPosition, selectedCameraIndex);
                                editor.putInt("CameraOnDevice_" + motorPosition, selectedCameraIndex);
                                editor.apply();
                                // Only OK commits; Cancel leaves relatedCameraIndex as it was,
                                // though selectedCameraIndex keeps the last tapped item.
                                relatedCameraIndex = selectedCameraIndex;
                                if(selectedCameraIndex == -1)
                                    cameraNameView.setText(getResources().getString(R.string.None));
                                else
                                    cameraNameView.setText(pref.getString("CameraName_" + pref.getInt("AllDeviceRelatedCamera_WhenON_" + motorPosition, -1), getResources().getString(R.string.DefaultCameraName)));
                            }
                        })
                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        })
                        .show();
                break;
            case R.id.SaveDeviceSetting:
                // One timestamp for the "SettingModifyTime_" key of this device.
                long currentTime = new Date().getTime();
                // Any parse failure in this block jumps to the InvalidData toast; editor.apply
                // comes only at the end, so preferences stay unchanged, while service list entries
                // set before the failing field keep their new values.
                try
                {
                    // The service lists must already hold an entry at motorPosition, or set throws
                    // and the catch reports InvalidData.
                    DEFihomeService.deviceAuthorities.set(motorPosition, authorityKeyEdit.getText().toString());
                    DEFihomeService.counterNames1.set(motorPosition, nameEdit1.getText().toString());
                    DEFihomeService.counterUnits1.set(motorPosition, unitEdit1.getText().toString());
                    // Integer.parseInt rejects blank text and decimals, so an empty decimal-places
                    // field stops the save here.
                    DEFihomeService.floatDots1.set(motorPosition, Integer.parseInt(floatDotEdit1.getText().toString()));
                    // Threshold texts were written with Locale.US in onCreate, so a field left
                    // untouched parses back with Float.parseFloat.
                    DEFihomeService.upperThresholds1.set(motorPosition, Float.parseFloat(upperThresholdEdit1.getText().toString()));
                    DEFihomeService.lowerThresholds1.set(motorPosition, Float.parseFloat(lowerThresholdEdit1.getText().toString()));
                    DEFihomeService.upperThresholdMessages1.set(motorPosition, upperThresholdMessageEdit1.getText().toString());
                    DEFihomeService.lowerThresholdMessages1.set(motorPosition, lowerThresholdMessageEdit1.getText().toString());
                    DEFihomeService.upperReleaseMessages1.set(motorPosition, upperReleaseMessageEdit1.getText().toString());
                    DEFihomeService.lowerReleaseMessages1.set(motorPosition, lowerReleaseMessageEdit1.getText().toString());
                    DEFihomeService.motorAreas.set(motorPosition, areaNameView.getText().toString());
                    DEFihomeService.upperTriggerDelay1List.set(motorPosition, Integer.parseInt(upperTriggerDelayEdit1.getText().toString()));
                    DEFihomeService.upperReleaseDelay1List.set(motorPosition, Integer.parseInt(upperReleaseDelayEdit1.getText().toString()));
                    DEFihomeService.lowerTriggerDelay1List.set(motorPosition, Integer.parseInt(lowerTriggerDelayEdit1.getText().toString()));
                    DEFihomeService.lowerReleaseDelay1List.set(motorPosition, Integer.parseInt(lowerReleaseDelayEdit1.getText().toString()));

                    // The editor gets the same values as the service lists, so the in-memory state
                    // and the stored state agree after a successful save.
                    editor.putString("DeviceAuthority_" + motorPosition, authorityKeyEdit.getText().toString());
                    editor.putString("Name_1_" + motorPosition, nameEdit1.getText().toString());
                    editor.putString("Unit_1_" + motorPosition, unitEdit1.getText().toString());
                    editor.putInt("FloatDot_1_" + motorPosition, Integer.parseInt(floatDotEdit1.getText().toString()));
                    editor.putFloat("UpperThreshold_1_" + motorPosition, Float.parseFloat(upperThresholdEdit1.getText().toString()));
                    editor.putFloat("LowerThreshold_1_" + motorPosition, Float.parseFloat(lowerThresholdEdit1.getText().toString()));
                    editor.putString("UpperThresholdMessage_1_" + motorPosition, upperThresholdMessageEdit1.getText().toString());
                    editor.putString("LowerThresholdMessage_1_" + motorPosition, lowerThresholdMessageEdit1.getText().toString());
                    editor.putString("UpperReleaseMessage_1_" + motorPosition, upperReleaseMessageEdit1.getText().toString());
                    editor.putString("LowerReleaseMessage_1_" + motorPosition, lowerReleaseMessageEdit1.getText().toString());
                    editor.putString("AreaBelong_" + motorPosition, areaNameView.getText().toString());
                    editor.putInt("UpperTriggerDelay_1_" + motorPosition, Integer.parseInt(upperTriggerDelayEdit1.getText().toString()));
                    editor.putInt("UpperReleaseDelay_1_" + motorPosition, Integer.parseInt(upperReleaseDelayEdit1.getText().toString()));
                    editor.putInt("LowerTriggerDelay_1_" + motorPosition, Integer.parseInt(lowerTriggerDelayEdit1.getText().toString()));
                    editor.putInt("LowerReleaseDelay_1_" + motorPosition, Integer.parseInt(lowerReleaseDelayEdit1.getText().toString()));

                    // Compensation is saved only at level 1, where its fields are shown; at other
                    // levels the stored values are left untouched.
                    if (DEFihomeService.authorityLevel == 1)
                    {
                        DEFihomeService.compensateAList.set(motorPosition, Float.parseFloat(compensateEdit1.getText().toString()));
                        editor.putFloat("Compensate_A_" + motorPosition, Float.parseFloat(compensateEdit1.getText().toString()));
                    }

                    // A blank second name turns counter 2 off: only the name is cleared, and the
                    // other stored values of that counter remain for when a name is entered again.
                    if(nameEdit2.getText().toString().length() != 0)
                    {
                        DEFihomeService.counterNames2.set(motorPosition, nameEdit2.getText().toString());
                        DEFihomeService.counterUnits2.set(motorPosition, unitEdit2.getText().toString());
                        DEFihomeService.floatDots2.set(motorPosition, Integer.parseInt(floatDotEdit2.getText().toString()));
                        DEFihomeService.upperThresholds2.set(motorPosition, Float.parseFloat(upperThresholdEdit2.getText().toString()));
                        DEFihomeService.lowerThresholds2.set(motorPosition, Float.parseFloat(lowerThresholdEdit2.getText().toString()));
                        DEFihomeService.upperThresholdMessages2.set(motorPosition, upperThresholdMessageEdit2.getText().toString());
                        DEFihomeService.lowerThresholdMessages2.set(motorPosition, lowerThresholdMessageEdit2.getText().toString());
                        DEFihomeService.upperReleaseMessages2.set(motorPosition, upperReleaseMessageEdit2.getText().toString());
                        DEFihomeService.lowerReleaseMessages2.set(motorPosition, lowerReleaseMessageEdit2.getText().toString());
                        DEFihomeService.upperTriggerDelay2List.set(motorPosition, Integer.parseInt(upperTriggerDelayEdit2.getText().toString()));
                        DEFihomeService.upperReleaseDelay2List.set(motorPosition, Integer.parseInt(upperReleaseDelayEdit2.getText().toString()));
                        DEFihomeService.lowerTriggerDelay2List.set(motorPosition, Integer.parseInt(lowerTriggerDelayEdit2.getText().toString()));
                        DEFihomeService.lowerReleaseDelay2List.set(motorPosition, Integer.parseInt(lowerReleaseDelayEdit2.getText().toString()));

                        editor.putString("Name_2_" + motorPosition, nameEdit2.getText().toString());
                        editor.putString("Unit_2_" + motorPosition, unitEdit2.getText().toString());
                        editor.putInt("FloatDot_2_" + motorPosition, Integer.parseInt(floatDotEdit2.getText().toString()));
                        editor.putFloat("UpperThreshold_2_" + motorPosition, Float.parseFloat(upperThresholdEdit2.getText().toString()));
                        editor.putFloat("LowerThreshold_2_" + motorPosition, Float.parseFloat(lowerThresholdEdit2.getText().toString()));
                        editor.putString("UpperThresholdMessage_2_" + motorPosition, upperThresholdMessageEdit2.getText().toString());
                        editor.putString("LowerThresholdMessage_2_" + motorPosition, lowerThresholdMessageEdit2.getText().toString());
                        editor.putString("UpperReleaseMessage_2_" + motorPosition, upperReleaseMessageEdit2.getText().toString());
                        editor.putString("LowerReleaseMessage_2_" + motorPosition, lowerReleaseMessageEdit2.getText().toString());
                        editor.putInt("UpperTriggerDelay_2_" + motorPosition, Integer.parseInt(upperTriggerDelayEdit2.getText().toString()));
                        editor.putInt("UpperReleaseDelay_2_" + motorPosition, Integer.parseInt(upperReleaseDelayEdit2.getText().toString()));
                        editor.putInt("LowerTriggerDelay_2_" + motorPosition, Integer.parseInt(lowerTriggerDelayEdit2.getText().toString()));
                        editor.putInt("LowerReleaseDelay_2_" + motorPosition, Integer.parseInt(lowerReleaseDelayEdit2.getText().toString()));

                        if (DEFihomeService.authorityLevel == 1)
                        {
                            DEFihomeService.compensateBList.set(motorPosition, Float.parseFloat(compensateEdit2.getText().toString()));
                            editor.putFloat("Compensate_B_" + motorPosition, Float.parseFloat(compensateEdit2.getText().toString()));
                        }
                    }
                    else
                    {
                        // Only the name is cleared here; units, thresholds, delays and
                        // compensation of counter 2 keep their earlier values in both places.
                        DEFihomeService.counterNames2.set(motorPosition, "");
                        editor.putString("Name_2_" + motorPosition, "");
                    }
                    // Same rule for counter 3, keyed on its own name field.
                    if(nameEdit3.getText().toString().length() != 0)
                    {
                        DEFihomeService.counterNames3.set(motorPosition, nameEdit3.getText().toString());
                        DEFihomeService.counterUnits3.set(motorPosition, unitEdit3.getText().toString());
                        DEFihomeService.floatDots3.set(motorPosition, Integer.parseInt(floatDotEdit3.getText().toString()));
                        DEFihomeService.upperThresholds3.set(motorPosition, Float.parseFloat(upperThresholdEdit3.getText().toString()));
                        DEFihomeService.lowerThresholds3.set(motorPosition, Float.parseFloat(lowerThresholdEdit3.getText().toString()));
                        DEFihomeService.upperThresholdMessages3.set(motorPosition, upperThresholdMessageEdit3.getText().toString());
                        DEFihomeService.lowerThresholdMessages3.set(motorPosition, lowerThresholdMessageEdit3.getText().toString());
                        DEFihomeService.upperReleaseMessages3.set(motorPosition, upperReleaseMessageEdit3.getText().toString());
                        DEFihomeService.lowerReleaseMessages3.set(motorPosition, lowerReleaseMessageEdit3.getText().toString());
                        DEFihomeService.upperTriggerDelay3List.set(motorPosition, Integer.parseInt(upperTriggerDelayEdit3.getText().toString()));
                        DEFihomeService.upperReleaseDelay3List.set(motorPosition, Integer.parseInt(upperReleaseDelayEdit3.getText().toString()));
                        DEFihomeService.lowerTriggerDelay3List.set(motorPosition, Integer.parseInt(lowerTriggerDelayEdit3.getText().toString()));
                        DEFihomeService.lowerReleaseDelay3List.set(motorPosition, Integer.parseInt(lowerReleaseDelayEdit3.getText().toString()));

                        editor.putString("Name_3_" + motorPosition, nameEdit3.getText().toString());
                        editor.putString("Unit_3_" + motorPosition, unitEdit3.getText().toString());
                        editor.putInt("FloatDot_3_" + motorPosition, Integer.parseInt(floatDotEdit3.getText().toString()));
                        editor.putFloat("UpperThreshold_3_" + motorPosition, Float.parseFloat(upperThresholdEdit3.getText().toString()));
                        editor.putFloat("LowerThreshold_3_" + motorPosition, Float.parseFloat(lowerThresholdEdit3.getText().toString()));
                        editor.putString("UpperThresholdMessage_3_" + motorPosition, upperThresholdMessageEdit3.getText().toString());
                        editor.putString("LowerThresholdMessage_3_" + motorPosition, lowerThresholdMessageEdit3.getText().toString());
                        editor.putString("UpperReleaseMessage_3_" + motorPosition, upperReleaseMessageEdit3.getText().toString());
                        editor.putString("LowerReleaseMessage_3_" + motorPosition, lowerReleaseMessageEdit3.getText().toString());
                        editor.putInt("UpperTriggerDelay_3_" + motorPosition, Integer.parseInt(upperTriggerDelayEdit3.getText().toString()));
                        editor.putInt("UpperReleaseDelay_3_" + motorPosition, Integer.parseInt(upperReleaseDelayEdit3.getText().toString()));
                        editor.putInt("LowerTriggerDelay_3_" + motorPosition, Integer.parseInt(lowerTriggerDelayEdit3.getText().toString()));
                        editor.putInt("LowerReleaseDelay_3_" + motorPosition, Integer.parseInt(lowerReleaseDelayEdit3.getText().toString()));

                        if (DEFihomeService.authorityLevel == 1)
                        {
                            DEFihomeService.compensateCList.set(motorPosition, Float.parseFloat(compensateEdit3.getText().toString()));
                            editor.putFloat("Compensate_C_" + motorPosition, Float.parseFloat(compensateEdit3.getText().toString()));
                        }
                    }
                    else
                    {
                        DEFihomeService.counterNames3.set(motorPosition, "");
                        editor.putString("Name_3_" + motorPosition, "");
                    }
                    // Keep-alarm and cycle-activation flags are not part of Save, since
                    // onCheckedChanged stores them on every change.
                    DEFihomeService.sensorMessages.set(motorPosition, sensorMessageEdit.getText().toString());
                    // The intervals were already stored by the seek bars; they are written again
                    // here with the rest of the form.
                    DEFihomeService.sendMessageCycleValues[motorPosition] = sendMessageCycleSeconds;
                    DEFihomeService.recordFileCycleValues[motorPosition] = recordFileCycleSeconds;
                    editor.putLong("SettingModifyTime_" + motorPosition, currentTime);
                    editor.putString("SensorMessage_" + motorPosition, sensorMessageEdit.getText().toString());
                    editor.putInt("SendMessageCycleValue_" + motorPosition, sendMessageCycleSeconds);
                    editor.putInt("RecordFileCycleValue_" + motorPosition, recordFileCycleSeconds);
                    editor.apply();

                    // Shown only if every field parsed and every list accepted its entry.
                    Toast.makeText(DeviceSetting.this, getResources().getString(R.string.isSaved), Toast.LENGTH_SHORT).show();
                }
                catch(Exception e)
                {
                    Toast.makeText(DeviceSetting.this, getResources().getString(R.string.InvalidData), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ApplyToAll:
                // Asks for confirmation, then copies this form to every device that shares this
                // device's connection.
                new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog)).setMessage(getResources().getString(R.string.CautionSaveAll))
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setPositiveButton(getResources().getString(R.string.check), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                try
                                {
                                    long currentTime = new Date().getTime();
                                    // With "NumberOfMotors" missing or 0 the loop does nothing,
                                    // yet the saved toast still shows.
                                    for(int i = 0; i < prefs.getInt("NumberOfMotors", 0); i++)
                                    {
                                        // Devices match when their "MotorIP_" value up to the
                                        // first '/' is equal, so "h:80/1" and "h:80/2" both give
                                        // "h:80"; the current device always matches itself and is
                                        // rewritten too.
                                        if(prefs.getString("MotorIP_" + i, getResources().getString(R.string.DefaultMotorIP)).split("/")[0].equals(prefs.getString("MotorIP_" + motorPosition, getResources().getString(R.string.DefaultMotorIP)).split("/")[0]))
                                        {
                                            // The authority key is not copied; each device keeps
                                            // its own "DeviceAuthority_" value.
                                            DEFihomeService.counterNames1.set(i, nameEdit1.getText().toString());
                                            DEFihomeService.counterUnits1.set(i, unitEdit1.getText().toString());
                                            DEFihomeService.floatDots1.set(i, Integer.parseInt(floatDotEdit1.getText().toString()));
                                            DEFihomeService.upperThresholds1.set(i, Float.parseFloat(upperThresholdEdit1.getText().toString()));
                                            DEFihomeService.lowerThresholds1.set(i, Float.parseFloat(lowerThresholdEdit1.getText().toString()));
                                            DEFihomeService.upperThresholdMessages1.set(i, upperThresholdMessageEdit1.getText().toString());
                                            DEFihomeService.lowerThresholdMessages1.set(i, lowerThresholdMessageEdit1.getText().toString());
                                            DEFihomeService.upperReleaseMessages1.set(i, upperReleaseMessageEdit1.getText().toString());
                                            DEFihomeService.lowerReleaseMessages1.set(i, lowerReleaseMessageEdit1.getText().toString());
                                            DEFihomeService.motorAreas.set(i, areaNameView.getText().toString());
                                            // Keep-alarm flags are copied from this device's
                                            // in-memory state, which onCheckedChanged keeps equal
                                            // to the check boxes.
                                            DEFihomeService.keepAlarm1[i] = DEFihomeService.keepAlarm1[motorPosition];
                                            DEFihomeService.upperTriggerDelay1List.set(i, Integer.parseInt(upperTriggerDelayEdit1.getText().toString()));
                                            DEFihomeService.upperReleaseDelay1List.set(i, Integer.parseInt(upperReleaseDelayEdit1.getText().toString()));
                                            DEFihomeService.lowerTriggerDelay1List.set(i, Integer.parseInt(lowerTriggerDelayEdit1.getText().toString()));
                                            DEFihomeService.lowerReleaseDelay1List.set(i, Integer.parseInt(lowerReleaseDelayEdit1.getText().toString()));

                                            editor.putString("Name_1_" + i, nameEdit1.getText().toString());
                                            editor.putString("Unit_1_" + i, unitEdit1.getText().toString());
                                            editor.putInt("FloatDot_1_" + i, Integer.parseInt(floatDotEdit1.getText().toString()));
                                            editor.putFloat("UpperThreshold_1_" + i, Float.parseFloat(upperThresholdEdit1.getText().toString()));
                                            editor.putFloat("LowerThreshold_1_" + i, Float.parseFloat(lowerThresholdEdit1.getText().toString()));
                                            editor.putString("UpperThresholdMessage_1_" + i, upperThresholdMessageEdit1.getText().toString());
                                            editor.putString("LowerThresholdMessage_1_" + i, lowerThresholdMessageEdit1.getText().toString());
                                            editor.putString("UpperReleaseMessage_1_" + i, upperReleaseMessageEdit1.getText().toString());
                                            editor.putString("LowerReleaseMessage_1_" + i, lowerReleaseMessageEdit1.getText().toString());
                                            editor.putString("AreaBelong_" + i, areaNameView.getText().toString());
                                            editor.putBoolean("KeepAlarm_1_" + i, DEFihomeService.keepAlarm1[motorPosition]);
                                            editor.putInt("UpperTriggerDelay_1_" + i, Integer.parseInt(upperTriggerDelayEdit1.getText().toString()));
                                            editor.putInt("UpperReleaseDelay_1_" + i, Integer.parseInt(upperReleaseDelayEdit1.getText().toString()));
                                            editor.putInt("LowerTriggerDelay_1_" + i, Integer.parseInt(lowerTriggerDelayEdit1.getText().toString()));
                                            editor.putInt("LowerReleaseDelay_1_" + i, Integer.parseInt(lowerReleaseDelayEdit1.getText().toString()));

                                            // Compensation is copied only at level 1, matching
                                            // Save.
                                            if (DEFihomeService.authorityLevel == 1)
                                            {
                                                DEFihomeService.compensateAList.set(i, Float.parseFloat(compensateEdit1.getText().toString()));
                                                editor.putFloat("Compensate_A_" + i, Float.parseFloat(compensateEdit1.getText().toString()));
                                            }

                                            // A blank second name clears counter 2's name on every
                                            // matching device, leaving their other counter-2
                                            // values in place.
                                            if(nameEdit2.getText().toString().length() != 0)
                                            {
                                                DEFihomeService.counterNames2.set(i, nameEdit2.getText().toString());
                                                DEFihomeService.counterUnits2.set(i, unitEdit2.getText().toString());
                                                DEFihomeService.floatDots2.set(i, Integer.parseInt(floatDotEdit2.getText().toString()));
                                                DEFihomeService.upperThresholds2.set(i, Float.parseFloat(upperThresholdEdit2.getText().toString()));
                                                DEFihomeService.lowerThresholds2.set(i, Float.parseFloat(lowerThresholdEdit2.getText().toString()));
                                                DEFihomeService.upperThresholdMessages2.set(i, upperThresholdMessageEdit2.getText().toString());
                                                DEFihomeService.lowerThresholdMessages2.set(i, lowerThresholdMessageEdit2.getText().toString());
                                                DEFihomeService.upperReleaseMessages2.set(i, upperReleaseMessageEdit2.getText().toString());
                                                DEFihomeService.lowerReleaseMessages2.set(i, lowerReleaseMessageEdit2.getText().toString());
                                                DEFihomeService.keepAlarm2[i] = DEFihomeService.keepAlarm2[motorPosition];
                                                DEFihomeService.upperTriggerDelay2List.set(i, Integer.parseInt(upperTriggerDelayEdit2.getText().toString()));
                                                DEFihomeService.upperReleaseDelay2List.set(i, Integer.parseInt(upperReleaseDelayEdit2.getText().toString()));
                                                DEFihomeService.lowerTriggerDelay2List.set(i, Integer.parseInt(lowerTriggerDelayEdit2.getText().toString()));
                                                DEFihomeService.lowerReleaseDelay2List.set(i, Integer.parseInt(lowerReleaseDelayEdit2.getText().toString()));

                                                editor.putString("Name_2_" + i, nameEdit2.getText().toString());
                                                editor.putString("Unit_2_" + i, unitEdit2.getText().toString());
                                                editor.putInt("FloatDot_2_" + i, Integer.parseInt(floatDotEdit2.getText().toString()));
                                                editor.putFloat("UpperThreshold_2_" + i, Float.parseFloat(upperThresholdEdit2.getText().toString()));
                                                editor.putFloat("LowerThreshold_2_" + i, Float.parseFloat(lowerThresholdEdit2.getText().toString()));
                                                editor.putString("UpperThresholdMessage_2_" + i, upperThresholdMessageEdit2.getText().toString());
                                                editor.putString("LowerThresholdMessage_2_" + i, lowerThresholdMessageEdit2.getText().toString());
                                                editor.putString("UpperReleaseMessage_2_" + i, upperReleaseMessageEdit2.getText().toString());
                                                editor.putString("LowerReleaseMessage_2_" + i, lowerReleaseMessageEdit2.getText().toString());
                                                editor.putBoolean("KeepAlarm_2_" + i, DEFihomeService.keepAlarm2[motorPosition]);
                                                editor.putInt("UpperTriggerDelay_2_" + i, Integer.parseInt(upperTriggerDelayEdit2.getText().toString()));
                                                editor.putInt("UpperReleaseDelay_2_" + i, Integer.parseInt(upperReleaseDelayEdit2.getText().toString()));
                                                editor.putInt("LowerTriggerDelay_2_" + i, Integer.parseInt(lowerTriggerDelayEdit2.getText().toString()));
                                                editor.putInt("LowerReleaseDelay_2_" + i, Integer.parseInt(lowerReleaseDelayEdit2.getText().toString()));

                                                if (DEFihomeService.authorityLevel == 1)
                                                {
                                                    DEFihomeService.compensateBList.set(i, Float.parseFloat(compensateEdit2.getText().toString()));
                                                    editor.putFloat("Compensate_B_" + i, Float.parseFloat(compensateEdit2.getText().toString()));
                                                }
                                            }
                                            else
                                            {
                                                DEFihomeService.counterNames2.set(i, "");
                                                editor.putString("Name_2_" + i, "");
                                            }
                                            // Same rule for counter 3 on every matching device.
                                            if(nameEdit3.getText().toString().length() != 0)
                                            {
                                                DEFihomeService.counterNames3.set(i, nameEdit3.getText().toString());
                                                DEFihomeService.counterUnits3.set(i, unitEdit3.getText().toString());
                                                DEFihomeService.floatDots3.set(i, Integer.parseInt(floatDotEdit3.getText().toString()));
                                                DEFihomeService.upperThresholds3.set(i, Float.parseFloat(upperThresholdEdit3.getText().toString()));
                                                DEFihomeService.lowerThresholds3.set(i, Float.parseFloat(lowerThresholdEdit3.getText().toString()));
                                                DEFihomeService.upperThresholdMessages3.set(i, upperThresholdMessageEdit3.getText().toString());
                                                DEFihomeService.lowerThresholdMessages3.set(i, lowerThresholdMessageEdit3.getText().toString());
                                                DEFihomeService.upperReleaseMessages3.set(i, upperReleaseMessageEdit3.getText().toString());
                                                DEFihomeService.lowerReleaseMessages3.set(i, lowerReleaseMessageEdit3.getText().toString());
                                                DEFihomeService.keepAlarm3[i] = DEFihomeService.keepAlarm3[motorPosition];
                                                DEFihomeService.upperTriggerDelay3List.set(i, Integer.parseInt(upperTriggerDelayEdit3.getText().toString()));
                                                DEFihomeService.upperReleaseDelay3List.set(i, Integer.parseInt(upperReleaseDelayEdit3.getText().toString()));
                                                DEFihomeService.lowerTriggerDelay3List.set(i, Integer.parseInt(lowerTriggerDelayEdit3.getText().toString()));
                                                DEFihomeService.lowerReleaseDelay3List.set(i, Integer.parseInt(lowerReleaseDelayEdit3.getText().toString()));

                                                editor.putString("Name_3_" + i, nameEdit3.getText().toString());
                                                editor.putString("Unit_3_" + i, unitEdit3.getText().toString());
                                                editor.putInt("FloatDot_3_" + i, Integer.parseInt(floatDotEdit3.getText().toString()));
                                                editor.putFloat("UpperThreshold_3_" + i, Float.parseFloat(upperThresholdEdit3.getText().toString()));
                                                editor.putFloat("LowerThreshold_3_" + i, Float.parseFloat(lowerThresholdEdit3.getText().toString()));
                                                editor.putString("UpperThresholdMessage_3_" + i, upperThresholdMessageEdit3.getText().toString());
                                                editor.putString("LowerThresholdMessage_3_" + i, lowerThresholdMessageEdit3.getText().toString());
                                                editor.putString("UpperReleaseMessage_3_" + i, upperReleaseMessageEdit3.getText().toString());
                                                editor.putString("LowerReleaseMessage_3_" + i, lowerReleaseMessageEdit3.getText().toString());
                                                editor.putBoolean("KeepAlarm_3_" + i, DEFihomeService.keepAlarm3[motorPosition]);
                                                editor.putInt("UpperTriggerDelay_3_" + i, Integer.parseInt(upperTriggerDelayEdit3.getText().toString()));
                                                editor.putInt("UpperReleaseDelay_3_" + i, Integer.parseInt(upperReleaseDelayEdit3.getText().toString()));
                                                editor.putInt("LowerTriggerDelay_3_" + i, Integer.parseInt(lowerTriggerDelayEdit3.getText().toString()));
                                                editor.putInt("LowerReleaseDelay_3_" + i, Integer.parseInt(lowerReleaseDelayEdit3.getText().toString()));

                                                if (DEFihomeService.authorityLevel == 1)
                                                {
                                                    DEFihomeService.compensateCList.set(i, Float.parseFloat(compensateEdit3.getText().toString()));
                                                    editor.putFloat("Compensate_C_" + i, Float.parseFloat(compensateEdit3.getText().toString()));
                                                }
                                            }
                                            else
                                            {
                                                DEFihomeService.counterNames3.set(i, "");
                                                editor.putString("Name_3_" + i, "");
                                            }

                                            // The intervals and activation flags go to every
                                            // matching device, so they end up sharing one
                                            // schedule.
                                            DEFihomeService.sensorMessages.set(i, sensorMessageEdit.getText().toString());
                                            DEFihomeService.sendMessageCycleValues[i] = sendMessageCycleSeconds;
                                            DEFihomeService.recordFileCycleValues[i] = recordFileCycleSeconds;
                                            DEFihomeService.sendMessageCycleActivated[i] = DEFihomeService.sendMessageCycleActivated[motorPosition];
                                            DEFihomeService.recordFileCycleActivated[i] = DEFihomeService.recordFileCycleActivated[motorPosition];
                                            editor.putLong("SettingModifyTime_" + i, currentTime);
                                            editor.putString("SensorMessage_" + i, sensorMessageEdit.getText().toString());
                                            editor.putInt("SendMessageCycleValue_" + i, sendMessageCycleSeconds);
                                            editor.putInt("RecordFileCycleValue_" + i, recordFileCycleSeconds);
                                            // Copies selectedCameraIndex, the last camera tapped
                                            // in the dialog, under the
                                            // "AllDeviceRelatedCamera_WhenON_" key of each
                                            // matching device.
                                            editor.putInt("AllDeviceRelatedCamera_WhenON_" + i, selectedCameraIndex);
                                            editor.putBoolean("SendMessageCycleActivated_" + i, DEFihomeService.sendMessageCycleActivated[motorPosition]);
                                            editor.putBoolean("RecordFileCycleActivated_" + i, DEFihomeService.recordFileCycleActivated[motorPosition]);
                                            // apply runs once per matching device; since each pass
                                            // parses the same fields, a bad field fails on the
                                            // first match before any apply, though service entries
                                            // set earlier in that pass keep their new values.
                                            editor.apply();
                                        }
                                    }

                                    // One toast for the whole run, shown after every matching
                                    // device has been written.
                                    Toast.makeText(DeviceSetting.this, getResources().getString(R.string.isSaved), Toast.LENGTH_SHORT).show();
                                }
                                catch(Exception e)
                                {
                                    // Reached on the first field that fails to parse or on a list
                                    // that has no entry at a matching index.
                                    Toast.makeText(DeviceSetting.this, getResources().getString(R.string.InvalidData), Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which) { }
                        })
                        .show();
                break;
            default:
                break;
        }
    }


    /**
     * Sends one 128-byte packet with the offset to the device at motorIp on a new thread and
     * reports the outcome through messageHandler toasts; nothing is returned to the caller.
     */
    private void sendOffset(final int offset)
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // For "h:8080/a" the host is "h" and the port "8080"; these string cuts run before
                // the try, so a value without ':' or without a later '/' is not handled by the
                // catch below.
                String ip = motorIp.substring(0, motorIp.indexOf(":"));
                String port = motorIp.substring(motorIp.indexOf(":") + 1);
                port = port.substring(0, port.indexOf("/"));
                Socket socket = new Socket();
                byte[] sendByteArray = new byte[128];
                byte[] receiveByteArray = new byte[128];
                try
                {
                    // Connecting and the later read each wait at most 5 seconds; a timeout throws
                    // into the catch, which shows the connection-failed toast.
                    socket.connect(new InetSocketAddress(ip, Integer.parseInt(port)), 5000);
                    socket.setSoTimeout(5000);
                    OutputStream os = socket.getOutputStream();
                    InputStream is = socket.getInputStream();
                    // Both buffers start filled with 0xFF, so every byte after the eight header
                    // bytes goes out as 0xFF.
                    for(int i = 0; i < 128; i++)
                    {
                        sendByteArray[i] = (byte) 255;
                        receiveByteArray[i] = (byte) 255;
                    }

                    sendByteArray[0] = (byte) 84;	// T
                    sendByteArray[1] = (byte) 67;	// C
                    // Byte 2 is always 0.
                    sendByteArray[2] = (byte) (0x00 & 0xFF);
                    // Bytes 3 to 6 carry the four authority codes, each cut to its low 8 bits, so
                    // a code of 300 would go out as 44.
                    sendByteArray[3] = (byte) (authorityCode1 & 0xFF);
                    sendByteArray[4] = (byte) (authorityCode2 & 0xFF);
                    sendByteArray[5] = (byte) (authorityCode3 & 0xFF);
                    sendByteArray[6] = (byte) (authorityCode4 & 0xFF);
                    // Only the offset's low byte is sent: -3 goes out as 0xFD and 300 as 44.
                    sendByteArray[7] = (byte) (offset & 0xFF);
                    os.write(sendByteArray);
                    // A single read; success is reported only when it returns the full 128 bytes,
                    // and a shorter reply or end of stream shows nothing.
                    int receivedByteLength = is.read(receiveByteArray);
                    if(receivedByteLength >= 128)
                        messageHandler.sendMessage(messageHandler.obtainMessage(0, getResources().getString(R.string.isSaved)));
                }
                catch(Exception e)
                {
                    // The exception text goes only to the debug log; the user sees the generic
                    // connection-failed toast.
                    Log.d("E", e.toString());
                    messageHandler.sendMessage(messageHandler.obtainMessage(0, getResources().getString(R.string.alert_connection_failed)));
                }

                // Close runs after success and failure alike, including when connect never
                // succeeded.
                try { socket.close(); }
                catch(IOException e) {}
            }
        });
        thread.start();
    }


    /**
     * Created while the activity is built on the main thread, so its messages run there; what 0
     * shows msg.obj as a toast, what 1 re-syncs the counter rows.
     */
    Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            // For what 1 the object is null, which that case never uses.
            String message = (String) msg.obj;

            switch(msg.what)
            {
                // Worker threads in this class send their toast texts here, since toasts must be
                // shown from the main thread.
                case 0:
                    Toast.makeText(DeviceSetting.this, message, Toast.LENGTH_SHORT).show();
                    break;
                // Same visibility rules as in onCreate, reapplied about every second from the
                // polling thread.
                case 1:	// Show status
                    if(nameEdit2.getText().toString().length() == 0)
                    {
                        inactivatedLabel2.setVisibility(View.VISIBLE);
                        unitTitle2.setVisibility(View.GONE);
                        floatDotTitle2.setVisibility(View.GONE);
                        upperThresholdTitle2.setVisibility(View.GONE);
                        upperThresholdMessageTitle2.setVisibility(View.GONE);
                        lowerThresholdTitle2.setVisibility(View.GONE);
                        lowerThresholdMessageTitle2.setVisibility(View.GONE);
                        unitEdit2.setVisibility(View.GONE);
                        floatDotEdit2.setVisibility(View.GONE);
                        upperThresholdEdit2.setVisibility(View.GONE);
                        upperThresholdMessageEdit2.setVisibility(View.GONE);
                        lowerThresholdEdit2.setVisibility(View.GONE);
                        lowerThresholdMessageEdit2.setVisibility(View.GONE);
                        upperReleaseMessageTitle2.setVisibility(View.GONE);
                        lowerReleaseMessageTitle2.setVisibility(View.GONE);
                        upperReleaseMessageEdit2.setVisibility(View.GONE);
                        lowerReleaseMessageEdit2.setVisibility(View.GONE);
                        keepAlarmCheck2.setVisibility(View.GONE);
                        keepAlarmText2.setVisibility(View.GONE);
                        upperTriggerDelayEdit2.setVisibility(View.GONE);
                        upperReleaseDelayEdit2.setVisibility(View.GONE);
                        lowerTriggerDelayEdit2.setVisibility(View.GONE);
                        lowerReleaseDelayEdit2.setVisibility(View.GONE);
                        upperTriggerDelayTitle2.setVisibility(View.GONE);
                        upperReleaseDelayTitle2.setVisibility(View.GONE);
                        delayUnitUT2.setVisibility(View.GONE);
                        delayUnitUL2.setVisibility(View.GONE);
                        lowerTriggerDelayTitle2.setVisibility(View.GONE);
                        lowerReleaseDelayTitle2.setVisibility(View.GONE);
                        delayUnitLT2.setVisibility(View.GONE);
                        delayUnitLL2.setVisibility(View.GONE);
                    }
                    else
                    {
                        inactivatedLabel2.setVisibility(View.INVISIBLE);
                        unitTitle2.setVisibility(View.VISIBLE);
                        floatDotTitle2.setVisibility(View.VISIBLE);
                        upperThresholdTitle2.setVisibility(View.VISIBLE);
                        upperThresholdMessageTitle2.setVisibility(View.VISIBLE);
                        lowerThresholdTitle2.setVisibility(View.VISIBLE);
                        lowerThresholdMessageTitle2.setVisibility(View.VISIBLE);
                        unitEdit2.setVisibility(View.VISIBLE);
                        floatDotEdit2.setVisibility(View.VISIBLE);
                        upperThresholdEdit2.setVisibility(View.VISIBLE);
                        upperThresholdMessageEdit2.setVisibility(View.VISIBLE);
                        lowerThresholdEdit2.setVisibility(View.VISIBLE);
                        lowerThresholdMessageEdit2.setVisibility(View.VISIBLE);
                        upperReleaseMessageTitle2.setVisibility(View.VISIBLE);
                        lowerReleaseMessageTitle2.setVisibility(View.VISIBLE);
                        upperReleaseMessageEdit2.setVisibility(View.VISIBLE);
                        lowerReleaseMessageEdit2.setVisibility(View.VISIBLE);
                        keepAlarmCheck2.setVisibility(View.VISIBLE);
                        keepAlarmText2.setVisibility(View.VISIBLE);
                        upperTriggerDelayEdit2.setVisibility(View.VISIBLE);
                        upperReleaseDelayEdit2.setVisibility(View.VISIBLE);
                        lowerTriggerDelayEdit2.setVisibility(View.VISIBLE);
                        lowerReleaseDelayEdit2.setVisibility(View.VISIBLE);
                        upperTriggerDelayTitle2.setVisibility(View.VISIBLE);
                        upperReleaseDelayTitle2.setVisibility(View.VISIBLE);
                        delayUnitUT2.setVisibility(View.VISIBLE);
                        delayUnitUL2.setVisibility(View.VISIBLE);
                        lowerTriggerDelayTitle2.setVisibility(View.VISIBLE);
                        lowerReleaseDelayTitle2.setVisibility(View.VISIBLE);
                        delayUnitLT2.setVisibility(View.VISIBLE);
                        delayUnitLL2.setVisibility(View.VISIBLE);
                    }
                    // Counter 3's rows are checked on each tick too; case 1 then ends by reaching
                    // the default case, which only leaves the switch.
                    if(nameEdit3.getText().toString().length() == 0)
                    {
                        inactivatedLabel3.setVisibility(View.VISIBLE);
                        unitTitle3.setVisibility(View.GONE);
                        floatDotTitle3.setVisibility(View.GONE);
                        upperThresholdTitle3.setVisibility(View.GONE);
                        upperThresholdMessageTitle3.setVisibility(View.GONE);
                        lowerThresholdTitle3.setVisibility(View.GONE);
                        lowerThresholdMessageTitle3.setVisibility(View.GONE);
                        unitEdit3.setVisibility(View.GONE);
                        floatDotEdit3.setVisibility(View.GONE);
                        upperThresholdEdit3.setVisibility(View.GONE);
                        upperThresholdMessageEdit3.setVisibility(View.GONE);
                        lowerThresholdEdit3.setVisibility(View.GONE);
                        lowerThresholdMessageEdit3.setVisibility(View.GONE);
                        upperReleaseMessageTitle3.setVisibility(View.GONE);
                        lowerReleaseMessageTitle3.setVisibility(View.GONE);
                        upperReleaseMessageEdit3.setVisibility(View.GONE);
                        lowerReleaseMessageEdit3.setVisibility(View.GONE);
                        keepAlarmCheck3.setVisibility(View.GONE);
                        keepAlarmText3.setVisibility(View.GONE);
                        upperTriggerDelayEdit3.setVisibility(View.GONE);
                        upperReleaseDelayEdit3.setVisibility(View.GONE);
                        lowerTriggerDelayEdit3.setVisibility(View.GONE);
                        lowerReleaseDelayEdit3.setVisibility(View.GONE);
                        upperTriggerDelayTitle3.setVisibility(View.GONE);
                        upperReleaseDelayTitle3.setVisibility(View.GONE);
                        delayUnitUT3.setVisibility(View.GONE);
                        delayUnitUL3.setVisibility(View.GONE);
                        lowerTriggerDelayTitle3.setVisibility(View.GONE);
                        lowerReleaseDelayTitle3.setVisibility(View.GONE);
                        delayUnitLT3.setVisibility(View.GONE);
                        delayUnitLL3.setVisibility(View.GONE);
                    }
                    else
                    {
                        inactivatedLabel3.setVisibility(View.INVISIBLE);
                        unitTitle3.setVisibility(View.VISIBLE);
                        floatDotTitle3.setVisibility(View.VISIBLE);
                        upperThresholdTitle3.setVisibility(View.VISIBLE);
                        upperThresholdMessageTitle3.setVisibility(View.VISIBLE);
                        lowerThresholdTitle3.setVisibility(View.VISIBLE);
                        lowerThresholdMessageTitle3.setVisibility(View.VISIBLE);
                        unitEdit3.setVisibility(View.VISIBLE);
                        floatDotEdit3.setVisibility(View.VISIBLE);
                        upperThresholdEdit3.setVisibility(View.VISIBLE);
                        upperThresholdMessageEdit3.setVisibility(View.VISIBLE);
                        lowerThresholdEdit3.setVisibility(View.VISIBLE);
                        lowerThresholdMessageEdit3.setVisibility(View.VISIBLE);
                        upperReleaseMessageTitle3.setVisibility(View.VISIBLE);
                        lowerReleaseMessageTitle3.setVisibility(View.VISIBLE);
                        upperReleaseMessageEdit3.setVisibility(View.VISIBLE);
                        lowerReleaseMessageEdit3.setVisibility(View.VISIBLE);
                        keepAlarmCheck3.setVisibility(View.VISIBLE);
                        keepAlarmText3.setVisibility(View.VISIBLE);
                        upperTriggerDelayEdit3.setVisibility(View.VISIBLE);
                        upperReleaseDelayEdit3.setVisibility(View.VISIBLE);
                        lowerTriggerDelayEdit3.setVisibility(View.VISIBLE);
                        lowerReleaseDelayEdit3.setVisibility(View.VISIBLE);
                        upperTriggerDelayTitle3.setVisibility(View.VISIBLE);
                        upperReleaseDelayTitle3.setVisibility(View.VISIBLE);
                        delayUnitUT3.setVisibility(View.VISIBLE);
                        delayUnitUL3.setVisibility(View.VISIBLE);
                        lowerTriggerDelayTitle3.setVisibility(View.VISIBLE);
                        lowerReleaseDelayTitle3.setVisibility(View.VISIBLE);
                        delayUnitLT3.setVisibility(View.VISIBLE);
                        delayUnitLL3.setVisibility(View.VISIBLE);
                    }
                default:
                    break;
            }
        }
    };


    @Override
    public boolean onLongClick(View arg0)
    {
        // Only the device name view has this listener.
        int id = arg0.getId();
        if(id == R.id.Name)
        {
            // Other levels get no dialog, but the long press still counts as handled.
            if(DEFihomeService.authorityLevel == 1)
            {
                // editNameView is the dialog's only content; with a single OK button and no
                // cancel, OK is the one way out, so its handler always detaches the view.
                new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog)).setView(editNameView)
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle(R.string.SetTemperatureOffSetValue)
                        .setPositiveButton(R.string.check, new DialogInterface.OnClickListener()
                        {
                            // Runs on every close of the dialog, and its last step detaches
                            // editNameView from the dialog so the next long press can pass it to
                            // setView again.
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The text must be an integer, else InvalidData is shown and nothing
                                // is sent. It is passed to sendOffset as is, and only its low byte
                                // is sent.
                                dialogNameEdit = (EditText) editNameView.findViewById(R.id.NameEditText);
                                try
                                {
                                    int offset = Integer.parseInt(dialogNameEdit.getText().toString());
                                    sendOffset(offset);
                                }
                                catch(NumberFormatException e)
                                {
                                    Toast.makeText(DeviceSetting.this, getResources().getString(R.string.InvalidData), Toast.LENGTH_SHORT).show();
                                }
                                ((ViewGroup) editNameView.getParent()).removeView(editNameView);
                            }
                        })
                        .show();
            }
        }
        // Returning true consumes the long press, so no normal click is delivered after it.
        return true;
    }


    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked)
    {
        // Each change writes one flag; the default case returns before apply, so unknown ids store
        // nothing.
        SharedPreferences.Editor editor = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, MODE_PRIVATE).edit();

        switch(button.getId())
        {
            // The keep-alarm flag of counter n goes to keepAlarm n in the service and to the
            // "KeepAlarm_n_" key for this device; Apply to all later copies these in-memory
            // values.
            case R.id.KeepAlarmButton_1:
                if(isChecked)
                {
                    DEFihomeService.keepAlarm1[motorPosition] = true;
                    editor.putBoolean("KeepAlarm_1_" + motorPosition, true);
                }
                else
                {
                    DEFihomeService.keepAlarm1[motorPosition] = false;
                    editor.putBoolean("KeepAlarm_1_" + motorPosition, false);
                }
                break;
            case R.id.KeepAlarmButton_2:
                if(isChecked)
                {
                    DEFihomeService.keepAlarm2[motorPosition] = true;
                    editor.putBoolean("KeepAlarm_2_" + motorPosition, true);
                }
                else
                {
                    DEFihomeService.keepAlarm2[motorPosition] = false;
                    editor.putBoolean("KeepAlarm_2_" + motorPosition, false);
                }
                break;
            case R.id.KeepAlarmButton_3:
                if(isChecked)
                {
                    DEFihomeService.keepAlarm3[motorPosition] = true;
                    editor.putBoolean("KeepAlarm_3_" + motorPosition, true);
                }
                else
                {
                    DEFihomeService.keepAlarm3[motorPosition] = false;
                    editor.putBoolean("KeepAlarm_3_" + motorPosition, false);
                }
                break;
            // Cycle activation follows the check box at once, into the service array and
            // preferences; the intervals themselves come from the seek bars.
            case R.id.SendMessageCycleActivated:
                if(!isChecked)
                {
                    DEFihomeService.sendMessageCycleActivated[motorPosition] = false;
                    editor.putBoolean("SendMessageCycleActivated_" + motorPosition, false);
                }
                else
                {
                    DEFihomeService.sendMessageCycleActivated[motorPosition] = true;
                    editor.putBoolean("SendMessageCycleActivated_" + motorPosition, true);
                }
                break;
            case R.id.RecordFileCycleActivated:
                if(!isChecked)
                {
                    DEFihomeService.recordFileCycleActivated[motorPosition] = false;
                    editor.putBoolean("RecordFileCycleActivated_" + motorPosition, false);
                }
                else
                {
                    DEFihomeService.recordFileCycleActivated[motorPosition] = true;
                    editor.putBoolean("RecordFileCycleActivated_" + motorPosition, true);
                }
                break;
            default:
                // No edit was put for this id, so the apply below is skipped.
                return;
        }
        editor.apply();
    }
}
