package com.welmeza.dm.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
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

import java.util.Arrays;

import standin.PanelStandIn;

/** Add a panel in mode 1, edit its name and address, delete one; the list comes back from a restarted service. */
@RunWith(RobolectricTestRunner.class)
public class PanelEditTest {
    private ActivityController<MainScreen> controller;

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    private ListView list() {
        return controller.get().findViewById(R.id.DeviceNameListView);
    }

    private String cell(int position, int id) {
        return ((TextView) list().getAdapter().getView(position, null, list()).findViewById(id)).getText().toString();
    }

    private boolean shows(String... names) {
        if (list().getAdapter().getCount() != names.length)
            return false;
        for (int i = 0; i < names.length; i++)
            if (!cell(i, R.id.DeviceName).equals(names[i]) || cell(i, R.id.Count_1).equals("--"))
                return false;
        return true;
    }

    /** Starts the service from the start requests MainScreen made since the last call (there must be one). */
    private void startRequestedService() {
        Intent intent = shadowOf(controller.get()).getNextStartedService(), next;
        assertNotNull("MainScreen asked for the service", intent);
        assertEquals(DEFihomeService.class.getName(), intent.getComponent().getClassName());
        while ((next = shadowOf(controller.get()).getNextStartedService()) != null)
            intent = next;
        TestSupport.startService(intent);
    }

    /** Long-presses the row at position and answers the edit dialog with button. */
    private void longPress(int position, int button) {
        list().getOnItemLongClickListener().onItemLongClick(list(), list().getAdapter().getView(position, null, list()), position, position);
        TestSupport.click(ShadowAlertDialog.getLatestAlertDialog(), button);
    }

    /** After an edit MainScreen stops the service; the user leaves and comes back, and MainScreen starts it again. */
    private void leaveAndReturn() {
        TestSupport.waitFor("service stopped by MainScreen", () -> !DEFihomeService.serviceRunning
                && shadowOf(controller.get()).getNextStoppedService() != null, 10000);
        TestSupport.sleep(1500); // the old loop ends
        while (shadowOf(controller.get()).getNextStartedService() != null)
            ;
        controller.pause().stop().restart().resume();
        startRequestedService();
    }

    @Test
    public void addEditAndDeleteAPanel() throws Exception {
        PanelStandIn.Gateway gateway = PanelStandIn.startGateway(18001, 1, 2);
        gateway.panel(1).setReading(1, 11);
        gateway.panel(2).setReading(1, 22);
        TestSupport.panel(TestSupport.field("Farm", 1), 0, "PumpA", "127.0.0.1:18001/1", "Level").putInt("NumberOfMotors", 1).commit();
        controller = TestSupport.opened(Robolectric.buildActivity(MainScreen.class).create().start().resume());
        startRequestedService();
        TestSupport.waitFor("first panel", () -> shows("PumpA"), 10000);
        SharedPreferences prefs = TestSupport.context().getSharedPreferences("Farm", 0);

        controller.get().findViewById(R.id.AddNewMotor).performClick();
        assertEquals(2, prefs.getInt("NumberOfMotors", 0));
        assertEquals(2, DEFihomeService.motorCount);
        TestSupport.sleep(1500); // the rows change only where the list is told
        assertEquals(list().getCount(), list().getAdapter().getCount());
        String added = controller.get().getString(R.string.DefaultMotorName);
        TestSupport.waitFor("added row", () -> list().getAdapter().getCount() == 2 && cell(1, R.id.DeviceName).equals(added), 10000);

        // a name with a space is refused and nothing is saved
        longPress(1, AlertDialog.BUTTON_POSITIVE);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.NameInput)).setText("Pump B");
        TestSupport.click(edit, AlertDialog.BUTTON_POSITIVE);
        assertNull(prefs.getString("MotorName_1", null));
        assertFalse(DEFihomeService.editingSettings);

        longPress(1, AlertDialog.BUTTON_POSITIVE);
        edit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(added, ((EditText) edit.findViewById(R.id.NameInput)).getText().toString());
        ((EditText) edit.findViewById(R.id.NameInput)).setText("PumpB");
        ((EditText) edit.findViewById(R.id.IPinput)).setText("127.0.0.1:18001/2");
        TestSupport.click(edit, AlertDialog.BUTTON_POSITIVE);
        assertEquals("PumpB", prefs.getString("MotorName_1", null));
        assertEquals("127.0.0.1:18001/2", prefs.getString("MotorIP_1", null));
        prefs.edit().putString("AreaBelong_1", "North").putString("RecieverList_1", "b@example.com").commit();
        leaveAndReturn();
        TestSupport.waitFor("edited panel read at its new address", () -> shows("PumpA", "PumpB"), 10000);
        assertEquals("22", cell(1, R.id.Count_1));

        // deleting the first panel moves the second one down
        longPress(0, AlertDialog.BUTTON_NEGATIVE);
        TestSupport.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, prefs.getInt("NumberOfMotors", 0));
        assertEquals("PumpB", prefs.getString("MotorName_0", null));
        assertEquals("127.0.0.1:18001/2", prefs.getString("MotorIP_0", null));
        assertNull(prefs.getString("MotorName_1", null));
        assertEquals("North", prefs.getString("AreaBelong_0", null));
        assertEquals("b@example.com", prefs.getString("RecieverList_0", null));
        assertNull(prefs.getString("RecieverList_1", null));
        assertEquals(Arrays.asList("North"), DEFihomeService.motorAreas);
        leaveAndReturn();
        TestSupport.waitFor("remaining panel", () -> shows("PumpB"), 10000);
        assertEquals("22", cell(0, R.id.Count_1));

        // two new panels share the default name; a long press edits the one pressed
        controller.get().findViewById(R.id.AddNewMotor).performClick();
        controller.get().findViewById(R.id.AddNewMotor).performClick();
        TestSupport.waitFor("added rows", () -> list().getAdapter().getCount() == 3, 10000);
        longPress(2, AlertDialog.BUTTON_POSITIVE);
        edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.NameInput)).setText("PumpC");
        TestSupport.click(edit, AlertDialog.BUTTON_POSITIVE);
        assertEquals("PumpC", prefs.getString("MotorName_2", null));
    }
}
