package com.welmeza.dm.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import standin.PanelStandIn;

/** Panel settings opened from MainScreen, saved, applied to the gateway's panels; the temperature offset. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingTest {
    private DeviceSetting setting;

    @After
    public void tearDown() {
        if (setting != null)
            setting.onBackPressed(); // ends its polling thread
        TestSupport.tearDown();
    }

    private DeviceSetting openFromMainScreen() {
        MainScreen main = TestSupport.open(MainScreen.class, null);
        TestSupport.startService(shadowOf(main).getNextStartedService());
        TestSupport.waitFor("panels read", () -> DEFihomeService.connected && "  25\u2103".equals(DEFihomeService.deviceItems.get(0).get("DeviceTemperature")), 10000);
        ListView list = main.findViewById(R.id.DeviceNameListView);
        TestSupport.waitFor("rows", () -> list.getAdapter().getCount() == 3, 10000);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        TestSupport.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        TestSupport.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceSetting.class.getName(), intent.getComponent().getClassName());
        setting = Robolectric.buildActivity(DeviceSetting.class, intent).create().start().resume().get();
        return setting;
    }

    private static void type(DeviceSetting screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Picks item of the dialog the button opens and confirms it. */
    private static void choose(DeviceSetting screen, int button, int item) {
        screen.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        TestSupport.click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    private static void offset(DeviceSetting screen, String value) {
        ShadowToast.reset();
        screen.findViewById(R.id.Name).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.NameEditText)).setText(value);
        TestSupport.click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void savesAppliesToTheGatewayAndSendsTheOffset() throws Exception {
        PanelStandIn.Gateway gateway = PanelStandIn.startGateway(18021, 1, 2), other = PanelStandIn.startGateway(18022, 1);
        gateway.panel(1).setReading(1, 1234);
        SharedPreferences.Editor field = TestSupport.field("Farm", 1).putInt("NumberOfMotors", 3).putString("FieldAuthority", "001002003004")
                .putInt("NumberOfAreas", 1).putString("AreaName_0", "North").putInt("NumberOfCameras", 1).putString("CameraName_0", "Gate");
        TestSupport.panel(field, 0, "PumpA", "127.0.0.1:18021/1", "Level");
        TestSupport.panel(field, 1, "PumpB", "127.0.0.1:18021/2", "Level");
        TestSupport.panel(field, 2, "PumpC", "127.0.0.1:18022/1", "Level").commit();
        SharedPreferences prefs = TestSupport.context().getSharedPreferences("Farm", 0);
        DeviceSetting screen = openFromMainScreen();
        assertEquals("Level", ((EditText) screen.findViewById(R.id.Name_1)).getText().toString());

        // a threshold that is not a number saves nothing
        type(screen, R.id.UpperThreshold_1, "");
        screen.findViewById(R.id.SaveDeviceSetting).performClick();
        assertEquals(screen.getString(R.string.InvalidData), ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getAll().get("UpperThreshold_1_0"));

        type(screen, R.id.Name_1, "Flow");
        type(screen, R.id.Unit_1, "L");
        type(screen, R.id.FloatDot_1, "2");
        type(screen, R.id.UpperThreshold_1, "50");
        type(screen, R.id.LowerThreshold_1, "1.5");
        type(screen, R.id.UpperThresholdMessage_1, "high");
        type(screen, R.id.UpperReleaseMessage_1, "high over");
        type(screen, R.id.UpperTriggerDelay_1, "3");
        type(screen, R.id.Compensate_A, "0.5");
        type(screen, R.id.SensorMessage, "lost");
        ((CheckBox) screen.findViewById(R.id.KeepAlarmButton_1)).setChecked(false);
        ((CheckBox) screen.findViewById(R.id.SendMessageCycleActivated)).setChecked(true);
        SeekBar messageCycle = screen.findViewById(R.id.SendMessageCycleBar), recordCycle = screen.findViewById(R.id.RecordFileCycleBar);
        messageCycle.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        recordCycle.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        choose(screen, R.id.ChooseArea, 1);
        screen.findViewById(R.id.SaveDeviceSetting).performClick();
        assertEquals(screen.getString(R.string.isSaved), ShadowToast.getTextOfLatestToast());

        assertEquals("Flow", prefs.getString("Name_1_0", null));
        assertEquals(2, prefs.getInt("FloatDot_1_0", 0));
        assertEquals(50f, prefs.getFloat("UpperThreshold_1_0", 0), 0);
        assertEquals("high over", prefs.getString("UpperReleaseMessage_1_0", null));
        assertEquals(3, prefs.getInt("UpperTriggerDelay_1_0", 0));
        assertEquals("lost", prefs.getString("SensorMessage_0", null));
        assertFalse(prefs.getBoolean("KeepAlarm_1_0", true));
        assertEquals(true, prefs.getBoolean("SendMessageCycleActivated_0", false));
        assertEquals(3600, prefs.getInt("SendMessageCycleValue_0", 0));
        assertEquals(600, prefs.getInt("RecordFileCycleValue_0", 0));
        assertEquals("North", prefs.getString("AreaBelong_0", null));
        // the service shows the saved names, units, decimals and compensation at once
        TestSupport.waitFor("row with the new settings", () -> "12.84".equals(DEFihomeService.deviceItems.get(0).get("Count_1"))
                && "L".equals(DEFihomeService.deviceItems.get(0).get("Unit_1")), 5000);

        screen.findViewById(R.id.ApplyToAll).performClick();
        TestSupport.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Flow", prefs.getString("Name_1_1", null));
        assertEquals(50f, prefs.getFloat("UpperThreshold_1_1", 0), 0);
        assertEquals("North", prefs.getString("AreaBelong_1", null));
        assertEquals(-1, prefs.getInt("AllDeviceRelatedCamera_WhenON_1", 0)); // no camera stays none
        assertEquals("Level", prefs.getString("Name_1_2", null));
        choose(screen, R.id.RelatedCamera, 1);
        assertEquals("Gate", ((TextView) screen.findViewById(R.id.CameraNameWhenAbnormal)).getText().toString());
        assertEquals(0, prefs.getInt("AllDeviceRelatedCamera_WhenON_0", -1));

        offset(screen, "x"); // sends nothing, and the next long press opens the dialog again
        assertEquals(screen.getString(R.string.InvalidData), ShadowToast.getTextOfLatestToast());
        offset(screen, "3");
        TestSupport.waitFor("offset answered", () -> screen.getString(R.string.isSaved).equals(ShadowToast.getTextOfLatestToast()), 8000);
        assertEquals(3, gateway.panel(1).offset);
        assertEquals(3, gateway.panel(2).offset);
        assertEquals(0, other.panel(1).offset);
        TestSupport.waitFor("temperature with the offset", () -> "  28\u2103".equals(DEFihomeService.deviceItems.get(1).get("DeviceTemperature")), 5000);

        gateway.close();
        offset(screen, "1");
        TestSupport.waitFor("offset failure", () -> screen.getString(R.string.alert_connection_failed).equals(ShadowToast.getTextOfLatestToast()), 8000);
    }

    @Test
    public void remotePanelShowsThresholdsSaveCanReadWaitsForAreasOffTheMainThreadAndLetsGoWhenClosed() {
        TestSupport.panel(TestSupport.field("Remote", 2), 0, "PumpA", "127.0.0.1:18023/1", "Level").putInt("NumberOfMotors", 1)
                .putInt("FloatDot_1_0", 2).putFloat("UpperThreshold_1_0", 12.5f).commit();
        DEFihomeService.loadSettings();
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // a comma decimal separator
        DeviceSetting screen = TestSupport.open(DeviceSetting.class, null);
        Locale.setDefault(locale);
        assertEquals("12.50", ((EditText) screen.findViewById(R.id.UpperThreshold_1)).getText().toString());

        screen.findViewById(R.id.ChooseArea).performClick(); // the field server has not answered yet
        TestSupport.waitFor("progress toast", () -> screen.getString(R.string.RetrievingAreaNameList).equals(ShadowToast.getTextOfLatestToast()), 3000);
        DEFihomeService.areaNameList = "North,South";
        TestSupport.waitFor("area dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        TestSupport.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("South", TestSupport.prefs("Remote").getString("AreaBelong_0", null));

        TestSupport.closeAll();
        assertFalse(screen.wl.isHeld());
        TestSupport.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.sleep(1100);
        assertFalse(screen.messageHandler.hasMessages(1)); // the polling thread has ended
    }
}
