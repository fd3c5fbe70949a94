package com.welmeza.dm.android;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.welmeza.dm.android.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Fields on FieldSelectScreen (add, edit, reorder, delete, choose). */
@RunWith(RobolectricTestRunner.class)
public class FieldSelectTest {
    private FieldSelectScreen screen;

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    private FieldSelectScreen open(String... names) {
        SharedPreferences.Editor list = prefs("FieldList").edit().clear().putInt("NumberOfFields", names.length);
        for (int i = 0; i < names.length; i++)
            list.putString("FieldName_" + i, names[i]);
        list.commit();
        return screen = TestSupport.open(FieldSelectScreen.class, null);
    }

    private ListView list() {
        return screen.findViewById(R.id.FieldNameListView);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    /** Long-presses row position and presses which in the field dialog. */
    private void longPress(int position, int which) {
        list().getOnItemLongClickListener().onItemLongClick(list(), null, position, position);
        TestSupport.press(which);
    }

    /** Types name, address and authority into the field's settings and presses Check. */
    private void edit(int position, String name, String ip, String authority) {
        longPress(position, BUTTON_POSITIVE);
        AlertDialog dialog = TestSupport.dialog();
        ((EditText) dialog.findViewById(R.id.NameInput)).setText(name);
        ((EditText) dialog.findViewById(R.id.IPinput)).setText(ip);
        ((EditText) dialog.findViewById(R.id.AuthorityInput)).setText(authority);
        TestSupport.press(BUTTON_POSITIVE);
    }

    @Test
    public void addEditReorderDeleteAndChooseAField() {
        FieldSelectScreen screen = open();
        click(R.id.AddNewField);
        click(R.id.AddNewField);
        assertEquals(2, list().getAdapter().getCount());
        assertEquals(2, prefs("FieldList").getInt("NumberOfFields", 0));
        edit(0, "Farm", "127.0.0.1:17001", "001002003004");
        assertEquals("Farm", prefs("FieldList").getString("FieldName_0", ""));
        assertEquals("127.0.0.1:17001", prefs("Farm").getString("ServerIP", ""));
        assertEquals("001002003004", prefs("Farm").getString("FieldAuthority", ""));
        // the edited field can be moved, then the order is saved
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ListDownButton).getVisibility());
        click(R.id.ListDownButton);
        click(R.id.MoveCheck);
        assertEquals("Farm", list().getAdapter().getItem(1));
        assertEquals("Farm", prefs("FieldList").getString("FieldName_1", ""));
        assertEquals(screen.getString(R.string.DefaultFieldName), prefs("FieldList").getString("FieldName_0", ""));
        assertEquals(View.GONE, screen.findViewById(R.id.MoveCheck).getVisibility());

        longPress(0, BUTTON_NEGATIVE);
        assertEquals(1, prefs("FieldList").getInt("NumberOfFields", 0));
        assertEquals("Farm", prefs("FieldList").getString("FieldName_0", ""));
        assertFalse(prefs("FieldList").contains("FieldName_1"));

        list().performItemClick(null, 0, 0);
        assertEquals("Farm", prefs("PH0_Config").getString("PH0", ""));
        assertEquals(MainScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void renameCarriesTheFieldsSettingsAndRefusesSpaces() {
        prefs("Farm").edit().clear().putInt("NumberOfMotors", 3).commit();
        open("Farm", "Barn");
        edit(0, "Ranch", "127.0.0.1:17003", "000000000001");
        assertEquals(3, prefs("Ranch").getInt("NumberOfMotors", 0));
        assertEquals("127.0.0.1:17003", prefs("Ranch").getString("ServerIP", ""));
        // moving up from the top or down from the bottom keeps the order
        click(R.id.ListUpButton);
        assertEquals("Ranch", list().getAdapter().getItem(0));
        click(R.id.ListDownButton);
        click(R.id.ListDownButton);
        click(R.id.MoveCheck);
        assertEquals("Barn", prefs("FieldList").getString("FieldName_0", ""));
        assertEquals("Ranch", prefs("FieldList").getString("FieldName_1", ""));

        edit(0, "Big Barn", "127.0.0.1:17004", "000000000001");
        assertEquals(screen.getString(R.string.FoundSpaceInName), ShadowToast.getTextOfLatestToast());
        assertEquals("Barn", list().getAdapter().getItem(0));
        assertEquals("Barn", prefs("FieldList").getString("FieldName_0", ""));
        assertFalse(prefs("Big Barn").contains("ServerIP"));
    }
}
