package com.welmeza.dm.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J4: fields on FieldSelectScreen (add, edit, reorder, delete, choose). */
@RunWith(RobolectricTestRunner.class)
public class FieldSelectTest {
    private ActivityController<FieldSelectScreen> controller;

    @After
    public void tearDown() {
        if (controller != null)
            controller.pause().stop().destroy();
        TestSupport.reset();
    }

    private static SharedPreferences prefs(String name) {
        return TestSupport.context().getSharedPreferences(name, 0);
    }

    private FieldSelectScreen open(String... names) {
        SharedPreferences.Editor list = prefs("FieldList").edit().clear().putInt("NumberOfFields", names.length);
        for (int i = 0; i < names.length; i++)
            list.putString("FieldName_" + i, names[i]);
        list.commit();
        controller = Robolectric.buildActivity(FieldSelectScreen.class).create().start().resume();
        return controller.get();
    }

    private static ListView list(FieldSelectScreen screen) {
        return screen.findViewById(R.id.FieldNameListView);
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses row position and presses which in the field dialog. */
    private static void longPress(FieldSelectScreen screen, int position, int which) {
        ListView list = list(screen);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
        press((AlertDialog) ShadowAlertDialog.getLatestDialog(), which);
    }

    /** Opens the field's settings dialog, types name, address and authority, presses Check. */
    private static void edit(FieldSelectScreen screen, int position, String name, String ip, String authority) {
        longPress(screen, position, DialogInterface.BUTTON_POSITIVE);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.NameInput)).setText(name);
        ((EditText) dialog.findViewById(R.id.IPinput)).setText(ip);
        ((EditText) dialog.findViewById(R.id.AuthorityInput)).setText(authority);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static String row(FieldSelectScreen screen, int position) {
        return list(screen).getAdapter().getItem(position).toString();
    }

    @Test
    public void addEditReorderDeleteAndChooseAField() {
        FieldSelectScreen screen = open();
        screen.findViewById(R.id.AddNewField).performClick();
        screen.findViewById(R.id.AddNewField).performClick();
        assertEquals(2, list(screen).getAdapter().getCount());
        assertEquals(2, prefs("FieldList").getInt("NumberOfFields", 0));

        longPress(screen, 0, DialogInterface.BUTTON_POSITIVE);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.DefaultFieldName), ((EditText) dialog.findViewById(R.id.NameInput)).getText().toString());
        assertEquals("000.000.000.000:51100", ((EditText) dialog.findViewById(R.id.IPinput)).getText().toString());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        edit(screen, 0, "Farm", "127.0.0.1:17001", "001002003004");
        assertEquals("Farm", prefs("FieldList").getString("FieldName_0", ""));
        assertEquals("127.0.0.1:17001", prefs("Farm").getString("ServerIP", ""));
        assertEquals("001002003004", prefs("Farm").getString("FieldAuthority", ""));

        // the edited field can be moved, then the order is saved
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ListDownButton).getVisibility());
        screen.findViewById(R.id.ListDownButton).performClick();
        screen.findViewById(R.id.MoveCheck).performClick();
        assertEquals("Farm", row(screen, 1));
        assertEquals("Farm", prefs("FieldList").getString("FieldName_1", ""));
        assertEquals(screen.getString(R.string.DefaultFieldName), prefs("FieldList").getString("FieldName_0", ""));
        assertEquals(View.GONE, screen.findViewById(R.id.MoveCheck).getVisibility());

        longPress(screen, 0, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, prefs("FieldList").getInt("NumberOfFields", 0));
        assertEquals("Farm", prefs("FieldList").getString("FieldName_0", ""));
        assertFalse(prefs("FieldList").contains("FieldName_1"));

        ListView list = list(screen);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("Farm", prefs("PH0_Config").getString("PH0", ""));
        assertEquals(MainScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void renameCarriesTheFieldsSettingsAndRefusesSpaces() {
        prefs("Farm").edit().clear().putInt("NumberOfMotors", 3).putString("ServerIP", "127.0.0.1:17002").commit();
        FieldSelectScreen screen = open("Farm", "Barn");
        edit(screen, 0, "Ranch", "127.0.0.1:17003", "000000000001");
        assertEquals(3, prefs("Ranch").getInt("NumberOfMotors", 0));
        assertEquals("127.0.0.1:17003", prefs("Ranch").getString("ServerIP", ""));
        // moving up from the top or down from the bottom keeps the order
        screen.findViewById(R.id.ListUpButton).performClick();
        assertEquals("Ranch", row(screen, 0));
        screen.findViewById(R.id.ListDownButton).performClick();
        screen.findViewById(R.id.ListDownButton).performClick();
        screen.findViewById(R.id.MoveCheck).performClick();
        assertEquals("Barn", prefs("FieldList").getString("FieldName_0", ""));
        assertEquals("Ranch", prefs("FieldList").getString("FieldName_1", ""));

        edit(screen, 0, "Big Barn", "127.0.0.1:17004", "000000000001");
        assertEquals(screen.getString(R.string.FoundSpaceInName), ShadowToast.getTextOfLatestToast());
        assertEquals("Barn", row(screen, 0));
        assertEquals("Barn", prefs("FieldList").getString("FieldName_0", ""));
        assertFalse(prefs("Big Barn").contains("ServerIP"));
    }
}
