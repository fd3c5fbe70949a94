package com.welmeza.dm.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.PanelStandIn;

/** Sort the panel list by a condition, filter it by areas and list all again. */
@RunWith(RobolectricTestRunner.class)
public class SortFilterTest {
    private MainScreen screen;

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    private String[] names() {
        ListView list = screen.findViewById(R.id.DeviceNameListView);
        String[] names = new String[list.getAdapter().getCount()];
        try {
            for (int i = 0; i < names.length; i++)
                names[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.DeviceName)).getText().toString();
        } catch (IndexOutOfBoundsException e) {
            return new String[0]; // the monitor thread is rebuilding the rows
        }
        return names;
    }

    private void waitForRows(String... expected) {
        TestSupport.waitFor("rows " + Arrays.toString(expected), () -> Arrays.equals(expected, names())
                && DEFihomeService.deviceItems.stream().noneMatch(row -> "--".equals(row.get("Count_1"))), 15000);
    }

    /** Taps the title and answers its dialog with button, then the next dialog's items (by index) with its button. */
    private AlertDialog title(int button, int[] items, int next) {
        screen.findViewById(R.id.MainScreenTitle).performClick();
        AlertDialog first = TestSupport.click(ShadowAlertDialog.getLatestAlertDialog(), button);
        // the area dialog comes once its names are gathered
        TestSupport.waitFor("next dialog", () -> button == AlertDialog.BUTTON_NEUTRAL || TestSupport.dialog() != first, 15000);
        AlertDialog dialog = TestSupport.dialog();
        if (items != null) {
            for (int item : items)
                shadowOf(dialog).clickOnItem(item);
            TestSupport.click(dialog, next);
        }
        return dialog;
    }

    private SharedPreferences.Editor field(String name, int mode, int port) {
        SharedPreferences.Editor field = TestSupport.field(name, mode);
        String[] panels = {"Alpha", "Bravo", "Charlie"}, areas = {"AreaA", "AreaB", "AreaA"};
        for (int i = 0; i < 3; i++)
            TestSupport.panel(field, i, panels[i], "127.0.0.1:" + port + "/" + (i + 1), "Level").putString("AreaBelong_" + i, areas[i]);
        return field.putInt("NumberOfMotors", 3);
    }

    private void open() {
        screen = TestSupport.open(MainScreen.class, null);
        TestSupport.startService(shadowOf(screen).getNextStartedService());
    }

    @Test
    public void sortsFiltersByAreaAndListsAll() throws Exception {
        PanelStandIn.Gateway gateway = PanelStandIn.startGateway(18011, 1, 2, 3);
        gateway.panel(1).setReading(1, 30);
        gateway.panel(2).setReading(1, 10);
        gateway.panel(3).setReading(1, 20);
        field("Farm", 1, 18011).putInt("NumberOfAreas", 2).putString("AreaName_0", "AreaA").putString("AreaName_1", "AreaB").commit();
        open();
        waitForRows("Alpha", "Bravo", "Charlie");

        // SortConditionArray item 2 is reading 1
        title(AlertDialog.BUTTON_NEGATIVE, new int[]{2}, AlertDialog.BUTTON_NEGATIVE);
        SharedPreferences prefs = TestSupport.context().getSharedPreferences("Farm", 0);
        assertEquals(2, prefs.getInt("LastSortConditionChoose", 5));
        assertEquals(true, prefs.getBoolean("SortReverseList", false));
        waitForRows("Alpha", "Charlie", "Bravo");

        AlertDialog areas = title(AlertDialog.BUTTON_POSITIVE, new int[]{0}, AlertDialog.BUTTON_POSITIVE);
        assertEquals("AreaB", areas.getListView().getAdapter().getItem(1));
        assertEquals("AreaA,", prefs.getString("LastAreaDisplayChoose", ""));
        waitForRows("Alpha", "Charlie");

        title(AlertDialog.BUTTON_NEUTRAL, null, 0);
        waitForRows("Alpha", "Charlie", "Bravo");
        title(AlertDialog.BUTTON_NEGATIVE, new int[]{1}, AlertDialog.BUTTON_POSITIVE);
        waitForRows("Alpha", "Bravo", "Charlie");
    }

    @Test
    public void remoteModeRestoresTheChoiceAndTakesAreasFromTheFieldServer() throws Exception {
        PanelStandIn.Gateway gateway = PanelStandIn.startGateway(18012, 1, 2, 3);
        PanelStandIn.startFieldServer(18013, "000000000000", gateway);
        field("Remote", 2, 18012).putString("ServerIP", "127.0.0.1:18013").putString("LastAreaDisplayChoose", "AreaA,")
                .putInt("LastSortConditionChoose", 1).putBoolean("SortReverseList", true).commit();
        open();
        waitForRows("Charlie", "Alpha");

        AlertDialog areas = title(AlertDialog.BUTTON_POSITIVE, null, 0);
        assertEquals("AreaB", areas.getListView().getAdapter().getItem(1));
        shadowOf(areas).clickOnItem(1);
        TestSupport.click(areas, AlertDialog.BUTTON_POSITIVE);
        // the saved area starts checked
        assertEquals("AreaA,AreaB,", TestSupport.context().getSharedPreferences("Remote", 0).getString("LastAreaDisplayChoose", ""));
        waitForRows("Charlie", "Bravo", "Alpha");
    }

    @Test
    public void theAreaRequestLeavesTheScreenFreeWhileItWaits() throws Exception {
        PanelStandIn.Gateway gateway = PanelStandIn.startGateway(18014, 1, 2, 3);
        PanelStandIn.startFieldServer(18015, "000000000000", gateway);
        field("Remote", 2, 18014).putString("ServerIP", "127.0.0.1:18015").commit();
        screen = TestSupport.open(MainScreen.class, null);
        screen.findViewById(R.id.MainScreenTitle).performClick();
        TestSupport.press(AlertDialog.BUTTON_POSITIVE);
        // no service answers yet: the screen tells that it is retrieving
        TestSupport.waitFor("progress", () -> screen.getString(R.string.RetrievingAreaNameList).equals(ShadowToast.getTextOfLatestToast()), 5000);
        TestSupport.startService(shadowOf(screen).getNextStartedService());
        TestSupport.waitFor("areas", () -> TestSupport.dialog().getListView() != null && TestSupport.dialog().getListView().getCount() == 2, 15000);
    }
}
