package com.welmeza.dm.android;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.welmeza.dm.android.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.LineNotifyStandIn;
import standin.StandIns;
import standin.VendorAuthStandIn;

/** A field's operation settings, opened from its long-press on FieldSelectScreen; the LINE block behind the vendor's unlock. */
@RunWith(RobolectricTestRunner.class)
public class OperationSettingTest {
    private OperationSetting screen;

    @After
    public void tearDown() {
        TestSupport.tearDown();
        DEFihomeService.customMainScreen = false;
        DEFihomeService.customKeepOnTop = false;
    }

    private static SharedPreferences farm() {
        return prefs("Farm");
    }

    /** Field Farm with two panels, opened as FieldSelectScreen's long-press → Operation setting opens it. */
    private void open() {
        TestSupport.panel(TestSupport.panel(TestSupport.field("Farm", 1), 0, "Pump A", "127.0.0.1:17010/1", "Level"), 1, "Pump B", "127.0.0.1:17010/2", "Level")
                .putInt("NumberOfMotors", 2).commit();
        prefs("FieldList").edit().putInt("NumberOfFields", 1).putString("FieldName_0", "Farm").commit();
        FieldSelectScreen fields = TestSupport.open(FieldSelectScreen.class, null);
        ListView list = fields.findViewById(R.id.FieldNameListView);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        TestSupport.press(DialogInterface.BUTTON_NEUTRAL);
        screen = TestSupport.open(OperationSetting.class, shadowOf(fields).getNextStartedActivity());
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    /** The service the screen stopped: it stops it from a thread once the service is idle. */
    private String stoppedService() {
        Intent[] stopped = new Intent[1];
        TestSupport.waitFor("a stopped service", () -> (stopped[0] = shadowOf(screen).getNextStoppedService()) != null, 5000);
        return stopped[0].getComponent().getClassName();
    }

    private String startedActivity() {
        Intent next = shadowOf(screen).getNextStartedActivity();
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    @Test
    public void switchesRollingShowAndCustomScreenAreSaved() {
        open();
        assertEquals("Farm " + screen.getString(R.string.OperationSetting), ((TextView) screen.findViewById(R.id.Name)).getText().toString());
        click(R.id.OffLineNotification);
        click(R.id.LongRunReminder);
        assertTrue(farm().getBoolean("OffLineNotification", false));
        assertFalse(farm().getBoolean("LongRunReminder", true));

        // custom main screen: shown by a long-press on the rolling show box
        screen.findViewById(R.id.RollingShow).performLongClick();
        assertEquals(View.VISIBLE, visibility(R.id.CustomMainScreenActiveLayout));
        click(R.id.CustomMainScreenActive);
        click(R.id.CustomKeepOnTop);
        assertTrue(farm().getBoolean("CustomMainScreen", false) && DEFihomeService.customMainScreen);
        assertTrue(farm().getBoolean("CustomKeepOnTop", false) && DEFihomeService.customKeepOnTop);

        // the rolling show turns the custom screen off and starts the service, which lists the panels
        click(R.id.RollingShow);
        assertTrue(farm().getBoolean("RollingShow", false));
        assertFalse(farm().getBoolean("CustomMainScreen", true) || DEFihomeService.customMainScreen);
        assertEquals("0,1,", farm().getString("DisplayItemSetting", ""));
        assertEquals(View.VISIBLE, visibility(R.id.DisplayItem));
        TestSupport.startService(shadowOf(screen).getNextStartedService());
        click(R.id.DisplayItem);
        ListView items = TestSupport.dialog().getListView();
        assertEquals("Pump B", items.getAdapter().getItem(1).toString());
        items.performItemClick(null, 0, 0);
        TestSupport.press(BUTTON_POSITIVE);
        assertEquals("1,", farm().getString("DisplayItemSetting", ""));
        // none chosen shows them all
        click(R.id.DisplayItem);
        TestSupport.dialog().getListView().performItemClick(null, 1, 1);
        TestSupport.press(BUTTON_POSITIVE);
        assertEquals("0,1,", farm().getString("DisplayItemSetting", ""));
        // off again, it stops the service
        click(R.id.RollingShow);
        assertFalse(farm().getBoolean("RollingShow", true) || prefs("PH0_Config").getBoolean("HaveManualStarted_PH0", true));
        assertEquals(DEFihomeService.class.getName(), stoppedService());
        assertEquals(View.INVISIBLE, visibility(R.id.DisplayItem));

        click(R.id.AreaListSetting);
        assertEquals(AreaList.class.getName(), startedActivity());
        click(R.id.MessageControl);
        assertTrue(farm().getBoolean("ControlByMessageActivated", false));
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", startedActivity());

        ((EditText) screen.findViewById(R.id.DisplayTime)).setText("9");
        screen.onBackPressed();
        assertEquals(9, farm().getInt("DisplayTime", 5));
        TestSupport.waitFor("the screen to finish", screen::isFinishing, 5000);
        assertEquals(FieldSelectScreen.class.getName(), startedActivity());
    }

    @Test
    public void busyServiceIsAwaitedOffTheUiThreadAndTheWakeLockReleased() {
        open();
        assertTrue(screen.wakeLock.isHeld());
        click(R.id.RollingShow);
        DEFihomeService.readBusy = true;
        new Thread(() -> { TestSupport.sleep(2000); DEFihomeService.readBusy = false; }).start();
        long start = System.currentTimeMillis();
        click(R.id.RollingShow);
        click(R.id.CustomMainScreenActive);
        // an emptied display time keeps the saved one
        ((EditText) screen.findViewById(R.id.DisplayTime)).setText("");
        screen.onBackPressed();
        assertTrue(System.currentTimeMillis() - start < 1500 && !screen.isFinishing());
        TestSupport.waitFor("the screen to finish", screen::isFinishing, 10000);
        assertFalse(farm().contains("DisplayTime"));
        assertEquals(FieldSelectScreen.class.getName(), startedActivity());
        assertEquals(DEFihomeService.class.getName(), stoppedService());
        TestSupport.closeAll();
        assertFalse(screen.wakeLock.isHeld());
    }

    @Test
    public void lineBlockAsksTheVendorAndStaysLocked() throws Exception {
        VendorAuthStandIn vendor = VendorAuthStandIn.start(50000);
        open();
        assertEquals(View.GONE, visibility(R.id.LineNotifySettingLayout));
        click(R.id.LineNotifyAuth);
        String fail = screen.getString(R.string.FailRequestingAuth);
        TestSupport.waitFor("refusal", () -> fail.equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertEquals(new String(OperationSetting.buildDeviceCode(), "ISO-8859-1"), vendor.refused.get(0));
        assertEquals(View.GONE, visibility(R.id.LineNotifySettingLayout));
        assertEquals(View.VISIBLE, visibility(R.id.LineNotifyAuthLayout));
        assertFalse(prefs("PH0_Auth").contains("LineNotifyAuthID"));
    }

    @Test
    public void behindTheUnlockLineReceiversAreSavedAndTested() throws Exception {
        LineNotifyStandIn line = new LineNotifyStandIn("tok1", "tok2");
        StandIns.startHttps(443, line, null);
        TestSupport.unlockLine();
        open();
        assertEquals(View.GONE, visibility(R.id.LineNotifyAuthLayout));
        ((EditText) screen.findViewById(R.id.LineRecieverList)).setText("adm:Boss:tok1\nAnn:tok2");
        click(R.id.LineRecieverSave);
        assertEquals("adm:Boss:tok1\nAnn:tok2", farm().getString("LineRecieverList", ""));
        click(R.id.LineTestButton);
        TestSupport.waitFor("two LINE messages", () -> line.received.size() == 2, 20000);
        String test = screen.getString(R.string.LineTestMessage);
        assertEquals("tok1", line.received.get(0)[0]);
        assertEquals("Boss " + test, line.received.get(0)[1]);
        assertEquals("Ann " + test, line.received.get(1)[1]);
    }
}
