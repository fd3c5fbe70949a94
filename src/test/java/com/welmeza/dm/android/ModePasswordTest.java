package com.welmeza.dm.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** J2 (mode and passwords on StandByScreen's long-presses) and J3 (NetConfig opens Configration). */
@RunWith(RobolectricTestRunner.class)
public class ModePasswordTest {
    private ActivityController<StandByScreen> controller;

    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.pause().stop().destroy();
        TestSupport.reset();
    }

    private static SharedPreferences config() {
        return TestSupport.context().getSharedPreferences("PH0_Config", 0);
    }

    private StandByScreen open() {
        controller = Robolectric.buildActivity(StandByScreen.class).create().start().resume();
        return controller.get();
    }

    /** Long-presses a view, types text into the dialog's field and presses which. */
    private static AlertDialog answer(StandByScreen screen, int view, String text, int which) {
        screen.findViewById(view).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (text != null)
            ((EditText) dialog.findViewById(R.id.NameEditText)).setText(text);
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static String mode(StandByScreen screen) {
        return ((TextView) screen.findViewById(R.id.VersionText)).getText().toString();
    }

    @Test
    public void superPasswordSetsRemoteSuperAndTheSamePasswordClearsIt() {
        StandByScreen screen = open();
        answer(screen, R.id.Version, "4711", DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, config().getInt("DefaultUserClass", 2));
        assertEquals("4711", config().getString("SuperPassword", "0"));
        assertEquals(0, DEFihomeService.authorityLevel);
        assertEquals(screen.getString(R.string.RemoteSuper), mode(screen));

        answer(screen, R.id.Version, "4711", DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, config().getInt("DefaultUserClass", 0));
        assertEquals("0", config().getString("SuperPassword", ""));
        assertEquals(screen.getString(R.string.RemoteMonitor), mode(screen));
    }

    @Test
    public void wrongOrEmptySuperPasswordChangesNothingButTheMode() {
        StandByScreen screen = open();
        // none set and nothing typed: nothing happens
        answer(screen, R.id.Version, "", DialogInterface.BUTTON_POSITIVE);
        assertFalse(config().contains("SuperPassword"));
        assertEquals(2, config().getInt("DefaultUserClass", 2));
        config().edit().putString("SuperPassword", "4711").putInt("DefaultUserClass", 0).commit();
        // a wrong one locks to remote monitor and keeps the password; Cancel changes nothing
        answer(screen, R.id.Version, "1234", DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, config().getInt("DefaultUserClass", 0));
        assertEquals("4711", config().getString("SuperPassword", "0"));
        assertEquals(screen.getString(R.string.ClassLlock), ShadowToast.getTextOfLatestToast());
        answer(screen, R.id.Version, "4711", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("4711", config().getString("SuperPassword", "0"));
        // the shared input view is free again for the next dialog
        assertNull(screen.netConfigView.getParent());
    }

    @Test
    public void loginLongPressMovesServerToSuperOnlyOnceASuperPasswordExists() {
        config().edit().putInt("DefaultUserClass", 1).commit();
        StandByScreen screen = open();
        screen.findViewById(R.id.LoginButton).performLongClick();
        assertEquals(1, config().getInt("DefaultUserClass", 2));
        config().edit().putString("SuperPassword", "4711").commit();
        screen.findViewById(R.id.LoginButton).performLongClick();
        assertEquals(0, config().getInt("DefaultUserClass", 2));
        assertEquals(screen.getString(R.string.RemoteSuper), mode(screen));
        // from remote monitor it does not climb
        config().edit().putInt("DefaultUserClass", 2).commit();
        screen.findViewById(R.id.LoginButton).performLongClick();
        assertEquals(2, config().getInt("DefaultUserClass", 0));
    }

    @Test
    public void netConfigLongPressSetsTheRemotePasswordInServerModeOnly() {
        config().edit().putInt("DefaultUserClass", 0).putString("RemotePassword", "old").commit();
        StandByScreen screen = open();
        screen.findViewById(R.id.NetConfigButton).performLongClick();
        assertNull(ShadowAlertDialog.getLatestDialog());
        controller.pause().stop().destroy();

        config().edit().putInt("DefaultUserClass", 1).commit();
        screen = open();
        screen.findViewById(R.id.NetConfigButton).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.NameEditText);
        assertEquals("old", input.getText().toString());
        input.setText("s3cret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("s3cret", config().getString("RemotePassword", ""));
        // the app restarts to take it up
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void netConfigOpensConfigurationInModesZeroAndOneWithAField() {
        for (int mode = 0; mode <= 2; mode++) {
            config().edit().putInt("DefaultUserClass", mode).putString("PH0", "Farm").commit();
            StandByScreen screen = open();
            screen.findViewById(R.id.NetConfigButton).performClick();
            android.content.Intent next = shadowOf(screen).getNextStartedActivity();
            while (next != null && next.getComponent() == null)
                next = shadowOf(screen).getNextStartedActivity();
            if (mode < 2) {
                assertEquals(Configration.class.getName(), next.getComponent().getClassName());
                assertTrue(screen.isFinishing());
            } else {
                assertNull(next);
                assertFalse(screen.isFinishing());
            }
            controller.pause().stop().destroy();
        }
        config().edit().putInt("DefaultUserClass", 1).remove("PH0").commit();
        StandByScreen screen = open();
        screen.findViewById(R.id.NetConfigButton).performClick();
        assertEquals(screen.getString(R.string.NoDefaultField), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }
}
