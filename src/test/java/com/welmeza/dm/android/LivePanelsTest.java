package com.welmeza.dm.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PanelStandIn;

/** The live panel list from the panel stand-in, in mode 1 and through the field server in mode 2. */
@RunWith(RobolectricTestRunner.class)
public class LivePanelsTest {
    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    private static View row(MainScreen screen, int position) {
        ListView list = screen.findViewById(R.id.DeviceNameListView);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private MainScreen open() {
        MainScreen screen = TestSupport.open(MainScreen.class, null);
        TestSupport.startService(shadowOf(screen).getNextStartedService());
        return screen;
    }

    @Test
    public void serverModeShowsReadingsAndSwitchesAPanel() throws Exception {
        PanelStandIn.Gateway gateway = PanelStandIn.startGateway(15001, 1, 2);
        gateway.panel(1).setReading(1, 123);
        gateway.panel(2).setReading(1, 456);
        TestSupport.panel(TestSupport.panel(TestSupport.field("Farm", 1), 0, "Pump A", "127.0.0.1:15001/1", "Level"), 1, "Pump B", "127.0.0.1:15001/2", "Level")
                .putInt("NumberOfMotors", 2).commit();
        MainScreen screen = open();
        TestSupport.waitFor("readings", () -> screen.findViewById(R.id.DeviceNameListView) != null
                && ((ListView) screen.findViewById(R.id.DeviceNameListView)).getAdapter().getCount() == 2
                && text(row(screen, 1), R.id.Count_1).equals("45.6"), 10000);
        assertEquals("Pump A", text(row(screen, 0), R.id.DeviceName));
        assertEquals("12.3", text(row(screen, 0), R.id.Count_1));
        assertEquals("m", text(row(screen, 0), R.id.Unit_1));

        // a panel dialog left by Delete's Cancel, by Parameter or by back ends the edit; the list still follows the panels
        ListView list = screen.findViewById(R.id.DeviceNameListView);
        list.getOnItemLongClickListener().onItemLongClick(list, row(screen, 0), 0, 0);
        TestSupport.press(DialogInterface.BUTTON_NEGATIVE);
        TestSupport.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(DEFihomeService.editingSettings);
        list.getOnItemLongClickListener().onItemLongClick(list, row(screen, 0), 0, 0);
        TestSupport.press(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(DEFihomeService.editingSettings);
        list.getOnItemLongClickListener().onItemLongClick(list, row(screen, 0), 0, 0);
        TestSupport.dialog().cancel();
        TestSupport.dialog();
        assertFalse(DEFihomeService.editingSettings);
        gateway.panel(1).setReading(1, 999);
        TestSupport.waitFor("new reading", () -> text(row(screen, 0), R.id.Count_1).equals("99.9"), 10000);

        gateway.panel(1).on = false;
        ((android.widget.CheckBox) screen.findViewById(R.id.ControlSwitch)).setChecked(true);
        list.performItemClick(row(screen, 0), 0, 0);
        TestSupport.waitFor("panel switched on", () -> gateway.panel(1).on && DEFihomeService.motorOn[0]
                && Integer.valueOf(R.drawable.ic_toggleshow_on).equals(DEFihomeService.deviceItems.get(0).get("DeviceStatus")), 10000);
        assertTrue(DEFihomeService.turnOnQueue.isEmpty());
    }

    @Test
    public void remoteModeReadsThroughTheFieldServerAndShowsAnUnreachablePanelOffline() throws Exception {
        PanelStandIn.Gateway gateway = PanelStandIn.startGateway(15002, 1, 2);
        gateway.panel(1).setReading(1, 77);
        gateway.panel(2).silent = true;
        PanelStandIn.startFieldServer(15003, "000000000000", gateway);
        TestSupport.panel(TestSupport.panel(TestSupport.field("Remote", 2), 0, "Pump A", "127.0.0.1:15002/1", "Level"), 1, "Pump B", "127.0.0.1:15002/2", "Level")
                .putInt("NumberOfMotors", 2).putString("ServerIP", "127.0.0.1:15003").commit();
        MainScreen screen = open();
        TestSupport.waitFor("readings", () -> ((ListView) screen.findViewById(R.id.DeviceNameListView)).getAdapter().getCount() == 2
                && text(row(screen, 0), R.id.Count_1).equals("7.7"), 15000);
        assertEquals(R.drawable.ic_gate_online, DEFihomeService.deviceItems.get(0).get("DeviceIcon"));
        assertEquals(R.drawable.ic_gate_offline, DEFihomeService.deviceItems.get(1).get("DeviceIcon"));
        assertEquals(R.drawable.status_unknown, DEFihomeService.deviceItems.get(1).get("DeviceStatus"));
        assertEquals("--", text(row(screen, 1), R.id.Count_1));
    }

    @Test
    public void serviceKeepsItselfAliveAndStopsWhenTold() {
        TestSupport.field("Empty", 1).commit();
        TestSupport.startService(null);
        long before = System.currentTimeMillis();
        TestSupport.waitFor("alive time", () -> DEFihomeService.lastAliveTime > before, 5000);
        assertTrue(DEFihomeService.serviceRunning);
        DEFihomeService.serviceRunning = false;
        TestSupport.sleep(1500);
        long last = DEFihomeService.lastAliveTime;
        TestSupport.sleep(1500);
        assertEquals(last, DEFihomeService.lastAliveTime);
    }
}
