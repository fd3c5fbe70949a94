package com.welmeza.dm.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Areas on AreaList (add, rename, assign panels, delete), with the service running as when MainScreen opens it. */
@RunWith(RobolectricTestRunner.class)
public class AreaListTest {
    private AreaList screen;

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    private static SharedPreferences farm() {
        return TestSupport.prefs("Farm");
    }

    private ListView list() {
        return screen.findViewById(R.id.AreaListView);
    }

    private void rename(int position, String name) {
        list().getOnItemLongClickListener().onItemLongClick(list(), null, position, position);
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) TestSupport.dialog().findViewById(R.id.NameEditText)).setText(name);
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps the area's row and toggles the panels given in its panel dialog, then OK. */
    private void toggle(int position, int... panels) {
        list().performItemClick(null, position, position);
        ListView items = TestSupport.dialog().getListView();
        for (int panel : panels)
            items.performItemClick(null, panel, panel);
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void addRenameAssignAndDeleteAreas() {
        TestSupport.panel(TestSupport.panel(TestSupport.panel(TestSupport.field("Farm", 1), 0, "Pump A", "127.0.0.1:17030/1", "Level"),
                1, "Pump B", "127.0.0.1:17030/2", "Level"), 2, "Pump C", "127.0.0.1:17030/3", "Level").putInt("NumberOfMotors", 3).commit();
        TestSupport.startService(null);
        screen = TestSupport.open(AreaList.class, null);
        String none = screen.getString(R.string.Empty);
        screen.findViewById(R.id.AddNewArea).performClick();
        screen.findViewById(R.id.AddNewArea).performClick();
        assertEquals(2, farm().getInt("NumberOfAreas", 0));
        assertEquals(2, list().getAdapter().getCount());

        rename(0, "North");
        rename(1, "South");
        assertEquals("North", farm().getString("AreaName_0", ""));
        assertEquals("South", list().getAdapter().getItem(1));

        toggle(0, 0, 2);
        toggle(1, 1);
        assertEquals("North", farm().getString("AreaBelong_0", ""));
        assertEquals("North", farm().getString("AreaBelong_2", ""));
        assertEquals("South", DEFihomeService.motorAreas.get(1));

        // a rename carries the area's panels, in the prefs and in the running service
        rename(0, "Top");
        assertEquals("Top", farm().getString("AreaBelong_2", ""));
        assertEquals("Top", DEFihomeService.motorAreas.get(0));
        assertEquals("Top", DEFihomeService.motorAreas.get(2));

        toggle(0, 2);
        assertEquals(none, farm().getString("AreaBelong_2", ""));
        assertEquals(none, DEFihomeService.motorAreas.get(2));

        // deleting Top frees its panel only; South moves up
        list().getOnItemLongClickListener().onItemLongClick(list(), null, 0, 0);
        TestSupport.press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1, farm().getInt("NumberOfAreas", 0));
        assertEquals("South", farm().getString("AreaName_0", ""));
        assertFalse(farm().contains("AreaName_1"));
        assertFalse(farm().contains("AreaBelong_0"));
        assertEquals(none, DEFihomeService.motorAreas.get(0));
        assertEquals("South", farm().getString("AreaBelong_1", ""));
        assertEquals("South", DEFihomeService.motorAreas.get(1));
    }
}
