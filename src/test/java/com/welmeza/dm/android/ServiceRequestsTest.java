package com.welmeza.dm.android;

import static com.welmeza.dm.android.TestSupport.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.GoogleApiStandIn;
import standin.PanelStandIn;
import standin.StandIns;

/** The service answers the screens' requests (areas, parameters, history, control by message). */
@RunWith(RobolectricTestRunner.class)
public class ServiceRequestsTest {
    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    private static PanelStandIn.Gateway fieldOfTwo(String field, int mode, int port) throws Exception {
        PanelStandIn.Gateway gateway = PanelStandIn.startGateway(port, 1, 2);
        TestSupport.panel(TestSupport.panel(TestSupport.field(field, mode), 0, "Pump A", "127.0.0.1:" + port + "/1", "Level"),
                1, "Pump B", "127.0.0.1:" + port + "/2", "Level").putInt("NumberOfMotors", 2).putString("ServerIP", "127.0.0.1:" + (port + 1)).commit();
        return gateway;
    }

    @Test
    public void areaFilterInRemoteModeListsTheFieldServersAreas() throws Exception {
        PanelStandIn.startFieldServer(15102, "000000000000", fieldOfTwo("Remote", 2, 15101));
        MainScreen screen = open(MainScreen.class, new Intent());
        TestSupport.startService(shadowOf(screen).getNextStartedService());
        screen.findViewById(R.id.MainScreenTitle).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("area dialog", () -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null, 5000);
        AlertDialog areas = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < areas.getListView().getAdapter().getCount(); i++)
            items.add(areas.getListView().getAdapter().getItem(i).toString());
        assertEquals(Arrays.asList("AreaA", "AreaB"), items);
    }

    @Test
    public void parameterScreenBehindTheParameterButtonReadsAndUpdatesThePanelsParameters() throws Exception {
        PanelStandIn.Gateway gateway = fieldOfTwo("Farm", 1, 15103);
        MainScreen main = open(MainScreen.class, null);
        TestSupport.startService(shadowOf(main).getNextStartedService());
        ListView list = main.findViewById(R.id.DeviceNameListView);
        TestSupport.waitFor("rows", () -> list.getAdapter().getCount() == 2, 10000);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        TestSupport.press(DialogInterface.BUTTON_NEUTRAL);
        // the expiry date has passed, so the Parameter button opens the empty screen
        Intent empty = TestSupport.startedScreen(main);
        assertEquals(ParameterSetting_Empty.class.getName(), empty.getComponent().getClassName());
        assertEquals("Pump A", empty.getStringExtra("MotorName"));
        // the button's intent before that date (the name, the address after '/'), after the Parameter button has lowered the editing flag
        ParameterSetting screen = open(ParameterSetting.class, new Intent().putExtra("MotorName", "Pump A").putExtra("Address", 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View progress = screen.findViewById(R.id.UpdateProgressBar);
        assertEquals(View.VISIBLE, progress.getVisibility()); // the retrieval waits off the main thread
        TestSupport.waitFor("parameters", () -> ((TextView) screen.findViewById(R.id.editText_P1)).getText().toString().equals("100"), 12000);
        assertEquals("105", ((TextView) screen.findViewById(R.id.editText_P6)).getText().toString());
        ((EditText) screen.findViewById(R.id.editText_P1)).setText("150");
        screen.findViewById(R.id.UpdateParameter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, progress.getVisibility()); // so does the update
        TestSupport.waitFor("updated and read back", () -> gateway.panel(1).params()[0] == 150 && DEFihomeService.parameterData.get(0)[0] == (byte) 0xcc
                && progress.getVisibility() == View.INVISIBLE, 12000);
        TestSupport.closeAll();
        assertFalse(screen.wl.isHeld());
    }

    @Test
    public void todaysHistoryShowsRecordedReadingsSavesThemAndCharts() throws Exception {
        PanelStandIn.Gateway gateway = fieldOfTwo("Farm", 1, 15105);
        gateway.panel(1).setReading(1, 215);
        TestSupport.context().getSharedPreferences("Farm", 0).edit().putBoolean("RecordFileCycleActivated_0", true)
                .putInt("RecordFileCycleValue_0", 1).putString("GmailAccount", "farmer@example.com").putString("RecieverList_0", "Boss:boss@example.com").commit();
        shadowOf(AccountManager.get(TestSupport.context())).addAccount(new Account("farmer@example.com", "com.google"));
        GoogleApiStandIn google = new GoogleApiStandIn();
        StandIns.startHttps(443, null, google);
        TestSupport.startService(null);
        String today = (String) DateFormat.format("yyyy/MM/dd", System.currentTimeMillis());
        File records = new File(Environment.getExternalStorageDirectory(), "DM/Farm/Pump A/" + today.replace("/", "") + ".txt");
        TestSupport.waitFor("two records", () -> records.exists() && records.length() > 0 && countLines(records) >= 2, 10000);
        QueryResult result = open(QueryResult.class, new Intent().putExtra("DeviceName", "Pump A").putExtra("StartTime", today).putExtra("EndTime", today)
                .putExtra("Name_1", "Level").putExtra("Unit_1", "m").putExtra("Name_2", "").putExtra("Unit_2", "").putExtra("Name_3", "").putExtra("Unit_3", ""));
        ListView rows = result.findViewById(R.id.QueryResultListView);
        TestSupport.waitFor("history rows", () -> rows.getAdapter().getCount() >= 2, 15000);
        assertEquals("21.5", ((TextView) result.findViewById(R.id.MaxData_1)).getText().toString());
        result.findViewById(R.id.SaveQueryResult).performClick();
        String day = today.replace("/", "");
        File saved = new File(Environment.getExternalStorageDirectory(), "DM/Farm/Pump A/" + day + "_" + day + ".txt");
        TestSupport.waitFor("saved file", saved::exists, 5000);
        TestSupport.waitFor("saved dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("mailed file", () -> !google.sent.isEmpty(), 10000);
        assertEquals(day + "_" + day + ".txt", google.sent.get(0).fileName);
        assertTrue(new String(google.sent.get(0).file).contains("21.5"));
        result.findViewById(R.id.MaxLayout).performClick();
        Intent chart = shadowOf(result).getNextStartedActivity();
        assertEquals(DataChart.class.getName(), chart.getComponent().getClassName());
        DataChart dataChart = open(DataChart.class, chart);
        assertEquals("Pump A", ((TextView) dataChart.findViewById(R.id.DeviceNameTitle)).getText().toString());
        com.github.mikephil.charting.data.LineData plotted = ReflectionHelpers.getField(dataChart.findViewById(R.id.DataChart_1), "data");
        assertEquals(rows.getAdapter().getCount(), ((com.github.mikephil.charting.data.LineDataSet) plotted.sets.get(0)).entries.size());
    }

    @Test
    public void remoteHistoryComesFromTheFieldServersRecords() throws Exception {
        PanelStandIn.Gateway gateway = fieldOfTwo("Remote", 2, 15109);
        gateway.panel(2).setReading(1, 333);
        PanelStandIn.startFieldServer(15110, "000000000000", 300, gateway);
        TestSupport.startService(null);
        TestSupport.sleep(1500);
        String today = (String) DateFormat.format("yyyy/MM/dd", System.currentTimeMillis());
        QueryResult result = open(QueryResult.class, new Intent().putExtra("DeviceName", "Pump B").putExtra("StartTime", today).putExtra("EndTime", today)
                .putExtra("Name_1", "Level").putExtra("Unit_1", "m").putExtra("Name_2", "").putExtra("Unit_2", "").putExtra("Name_3", "").putExtra("Unit_3", ""));
        ListView rows = result.findViewById(R.id.QueryResultListView);
        TestSupport.waitFor("history rows", () -> rows.getAdapter().getCount() >= 2, 15000);
        assertEquals("33.3", ((TextView) result.findViewById(R.id.MinData_1)).getText().toString());
    }

    private static int countLines(File file) {
        try {
            return java.nio.file.Files.readAllLines(file.toPath()).size();
        } catch (Exception e) {
            return 0;
        }
    }

    @Test
    public void onStatusNotificationTurnsThePanelOn() throws Exception {
        PanelStandIn.Gateway gateway = fieldOfTwo("Farm", 1, 15107);
        TestSupport.context().getSharedPreferences("Farm", 0).edit().putBoolean("ControlByMessageActivated", true).commit();
        TestSupport.startService(null);
        TestSupport.waitFor("link", () -> !DEFihomeService.serverConnections.isEmpty(), 5000);
        Notification notification = new Notification.Builder(TestSupport.context(), "x")
                .setContentText("Pump B:" + TestSupport.context().getString(R.string.OnStatus)).build();
        NotificationMonitor monitor = Robolectric.buildService(NotificationMonitor.class).create().get();
        monitor.onNotificationPosted(new StatusBarNotification("com.example.chat", "com.example.chat", 1, null, Process.myUid(), 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis()));
        TestSupport.waitFor("panel on", () -> gateway.panel(2).on && DEFihomeService.motorOn[1], 10000);
        assertTrue(DEFihomeService.pendingMessages.isEmpty());
    }

    @Test
    public void reportFileMessageMailsTheDaysRecordFileOnce() throws Exception {
        fieldOfTwo("Farm", 1, 15111);
        TestSupport.context().getSharedPreferences("Farm", 0).edit().putBoolean("RecordFileCycleActivated_0", true).putInt("RecordFileCycleValue_0", 1)
                .putBoolean("SendMessageActivated_0", true).putString("GmailAccount", "farmer@example.com").putString("RecieverList_0", "boss@example.com").commit();
        shadowOf(AccountManager.get(TestSupport.context())).addAccount(new Account("farmer@example.com", "com.google"));
        GoogleApiStandIn google = new GoogleApiStandIn();
        StandIns.startHttps(443, null, google);
        TestSupport.startService(null);
        String day = (String) DateFormat.format("yyyyMMdd", System.currentTimeMillis());
        TestSupport.waitFor("record file", () -> new File(Environment.getExternalStorageDirectory(), "DM/Farm/Pump A/" + day + ".txt").exists(), 8000);
        DEFihomeService.pendingMessages.add("Pump A:" + TestSupport.context().getString(R.string.ReportFile));
        TestSupport.waitFor("mailed record file", () -> !google.sent.isEmpty(), 10000);
        TestSupport.sleep(1500);
        assertEquals(1, google.sent.size());
        assertEquals(day + ".txt", google.sent.get(0).fileName);
        assertTrue(google.sent.get(0).text.contains("Pump A"));
    }

    @Test
    public void historyWhoseReadingsAreAllInvalidListsNoRows() {
        TestSupport.field("Farm", 1).commit();
        QueryResult result = open(QueryResult.class, new Intent().putExtra("DeviceName", "Pump A").putExtra("StartTime", "2026/12/01").putExtra("EndTime", "2026/12/01"));
        TestSupport.waitFor("request", () -> !DEFihomeService.historyRequest.isEmpty(), 5000);
        TestSupport.sleep(100); // past the screen's own clearing of historyReply
        DEFihomeService.historyReply = "Pump A,2026/12/01 10:00:00,,0,,Level,-255,m,,-255,,,-255,,,,,,,,1764554400000";
        TestSupport.waitFor("result shown", () -> result.findViewById(R.id.Waiting).getVisibility() == android.view.View.INVISIBLE, 5000);
        assertEquals(0, ((ListView) result.findViewById(R.id.QueryResultListView)).getAdapter().getCount());
    }
}
