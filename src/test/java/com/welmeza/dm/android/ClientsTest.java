package com.welmeza.dm.android;

import static com.welmeza.dm.android.TestSupport.click;
import static com.welmeza.dm.android.TestSupport.setup;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Clients added, renamed, deleted (ClientList); password, name, permission and permitted servers (ClientSetting). */
@RunWith(RobolectricTestRunner.class)
public class ClientsTest {
    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    private static SharedPreferences prefs() {
        return TestSupport.context().getSharedPreferences("Farm", 0);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Types name into the open rename dialog and saves it. */
    private static void rename(String name) {
        AlertDialog rename = dialog();
        ((EditText) rename.findViewById(R.id.NameEditText)).setText(name);
        click(rename, AlertDialog.BUTTON_POSITIVE);
    }

    private static boolean[] checked(AlertDialog dialog) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = dialog.getListView();
        boolean[] checked = new boolean[items.getAdapter().getCount()];
        for (int i = 0; i < checked.length; i++)
            checked[i] = items.isItemChecked(i);
        return checked;
    }

    @Test
    public void clientsAddedRenamedDeletedThenGivenPasswordAndServers() {
        // the master and two panels as SystemSetting's import writes them: server slots 1 and 2
        TestSupport.field("Farm", 1).putString("MasterType", "Gateway").putString("ServerName_0", "Main").putInt("NumberOfMotors", 2)
                .putString("ServerType_1", "SensorUni").putString("ServerType_2", "Pump").commit();
        ClientList list = setup(ClientList.class, null);
        ListView rows = list.findViewById(R.id.ClientListView);
        for (int i = 0; i < 3; i++)
            list.findViewById(R.id.AddNewClient).performClick();
        assertEquals(3, prefs().getInt("NumberOfClients", 0));
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 2, 0);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        rename("Carol");
        assertEquals("Carol", prefs().getString("ClientName_2", null));
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        click(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(2, prefs().getInt("NumberOfClients", 0));
        assertEquals("Carol", prefs().getString("ClientName_1", null));
        assertFalse(prefs().contains("ClientName_2"));
        assertEquals("Carol", rows.getAdapter().getItem(1));

        rows.performItemClick(null, 1, 1);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(1, started.getIntExtra("Client NO.", -1));
        ClientSetting setting = setup(ClientSetting.class, started);
        TextView title = setting.findViewById(R.id.ClientSettingTitle);
        assertEquals("Carol", title.getText().toString());
        title.performLongClick();
        rename("Carla");
        assertEquals("Carla", prefs().getString("ClientName_1", null));
        ((EditText) setting.findViewById(R.id.ClientLoginPassword)).setText("s3cret");
        setting.findViewById(R.id.SaveClientSetting).performClick();
        assertEquals("s3cret", prefs().getString("ClientPassword_1", null));

        // the list: master, then the panels' slots; a SensorUni slot is always permitted
        setting.findViewById(R.id.ClientPermission).performClick();
        AlertDialog servers = dialog();
        assertArrayEquals(new boolean[] {false, true, false}, checked(servers));
        shadowOf(servers).clickOnItem(2);
        click(servers, AlertDialog.BUTTON_POSITIVE);
        assertEquals("1,2,", prefs().getString("ClientPermission_1", null));

        setting.onBackPressed();
        Intent back = shadowOf(setting).getNextStartedActivity();
        assertEquals(ClientList.class.getName(), back.getComponent().getClassName());
        ClientSetting again = setup(ClientSetting.class, started);
        assertEquals("s3cret", ((EditText) again.findViewById(R.id.ClientLoginPassword)).getText().toString());
        again.findViewById(R.id.ClientPermission).performClick();
        assertArrayEquals(new boolean[] {false, true, true}, checked(dialog()));
    }
}
