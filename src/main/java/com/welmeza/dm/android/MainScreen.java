/*
 * Runs the main monitoring screen for one field. It lists the panels held in DEFihomeService's
 * static lists and offers dialogs to add, edit, delete and query panels, filter by area, sort, and
 * open camera views. A thread started in onCreate loops until onDestroy. On each pass it builds a
 * filtered, sorted copy of the rows and posts it to refreshHandler, which swaps it into deviceRows
 * on the main thread; it also stops the service when a reload is requested and opens the camera
 * screens the service asks for. The UI and that thread coordinate through screenVisible,
 * refreshPending and the service's editingSettings flag. Settings live in SharedPreferences files
 * named after the field, keyed by panel index.
 */
package com.welmeza.dm.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * One activity serves as the listener for several views at once, so each callback below switches
 * on the view id. Ids without a case fall through and do nothing, and onLongClick still returns
 * true for them.
 */
public class MainScreen extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener,
        View.OnLongClickListener {

    /**
     * Root layout of the screen. onCreate gives it this activity's onTouch, so a press that
     * reaches the background vibrates like a press on the list.
     */
    private RelativeLayout screenLayout = null;
    /**
     * Set only in onDestroy and read from other threads. The monitor thread stops at its next
     * check, and the area dialog's main-thread runnable skips building a dialog once this is true.
     */
    private boolean destroyed = false;

    /**
     * Backing list for deviceAdapter; filled on the main thread with the monitor thread's rows and
     * cleared when the screen is hidden or destroyed.
     */
    private ArrayList<HashMap<String, Object>> deviceRows = new ArrayList<HashMap<String, Object>>();
    private TextView titleView;
    /**
     * Binds each row map in deviceRows to main_screen_listview_layout. The fourteen keys given in
     * onCreate map by position onto the fourteen view ids, so a new column needs its key and its
     * id added at the same position in both arrays.
     */
    private SimpleAdapter deviceAdapter;
    private ListView deviceList;
    /**
     * Package-visible and created in onCreate. onStart and onStop use it without a null check,
     * which works because onCreate always runs before them in the activity lifecycle.
     */
    PowerManager.WakeLock wakeLock = null;
    ImageButton addMotorButton = null;
    /**
     * Inflated once in onCreate and passed to setView by every edit dialog. A View can have only
     * one parent and attaching one that already has a parent throws IllegalStateException, so each
     * of the edit dialog's three buttons detaches it again.
     */
    View editMotorView = null;
    /**
     * Its checked state is copied into controlEnabled by onCheckedChanged. onCreate starts it
     * unchecked, so every new screen opens with row taps set to history queries.
     */
    CheckBox controlSwitch = null;

    /**
     * Mirrors the field's UseTTS preference. Through onCheckedChanged it also drives the service's
     * useTts flag.
     */
    CheckBox ttsSwitch = null;
    /**
     * Decides what a tap on a row does in onItemClick. True queues an on or off command for the
     * panel; false opens the history-query dialog.
     */
    boolean controlEnabled = false;
    ImageButton cameraViewButton = null;

    /**
     * Index into cameraViewNames: 0 is the four-view grid, 1 the two-view, and 2 or more a single
     * camera whose number is the index minus 2, so position 4 means camera 2. It is saved as
     * CameraViewSelectedPosition.
     */
    int cameraViewPosition = 0;
    /**
     * The period-query layout, inflated once and shared like editMotorView. Both buttons of the
     * period dialog detach it, so the next dialog can attach it with setView.
     */
    View editPeriodView = null;
    /**
     * Shown only for authority levels other than 1. Its state is saved as the OffLineNotification
     * preference of the current field.
     */
    CheckBox offlineNotificationSwitch = null;
    TextView offlineNotificationText = null;
    TextView controlSwitchText = null;
    /**
     * Looked up again from the shared layouts each time their dialog opens, and read later by that
     * dialog's Check button.
     */
    EditText nameInput, ipInput, startYearInput, startMonthInput, startDayInput;
    EditText endYearInput, endMonthInput, endDayInput;
    /**
     * Static, so they are shared by every MainScreen and outlive an instance. The monitor thread
     * reads screenVisible to decide between clearing and rebuilding the list, and waits on
     * refreshPending before rebuilding; refreshHandler clears refreshPending once the new rows
     * arrive.
     */
    static boolean screenVisible = false, refreshPending = true;
    /**
     * Panel index into the service lists, taken from a tapped row's MotorPosition rather than its
     * list position, because deviceRows may be filtered or sorted. The dialog buttons below read
     * this field at the moment they are tapped.
     */
    static int selectedMotor = 0;
    /**
     * reloadRequested is raised by the edit and delete confirmations and consumed by the monitor
     * thread, which then stops the service. showAllAreas makes the monitor thread pass an empty
     * filter instead of areaFilter.
     */
    boolean reloadRequested = false, showAllAreas = true;
    /**
     * areaFilter holds the chosen area names, each followed by a comma, such as "A,B,". That is
     * the form saved as LastAreaDisplayChoose and split by buildDeviceList. cameraViewNames and
     * areaItems are the labels of the camera and area choice dialogs.
     */
    String areaFilter = "", cameraViewNames[], areaItems[];
    ArrayList<String> areaNames;
    /**
     * One flag per entry of areaItems, with the same length. The multi-choice listener updates it
     * and the OK button turns it into areaFilter.
     */
    boolean areaChecked[];
    /**
     * Passed to buildDeviceList as reverse. The whole ordered list is reversed after sorting, so a
     * descending sort also reverses the name order used for ties.
     */
    boolean sortDescending = false;
    /**
     * The code is also the position of the matching label in the SortConditionArray dialog, and it
     * is saved as LastSortConditionChoose so onCreate can restore it.
     */
    int sortCondition = 5;// 5->根據面板順序(預設)
    static Activity activeScreen;

    /**
     * Passed to isExpired by the Parameter button. From midnight at the start of this day, in the
     * device time zone, that button opens ParameterSetting_Empty instead of ParameterSetting.
     */
    String expiryDate = "2020/12/30";

    /**
     * Created during field initialisation on the main thread, so handleMessage runs there, and
     * deviceRows changes only there, right before the adapter is told: what 0 shows the rows in
     * obj, what 1 empties the list. Clearing refreshPending after a rebuild makes the monitor
     * thread wait until something sets it again before the next rebuild.
     */
    Handler refreshHandler = new Handler(){
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Emptied first for both codes, so a code-0 message replaces the rows instead of
            // adding to them. The incoming list holds copies made by buildDeviceList, so later
            // changes to the service's rows appear only after the next rebuild.
            deviceRows.clear();
            // Code 0 carries the monitor thread's rebuilt list in obj. Code 1, sent while the
            // screen is hidden or disconnected, carries nothing and leaves the list empty.
            if (msg.what == 0)
            {
                deviceRows.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
                refreshPending = false;
            }
            // The adapter reads deviceRows directly, so the ListView must be told on the main
            // thread right after each change. A ListView that finds its adapter's count changed
            // without notice throws IllegalStateException.
            deviceAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Shows dialogs and toasts on behalf of code running off the main thread: what 0 opens the
     * long-run reminder, and what 1 shows the String in obj as a toast. It is built during field
     * initialisation like refreshHandler, so its messages are handled on the main thread.
     */
    Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Null for what 0, which onStart sends without an object. Casting null succeeds, and
            // only case 1 uses the value.
            String Notice = (String)msg.obj;//注意區別由哪個函式呼叫
            switch (msg.what){
                case 0://長時間執行注意事項
                    // Built with the AppCompat dialog theme. The three buttons keep reminding,
                    // switch the reminder off for this field, or log out and end the whole
                    // process.
                    AlertDialog pdlg = new AlertDialog.Builder(new ContextThemeWrapper(MainScreen.this, R.style.Theme_AppCompat_Dialog))
                            .setCancelable(true).setIcon(R.drawable.appicon).setTitle(R.string.LongRunReminder)
                            .setMessage(R.string.LongRunReminderText)
                            .setPositiveButton(R.string.KeepRemind, new DialogInterface.OnClickListener() {

                                // Keep reminding only closes the dialog; no preference is written.
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {

                                }
                            })
                            .setNeutralButton(R.string.NeverRemind, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // Stores LongRunReminder false in the current field's file,
                                    // the one named by fieldName, not in PH0_Config where the
                                    // logout choice writes.
                                    SharedPreferences.Editor edit = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0).edit();
                                    edit.putBoolean("LongRunReminder", false);
                                    edit.apply();
                                }
                            })
                            .setNegativeButton(R.string.LogOut, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // Logout first clears HaveManualStarted_PH0 in PH0_Config and
                                    // lowers serviceRunning. The main thread then sleeps for one
                                    // second before stopService, which gives the service a second
                                    // to act on the flag but freezes the screen for that second.
                                    SharedPreferences.Editor edit = DEFihomeService.appContext.getSharedPreferences("PH0_Config", 0).edit();
                                    edit.putBoolean("HaveManualStarted_PH0", false);
                                    edit.apply();
                                    DEFihomeService.serviceRunning = false;// tell service to destroy
                                    try {
                                        Thread.sleep(1000);
                                    } catch (Exception e) {
                                    }
                                    Intent it = new Intent(MainScreen.this, DEFihomeService.class);
                                    stopService(it);
                                    ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses(getPackageName());//kill all
                                    // The activity finishes after killBackgroundProcesses has been
                                    // asked for this package; killProcess then ends this process,
                                    // so nothing after it runs. The System finish choice in
                                    // onBackPressed ends the same way.
                                    finish();
                                    Process.killProcess(Process.myPid()); // 關閉APP
                                }
                            }).create();
                    pdlg.show();
                    break;
                // The text comes from the worker thread that posted it, such as the area-list
                // progress and failure messages.
                case 1:
                    Toast.makeText(MainScreen.this, Notice, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Orders rows by message length, shorter first, then by name with String.compareTo. compareTo
     * compares UTF-16 code units, so "Z" sorts before "a". For example, messages "" and "High" put
     * the empty one first, and rows with equal message lengths are ordered by name.
     */
    public class MessageLengthComparator implements Comparator<DeviceRow> {
        @Override
        public int compare(DeviceRow o1, DeviceRow o2) {
            if (o1.getMessage().length() > o2.getMessage().length()) {
                return 1;
            }
            if (o1.getMessage().length() < o2.getMessage().length()) {
                return -1;
            }
            if (o1.getName().compareTo(o2.getName()) > 0) {
                return 1;
            }
            if (o1.getName().compareTo(o2.getName()) < 0) {
                return -1;
            }
            return 0;/*二階sort*/
        }
    }

    /**
     * Orders rows by name alone. Equal names compare as 0, and Collections.sort is stable, so such
     * rows keep their filtered panel order.
     */
    public class NameComparator implements Comparator<DeviceRow> {
        @Override
        public int compare(DeviceRow o1, DeviceRow o2) {
            if (o1.getName().compareTo(o2.getName()) > 0) {
                return 1;
            }
            if (o1.getName().compareTo(o2.getName()) < 0) {
                return -1;
            }
            return 0;
        }
    }

    /**
     * Orders rows by getStatusRank. Ascending puts other icons (rank 1) first, then off (2), then
     * on (3), with ties broken by name; reversing puts on panels first.
     */
    public class StatusComparator implements Comparator<DeviceRow> {
        @Override
        public int compare(DeviceRow o1, DeviceRow o2) {
            if (o1.getStatusRank() > o2.getStatusRank()) {
                return 1;
            }
            if (o1.getStatusRank() < o2.getStatusRank()) {
                return -1;
            }
            //secondary sort
            if (o1.getName().compareTo(o2.getName()) > 0) {
                return 1;
            }
            if (o1.getName().compareTo(o2.getName()) < 0) {
                return -1;
            }
            return 0;
        }
    }

    /**
     * Ascending by the first counter value, then by name. Rows whose Count_1 text did not parse
     * carry -255 from buildDeviceList, so "--" sorts before a reading of 0.0 or any value above
     * -255.
     */
    public class Count1Comparator implements Comparator<DeviceRow> {
        @Override
        public int compare(DeviceRow o1, DeviceRow o2) {
            if (o1.getCount1() > o2.getCount1()) {
                return 1;
            }
            if (o1.getCount1() < o2.getCount1()) {
                return -1;
            }
            //secondary sort
            if (o1.getName().compareTo(o2.getName()) > 0) {
                return 1;
            }
            if (o1.getName().compareTo(o2.getName()) < 0) {
                return -1;
            }
            return 0;
        }
    }

    /**
     * Same ordering as Count1Comparator, applied to the second counter, including -255 for text
     * that did not parse.
     */
    public class Count2Comparator implements Comparator<DeviceRow> {
        @Override
        public int compare(DeviceRow o1, DeviceRow o2) {
            if (o1.getCount2() > o2.getCount2()) {
                return 1;
            }
            if (o1.getCount2() < o2.getCount2()) {
                return -1;
            }
            //secondary sort
            if (o1.getName().compareTo(o2.getName()) > 0) {
                return 1;
            }
            if (o1.getName().compareTo(o2.getName()) < 0) {
                return -1;
            }
            return 0;
        }
    }

    /**
     * Same ordering as Count1Comparator, applied to the third counter, with -255 for unparsed
     * text.
     */
    public class Count3Comparator implements Comparator<DeviceRow> {
        @Override
        public int compare(DeviceRow o1, DeviceRow o2) {
            if (o1.getCount3() > o2.getCount3()) {
                return 1;
            }
            if (o1.getCount3() < o2.getCount3()) {
                return -1;
            }
            //secondary sort
            if (o1.getName().compareTo(o2.getName()) > 0) {
                return 1;
            }
            if (o1.getName().compareTo(o2.getName()) < 0) {
                return -1;
            }
            return 0;
        }
    }

    /**
     * Sort key for one row. The index is the row's position in buildDeviceList's filtered list,
     * not the panel index, and it is how the sorted order is mapped back onto the row maps.
     */
    public class DeviceRow {//排序用的列資料

        //位置  面板名稱  訊息  參數值  狀態圖示
        private String name;
        private String message;
        private float count1, count2, count3;
        /**
         * statusIcon holds the hashCode of the row's DeviceStatus value. For an Integer drawable
         * id, which is what the rows built in this class store, Integer.hashCode returns the id
         * itself, and that is what getStatusRank compares.
         */
        private int statusIcon, index;


        public DeviceRow(int index, String name, String message, float count1, float count2, float count3, int statusIcon) {
            this.index = index;
            this.name = name;
            this.message = message;
            this.count1 = count1;
            this.count2 = count2;
            this.count3 = count3;
            this.statusIcon = statusIcon;
        }

        public String getName() {
            return name;
        }

        public String getMessage() {
            return message;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Any icon other than the two toggle drawables ranks 1, including status_unknown, which
         * new and rebuilt rows in this class carry.
         */
        public int getStatusRank() {
            //開=3，關=2，其他=1
            if (statusIcon == R.drawable.ic_toggleshow_on) {
                return 3;
            }
            if (statusIcon == R.drawable.ic_toggleshow_off) {
                return 2;
            }
            return 1;
        }

        public float getCount1() {
            return count1;
        }

        public float getCount2() {
            return count2;
        }

        public float getCount3() {
            return count3;
        }
    }

    /**
     * Builds the rows to display from the service's panel list: filters by a comma-separated area
     * list, then sorts and optionally reverses. Returns a new list of copies of the service's rows,
     * each with its panel index under "MotorPosition", and only reads the service lists, which
     * relies on motorAreas and deviceItems having the same length and order.
     */
    private ArrayList<HashMap<String, Object>> buildDeviceList(String areaSelected, int sortCondition, boolean reverse) {
        //areaSelected 要顯示那幾個區域，以區域名稱+","記錄
        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        // The copies let MotorPosition be added and the rows be reordered without touching
        // DEFihomeService.deviceItems. The HashMap copy is shallow, so the values themselves are
        // shared with the service rows.
        ArrayList<HashMap<String, Object>> panels = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < DEFihomeService.deviceItems.size(); i++) {
            panels.add(new HashMap<String, Object>(DEFihomeService.deviceItems.get(i)));
            // MotorPosition records the panel index before filtering and sorting. onItemClick and
            // onItemLongClick read it back to reach the right panel in the service lists.
            panels.get(i).put("MotorPosition", i);
        }
        // split drops trailing empty strings, so "A,B," gives {"A","B"}. Each panel is added once,
        // at the first name equal to its whole area text, and panels keep their order.
        if (areaSelected.split(",").length >= 1) {
            String tmpAreaSelect[] = areaSelected.split(",");
            for (int i = 0; i < panels.size(); i++) {
                for (int j = 0; j < tmpAreaSelect.length; j++) {
                    if (DEFihomeService.motorAreas.get(i).equals(tmpAreaSelect[j])) {
                        items.add(panels.get(i));
                        break;
                    }
                }
            }
        }
        // ",".split(",") has length 0, and "" splits into one empty name, so both cases add the
        // full panel list. A filter whose names match no area yields an empty list, not the full
        // one.
        if (areaSelected.equals("") || areaSelected.split(",").length == 0)//未選區域時顯示全部
        {
            items.addAll(panels);
        }
        // Sorting works on DeviceRow keys instead of the maps. Any code other than 5 takes this
        // path, and a code without a case below leaves the rows in filtered order.
        if (sortCondition != 5) {
            List<DeviceRow> rows = new ArrayList<DeviceRow>();
            float count1, count2, count3;
            for (int i = 0; i < items.size(); i++) {
                // -255 remains when Count_n is missing or not a number, such as the "--" stored in
                // new rows. Either get returns null and toString throws, or parseFloat throws, and
                // the empty catch keeps the default.
                count1 = -255;
                try {
                    count1 = Float.parseFloat(items.get(i).get("Count_1").toString());
                } catch (Exception e) {

                }

                count2 = -255;
                try {
                    count2 = Float.parseFloat(items.get(i).get("Count_2").toString());
                } catch (Exception e) {

                }

                count3 = -255;
                try {
                    count3 = Float.parseFloat(items.get(i).get("Count_3").toString());
                } catch (Exception e) {

                }
                // Requires DeviceName, Message and DeviceStatus to be non-null in every row. An
                // exception here is not caught in this method and leaves the monitor thread's
                // loop.
                rows.add(new DeviceRow(i, items.get(i).get("DeviceName").toString(), items.get(i).get("Message").toString(), count1, count2, count3, items.get(i).get("DeviceStatus").hashCode()));
            }
            // Example with code 0: filtered rows A (message length 5) at index 0 and B (length 2)
            // at index 1 sort to B, A, and with reverse they come out A, B.
            switch (sortCondition) {
                case 0://by message length
                    Collections.sort(rows, new MessageLengthComparator());
                    break;
                case 1://by name
                    Collections.sort(rows, new NameComparator());
                    break;
                case 2://by count 1
                    Collections.sort(rows, new Count1Comparator());
                    break;
                case 3://by count 2
                    Collections.sort(rows, new Count2Comparator());
                    break;
                case 4://by count 3
                    Collections.sort(rows, new Count3Comparator());
                    break;
                case 6://by status
                    Collections.sort(rows, new StatusComparator());
                    break;
            }
            // Reversal follows the sort, so descending also flips the name order used to break
            // ties.
            if (reverse)
                Collections.reverse(rows);
            // Rebuilds items from a snapshot of the filtered list by each sorted row's index.
            // Sorted rows B(1), A(0) pick list[1] and then list[0].
            ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
            list.addAll(items);
            items.clear();
            for (int i = 0; i < rows.size(); i++)
                items.add(list.get(rows.get(i).getIndex()));
            rows.clear();
            list.clear();
        } else {
            //by arrayList location
            if (reverse)
                Collections.reverse(items);
        }
        // The returned list is placed in a Message for refreshHandler, so the monitor thread
        // builds it and the main thread reads it after that.
        return items;
    }

    /**
     * If the service has not flagged an action request, back opens a choice: move to the
     * background, end the app, or return to field selection. With a request pending, back just
     * moves the task behind others. actionRequested is cleared in both cases right after, because
     * the dialog does not block.
     */
    @Override
    public void onBackPressed() {
        if (!DEFihomeService.actionRequested)//沒接要求關閉
        {
            AlertDialog exitDialog = new AlertDialog.Builder(new ContextThemeWrapper(MainScreen.this, R.style.Theme_AppCompat_Dialog))
                    .setCancelable(true).setIcon(R.drawable.appicon)
                    .setPositiveButton(R.string.MoveToBackground, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // screenVisible is lowered before moving back, so the monitor thread
                            // clears the list on its next pass without waiting for onPause.
                            screenVisible = false;
                            moveTaskToBack(true);//move to background
                        }
                    })
                    .setNegativeButton(R.string.SystemFinish, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Same steps as the reminder dialog's logout, including the one-second
                            // sleep on the main thread before stopService and the final
                            // killProcess.
                            SharedPreferences.Editor edit = DEFihomeService.appContext.getSharedPreferences("PH0_Config", 0).edit();
                            edit.putBoolean("HaveManualStarted_PH0", false);
                            edit.apply();
                            DEFihomeService.serviceRunning = false;// tell service to destroy
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                            }
                            Intent it = new Intent(MainScreen.this, DEFihomeService.class);
                            stopService(it);
                            ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses(getPackageName());//kill all
                            finish();
                            Process.killProcess(Process.myPid()); // 關閉APP
                        }
                    })
                    .setNeutralButton(R.string.BackToFieldScreen, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            DEFihomeService.serviceRunning = false;//tell service to destroy
                            SharedPreferences.Editor edit = DEFihomeService.appContext.getSharedPreferences("PH0_Config", 0).edit();
                            edit.putBoolean("HaveManualStarted_PH0", false);//for ph0 unselected
                            edit.apply();
                            // Waits in one-second steps, on a thread of its own so the main
                            // thread stays free, until no settings edit or action is running, so
                            // the service is stopped only after both finish; the wait has no time
                            // limit.
                            new Thread(new Runnable() {

                                public void run() {
                                    while (DEFihomeService.editingSettings || DEFihomeService.actionRunning)//檢查編輯設定是否執行完成，以及動作是否執行完成
                                    {
                                        try {
                                            Thread.sleep(1000);
                                        } catch (Exception e) {
                                        }
                                    }
                                    // stopService, startActivity and finish are run back on the
                                    // main thread. FieldSelectScreen is started before this screen
                                    // finishes.
                                    runOnUiThread(new Runnable() {

                                        public void run() {
                                            Intent it = new Intent(MainScreen.this, DEFihomeService.class);
                                            stopService(it);
                                            Intent it2 = new Intent(MainScreen.this, FieldSelectScreen.class);
                                            startActivity(it2);
                                            finish();
                                        }
                                    });
                                }
                            }).start();
                        }
                    }).create();
            exitDialog.show();
        } else {//動作要求
            moveTaskToBack(true);//move to background
        }
        // Reset on every back press, whichever branch ran.
        DEFihomeService.actionRequested = false;
    }

    /**
     * Called for user taps and also for setChecked calls that change the state, including those in
     * onCreate. Each preference case writes the current field's file with apply, which saves in
     * the background.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.ControlSwitch:
                // At level 2 controlEnabled keeps its value. onCreate hides this switch for every
                // level above 1.
                if (DEFihomeService.authorityLevel == 2) {//賓客權限
                    return;//設定取消
                }
                if (isChecked)
                    controlEnabled = true;
                else
                    controlEnabled = false;
                break;
            case R.id.OffLineNotification:
                // OffLineNotification is only written here. This screen reads it once, in
                // onCreate, to set the box.
                SharedPreferences sharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0);
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (!isChecked)
                    edit.putBoolean("OffLineNotification", false);
                else
                    edit.putBoolean("OffLineNotification", true);
                edit.apply();
                break;
            case R.id.TTSSwitch:
                // Changes the service's useTts at once and stores UseTTS for the next time the
                // screen is created.
                SharedPreferences sharedPreferences2 = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0);
                SharedPreferences.Editor edit2 = sharedPreferences2.edit();
                if (!isChecked) {
                    DEFihomeService.useTts = false;
                    edit2.putBoolean("UseTTS", false);
                } else {
                    DEFihomeService.useTts = true;
                    edit2.putBoolean("UseTTS", true);
                }
                edit2.apply();
                break;
        }
    }

    /**
     * Handles taps on the add button, the title and the camera button. Adding a panel happens
     * synchronously on the main thread; the title and camera paths open dialogs or another screen.
     */
    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.AddNewMotor://新增面板
                // Raises editingSettings for the whole add. Then motorNames, motorIps, motorAreas,
                // motorStatusBytes and deviceItems each get one new entry at the end, so the lists
                // that buildDeviceList pairs by index grow together.
                DEFihomeService.editingSettings = true;
                DEFihomeService.motorCount++;
                DEFihomeService.motorNames.add(getResources().getString(R.string.DefaultMotorName));
                DEFihomeService.motorIps.add(getResources().getString(R.string.DefaultMotorIP));
                DEFihomeService.motorAreas.add(getResources().getString(R.string.Empty));
                byte[] birthArray = new byte[14];
                for (int i = 0; i < 14; i++)
                    birthArray[i] = 0;
                DEFihomeService.motorStatusBytes.add(birthArray);
                // The new row uses the same placeholders as rows rebuilt after an edit or delete:
                // offline icon, unknown status, counts of "--" that sort as -255, and an empty
                // message.
                HashMap<String, Object> temp = new HashMap<String, Object>();
                temp.put("DeviceIcon", R.drawable.ic_gate_offline);
                temp.put("DeviceName", getResources().getString(R.string.DefaultMotorName));
                temp.put("DeviceTemperature", "  ----");
                temp.put("DeviceStatus", R.drawable.status_unknown);
                temp.put("Name_1", getResources().getString(R.string.Counter_1));
                temp.put("Unit_1", ".");
                temp.put("Count_1", "--");
                temp.put("Name_2", getResources().getString(R.string.Counter_2));
                temp.put("Unit_2", ".");
                temp.put("Count_2", "--");
                temp.put("Name_3", getResources().getString(R.string.Counter_3));
                temp.put("Unit_3", ".");
                temp.put("Count_3", "--");

                temp.put("Message", "");
                DEFihomeService.deviceItems.add(temp);

                //將SharePreference也修改
                refreshPending = true;
                // Per-panel keys go under the new index motorCount - 1. With three panels before
                // the add, motorCount becomes 4 and the keys end in _3; NumberOfMotors is taken
                // from deviceItems.size().
                SharedPreferences sharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0);
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putInt("NumberOfMotors", DEFihomeService.deviceItems.size());
                edit.putString("RecieverList_" + (DEFihomeService.motorCount - 1), "");
                edit.putString("SenderAccount_" + (DEFihomeService.motorCount - 1), "");
                edit.putString("SenderPassword_" + (DEFihomeService.motorCount - 1), "");
                edit.putBoolean("SendMessageActivated_" + (DEFihomeService.motorCount - 1), false);
                edit.putLong("SettingModifyTime_" + (DEFihomeService.motorCount - 1), 0L);
                edit.putLong("SettingMessageListTime_" + (DEFihomeService.motorCount - 1), 0L);
                edit.putString("DeviceAuthority_" + (DEFihomeService.motorCount - 1), "");
                edit.putInt("AllDeviceRelatedCamera_WhenON_" + (DEFihomeService.motorCount - 1), -1);
                edit.putInt("SendMessageCycleValue_" + (DEFihomeService.motorCount - 1), 1800);
                edit.putInt("RecordFileCycleValue_" + (DEFihomeService.motorCount - 1), 900);
                edit.putBoolean("KeepAlarm_1_" + (DEFihomeService.motorCount - 1), true);
                edit.putBoolean("KeepAlarm_2_" + (DEFihomeService.motorCount - 1), true);
                edit.putBoolean("KeepAlarm_3_" + (DEFihomeService.motorCount - 1), true);
                // commit writes synchronously, unlike the apply used elsewhere, so the values are
                // stored before editingSettings is lowered. The half-second sleep that follows
                // also runs on the main thread.
                edit.commit();
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }
                DEFihomeService.editingSettings = false;
                break;
            // A tap on the title offers three options: choose areas to list, list all areas, or
            // choose a sort order. The choices that change the listing end by setting
            // refreshPending, so the monitor thread rebuilds.
            case R.id.MainScreenTitle:
                //加入清單(依照區域列表與排序功能)
                AlertDialog sortList = new AlertDialog.Builder(new ContextThemeWrapper(MainScreen.this, R.style.Theme_AppCompat_Dialog))
                        .setCancelable(true).setPositiveButton(R.string.ListByArea, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // The area names are gathered on a thread of their own, so the wait for
                        // the reply leaves the main thread free and the progress toasts show
                        // meanwhile; the dialog is then built on the main thread.
                        new Thread(new Runnable() {

                            public void run() {
                                // Replaced on this worker thread and then read by the runnable
                                // posted to the main thread, which runs after this assignment.
                                areaNames = new ArrayList<>();
                                // Levels other than 1 ask the service for the names through
                                // commandQueue. Level 1 reads the names stored in the field's
                                // preferences instead.
                                if (DEFihomeService.authorityLevel != 1)
                                {
                                    // contains keeps a second copy of the command out of the
                                    // queue. The reply is expected as comma-separated names in
                                    // DEFihomeService.areaNameList.
                                    if (!DEFihomeService.commandQueue.contains("# RetrieveAreaNameList")) {
                                        DEFihomeService.commandQueue.add("# RetrieveAreaNameList");
                                    }
                                    int counter = 0;
                                    DEFihomeService.areaNameList = "";
                                    // Polls every 100 ms, up to 100 times, about ten seconds in
                                    // all. A progress toast is posted when counter is 10, 30, 50,
                                    // 70 and 90, roughly every two seconds starting after the
                                    // first second.
                                    while (DEFihomeService.areaNameList.equals("")) {
                                        //檢查是否處理中或已有值
                                        if (counter % 20 == 10) {
                                            Message message = messageHandler.obtainMessage(1, getResources().getString(R.string.RetrievingAreaNameList));
                                            messageHandler.sendMessage(message);
                                        }
                                        try {
                                            Thread.sleep(100); // 100毫秒
                                        } catch (Exception e) {
                                        }
                                        counter++;
                                        if (counter >= 100) {
                                            break;
                                        }
                                    }
                                    //success or fail
                                    DEFihomeService.commandQueue.remove("# RetrieveAreaNameList");
                                    // A counter of 100 marks the timeout: the failure toast is
                                    // posted and no dialog is built. The queued command was
                                    // removed first in both outcomes.
                                    if (counter >= 100) {
                                        Message message = messageHandler.obtainMessage(1, getResources().getString(R.string.RetrievingAreaNameFail));
                                        messageHandler.sendMessage(message);
                                        return;
                                    }
                                    // The reply is split on commas; trailing empty pieces are
                                    // dropped, so "A,B," gives two names.
                                    if (!DEFihomeService.areaNameList.equals("")) {//有取得
                                        String[] areas = DEFihomeService.areaNameList.split(",");
                                        for (int i = 0; i < areas.length; i++) {
                                            areaNames.add(areas[i]);
                                        }
                                    }
                                } else {
                                    // Reads NumberOfAreas and then AreaName_0 onward; a missing
                                    // name gets the DefaultAreaName string.
                                    int numOfAreas = 0;
                                    SharedPreferences sharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0);
                                    numOfAreas = sharedPreferences.getInt("NumberOfAreas", 0);
                                    for (int i = 0; i < numOfAreas; i++) {
                                        areaNames.add(sharedPreferences.getString("AreaName_" + i, getResources().getString(R.string.DefaultAreaName)));
                                    }
                                }
                                runOnUiThread(new Runnable() {

                                    public void run() {
                                        if (destroyed)// left meanwhile: no window for the dialog
                                            return;
                                        // The label and flag arrays are rebuilt from areaNames
                                        // each time the dialog opens. All flags start false and
                                        // are then set from the saved LastAreaDisplayChoose.
                                        areaItems = new String[areaNames.size()];
                                        for (int i = 0; i < areaNames.size(); i++) {
                                            areaItems[i] = areaNames.get(i);
                                        }
                                        areaChecked = new boolean[areaNames.size()];
                                        for (int i = 0; i < areaNames.size(); i++) {
                                            areaChecked[i] = false;
                                        }
                                        //set chosen as checked
                                        String lastChoice = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0).getString("LastAreaDisplayChoose", getResources().getString(R.string.Empty));
                                        // A name is checked when the saved text contains it
                                        // anywhere, because contains matches any substring of the
                                        // comma-joined string.
                                        for (int i = 0; i < areaNames.size(); i++) {
                                            if (lastChoice.contains(areaNames.get(i))) {
                                                areaChecked[i] = true;
                                            }
                                        }
                                        // Not cancelable, so the dialog closes only through OK or
                                        // Cancel. Cancel leaves areaFilter, showAllAreas and the
                                        // saved choice unchanged.
                                        AlertDialog whichAreas = new AlertDialog.Builder(new ContextThemeWrapper(MainScreen.this, R.style.Theme_AppCompat_Dialog))
                                                .setCancelable(false).setTitle(R.string.ChooseListArea)
                                                .setMultiChoiceItems(areaItems, areaChecked,
                                                        new DialogInterface.OnMultiChoiceClickListener() {

                                                            // The dialog was given this same array, so updating
                                                            // it here keeps areaChecked equal to the boxes
                                                            // shown.
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                                                if (isChecked)
                                                                    areaChecked[which] = true;
                                                                else
                                                                    areaChecked[which] = false;
                                                            }
                                                        })
                                                .setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface arg0, int arg1) {
                                                        SharedPreferences sharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0);
                                                        // Rebuilt from the flags in areaNames order, each
                                                        // name followed by a comma. With nothing checked
                                                        // areaFilter becomes "", which buildDeviceList
                                                        // treats as showing every panel even though
                                                        // showAllAreas is false.
                                                        areaFilter = "";
                                                        for (int i = 0; i < areaNames.size(); i++) {
                                                            if (areaChecked[i]) {
                                                                areaFilter = areaFilter + areaNames.get(i) + ",";
                                                            }
                                                        }
                                                        SharedPreferences.Editor edit = sharedPreferences.edit();
                                                        edit.putString("LastAreaDisplayChoose", areaFilter);
                                                        edit.apply();
                                                        showAllAreas = false;
                                                        refreshPending = true;
                                                    }
                                                }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface arg0, int arg1) {

                                                    }
                                                }).create();
                                        whichAreas.show();
                                    }
                                });
                            }
                        }).start();
                    }
                }).setNeutralButton(R.string.ListAllArea, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // List all areas only flips showAllAreas and leaves LastAreaDisplayChoose
                        // as saved, so the next onCreate turns the saved filter back on.
                        showAllAreas = true;
                        refreshPending = true;
                    }
                }).setNegativeButton(R.string.SortCondition, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Labels come from SortConditionArray. The tapped position becomes the
                        // code switched on in buildDeviceList, so the array order must follow
                        // those codes.
                        String sortCondition_Item[] = getResources().getStringArray(R.array.SortConditionArray);
                        SharedPreferences sharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0);
                        // The field is reloaded from the preferences each time the dialog opens,
                        // so the dialog starts on the last saved code.
                        sortCondition = sharedPreferences.getInt("LastSortConditionChoose", 5);
                        AlertDialog whichSort = new AlertDialog.Builder(new ContextThemeWrapper(MainScreen.this, R.style.Theme_AppCompat_Dialog))
                                .setCancelable(true).setIcon(R.drawable.appicon)
                                .setSingleChoiceItems(sortCondition_Item, sortCondition,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {
                                                // sortCondition changes as soon as an item is
                                                // tapped. The buttons then save it together with the
                                                // direction and request a rebuild.
                                                sortCondition = arg1;
                                            }
                                        }).setPositiveButton(R.string.Ascending, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        // Ascending and Descending differ only in sortDescending.
                                        // Both save LastSortConditionChoose and SortReverseList so
                                        // onCreate can restore them.
                                        sortDescending = false;
                                        SharedPreferences.Editor edit = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0).edit();
                                        edit.putInt("LastSortConditionChoose", sortCondition);
                                        edit.putBoolean("SortReverseList", sortDescending);
                                        edit.apply();
                                        refreshPending = true;
                                    }
                                }).setNegativeButton(R.string.Descending, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        sortDescending = true;
                                        SharedPreferences.Editor edit = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0).edit();
                                        edit.putInt("LastSortConditionChoose", sortCondition);
                                        edit.putBoolean("SortReverseList", sortDescending);
                                        edit.apply();
                                        refreshPending = true;
                                    }
                                }).create();
                        whichSort.show();
                    }
                }).create();
                sortList.show();
                break;
            case R.id.CameraView://連接至最後一次視訊標籤
                Intent intent = null;
                SharedPreferences sp = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0);
                // Uses the position saved by the long-press dialog. 0 opens the grid with
                // CameraViewNo_1 to _4 (defaults 0 to 3), 1 opens the two-view with
                // CameraView_two_No_1 and _2 (defaults 0 and 1), and any other value opens the
                // single view with CameraView_one.
                cameraViewPosition = sp.getInt("CameraViewSelectedPosition", 0);
                if (cameraViewPosition == 0)//多攝影機
                {
                    intent = new Intent(MainScreen.this, CameraViewScreen.class);
                    intent.putExtra("CameraViewNo_1", sp.getInt("CameraViewNo_1", 0));
                    intent.putExtra("CameraViewNo_2", sp.getInt("CameraViewNo_2", 1));
                    intent.putExtra("CameraViewNo_3", sp.getInt("CameraViewNo_3", 2));
                    intent.putExtra("CameraViewNo_4", sp.getInt("CameraViewNo_4", 3));
                } else//兩視訊
                    if (cameraViewPosition == 1) {
                        intent = new Intent(MainScreen.this, CameraView_two.class);
                        intent.putExtra("CameraViewNo_1", sp.getInt("CameraView_two_No_1", 0));
                        intent.putExtra("CameraViewNo_2", sp.getInt("CameraView_two_No_2", 1));
                    } else//單視訊
                    {
                        intent = new Intent(MainScreen.this, CameraView_one.class);
                        intent.putExtra("CameraViewNo_1", sp.getInt("CameraView_one", 0));
                    }
                // Each of the three branches sets intent, so startActivity never receives null.
                startActivity(intent);
                break;
        }
    }

    /**
     * Sets up the field's context and preferences and makes sure the service runs. It keeps the
     * screen on, wires every view to this activity, restores the area and sort choices and starts
     * the monitor thread. onStart runs next and acquires the wake lock again, which is harmless
     * because the lock is not reference-counted.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // appContext is a package context for this app, stored statically and used for every
            // SharedPreferences access in this class. If creating it fails, a toast is shown and
            // appContext keeps its previous value.
            DEFihomeService.appContext = createPackageContext("com.welmeza.dm.android", Context.CONTEXT_IGNORE_SECURITY);
        } catch (Exception e) {
            Log.e("TAG", "find package error!");
            Toast.makeText(MainScreen.this, getResources().getString(R.string.RootPackageError), Toast.LENGTH_LONG).show();
        }
        SharedPreferences sharedPreferences = DEFihomeService.appContext.getSharedPreferences("PH0_Config", 0);
        // PH0 in PH0_Config names the current field, and that name is also the preference file
        // holding the field's settings. "NoDefaultField" becomes the file name when nothing is
        // stored.
        DEFihomeService.fieldName = sharedPreferences.getString("PH0", "NoDefaultField");
        sharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0);
        // From Android O on, an app in the background may not call startService, so
        // startForegroundService is used there. The platform then requires the service to call
        // startForeground within a short time.
        if (!isServiceRunning(DEFihomeService.class)) {
            Intent intent = new Intent(MainScreen.this, DEFihomeService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
        setContentView(R.layout.main_screen);


        // FLAG_KEEP_SCREEN_ON keeps the display on while this window is visible, independently of
        // the wake lock created below.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK is deprecated but still keeps the screen on, and ACQUIRE_CAUSES_WAKEUP
        // turns it on at acquire time. The lock is not reference-counted, so the acquires in
        // onCreate, onStart and onRestart hold it once and the release in onStop (or onDestroy)
        // frees it.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP, "DEFi:TAG");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();//keep screen on
        // 建立SimpleAdapter適配器
        activeScreen = this;
        // deviceRows is the adapter's own list, so refreshHandler changes it in place and this
        // class never assigns a new list to it.
        deviceAdapter = new SimpleAdapter(MainScreen.this, deviceRows,
                R.layout.main_screen_listview_layout,
                new String[]{"DeviceIcon", "DeviceTemperature", "DeviceName", "DeviceStatus",
                        "Name_1", "Name_2", "Name_3", "Unit_1", "Unit_2", "Unit_3", "Count_1", "Count_2", "Count_3", "Message"},
                new int[]{R.id.DeviceIcon, R.id.DeviceTemperature, R.id.DeviceName, R.id.DeviceStatus,
                        R.id.Name_1, R.id.Name_2, R.id.Name_3, R.id.Unit_1, R.id.Unit_2, R.id.Unit_3,
                        R.id.Count_1, R.id.Count_2, R.id.Count_3, R.id.AlarmMessage});
        screenLayout = (RelativeLayout) findViewById(R.id.MainScreen_Screen);
        // Both the root layout and the list use onTouch, which vibrates while a finger is down and
        // returns false, so taps and long presses still reach the list.
        screenLayout.setOnTouchListener(this);
        titleView = (TextView) findViewById(R.id.MainScreenTitle);
        titleView.setOnClickListener(this);
        deviceList = (ListView) findViewById(R.id.DeviceNameListView);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(this);
        // Long presses on rows open the edit dialog. onItemLongClick returns true, so a long press
        // does not also trigger onItemClick.
        deviceList.setOnItemLongClickListener(this);
        deviceList.setOnTouchListener(this);
        addMotorButton = (ImageButton) findViewById(R.id.AddNewMotor);
        addMotorButton.setOnClickListener(this);
        cameraViewButton = (ImageButton) findViewById(R.id.CameraView);
        cameraViewButton.setOnClickListener(this);
        // A tap opens the saved camera view; a long press chooses which view the tap will open.
        cameraViewButton.setOnLongClickListener(this);
        controlSwitch = (CheckBox) findViewById(R.id.ControlSwitch);
        controlSwitch.setOnCheckedChangeListener(this);

        ttsSwitch = (CheckBox) findViewById(R.id.TTSSwitch);
        ttsSwitch.setOnCheckedChangeListener(this);
        // The listener is attached before setChecked, and setChecked fires onCheckedChanged only
        // when the state changes. So whether this line also sets the service's useTts depends on
        // the box's initial state in the layout.
        ttsSwitch.setChecked(sharedPreferences.getBoolean("UseTTS", true));

        titleView.setText(DEFihomeService.fieldName);//顯示領地名稱
        // controlEnabled is also set directly, because setChecked(false) reaches the listener only
        // if the box was checked.
        controlSwitch.setChecked(false);//預設先不控制
        controlEnabled = false;

        offlineNotificationSwitch = (CheckBox) findViewById(R.id.OffLineNotification);
        offlineNotificationSwitch.setOnCheckedChangeListener(this);
        offlineNotificationText = (TextView) findViewById(R.id.OffLineNotificationText);
        controlSwitchText = (TextView) findViewById(R.id.ControlSwitchText);
        // Level 1 keeps the add button, loses the offline switch and gains a long press on the
        // title that leads to area settings. Every other level loses the add button and gets the
        // offline switch, set from OffLineNotification.
        if (DEFihomeService.authorityLevel != 1)
        {
            addMotorButton.setVisibility(View.GONE);//隱藏加入面板按鈕
            offlineNotificationSwitch.setVisibility(View.VISIBLE);//顯示離線通知開關
            offlineNotificationText.setVisibility(View.VISIBLE);
            offlineNotificationSwitch.setChecked(sharedPreferences.getBoolean("OffLineNotification", false));
        } else {
            offlineNotificationSwitch.setVisibility(View.GONE);//隱藏離線通知開關
            offlineNotificationText.setVisibility(View.GONE);
            this.titleView.setOnLongClickListener(this);
        }
        // Levels above 1 also lose the control switch and its label. Combined with controlEnabled
        // starting false, their row taps can only open history queries.
        if (DEFihomeService.authorityLevel > 1)
        {
            controlSwitch.setVisibility(View.GONE);//隱藏控制開關
            addMotorButton.setVisibility(View.GONE);//隱藏加入面板按鈕
            controlSwitchText.setVisibility(View.GONE);
        }
        LayoutInflater factory = LayoutInflater.from(this);
        // Inflated with a null parent, so the dialogs that use them can attach them later.
        editMotorView = factory.inflate(R.layout.edit_motor, null);
        editPeriodView = factory.inflate(R.layout.edit_period, null);
        // Two leading entries for the grid and two-view choices, then one per camera. With
        // NumberOfCameras 3 the array has five entries, and slots 2 to 4 take CameraName_0 to
        // CameraName_2.
        cameraViewNames = new String[2 + sharedPreferences.getInt("NumberOfCameras", 0)];
        cameraViewNames[0] = getResources().getString(R.string.MutiCameraView);
        cameraViewNames[1] = getResources().getString(R.string.twoCameraView);
        for (int i = 2; i <= sharedPreferences.getInt("NumberOfCameras", 0) + 1; i++)//前二為特殊功能個多畫面與雙畫面，後面則為各個攝影機
            cameraViewNames[i] = sharedPreferences.getString("CameraName_" + (i - 2), getResources().getString(R.string.DefaultCameraName));
        cameraViewPosition = sharedPreferences.getInt("CameraViewSelectedPosition", 0);

        // A saved non-empty area filter turns filtering on at start; an empty one lists every
        // panel.
        areaFilter = sharedPreferences.getString("LastAreaDisplayChoose", "");
        if (!areaFilter.equals("")) {
            showAllAreas = false;
        } else {
            showAllAreas = true;
        }
        // Sort code and direction are restored from the last dialog choice. The defaults, 5 and
        // false, give plain panel order.
        sortCondition = sharedPreferences.getInt("LastSortConditionChoose", 5);
        sortDescending = sharedPreferences.getBoolean("SortReverseList", false);

        // Set before the thread starts, so its first pass waits for a rebuild instead of clearing
        // the list.
        screenVisible = true;
        startMonitorThread();// runs until onDestroy

    }

    /**
     * Marks the screen gone for the monitor thread and for the area dialog's runnable, and empties
     * the adapter's list.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        DEFihomeService.actionRequested = false;
        // Releases the lock if still held; setting destroyed ends the monitor thread at its next
        // check.
        wakeLock.release();//release screen wake lock
        screenVisible = false;
        destroyed = true;
        deviceRows.clear();
    }

    /**
     * In control mode a tap toggles the panel by queuing it for the service: a panel that is on
     * goes to turnOffQueue, one that is off goes to turnOnQueue. Otherwise a dialog offers today,
     * this month or a chosen period of history, and each choice opens QueryResult with the panel's
     * name and counter labels.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // The position refers to deviceRows, which may be filtered and sorted, so the panel is
        // the index its row carries, which holds also when two panels share a name.
        this.selectedMotor = (Integer) deviceRows.get(arg2).get("MotorPosition");
        if (this.controlEnabled)//send control query
        {
            // motorOn is indexed by panel. A panel already in the queue is not added again, so
            // repeated taps before the service acts leave one command.
            if (DEFihomeService.motorOn[selectedMotor])//to-off
            {
                if (!DEFihomeService.turnOffQueue.contains(this.selectedMotor)) {
                    DEFihomeService.turnOffQueue.add(this.selectedMotor);
                }
            } else//to-on
            {
                if (!DEFihomeService.turnOnQueue.contains(this.selectedMotor)) {
                    DEFihomeService.turnOnQueue.add(this.selectedMotor);
                }
            }
        }
        else {//send history data query
            try {
                this.selectedMotor = (Integer) deviceRows.get(arg2).get("MotorPosition");//重新確認位置，因為剛好可能更動
                // Exceptions thrown while building this dialog, such as an index outside a list,
                // are caught below and the dialog is simply not shown.
                AlertDialog historyDialog = new AlertDialog.Builder(new ContextThemeWrapper(MainScreen.this, R.style.Theme_AppCompat_Dialog))
                        .setMessage((String) DEFihomeService.deviceItems.get(this.selectedMotor).get("DeviceName") + " " + getResources().getString(R.string.QueryHistory))
                        .setCancelable(true).setIcon(R.drawable.appicon)
                        .setPositiveButton(R.string.QueryToday, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String start, end;
                                // Today's date is formatted as yyyy/MM/dd and used for both
                                // StartTime and EndTime, so start and end are the same string.
                                start = (String) DateFormat.format("yyyy/MM/dd", new Date().getTime());
                                end = (String) DateFormat.format("yyyy/MM/dd", new Date().getTime());
                                Intent intent = new Intent(MainScreen.this, QueryResult.class);
                                intent.putExtra("DeviceName", (String) DEFihomeService.deviceItems.get(MainScreen.this.selectedMotor).get("DeviceName"));
                                intent.putExtra("StartTime", start);
                                intent.putExtra("EndTime", end);
                                intent.putExtra("Name_1", (String) DEFihomeService.deviceItems.get(MainScreen.this.selectedMotor).get("Name_1"));
                                intent.putExtra("Unit_1", (String) DEFihomeService.deviceItems.get(MainScreen.this.selectedMotor).get("Unit_1"));
                                intent.putExtra("Name_2", (String) DEFihomeService.deviceItems.get(MainScreen.this.selectedMotor).get("Name_2"));
                                intent.putExtra("Unit_2", (String) DEFihomeService.deviceItems.get(MainScreen.this.selectedMotor).get("Unit_2"));
                                intent.putExtra("Name_3", (String) DEFihomeService.deviceItems.get(MainScreen.this.selectedMotor).get("Name_3"));
                                intent.putExtra("Unit_3", (String) DEFihomeService.deviceItems.get(MainScreen.this.selectedMotor).get("Unit_3"));
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.QueryPeriod, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Looked up again on each opening, because the same editPeriodView
                                // is reused by every period dialog.
                                startYearInput = (EditText) editPeriodView.findViewById(R.id.StartYear);
                                startMonthInput = (EditText) editPeriodView.findViewById(R.id.StartMonth);
                                startDayInput = (EditText) editPeriodView.findViewById(R.id.StartDay);
                                endYearInput = (EditText) editPeriodView.findViewById(R.id.EndYear);
                                endMonthInput = (EditText) editPeriodView.findViewById(R.id.EndMonth);
                                endDayInput = (EditText) editPeriodView.findViewById(R.id.EndDay);
                                // Check and Cancel both detach editPeriodView so the next period
                                // dialog can attach it. The dialog is not cancelable, so one of
                                // those two buttons always closes it.
                                AlertDialog periodDailog = new AlertDialog.Builder(new ContextThemeWrapper(MainScreen.this, R.style.Theme_AppCompat_Dialog))
                                        .setCancelable(false).setIcon(R.drawable.appicon).setTitle(R.string.QueryPeriod).setView(editPeriodView)
                                        .setPositiveButton(R.string.Check, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {
                                                String start = "", end = "";
                                                try {
                                                    // Years before 2014 are rejected, and months or days
                                                    // of 0 or above 12 or 31, with a toast. A blank or
                                                    // non-numeric field throws NumberFormatException,
                                                    // which the catch turns into the same toast. Day 31
                                                    // is accepted for any month.
                                                    if ((Integer.parseInt(startYearInput.getText().toString()) < 2014) ||
                                                            (Integer.parseInt(endYearInput.getText().toString()) < 2014) ||
                                                            (Integer.parseInt(startMonthInput.getText().toString()) > 12) ||
                                                            (Integer.parseInt(startMonthInput.getText().toString()) == 0) ||
                                                            (Integer.parseInt(endMonthInput.getText().toString()) > 12) ||
                                                            (Integer.parseInt(endMonthInput.getText().toString()) == 0) ||
                                                            (Integer.parseInt(startDayInput.getText().toString()) > 31) ||
                                                            (Integer.parseInt(startDayInput.getText().toString()) == 0) ||
                                                            (Integer.parseInt(endDayInput.getText().toString()) > 31) ||
                                                            (Integer.parseInt(endDayInput.getText().toString()) == 0)) {
                                                        Toast.makeText(MainScreen.this, getResources().getString(R.string.ErrorQueryInput), Toast.LENGTH_LONG).show();
                                                    } else {
                                                        String startMonth = startMonthInput.getText().toString(), startDay = startDayInput.getText().toString();
                                                        String endMonth = endMonthInput.getText().toString(), endDay = endDayInput.getText().toString();

                                                        // Single digits are zero-padded so the text matches
                                                        // yyyy/MM/dd: "3" becomes "03", while "03" and "11"
                                                        // stay as typed.
                                                        if (Integer.parseInt(startMonth) < 10 && startMonth.length() < 2) {//輸入單一數字時，前方補0
                                                            startMonth = "0" + startMonth;
                                                        }

                                                        if (Integer.parseInt(endMonth) < 10 && endMonth.length() < 2) {
                                                            endMonth = "0" + endMonth;
                                                        }
                                                        if (Integer.parseInt(startDay) < 10 && startDay.length() < 2) {
                                                            startDay = "0" + startDay;
                                                        }
                                                        if (Integer.parseInt(endDay) < 10 && endDay.length() < 2) {
                                                            endDay = "0" + endDay;
                                                        }

                                                        // The year is used as typed. With year Y, month 3
                                                        // and day 7, start becomes "Y/03/07".
                                                        start = startYearInput.getText().toString() + "/"
                                                                + startMonth + "/"
                                                                + startDay;
                                                        end = endYearInput.getText().toString() + "/"
                                                                + endMonth + "/"
                                                                + endDay;
                                                        Intent intent = new Intent(MainScreen.this, QueryResult.class);
                                                        intent.putExtra("DeviceName", (String) DEFihomeService.deviceItems.get(MainScreen.this.selectedMotor).get("DeviceName"));
                                                        intent.putExtra("StartTime", start);
                                                        intent.putExtra("EndTime", end);
                                                        intent.putExtra("Name_1", (String) DEFihomeService.deviceItems.get(MainScreen.this.selectedMotor).get("Name_1"));
                                                        intent.putExtra("Unit_1", (String) DEFihomeService.deviceItems.get(MainScreen.this.selectedMotor).get("Unit_1"));
                                                        intent.putExtra("Name_2", (String) DEFihomeService.deviceItems.get(MainScreen.this.selectedMotor).get("Name_2"));
                                                        intent.putExtra("Unit_2", (String) DEFihomeService.deviceItems.get(MainScreen.this.selectedMotor).get("Unit_2"));
                                                        intent.putExtra("Name_3", (String) DEFihomeService.deviceItems.get(MainScreen.this.selectedMotor).get("Name_3"));
                                                        intent.putExtra("Unit_3", (String) DEFihomeService.deviceItems.get(MainScreen.this.selectedMotor).get("Unit_3"));
                                                        startActivity(intent);
                                                    }
                                                } catch (Exception e) {
                                                    Toast.makeText(MainScreen.this, getResources().getString(R.string.ErrorQueryInput), Toast.LENGTH_LONG).show();
                                                }
                                                ((ViewGroup) editPeriodView.getParent()).removeView(editPeriodView);
                                            }
                                        })
                                        .setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ((ViewGroup) editPeriodView.getParent()).removeView(editPeriodView);
                                            }
                                        }).create();
                                periodDailog.show();
                            }
                        })
                        .setNeutralButton(R.string.QueryThisMonth, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String start, end;
                                // Today's year and month go into a Calendar, and the day is set
                                // first to the month's first and then to its last day. A 30-day
                                // month gives days 01 to 30, and February follows the year's leap
                                // rule.
                                start = (String) DateFormat.format("yyyy/MM/dd", new Date().getTime());
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.YEAR, Integer.parseInt(start.split("/")[0]));
                                calendar.set(Calendar.MONTH, Integer.parseInt(start.split("/")[1]) - 1);
                                calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE));
                                start = (String) DateFormat.format("yyyy/MM/dd", calendar.getTimeInMillis());
                                calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
                                end = (String) DateFormat.format("yyyy/MM/dd", calendar.getTimeInMillis());
                                Intent intent = new Intent(MainScreen.this, QueryResult.class);
                                intent.putExtra("DeviceName", (String) DEFihomeService.deviceItems.get(MainScreen.this.selectedMotor).get("DeviceName"));
                                intent.putExtra("StartTime", start);
                                intent.putExtra("EndTime", end);
                                intent.putExtra("Name_1", (String) DEFihomeService.deviceItems.get(MainScreen.this.selectedMotor).get("Name_1"));
                                intent.putExtra("Unit_1", (String) DEFihomeService.deviceItems.get(MainScreen.this.selectedMotor).get("Unit_1"));
                                intent.putExtra("Name_2", (String) DEFihomeService.deviceItems.get(MainScreen.this.selectedMotor).get("Name_2"));
                                intent.putExtra("Unit_2", (String) DEFihomeService.deviceItems.get(MainScreen.this.selectedMotor).get("Unit_2"));
                                intent.putExtra("Name_3", (String) DEFihomeService.deviceItems.get(MainScreen.this.selectedMotor).get("Name_3"));
                                intent.putExtra("Unit_3", (String) DEFihomeService.deviceItems.get(MainScreen.this.selectedMotor).get("Unit_3"));
                                startActivity(intent);
                            }
                        })
                        .create();
                historyDialog.show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Opens the panel editor for authority levels 1 and below. The first dialog offers settings,
     * delete and parameters; settings leads to a second dialog for name and address, device
     * settings or messaging. Every long press returns true, so no row click follows.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        if (DEFihomeService.authorityLevel > 1) {//賓客權限
            return true;
        }
        try {
            // Raised before the panel lists are read so other code sees an edit in progress; the
            // buttons of the dialogs below lower it again, and so does leaving a dialog by back or
            // a tap outside it.
            DEFihomeService.editingSettings = true;
            final DialogInterface.OnCancelListener editEnded = new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    DEFihomeService.editingSettings = false;
                }
            };
            selectedMotor = (Integer) deviceRows.get(arg2).get("MotorPosition");//重新確認位置，因為剛好可能更動
            // tmpName is read now and shown in the dialogs and the edit box, even if the row is
            // renamed while they are open.
            final String tmpName = (String) DEFihomeService.deviceItems.get(selectedMotor).get("DeviceName");
            // The tapped row view supplies the context for the settings dialog.
            final View parameterCheckScreen = arg1;
            AlertDialog editMotor = new AlertDialog.Builder(new ContextThemeWrapper(MainScreen.this, R.style.Theme_AppCompat_Dialog))
                    .setMessage(getResources().getString(R.string.To) + " " + tmpName + " " + getResources().getString(R.string.Do))
                    .setCancelable(true).setOnCancelListener(editEnded).setIcon(R.drawable.appicon).setTitle(R.string.EditMotor)
                    .setPositiveButton(R.string.Setting, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Prefilled from tmpName and the stored address each time, because
                            // editMotorView is shared between openings.
                            nameInput = (EditText) editMotorView.findViewById(R.id.NameInput);
                            nameInput.setText(tmpName);
                            ipInput = (EditText) editMotorView.findViewById(R.id.IPinput);
                            ipInput.setText(DEFihomeService.motorIps.get(selectedMotor));
                            AlertDialog editDailog = new AlertDialog.Builder(new ContextThemeWrapper(parameterCheckScreen.getContext(), R.style.Theme_AppCompat_Dialog))
                                    .setCancelable(false).setIcon(R.drawable.appicon).setTitle(R.string.EditMotor).setView(editMotorView)
                                    .setPositiveButton(R.string.Check, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            // A name containing a space is refused with a toast
                                            // and nothing is saved. editingSettings is lowered in
                                            // either case.
                                            if (!nameInput.getText().toString().contains(" ")) {
                                                SharedPreferences.Editor edit = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0).edit();
                                                edit.putString("MotorName_" + selectedMotor, nameInput.getText().toString());
                                                edit.putString("MotorIP_" + selectedMotor, ipInput.getText().toString());
                                                // commit stores the name and address synchronously
                                                // before the lists and the row are changed.
                                                edit.commit();
                                                DEFihomeService.motorNames.set(selectedMotor, nameInput.getText().toString());
                                                DEFihomeService.motorIps.set(selectedMotor, ipInput.getText().toString());
                                                HashMap<String, Object> temp = new HashMap<String, Object>();
                                                temp.put("DeviceIcon", R.drawable.ic_gate_offline);
                                                temp.put("DeviceName", DEFihomeService.motorNames.get(selectedMotor));
                                                temp.put("DeviceTemperature", "  ----");//clear
                                                temp.put("DeviceStatus", R.drawable.status_unknown);
                                                temp.put("Name_1", getResources().getString(R.string.Counter_1));
                                                temp.put("Unit_1", ".");
                                                temp.put("Count_1", "--");
                                                temp.put("Name_2", getResources().getString(R.string.Counter_2));
                                                temp.put("Unit_2", ".");
                                                temp.put("Count_2", "--");
                                                temp.put("Name_3", getResources().getString(R.string.Counter_3));
                                                temp.put("Unit_3", ".");
                                                temp.put("Count_3", "--");
                                                temp.put("Message", "");
                                                // The row is replaced with placeholders under the
                                                // new name. reloadRequested makes the monitor thread
                                                // stop the service on its next pass.
                                                DEFihomeService.deviceItems.set(selectedMotor, temp);
                                                refreshPending = true;//to refresh
                                                reloadRequested = true;
                                            } else {
                                                Toast.makeText(MainScreen.this, getResources().getString(R.string.FoundSpaceInName), Toast.LENGTH_LONG).show();
                                            }
                                            ((ViewGroup) editMotorView.getParent()).removeView(editMotorView);//must do
                                            DEFihomeService.editingSettings = false;
                                        }
                                    })
                                    .setNeutralButton(R.string.DeviceSetting, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            ((ViewGroup) editMotorView.getParent()).removeView(editMotorView);
                                            // DeviceSetting receives the panel index together with
                                            // its counter labels and area. editingSettings is
                                            // lowered before the screen starts.
                                            Intent it = new Intent(MainScreen.this, DeviceSetting.class);
                                            it.putExtra("MotorPosition", selectedMotor);
                                            it.putExtra("Name_1", DEFihomeService.deviceItems.get(selectedMotor).get("Name_1").toString());
                                            it.putExtra("Unit_1", DEFihomeService.deviceItems.get(selectedMotor).get("Unit_1").toString());
                                            it.putExtra("Name_2", DEFihomeService.deviceItems.get(selectedMotor).get("Name_2").toString());
                                            it.putExtra("Unit_2", DEFihomeService.deviceItems.get(selectedMotor).get("Unit_2").toString());
                                            it.putExtra("Name_3", DEFihomeService.deviceItems.get(selectedMotor).get("Name_3").toString());
                                            it.putExtra("Unit_3", DEFihomeService.deviceItems.get(selectedMotor).get("Unit_3").toString());
                                            it.putExtra("AreaBelong", DEFihomeService.motorAreas.get(selectedMotor));
                                            DEFihomeService.editingSettings = false;
                                            startActivity(it);
                                        }
                                    })
                                    .setNegativeButton(R.string.SendEmail, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            ((ViewGroup) editMotorView.getParent()).removeView(editMotorView);
                                            DEFihomeService.editingSettings = false;
                                            Intent it = new Intent(MainScreen.this, SendMessageSetting.class);
                                            it.putExtra("MotorPosition", selectedMotor);
                                            startActivity(it);
                                        }
                                    })
                                    .create();
                            editDailog.show();
                        }
                    })
                    .setNegativeButton(R.string.Delete, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Only level 1 may delete; other levels get a toast, and the edit flag
                            // is lowered here.
                            if (DEFihomeService.authorityLevel != 1)
                            {
                                DEFihomeService.editingSettings = false;
                                Toast.makeText(MainScreen.this, getResources().getString(R.string.UnableDelete), Toast.LENGTH_LONG).show();
                            } else {
                                // The confirm dialog also uses editEnded, so backing out of it
                                // lowers editingSettings just as its Cancel button does.
                                AlertDialog deleteMotor = new AlertDialog.Builder(new ContextThemeWrapper(MainScreen.this, R.style.Theme_AppCompat_Dialog))

                                        .setMessage(getResources().getString(R.string.Delete) + " " + tmpName + " !!!")
                                        .setCancelable(true).setOnCancelListener(editEnded).setIcon(R.drawable.appicon)
                                        .setPositiveButton(R.string.Check, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {
                                                SharedPreferences sharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0);
                                                SharedPreferences.Editor edit = sharedPreferences.edit();
                                                // Modify times, and the other per-panel values that
                                                // no list holds, are read by their old indices before
                                                // any list shifts, so that tmpTime and the others can
                                                // be shifted in step with the lists and written back
                                                // under the new indices.
                                                ArrayList<Long> tmpTime = new ArrayList<Long>();
                                                ArrayList<String> tmpRecievers = new ArrayList<String>(), tmpSenderAccounts = new ArrayList<String>(), tmpSenderPasswords = new ArrayList<String>();
                                                ArrayList<Integer> tmpCameras = new ArrayList<Integer>(), tmpMessageCycles = new ArrayList<Integer>(), tmpRecordCycles = new ArrayList<Integer>();
                                                ArrayList<Boolean> tmpKeepAlarms1 = new ArrayList<Boolean>(), tmpKeepAlarms2 = new ArrayList<Boolean>(), tmpKeepAlarms3 = new ArrayList<Boolean>();
                                                ArrayList<Boolean> tmpMessageCyclesOn = new ArrayList<Boolean>(), tmpRecordCyclesOn = new ArrayList<Boolean>(), tmpLineOn = new ArrayList<Boolean>(), tmpMessageOn = new ArrayList<Boolean>();
                                                // motorCount still holds the count before the
                                                // delete, so values are read for every old index
                                                // before anything shifts.
                                                for (int i = 0; i < DEFihomeService.motorCount; i++) {
                                                    tmpTime.add(sharedPreferences.getLong("SettingModifyTime_" + i, 0L));
                                                    tmpRecievers.add(sharedPreferences.getString("RecieverList_" + i, ""));
                                                    tmpSenderAccounts.add(sharedPreferences.getString("SenderAccount_" + i, ""));
                                                    tmpSenderPasswords.add(sharedPreferences.getString("SenderPassword_" + i, ""));
                                                    tmpCameras.add(sharedPreferences.getInt("AllDeviceRelatedCamera_WhenON_" + i, -1));
                                                    tmpMessageCycles.add(sharedPreferences.getInt("SendMessageCycleValue_" + i, 1800));
                                                    tmpRecordCycles.add(sharedPreferences.getInt("RecordFileCycleValue_" + i, 900));
                                                    tmpKeepAlarms1.add(sharedPreferences.getBoolean("KeepAlarm_1_" + i, true));
                                                    tmpKeepAlarms2.add(sharedPreferences.getBoolean("KeepAlarm_2_" + i, true));
                                                    tmpKeepAlarms3.add(sharedPreferences.getBoolean("KeepAlarm_3_" + i, true));
                                                    tmpMessageCyclesOn.add(sharedPreferences.getBoolean("SendMessageCycleActivated_" + i, false));
                                                    tmpRecordCyclesOn.add(sharedPreferences.getBoolean("RecordFileCycleActivated_" + i, false));
                                                    tmpLineOn.add(sharedPreferences.getBoolean("LineNotifyActivated_" + i, false));
                                                    tmpMessageOn.add(sharedPreferences.getBoolean("SendMessageActivated_" + i, false));
                                                }
                                                DEFihomeService.motorCount--;
                                                // selectedMotor is a primitive int, so every call
                                                // here resolves to List.remove(int index); on the
                                                // lists of Integer, Float, Long and Boolean values a
                                                // boxed argument would instead remove by value.
                                                DEFihomeService.motorNames.remove(selectedMotor);
                                                DEFihomeService.motorIps.remove(selectedMotor);
                                                DEFihomeService.counterNames1.remove(selectedMotor);
                                                DEFihomeService.counterNames2.remove(selectedMotor);
                                                DEFihomeService.counterNames3.remove(selectedMotor);
                                                DEFihomeService.counterUnits1.remove(selectedMotor);
                                                DEFihomeService.counterUnits2.remove(selectedMotor);
                                                DEFihomeService.counterUnits3.remove(selectedMotor);
                                                DEFihomeService.floatDots1.remove(selectedMotor);
                                                DEFihomeService.floatDots2.remove(selectedMotor);
                                                DEFihomeService.floatDots3.remove(selectedMotor);
                                                DEFihomeService.upperThresholds1.remove(selectedMotor);
                                                DEFihomeService.upperThresholds2.remove(selectedMotor);
                                                DEFihomeService.upperThresholds3.remove(selectedMotor);
                                                DEFihomeService.lowerThresholds1.remove(selectedMotor);
                                                DEFihomeService.lowerThresholds2.remove(selectedMotor);
                                                DEFihomeService.lowerThresholds3.remove(selectedMotor);
                                                DEFihomeService.upperThresholdMessages1.remove(selectedMotor);
                                                DEFihomeService.upperThresholdMessages2.remove(selectedMotor);
                                                DEFihomeService.upperThresholdMessages3.remove(selectedMotor);
                                                DEFihomeService.lowerThresholdMessages1.remove(selectedMotor);
                                                DEFihomeService.lowerThresholdMessages2.remove(selectedMotor);
                                                DEFihomeService.lowerThresholdMessages3.remove(selectedMotor);
                                                DEFihomeService.upperReleaseMessages1.remove(selectedMotor);
                                                DEFihomeService.upperReleaseMessages2.remove(selectedMotor);
                                                DEFihomeService.upperReleaseMessages3.remove(selectedMotor);
                                                DEFihomeService.lowerReleaseMessages1.remove(selectedMotor);
                                                DEFihomeService.lowerReleaseMessages2.remove(selectedMotor);
                                                DEFihomeService.lowerReleaseMessages3.remove(selectedMotor);
                                                DEFihomeService.sensorMessages.remove(selectedMotor);
                                                DEFihomeService.deviceAuthorities.remove(selectedMotor);
                                                DEFihomeService.motorStatusBytes.remove(selectedMotor);
                                                DEFihomeService.parameterData.remove(selectedMotor);
                                                DEFihomeService.compensateAList.remove(selectedMotor);
                                                DEFihomeService.compensateBList.remove(selectedMotor);
                                                DEFihomeService.compensateCList.remove(selectedMotor);
                                                DEFihomeService.upperTriggerDelay1List.remove(selectedMotor);
                                                DEFihomeService.lowerTriggerDelay1List.remove(selectedMotor);
                                                DEFihomeService.upperReleaseDelay1List.remove(selectedMotor);
                                                DEFihomeService.lowerReleaseDelay1List.remove(selectedMotor);
                                                DEFihomeService.upperTriggerDelay2List.remove(selectedMotor);
                                                DEFihomeService.lowerTriggerDelay2List.remove(selectedMotor);
                                                DEFihomeService.upperReleaseDelay2List.remove(selectedMotor);
                                                DEFihomeService.lowerReleaseDelay2List.remove(selectedMotor);
                                                DEFihomeService.upperTriggerDelay3List.remove(selectedMotor);
                                                DEFihomeService.lowerTriggerDelay3List.remove(selectedMotor);
                                                DEFihomeService.upperReleaseDelay3List.remove(selectedMotor);
                                                DEFihomeService.lowerReleaseDelay3List.remove(selectedMotor);
                                                DEFihomeService.motorLineReceivers.remove(selectedMotor);
                                                // The temporary lists shrink at the same index as
                                                // the service lists, so during the rewrite index i
                                                // refers to the same panel in both.
                                                tmpTime.remove(selectedMotor);
                                                tmpRecievers.remove(selectedMotor);
                                                tmpSenderAccounts.remove(selectedMotor);
                                                tmpSenderPasswords.remove(selectedMotor);
                                                tmpCameras.remove(selectedMotor);
                                                tmpMessageCycles.remove(selectedMotor);
                                                tmpRecordCycles.remove(selectedMotor);
                                                tmpKeepAlarms1.remove(selectedMotor);
                                                tmpKeepAlarms2.remove(selectedMotor);
                                                tmpKeepAlarms3.remove(selectedMotor);
                                                tmpMessageCyclesOn.remove(selectedMotor);
                                                tmpRecordCyclesOn.remove(selectedMotor);
                                                tmpLineOn.remove(selectedMotor);
                                                tmpMessageOn.remove(selectedMotor);

                                                edit.putInt("NumberOfMotors", DEFihomeService.motorCount);
                                                // Rewrites every remaining panel under its new
                                                // index. With four panels and index 1 deleted: old 0
                                                // stays at _0, old 2 moves to _1, old 3 moves to _2,
                                                // and the leftover _3 keys are removed below.
                                                for (int i = 0; i < DEFihomeService.motorCount; i++) {
                                                    edit.putString("MotorName_" + i, DEFihomeService.motorNames.get(i));
                                                    edit.putString("MotorIP_" + i, DEFihomeService.motorIps.get(i));
                                                    edit.putString("Name_1_" + i, DEFihomeService.counterNames1.get(i));
                                                    edit.putString("Name_2_" + i, DEFihomeService.counterNames2.get(i));
                                                    edit.putString("Name_3_" + i, DEFihomeService.counterNames3.get(i));
                                                    edit.putString("Unit_1_" + i, DEFihomeService.counterUnits1.get(i));
                                                    edit.putString("Unit_2_" + i, DEFihomeService.counterUnits2.get(i));
                                                    edit.putString("Unit_3_" + i, DEFihomeService.counterUnits3.get(i));
                                                    edit.putInt("FloatDot_1_" + i, DEFihomeService.floatDots1.get(i));
                                                    edit.putInt("FloatDot_2_" + i, DEFihomeService.floatDots2.get(i));
                                                    edit.putInt("FloatDot_3_" + i, DEFihomeService.floatDots3.get(i));
                                                    edit.putFloat("UpperThreshold_1_" + i, DEFihomeService.upperThresholds1.get(i));
                                                    edit.putFloat("UpperThreshold_2_" + i, DEFihomeService.upperThresholds2.get(i));
                                                    edit.putFloat("UpperThreshold_3_" + i, DEFihomeService.upperThresholds3.get(i));
                                                    edit.putFloat("LowerThreshold_1_" + i, DEFihomeService.lowerThresholds1.get(i));
                                                    edit.putFloat("LowerThreshold_2_" + i, DEFihomeService.lowerThresholds2.get(i));
                                                    edit.putFloat("LowerThreshold_3_" + i, DEFihomeService.lowerThresholds3.get(i));
                                                    edit.putString("UpperThresholdMessage_1_" + i, DEFihomeService.upperThresholdMessages1.get(i));
                                                    edit.putString("UpperThresholdMessage_2_" + i, DEFihomeService.upperThresholdMessages2.get(i));
                                                    edit.putString("UpperThresholdMessage_3_" + i, DEFihomeService.upperThresholdMessages3.get(i));
                                                    edit.putString("LowerThresholdMessage_1_" + i, DEFihomeService.lowerThresholdMessages1.get(i));
                                                    edit.putString("LowerThresholdMessage_2_" + i, DEFihomeService.lowerThresholdMessages2.get(i));
                                                    edit.putString("LowerThresholdMessage_3_" + i, DEFihomeService.lowerThresholdMessages3.get(i));
                                                    edit.putString("UpperReleaseMessage_1_" + i, DEFihomeService.upperReleaseMessages1.get(i));
                                                    edit.putString("UpperReleaseMessage_2_" + i, DEFihomeService.upperReleaseMessages2.get(i));
                                                    edit.putString("UpperReleaseMessage_3_" + i, DEFihomeService.upperReleaseMessages3.get(i));
                                                    edit.putString("LowerReleaseMessage_1_" + i, DEFihomeService.lowerReleaseMessages1.get(i));
                                                    edit.putString("LowerReleaseMessage_2_" + i, DEFihomeService.lowerReleaseMessages2.get(i));
                                                    edit.putString("LowerReleaseMessage_3_" + i, DEFihomeService.lowerReleaseMessages3.get(i));
                                                    edit.putString("SensorMessage_" + i, DEFihomeService.sensorMessages.get(i));
                                                    edit.putString("DeviceAuthority_" + i, DEFihomeService.deviceAuthorities.get(i));
                                                    // tmpTime was read under the old indices and then
                                                    // shortened, so get(i) returns the value of the
                                                    // panel now at i.
                                                    edit.putLong("SettingModifyTime_" + i, tmpTime.get(i));
                                                    // motorAreas is shortened below, so the area of
                                                    // the panel now at i is read past the deleted one.
                                                    edit.putString("AreaBelong_" + i, DEFihomeService.motorAreas.get(i < selectedMotor ? i : i + 1));
                                                    edit.putFloat("Compensate_A_" + i, DEFihomeService.compensateAList.get(i));
                                                    edit.putFloat("Compensate_B_" + i, DEFihomeService.compensateBList.get(i));
                                                    edit.putFloat("Compensate_C_" + i, DEFihomeService.compensateCList.get(i));
                                                    edit.putInt("UpperTriggerDelay_1_" + i, DEFihomeService.upperTriggerDelay1List.get(i));
                                                    edit.putInt("LowerTriggerDelay_1_" + i, DEFihomeService.lowerTriggerDelay1List.get(i));
                                                    edit.putInt("UpperReleaseDelay_1_" + i, DEFihomeService.upperReleaseDelay1List.get(i));
                                                    edit.putInt("LowerReleaseDelay_1_" + i, DEFihomeService.lowerReleaseDelay1List.get(i));
                                                    edit.putInt("UpperTriggerDelay_2_" + i, DEFihomeService.upperTriggerDelay2List.get(i));
                                                    edit.putInt("LowerTriggerDelay_2_" + i, DEFihomeService.lowerTriggerDelay2List.get(i));
                                                    edit.putInt("UpperReleaseDelay_2_" + i, DEFihomeService.upperReleaseDelay2List.get(i));
                                                    edit.putInt("LowerReleaseDelay_2_" + i, DEFihomeService.lowerReleaseDelay2List.get(i));
                                                    edit.putInt("UpperTriggerDelay_3_" + i, DEFihomeService.upperTriggerDelay3List.get(i));
                                                    edit.putInt("LowerTriggerDelay_3_" + i, DEFihomeService.lowerTriggerDelay3List.get(i));
                                                    edit.putInt("UpperReleaseDelay_3_" + i, DEFihomeService.upperReleaseDelay3List.get(i));
                                                    edit.putInt("LowerReleaseDelay_3_" + i, DEFihomeService.lowerReleaseDelay3List.get(i));
                                                    edit.putString("DeviceLineReceiver_" + i, DEFihomeService.motorLineReceivers.get(i));
                                                    edit.putString("RecieverList_" + i, tmpRecievers.get(i));
                                                    edit.putString("SenderAccount_" + i, tmpSenderAccounts.get(i));
                                                    edit.putString("SenderPassword_" + i, tmpSenderPasswords.get(i));
                                                    edit.putInt("AllDeviceRelatedCamera_WhenON_" + i, tmpCameras.get(i));
                                                    edit.putInt("SendMessageCycleValue_" + i, tmpMessageCycles.get(i));
                                                    edit.putInt("RecordFileCycleValue_" + i, tmpRecordCycles.get(i));
                                                    edit.putBoolean("KeepAlarm_1_" + i, tmpKeepAlarms1.get(i));
                                                    edit.putBoolean("KeepAlarm_2_" + i, tmpKeepAlarms2.get(i));
                                                    edit.putBoolean("KeepAlarm_3_" + i, tmpKeepAlarms3.get(i));
                                                    edit.putBoolean("SendMessageCycleActivated_" + i, tmpMessageCyclesOn.get(i));
                                                    edit.putBoolean("RecordFileCycleActivated_" + i, tmpRecordCyclesOn.get(i));
                                                    edit.putBoolean("LineNotifyActivated_" + i, tmpLineOn.get(i));
                                                    edit.putBoolean("SendMessageActivated_" + i, tmpMessageOn.get(i));
                                                }
                                                // motorCount now equals the old last index, so these
                                                // removals drop exactly the keys the shift left
                                                // behind.
                                                edit.remove("MotorName_" + DEFihomeService.motorCount);
                                                edit.remove("MotorIP_" + DEFihomeService.motorCount);
                                                edit.remove("Name_1_" + DEFihomeService.motorCount);
                                                edit.remove("Name_2_" + DEFihomeService.motorCount);
                                                edit.remove("Name_3_" + DEFihomeService.motorCount);
                                                edit.remove("Unit_1_" + DEFihomeService.motorCount);
                                                edit.remove("Unit_2_" + DEFihomeService.motorCount);
                                                edit.remove("Unit_3_" + DEFihomeService.motorCount);
                                                edit.remove("FloatDot_1_" + DEFihomeService.motorCount);
                                                edit.remove("FloatDot_2_" + DEFihomeService.motorCount);
                                                edit.remove("FloatDot_3_" + DEFihomeService.motorCount);
                                                edit.remove("UpperThreshold_1_" + DEFihomeService.motorCount);
                                                edit.remove("UpperThreshold_2_" + DEFihomeService.motorCount);
                                                edit.remove("UpperThreshold_3_" + DEFihomeService.motorCount);
                                                edit.remove("LowerThreshold_1_" + DEFihomeService.motorCount);
                                                edit.remove("LowerThreshold_2_" + DEFihomeService.motorCount);
                                                edit.remove("LowerThreshold_3_" + DEFihomeService.motorCount);
                                                edit.remove("UpperThresholdMessage_1_" + DEFihomeService.motorCount);
                                                edit.remove("UpperThresholdMessage_2_" + DEFihomeService.motorCount);
                                                edit.remove("UpperThresholdMessage_3_" + DEFihomeService.motorCount);
                                                edit.remove("LowerThresholdMessage_1_" + DEFihomeService.motorCount);
                                                edit.remove("LowerThresholdMessage_2_" + DEFihomeService.motorCount);
                                                edit.remove("LowerThresholdMessage_3_" + DEFihomeService.motorCount);
                                                edit.remove("UpperReleaseMessage_1_" + DEFihomeService.motorCount);
                                                edit.remove("UpperReleaseMessage_2_" + DEFihomeService.motorCount);
                                                edit.remove("UpperReleaseMessage_3_" + DEFihomeService.motorCount);
                                                edit.remove("LowerReleaseMessage_1_" + DEFihomeService.motorCount);
                                                edit.remove("LowerReleaseMessage_2_" + DEFihomeService.motorCount);
                                                edit.remove("LowerReleaseMessage_3_" + DEFihomeService.motorCount);
                                                edit.remove("SensorMessage_" + DEFihomeService.motorCount);
                                                edit.remove("DeviceAuthority_" + DEFihomeService.motorCount);
                                                edit.remove("SettingModifyTime_" + DEFihomeService.motorCount);
                                                edit.remove("AreaBelong_" + DEFihomeService.motorCount);
                                                edit.remove("Compensate_A_" + DEFihomeService.motorCount);
                                                edit.remove("Compensate_B_" + DEFihomeService.motorCount);
                                                edit.remove("Compensate_C_" + DEFihomeService.motorCount);
                                                edit.remove("UpperTriggerDelay_1_" + DEFihomeService.motorCount);
                                                edit.remove("LowerTriggerDelay_1_" + DEFihomeService.motorCount);
                                                edit.remove("UpperReleaseDelay_1_" + DEFihomeService.motorCount);
                                                edit.remove("LowerReleaseDelay_1_" + DEFihomeService.motorCount);
                                                edit.remove("UpperTriggerDelay_2_" + DEFihomeService.motorCount);
                                                edit.remove("LowerTriggerDelay_2_" + DEFihomeService.motorCount);
                                                edit.remove("UpperReleaseDelay_2_" + DEFihomeService.motorCount);
                                                edit.remove("LowerReleaseDelay_2_" + DEFihomeService.motorCount);
                                                edit.remove("UpperTriggerDelay_3_" + DEFihomeService.motorCount);
                                                edit.remove("LowerTriggerDelay_3_" + DEFihomeService.motorCount);
                                                edit.remove("UpperReleaseDelay_3_" + DEFihomeService.motorCount);
                                                edit.remove("LowerReleaseDelay_3_" + DEFihomeService.motorCount);
                                                edit.remove("DeviceLineReceiver_" + DEFihomeService.motorCount);
                                                edit.remove("RecieverList_" + DEFihomeService.motorCount);
                                                edit.remove("SenderAccount_" + DEFihomeService.motorCount);
                                                edit.remove("SenderPassword_" + DEFihomeService.motorCount);
                                                edit.remove("AllDeviceRelatedCamera_WhenON_" + DEFihomeService.motorCount);
                                                edit.remove("SendMessageCycleValue_" + DEFihomeService.motorCount);
                                                edit.remove("RecordFileCycleValue_" + DEFihomeService.motorCount);
                                                edit.remove("KeepAlarm_1_" + DEFihomeService.motorCount);
                                                edit.remove("KeepAlarm_2_" + DEFihomeService.motorCount);
                                                edit.remove("KeepAlarm_3_" + DEFihomeService.motorCount);
                                                edit.remove("SendMessageCycleActivated_" + DEFihomeService.motorCount);
                                                edit.remove("RecordFileCycleActivated_" + DEFihomeService.motorCount);
                                                edit.remove("LineNotifyActivated_" + DEFihomeService.motorCount);
                                                edit.remove("SendMessageActivated_" + DEFihomeService.motorCount);
                                                // apply saves in the background; the in-memory lists
                                                // were already changed above.
                                                edit.apply();
                                                // deviceItems is rebuilt from motorNames with
                                                // placeholder rows instead of being shifted. Counter
                                                // labels show the default Counter strings and counts
                                                // show "--" until the rows are filled again.
                                                DEFihomeService.deviceItems.clear();
                                                for (int i = 0; i < DEFihomeService.motorCount; i++) {
                                                    HashMap<String, Object> temp = new HashMap<String, Object>();
                                                    temp.put("DeviceIcon", R.drawable.ic_gate_offline);
                                                    temp.put("DeviceName", DEFihomeService.motorNames.get(i));
                                                    temp.put("DeviceTemperature", "  ----");
                                                    temp.put("DeviceStatus", R.drawable.status_unknown);
                                                    temp.put("Name_1", getResources().getString(R.string.Counter_1));
                                                    temp.put("Unit_1", ".");
                                                    temp.put("Count_1", "--");
                                                    temp.put("Name_2", getResources().getString(R.string.Counter_2));
                                                    temp.put("Unit_2", ".");
                                                    temp.put("Count_2", "--");
                                                    temp.put("Name_3", getResources().getString(R.string.Counter_3));
                                                    temp.put("Unit_3", ".");
                                                    temp.put("Count_3", "--");
                                                    temp.put("Message", "");
                                                    DEFihomeService.deviceItems.add(temp);
                                                }
                                                // Shortened only now, once deviceItems is, since the
                                                // monitor thread pairs each row with its area.
                                                DEFihomeService.motorAreas.remove(selectedMotor);

                                                // refreshPending and reloadRequested make the
                                                // monitor thread rebuild the list and then stop the
                                                // service.
                                                refreshPending = true;// to refresh
                                                DEFihomeService.editingSettings = false;
                                                reloadRequested = true;
                                            }
                                        }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {
                                                DEFihomeService.editingSettings = false;
                                            }
                                        }).create();
                                deleteMotor.show();
                            }
                        }
                    }).setNeutralButton(R.string.Parameter, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // editingSettings is lowered before leaving for the parameter screen,
                            // as on the other exits of these dialogs.
                            DEFihomeService.editingSettings = false;
                            Intent intent = null;
                            // isExpired returns true when expiryDate cannot be parsed, so the
                            // Empty screen opens in that case too.
                            if (isExpired(expiryDate))
                            {
                                intent = new Intent(MainScreen.this, ParameterSetting_Empty.class);
                                intent.putExtra("MotorName", DEFihomeService.motorNames.get(selectedMotor));
                            } else {
                                intent = new Intent(MainScreen.this, ParameterSetting.class);
                                intent.putExtra("MotorName", DEFihomeService.motorNames.get(selectedMotor));
                                // Address is the integer after the first "/" of the stored IP
                                // text, so "host/3" gives 3; text without one gives 0, the
                                // address the service then uses for the panel.
                                int address = 0;
                                try {
                                    address = Integer.parseInt(DEFihomeService.motorIps.get(selectedMotor).split("/")[1]);
                                } catch (Exception e) {
                                }
                                intent.putExtra("Address", address);
                            }
                            startActivity(intent);

                        }
                    }).create();
            editMotor.show();
        } catch (Exception e) {
        }

        return true;
    }

    /**
     * Parses expDate plus " 00:00:00" with the pattern yyyy/MM/dd kk:mm:ss in the device's default
     * time zone. It returns true from that moment on, and also returns true when parsing fails.
     */
    private boolean isExpired(String expDate) {
        long currentTime, expireTime;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd kk:mm:ss");
            expireTime = format.parse(expDate + " 00:00:00").getTime();
            currentTime = (new Date()).getTime();
            return currentTime >= expireTime;
        } catch (Exception e) {

        }
        return true;//有問題時慎重起見均設定過期
    }

    /**
     * A long press on the title, which only level 1 has wired, offers area settings. On the camera
     * button it chooses which view a tap on that button will open.
     */
    @Override
    public boolean onLongClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.MainScreenTitle:
                AlertDialog areaPref = new AlertDialog.Builder(new ContextThemeWrapper(MainScreen.this, R.style.Theme_AppCompat_Dialog))
                        .setCancelable(true)
                        .setPositiveButton(R.string.AreaSetting, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                Intent intent = new Intent(MainScreen.this, AreaList.class);
                                startActivity(intent);
                            }
                        }).create();
                areaPref.show();
                break;
            case R.id.CameraView://選取最後一次視訊標籤(單一、兩個、多個)
                // The dialog starts on the saved position. Tapping an item changes only
                // cameraViewPosition; OK or Cancel then saves it.
                cameraViewPosition = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0).getInt("CameraViewSelectedPosition", 0);
                AlertDialog whichCameraView = new AlertDialog.Builder(new ContextThemeWrapper(MainScreen.this, R.style.Theme_AppCompat_Dialog))
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon).setTitle(R.string.SelectCameraViewTitle)
                        .setSingleChoiceItems(cameraViewNames, cameraViewPosition,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        cameraViewPosition = arg1;
                                    }
                                }).setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                SharedPreferences sp = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0);
                                SharedPreferences.Editor edit = sp.edit();
                                edit.putInt("CameraViewSelectedPosition", cameraViewPosition);
                                // For a single camera, the camera number is the position minus the
                                // two leading entries, so position 3 stores CameraView_one as 1.
                                if (cameraViewPosition > 1) {//單一攝影機視訊
                                    edit.putInt("CameraView_one", cameraViewPosition - 2);
                                }
                                edit.apply();
                                Intent intent = null;
                                if (cameraViewPosition == 0)//多攝影機
                                {
                                    intent = new Intent(MainScreen.this, CameraViewScreen.class);
                                    intent.putExtra("CameraViewNo_1", sp.getInt("CameraViewNo_1", 0));
                                    intent.putExtra("CameraViewNo_2", sp.getInt("CameraViewNo_2", 1));
                                    intent.putExtra("CameraViewNo_3", sp.getInt("CameraViewNo_3", 2));
                                    intent.putExtra("CameraViewNo_4", sp.getInt("CameraViewNo_4", 3));
                                } else//兩視訊
                                    if (cameraViewPosition == 1) {
                                        intent = new Intent(MainScreen.this, CameraView_two.class);
                                        intent.putExtra("CameraViewNo_1", sp.getInt("CameraView_two_No_1", 0));
                                        intent.putExtra("CameraViewNo_2", sp.getInt("CameraView_two_No_2", 1));
                                    } else//單視訊
                                    {
                                        intent = new Intent(MainScreen.this, CameraView_one.class);
                                        intent.putExtra("CameraViewNo_1", sp.getInt("CameraView_one", 0));
                                    }
                                startActivity(intent);
                            }
                        }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                            // Cancel also saves the chosen position but opens no view. The dialog
                            // is not cancelable, so one of its two buttons always closes it.
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                SharedPreferences.Editor edit = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0).edit();
                                edit.putInt("CameraViewSelectedPosition", cameraViewPosition);
                                if (cameraViewPosition > 1) {//單一攝影機視訊
                                    edit.putInt("CameraView_one", cameraViewPosition - 2);
                                }
                                edit.apply();
                            }
                        }).create();
                whichCameraView.show();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Pauses list updates: on its next pass the monitor thread sees screenVisible false and clears
     * the rows.
     */
    @Override
    protected void onPause() {
        super.onPause();
        screenVisible = false;
        DEFihomeService.actionRequested = false;
    }

    /**
     * Restarts the service if it is not running, acquires the wake lock again and asks for a
     * rebuild. When onStop has turned on customMainScreen, it switches to CustomMainScreen.
     * onStart follows and repeats the service check and the lock.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!isServiceRunning(DEFihomeService.class)) {
            Intent intent = new Intent(MainScreen.this, DEFihomeService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
        wakeLock.acquire();
        screenVisible = true;//resume to data refresh
        refreshPending = true;//resume to data refresh
        if (DEFihomeService.customMainScreen)//custom
        {
            startActivity(new Intent(MainScreen.this, CustomMainScreen.class));
            finish();
        }
    }

    /**
     * Also runs after a pause without a stop, which neither onRestart nor onStart covers, so it
     * restores screenVisible and checks the custom-screen switch on that path too.
     */
    @Override
    protected void onResume() {
        super.onResume();
        screenVisible = true;
        if (DEFihomeService.customMainScreen)//custom
        {
            startActivity(new Intent(MainScreen.this, CustomMainScreen.class));
            finish();
        }
    }

    /**
     * Makes sure the service runs, holds the wake lock and requests a rebuild each time the screen
     * becomes visible. It also shows the long-run reminder after a re-login and hands over to
     * CustomMainScreen when that is enabled.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!isServiceRunning(DEFihomeService.class)) {
            Intent intent = new Intent(MainScreen.this, DEFihomeService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
        wakeLock.acquire();
        screenVisible = true;//resume to data refresh
        refreshPending = true;//resume to data refresh
        // reloggedIn is cleared here, so the reminder is posted once per re-login. It goes through
        // messageHandler instead of being built inline.
        if (DEFihomeService.reloggedIn)// re-login
        {
            DEFihomeService.reloggedIn = false;
            Message message = messageHandler.obtainMessage(0);
            messageHandler.sendMessage(message);
        }

        if (DEFihomeService.customMainScreen)//custom
        {
            startActivity(new Intent(MainScreen.this, CustomMainScreen.class));
            finish();
        }
    }

    /**
     * Releases the wake lock and marks the screen hidden. The field's CustomMainScreen preference
     * is copied into the service flag here, so the switch to CustomMainScreen happens when this
     * screen next restarts, starts or resumes, not at once.
     */
    @Override
    protected void onStop() {
        super.onStop();
        wakeLock.release();
        screenVisible = false;
        DEFihomeService.actionRequested = false;
        //custom?
        if (DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0).getBoolean("CustomMainScreen", false)) {
            if (!DEFihomeService.customMainScreen)
                DEFihomeService.customMainScreen = true;
        }
    }

    /**
     * Vibrates for up to 300 ms while a finger is down and cancels on release; vibrate(long) is
     * deprecated, hence the suppression. Returning false leaves the event to the view's own
     * handling.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onTouch(View arg0, MotionEvent arg1) {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);// 取得震動服務
        if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
            vibrator.vibrate(300);
        } else if (arg1.getAction() == MotionEvent.ACTION_UP) {
            vibrator.cancel();
        }
        // Returning false means this listener never consumes a touch, so list scrolling, clicks
        // and long clicks still work.
        return false;
    }

    /**
     * Looks for the service class among the running services. From Android O, getRunningServices
     * lists only the caller's own services, which still includes this app's service;
     * Integer.MAX_VALUE asks for no limit.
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
     * On each pass the loop either clears the list while the screen is hidden or disconnected, or
     * waits for a refresh request and posts a rebuilt list. It then handles a pending reload and
     * any camera request. It ends only when destroyed is true.
     */
    public void startMonitorThread() {
        new Thread(new Runnable() {

            public void run() {
                while (true) {
                    // Checked once per pass, and a pass can take a second or more, so the thread
                    // may keep running that long after onDestroy.
                    if (destroyed)
                        break;

                    if (!screenVisible || !DEFihomeService.connected)// not in foreground or not connected
                    {
                        // Rows are emptied while hidden or disconnected so the next rebuild starts
                        // clean; refreshHandler empties them on the main thread.
                        refreshHandler.sendEmptyMessage(1);//stop listview update
                        try {
                            Thread.sleep(1000);// 毫秒
                        } catch (Exception e) {
                        }
                    } else {
                        // wait until a refresh is requested and at least 600 ms have passed
                        int refreshCounter = 0;
                        // If destroyed becomes true during this wait, the loop exits, and one more
                        // list is still built and posted before the outer check stops the thread.
                        while (!destroyed && (!refreshPending || refreshCounter <= 5)) {
                            try {
                                Thread.sleep(100);// 毫秒
                            } catch (Exception e) {
                            }
                            refreshCounter++;
                        }
                        // Rows are rebuilt here and handed to refreshHandler, which puts them in
                        // deviceRows and tells the adapter on the main thread, and also clears
                        // refreshPending.
                        //refreshHandler的作用就是運行一個更新listview的任務，用來與執行緒溝通
                        Message message = refreshHandler.obtainMessage(0, showAllAreas ? buildDeviceList("", sortCondition, sortDescending) : buildDeviceList(areaFilter, sortCondition, sortDescending));
                        refreshHandler.sendMessage(message);
                    }
                    // Checked on every pass, whether the screen is visible or not. Lowering
                    // serviceRunning and stopping the service happen here, off the main thread.
                    if (reloadRequested) {
                        reloadRequested = false;
                        DEFihomeService.serviceRunning = false;//tell service to destroy
                        Intent it = new Intent(MainScreen.this, DEFihomeService.class);
                        stopService(it);
                    }
                    //啟動與執行視訊
                    if (DEFihomeService.cameraViewRequested && (screenVisible || CameraView_one.running || CameraView_two.running || CameraViewScreen.running) && DEFihomeService.connected)//has want camera view
                    {
                        // If the conditions above fail, the request stays set and is tried again
                        // on a later pass. Once they hold, the request is cleared after handling,
                        // whether or not a screen opened.
                        if (!DEFihomeService.requestedCameras.isEmpty()) {
                            if (DEFihomeService.requestedCameras.size() == 1)//one camera
                            {
                                // && binds tighter than ||, so this reads: no camera screen
                                // running, or the grid running. Either way the single view opens.
                                if (!CameraView_one.running && !CameraView_two.running && !CameraViewScreen.running || CameraViewScreen.running)//no others, including single camera
                                {
                                    Intent it = new Intent(MainScreen.this, CameraView_one.class);
                                    it.putExtra("CameraViewNo_1", DEFihomeService.requestedCameras.get(0));
                                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(it);
                                } else//one camera could be grid changed to two cameras
                                {
                                    // With a single view up, a different requested camera opens
                                    // the two-view with the shown camera first; the camera already
                                    // shown opens nothing.
                                    if (CameraView_one.running)//has single camera
                                    {
                                        int Num_1 = CameraView_one.cameraNo;
                                        if (DEFihomeService.requestedCameras.get(0) != Num_1)//動作要求不是該單一攝影機，可以直接開啟
                                        {
                                            Intent it = new Intent(MainScreen.this, CameraView_two.class);
                                            it.putExtra("CameraViewNo_1", Num_1);
                                            it.putExtra("CameraViewNo_2", DEFihomeService.requestedCameras.get(0));
                                            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(it);
                                        }
                                    } else {
                                        // With the two-view up, a camera not yet shown opens the
                                        // grid with both shown cameras and the new one. Slot four
                                        // gets 100, as in every three-camera grid opened in this
                                        // method.
                                        if (CameraView_two.running) {
                                            int Num_1 = CameraView_two.cameraNo1;
                                            int Num_2 = CameraView_two.cameraNo2;
                                            if (DEFihomeService.requestedCameras.get(0) != Num_1 && DEFihomeService.requestedCameras.get(0) != Num_2)
                                            {
                                                Intent it = new Intent(MainScreen.this, CameraViewScreen.class);
                                                it.putExtra("CameraViewNo_1", Num_1);
                                                it.putExtra("CameraViewNo_2", Num_2);
                                                it.putExtra("CameraViewNo_3", DEFihomeService.requestedCameras.get(0));
                                                it.putExtra("CameraViewNo_4", 100);//exception
                                                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(it);
                                            }
                                        }
                                    }
                                }
                            } else if (DEFihomeService.requestedCameras.size() == 2)//two cameras
                            {
                                // Two requests open the two-view with both cameras when no camera
                                // screen is running or when the grid is.
                                if (!CameraView_one.running && !CameraView_two.running && !CameraViewScreen.running || CameraViewScreen.running)//no others, including single camera
                                {
                                    Intent it = new Intent(MainScreen.this, CameraView_two.class);
                                    it.putExtra("CameraViewNo_1", DEFihomeService.requestedCameras.get(0));
                                    it.putExtra("CameraViewNo_2", DEFihomeService.requestedCameras.get(1));
                                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(it);
                                } else {
                                    if (CameraView_one.running)//has single camera
                                    {
                                        int Num_1 = CameraView_one.cameraNo;
                                        // The shown camera is merged into the requests. Requests
                                        // {5,7} with camera 5 shown stay at two and open the
                                        // two-view; with camera 9 shown they become {5,7,9} and
                                        // open the grid.
                                        if (!DEFihomeService.requestedCameras.contains(Num_1)) {
                                            DEFihomeService.requestedCameras.add(Num_1);
                                        }
                                        if (DEFihomeService.requestedCameras.size() == 2)//two
                                        {
                                            Intent it = new Intent(MainScreen.this, CameraView_two.class);
                                            it.putExtra("CameraViewNo_1", DEFihomeService.requestedCameras.get(0));
                                            it.putExtra("CameraViewNo_2", DEFihomeService.requestedCameras.get(1));
                                            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(it);
                                        } else if (DEFihomeService.requestedCameras.size() > 2)//more are requested
                                        {
                                            //more than two cameras, have to try grid
                                            Intent it = new Intent(MainScreen.this, CameraViewScreen.class);
                                            it.putExtra("CameraViewNo_1", DEFihomeService.requestedCameras.get(0));
                                            it.putExtra("CameraViewNo_2", DEFihomeService.requestedCameras.get(1));
                                            it.putExtra("CameraViewNo_3", DEFihomeService.requestedCameras.get(2));
                                            if (DEFihomeService.requestedCameras.size() > 3) it.putExtra("CameraViewNo_4", DEFihomeService.requestedCameras.get(3));
                                            else it.putExtra("CameraViewNo_4", 100);//exception
                                            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(it);
                                        }
                                    } else {
                                        // Both shown cameras are merged. A two-view of 3 and 4
                                        // with requests {3,8} gives {3,8,4} and opens the grid;
                                        // requests {3,4} stay at two, and nothing opens.
                                        if (CameraView_two.running) {
                                            int Num_1 = CameraView_two.cameraNo1;
                                            int Num_2 = CameraView_two.cameraNo2;
                                            if (!DEFihomeService.requestedCameras.contains(Num_1)) {
                                                DEFihomeService.requestedCameras.add(Num_1);
                                            }
                                            if (!DEFihomeService.requestedCameras.contains(Num_2)) {
                                                DEFihomeService.requestedCameras.add(Num_2);
                                            }
                                            if (DEFihomeService.requestedCameras.size() > 2) {
                                                //more than two cameras, have to try grid
                                                Intent it = new Intent(MainScreen.this, CameraViewScreen.class);
                                                it.putExtra("CameraViewNo_1", DEFihomeService.requestedCameras.get(0));
                                                it.putExtra("CameraViewNo_2", DEFihomeService.requestedCameras.get(1));
                                                it.putExtra("CameraViewNo_3", DEFihomeService.requestedCameras.get(2));
                                                if (DEFihomeService.requestedCameras.size() > 3) it.putExtra("CameraViewNo_4", DEFihomeService.requestedCameras.get(3));
                                                else it.putExtra("CameraViewNo_4", 100);//exception
                                                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(it);
                                            }
                                        }
                                    }
                                }
                            } else if (DEFihomeService.requestedCameras.size() > 2)//grid cameras
                            {
                                // Three or more requests with nothing running fill the grid from
                                // the front; entries past the fourth are not used.
                                if (!CameraView_one.running && !CameraView_two.running && !CameraViewScreen.running)//no others, including single camera
                                {
                                    Intent it = new Intent(MainScreen.this, CameraViewScreen.class);
                                    it.putExtra("CameraViewNo_1", DEFihomeService.requestedCameras.get(0));
                                    it.putExtra("CameraViewNo_2", DEFihomeService.requestedCameras.get(1));
                                    it.putExtra("CameraViewNo_3", DEFihomeService.requestedCameras.get(2));
                                    if (DEFihomeService.requestedCameras.size() > 3) it.putExtra("CameraViewNo_4", DEFihomeService.requestedCameras.get(3));
                                    else it.putExtra("CameraViewNo_4", 100);//exception
                                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(it);
                                } else {
                                    // After the merge the list is read from the end, so the shown
                                    // camera lands in slot one. Single camera 9 with requests
                                    // {1,2,3} gives slots 9, 3, 2, 1.
                                    if (CameraView_one.running)//has single camera
                                    {
                                        int Num_1 = CameraView_one.cameraNo;
                                        if (!DEFihomeService.requestedCameras.contains(Num_1)) {
                                            DEFihomeService.requestedCameras.add(Num_1);
                                        }
                                        //more than two cameras, have to try grid
                                        Intent it = new Intent(MainScreen.this, CameraViewScreen.class);
                                        it.putExtra("CameraViewNo_1", DEFihomeService.requestedCameras.get(DEFihomeService.requestedCameras.size() - 1));
                                        it.putExtra("CameraViewNo_2", DEFihomeService.requestedCameras.get(DEFihomeService.requestedCameras.size() - 2));
                                        it.putExtra("CameraViewNo_3", DEFihomeService.requestedCameras.get(DEFihomeService.requestedCameras.size() - 3));
                                        if (DEFihomeService.requestedCameras.size() > 3) it.putExtra("CameraViewNo_4", DEFihomeService.requestedCameras.get(DEFihomeService.requestedCameras.size() - 4));
                                        else it.putExtra("CameraViewNo_4", 100);//exception
                                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(it);
                                    } else {
                                        // The list already holds three or more entries before the
                                        // merge, so the grid always opens here. A two-view of 8
                                        // and 9 with requests {1,2,3} gives slots 9, 8, 3, 2.
                                        if (CameraView_two.running) {
                                            int Num_1 = CameraView_two.cameraNo1;
                                            int Num_2 = CameraView_two.cameraNo2;
                                            if (!DEFihomeService.requestedCameras.contains(Num_1)) {
                                                DEFihomeService.requestedCameras.add(Num_1);
                                            }
                                            if (!DEFihomeService.requestedCameras.contains(Num_2)) {
                                                DEFihomeService.requestedCameras.add(Num_2);
                                            }
                                            if (DEFihomeService.requestedCameras.size() > 2) {
                                                //more than two cameras, have to try grid
                                                Intent it = new Intent(MainScreen.this, CameraViewScreen.class);
                                                it.putExtra("CameraViewNo_1", DEFihomeService.requestedCameras.get(DEFihomeService.requestedCameras.size() - 1));
                                                it.putExtra("CameraViewNo_2", DEFihomeService.requestedCameras.get(DEFihomeService.requestedCameras.size() - 2));
                                                it.putExtra("CameraViewNo_3", DEFihomeService.requestedCameras.get(DEFihomeService.requestedCameras.size() - 3));
                                                if (DEFihomeService.requestedCameras.size() > 3) it.putExtra("CameraViewNo_4", DEFihomeService.requestedCameras.get(DEFihomeService.requestedCameras.size() - 4));
                                                else it.putExtra("CameraViewNo_4", 100);//exception
                                                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(it);
                                            }
                                        } else {
                                            // The four grid cameras are merged, and the final size
                                            // picks the screen. Grid 1,2,3,4 with requests {1,2,5}
                                            // grows to five and opens camera 4 alone. Requests
                                            // {5,6,7} grow to seven and open the two-view with 4
                                            // and 3. Requests {1,2,3} grow to four and open
                                            // nothing.
                                            if (CameraViewScreen.running) {
                                                int Num_1 = CameraViewScreen.cameraNo1;
                                                int Num_2 = CameraViewScreen.cameraNo2;
                                                int Num_3 = CameraViewScreen.cameraNo3;
                                                int Num_4 = CameraViewScreen.cameraNo4;
                                                if (!DEFihomeService.requestedCameras.contains(Num_1)) {
                                                    DEFihomeService.requestedCameras.add(Num_1);
                                                }
                                                if (!DEFihomeService.requestedCameras.contains(Num_2)) {
                                                    DEFihomeService.requestedCameras.add(Num_2);
                                                }
                                                if (!DEFihomeService.requestedCameras.contains(Num_3)) {
                                                    DEFihomeService.requestedCameras.add(Num_3);
                                                }
                                                if (!DEFihomeService.requestedCameras.contains(Num_4)) {
                                                    DEFihomeService.requestedCameras.add(Num_4);
                                                }
                                                if (DEFihomeService.requestedCameras.size() == 5)//single
                                                {
                                                    Intent it = new Intent(MainScreen.this, CameraView_one.class);
                                                    it.putExtra("CameraViewNo_1", DEFihomeService.requestedCameras.get(DEFihomeService.requestedCameras.size() - 1));
                                                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(it);
                                                }
                                                if (DEFihomeService.requestedCameras.size() > 5)//two
                                                {
                                                    Intent it = new Intent(MainScreen.this, CameraView_two.class);
                                                    it.putExtra("CameraViewNo_1", DEFihomeService.requestedCameras.get(DEFihomeService.requestedCameras.size() - 1));
                                                    it.putExtra("CameraViewNo_2", DEFihomeService.requestedCameras.get(DEFihomeService.requestedCameras.size() - 2));
                                                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(it);
                                                }

                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Cleared after every handled request, including those that opened
                        // nothing, so each request is acted on at most once.
                        DEFihomeService.requestedCameras.clear();
                        DEFihomeService.cameraViewRequested = false;
                    }

                }
            }
        }).start();
    }
}
