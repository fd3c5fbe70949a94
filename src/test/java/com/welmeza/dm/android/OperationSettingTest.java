package com.welmeza.dm.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.LineNotifyStandIn;
import standin.StandIns;
import standin.VendorAuthStandIn;

/** J5: a field's operation settings, opened from its long-press on FieldSelectScreen; the LINE block behind the vendor's unlock. */
@RunWith(RobolectricTestRunner.class)
public class OperationSettingTest {
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<?> c : controllers)
            c.pause().stop().destroy();
        TestSupport.reset();
        StandIns.stopAll();
        DEFihomeService.customMainScreen = false;
        DEFihomeService.customKeepOnTop = false;
    }

    private static SharedPreferences farm() {
        return TestSupport.context().getSharedPreferences("Farm", 0);
    }

    /** Field Farm with two panels, opened as FieldSelectScreen's long-press → Operation setting opens it. */
    private OperationSetting open(boolean rollingShow) {
        TestSupport.panel(TestSupport.panel(TestSupport.field("Farm", 1), 0, "Pump A", "127.0.0.1:17010/1", "Level"), 1, "Pump B", "127.0.0.1:17010/2", "Level")
                .putInt("NumberOfMotors", 2).putBoolean("RollingShow", rollingShow).commit();
        TestSupport.context().getSharedPreferences("FieldList", 0).edit().putInt("NumberOfFields", 1).putString("FieldName_0", "Farm").commit();
        ActivityController<FieldSelectScreen> fields = Robolectric.buildActivity(FieldSelectScreen.class).create().start().resume();
        controllers.add(fields);
        ListView list = fields.get().findViewById(R.id.FieldNameListView);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        press(DialogInterface.BUTTON_NEUTRAL);
        ActivityController<OperationSetting> c = Robolectric.buildActivity(OperationSetting.class, shadowOf(fields.get()).getNextStartedActivity())
                .create().start().resume();
        controllers.add(c);
        return c.get();
    }

    private static void press(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String startedActivity(OperationSetting screen) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    @Test
    public void switchesRollingShowAndCustomScreenAreSaved() {
        OperationSetting screen = open(false);
        assertEquals("Farm " + screen.getString(R.string.OperationSetting), ((TextView) screen.findViewById(R.id.Name)).getText().toString());
        screen.findViewById(R.id.OffLineNotification).performClick();
        screen.findViewById(R.id.LongRunReminder).performClick();
        assertTrue(farm().getBoolean("OffLineNotification", false));
        assertFalse(farm().getBoolean("LongRunReminder", true));

        // custom main screen: shown by a long-press on the rolling show box
        screen.findViewById(R.id.RollingShow).performLongClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.CustomMainScreenActiveLayout).getVisibility());
        screen.findViewById(R.id.CustomMainScreenActive).performClick();
        screen.findViewById(R.id.CustomKeepOnTop).performClick();
        assertTrue(farm().getBoolean("CustomMainScreen", false) && DEFihomeService.customMainScreen);
        assertTrue(farm().getBoolean("CustomKeepOnTop", false) && DEFihomeService.customKeepOnTop);

        // the rolling show turns the custom screen off and starts the service, which lists the panels
        screen.findViewById(R.id.RollingShow).performClick();
        assertTrue(farm().getBoolean("RollingShow", false));
        assertFalse(farm().getBoolean("CustomMainScreen", true) || DEFihomeService.customMainScreen);
        assertEquals("0,1,", farm().getString("DisplayItemSetting", ""));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.DisplayItem).getVisibility());
        TestSupport.startService(shadowOf(screen).getNextStartedService());
        screen.findViewById(R.id.DisplayItem).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog items = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Pump B", items.getListView().getAdapter().getItem(1).toString());
        items.getListView().performItemClick(null, 0, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1,", farm().getString("DisplayItemSetting", ""));
        // none chosen shows them all
        screen.findViewById(R.id.DisplayItem).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0,1,", farm().getString("DisplayItemSetting", ""));

        screen.findViewById(R.id.AreaListSetting).performClick();
        assertEquals(AreaList.class.getName(), startedActivity(screen));
        screen.findViewById(R.id.MessageControl).performClick();
        assertTrue(farm().getBoolean("ControlByMessageActivated", false));
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", startedActivity(screen));

        ((EditText) screen.findViewById(R.id.DisplayTime)).setText("9");
        screen.onBackPressed();
        assertEquals(9, farm().getInt("DisplayTime", 5));
        assertEquals(FieldSelectScreen.class.getName(), startedActivity(screen));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rollingShowOffStopsTheService() {
        OperationSetting screen = open(true);
        Intent service = shadowOf(screen).getNextStartedService();
        assertEquals(DEFihomeService.class.getName(), service.getComponent().getClassName());
        screen.findViewById(R.id.RollingShow).performClick();
        assertFalse(farm().getBoolean("RollingShow", true));
        assertFalse(TestSupport.context().getSharedPreferences("PH0_Config", 0).getBoolean("HaveManualStarted_PH0", true));
        assertEquals(DEFihomeService.class.getName(), shadowOf(screen).getNextStoppedService().getComponent().getClassName());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.DisplayItem).getVisibility());
    }

    @Test
    public void lineBlockAsksTheVendorAndStaysLocked() throws Exception {
        VendorAuthStandIn vendor = VendorAuthStandIn.start(50000);
        OperationSetting screen = open(false);
        assertEquals(View.GONE, screen.findViewById(R.id.LineNotifySettingLayout).getVisibility());
        screen.findViewById(R.id.LineNotifyAuth).performClick();
        String fail = screen.getString(R.string.FailRequestingAuth);
        TestSupport.waitFor("refusal", () -> fail.equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertEquals(new String(OperationSetting.buildDeviceCode(), "ISO-8859-1"), vendor.refused.get(0));
        assertEquals(View.GONE, screen.findViewById(R.id.LineNotifySettingLayout).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.LineNotifyAuthLayout).getVisibility());
        assertFalse(TestSupport.context().getSharedPreferences("PH0_Auth", 0).contains("LineNotifyAuthID"));
    }

    @Test
    public void behindTheUnlockLineReceiversAreSavedAndTested() throws Exception {
        LineNotifyStandIn line = new LineNotifyStandIn("tok1", "tok2");
        StandIns.startHttps(443, line, null);
        byte[] code = OperationSetting.buildDeviceCode();
        StringBuilder id = new StringBuilder();
        for (byte b : code)
            id.append(id.length() == 0 ? "" : ":").append(b);
        TestSupport.context().getSharedPreferences("PH0_Auth", 0).edit().putString("LineNotifyAuthID", id.toString()).commit();
        OperationSetting screen = open(false);
        assertEquals(View.GONE, screen.findViewById(R.id.LineNotifyAuthLayout).getVisibility());
        ((EditText) screen.findViewById(R.id.LineRecieverList)).setText("adm:Boss:tok1\nAnn:tok2");
        screen.findViewById(R.id.LineRecieverSave).performClick();
        assertEquals("adm:Boss:tok1\nAnn:tok2", farm().getString("LineRecieverList", ""));
        screen.findViewById(R.id.LineTestButton).performClick();
        TestSupport.waitFor("two LINE messages", () -> line.received.size() == 2, 20000);
        String test = screen.getString(R.string.LineTestMessage);
        assertEquals("tok1", line.received.get(0)[0]);
        assertEquals("Boss " + test, line.received.get(0)[1]);
        assertEquals("Ann " + test, line.received.get(1)[1]);
    }
}
