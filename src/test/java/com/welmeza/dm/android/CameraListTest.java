package com.welmeza.dm.android;

import static com.welmeza.dm.android.TestSupport.click;
import static com.welmeza.dm.android.TestSupport.setup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Cameras listed, added up to the panel count without the unlock, renamed, deleted; CameraSetting saves a source. */
@RunWith(RobolectricTestRunner.class)
public class CameraListTest {
    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    private static SharedPreferences prefs() {
        return TestSupport.context().getSharedPreferences("Yard", 0);
    }

    private static ListView list(Activity screen) {
        return screen.findViewById(R.id.CameraNameListView);
    }

    /** Long-presses row position and taps the edit dialog's button. */
    private static void edit(Activity screen, int position, int button) {
        ListView list = list(screen);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        click((AlertDialog) ShadowAlertDialog.getLatestDialog(), button);
    }

    @Test
    public void addStopsAtThePanelCountWithoutTheUnlockPassword() {
        TestSupport.field("Yard", 1).putInt("NumberOfMotors", 2).commit();
        CameraListScreen screen = setup(CameraListScreen.class, null);
        assertEquals("2", ((TextView) screen.findViewById(R.id.MaxAmount)).getText().toString());
        for (int i = 0; i < 3; i++)
            screen.findViewById(R.id.AddNewCamera).performClick();
        assertEquals(2, prefs().getInt("NumberOfCameras", 0));
        assertEquals(2, list(screen).getAdapter().getCount());
    }

    @Test
    public void addRenameAndDeleteInOneVisitKeepTheCamerasInStep() {
        TestSupport.field("Yard", 1).putInt("NumberOfMotors", 3).putInt("NumberOfCameras", 1).putString("CameraName_0", "Old")
                .putString("CameraSource_0", "127.0.0.1:16010/a.jpg").putString("CameraAccount_0", "a").putString("CameraPassword_0", "p").commit();
        CameraListScreen screen = setup(CameraListScreen.class, null);
        screen.findViewById(R.id.AddNewCamera).performClick();
        screen.findViewById(R.id.AddNewCamera).performClick();
        assertEquals(3, prefs().getInt("NumberOfCameras", 0));

        edit(screen, 2, AlertDialog.BUTTON_POSITIVE);
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.NameEditText)).setText("Barn");
        click(rename, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Barn", prefs().getString("CameraName_2", null));

        edit(screen, 0, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(2, prefs().getInt("NumberOfCameras", 0));
        assertEquals(2, list(screen).getAdapter().getCount());
        assertEquals(screen.getString(R.string.DefaultCameraName), list(screen).getAdapter().getItem(0));
        assertEquals("Barn", prefs().getString("CameraName_1", null));
        assertNull(prefs().getString("CameraSource_0", null));
        assertFalse(prefs().contains("CameraName_2"));

        // a second delete in the same visit works on the shortened lists
        edit(screen, 1, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(1, prefs().getInt("NumberOfCameras", 0));
        assertFalse(prefs().contains("CameraName_1"));
    }

    @Test
    public void cameraSettingSavesSourceAccountAndPasswordAndReturnsToTheList() {
        TestSupport.field("Yard", 1).putInt("NumberOfMotors", 2).putInt("NumberOfCameras", 2).putString("CameraName_1", "Gate").commit();
        CameraListScreen list = setup(CameraListScreen.class, null);
        ListView rows = list(list);
        rows.performItemClick(null, 1, 1);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(1, started.getIntExtra("Camera NO.", -1));
        assertTrue(list.isFinishing());

        CameraSetting setting = setup(CameraSetting.class, started);
        assertEquals("Gate", ((TextView) setting.findViewById(R.id.CameraSettingTitle)).getText().toString());
        ((EditText) setting.findViewById(R.id.CameraSettingName)).setText("Front gate");
        ((EditText) setting.findViewById(R.id.CameraSettingSource)).setText(" 127.0.0.1:16011/snap.jpg ");
        ((EditText) setting.findViewById(R.id.CameraSettingAccount)).setText("admin");
        ((EditText) setting.findViewById(R.id.CameraSettingPassword)).setText("secret");
        setting.findViewById(R.id.SaveCameraSetting).performClick();
        assertEquals("Front gate", prefs().getString("CameraName_1", null));
        assertEquals("127.0.0.1:16011/snap.jpg", prefs().getString("CameraSource_1", null));
        assertEquals("admin", prefs().getString("CameraAccount_1", null));
        assertEquals("secret", prefs().getString("CameraPassword_1", null));

        setting.onBackPressed();
        Intent back = shadowOf(setting).getNextStartedActivity();
        assertEquals(CameraListScreen.class.getName(), back.getComponent().getClassName());
        assertEquals("Front gate", list(setup(CameraListScreen.class, back)).getAdapter().getItem(1));
    }
}
