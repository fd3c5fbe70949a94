package com.welmeza.dm.android;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Mode and passwords on StandByScreen's long-presses; NetConfig opens Configration. */
@RunWith(RobolectricTestRunner.class)
public class ModePasswordTest {
    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    private static SharedPreferences config() {
        return TestSupport.prefs("PH0_Config");
    }

    private StandByScreen open(int mode) {
        config().edit().putInt("DefaultUserClass", mode).commit();
        TestSupport.closeAll();
        return TestSupport.open(StandByScreen.class, null);
    }

    /** Long-presses a view, types text into its dialog and presses which. */
    private static void answer(StandByScreen screen, int view, String text, int which) {
        screen.findViewById(view).performLongClick();
        ((EditText) TestSupport.dialog().findViewById(R.id.NameEditText)).setText(text);
        TestSupport.press(which);
    }

    private static String mode(StandByScreen screen) {
        return ((TextView) screen.findViewById(R.id.VersionText)).getText().toString();
    }

    @Test
    public void superPasswordSetsRemoteSuperAndTheSamePasswordClearsIt() {
        StandByScreen screen = open(2);
        answer(screen, R.id.Version, "4711", BUTTON_POSITIVE);
        assertEquals(0, config().getInt("DefaultUserClass", 2));
        assertEquals("4711", config().getString("SuperPassword", "0"));
        assertEquals(0, DEFihomeService.authorityLevel);
        assertEquals(screen.getString(R.string.RemoteSuper), mode(screen));

        answer(screen, R.id.Version, "4711", BUTTON_POSITIVE);
        assertEquals(2, config().getInt("DefaultUserClass", 0));
        assertEquals("0", config().getString("SuperPassword", ""));
        assertEquals(screen.getString(R.string.RemoteMonitor), mode(screen));
    }

    @Test
    public void wrongOrEmptySuperPasswordChangesNothingButTheMode() {
        StandByScreen screen = open(2);
        answer(screen, R.id.Version, "", BUTTON_POSITIVE);
        assertFalse(config().contains("SuperPassword"));
        config().edit().putString("SuperPassword", "4711").putInt("DefaultUserClass", 0).commit();
        // a wrong one locks to remote monitor and keeps the password; Cancel changes nothing
        answer(screen, R.id.Version, "1234", BUTTON_POSITIVE);
        assertEquals(2, config().getInt("DefaultUserClass", 0));
        assertEquals(screen.getString(R.string.ClassLlock), ShadowToast.getTextOfLatestToast());
        answer(screen, R.id.Version, "4711", BUTTON_NEGATIVE);
        assertEquals("4711", config().getString("SuperPassword", "0"));
    }

    @Test
    public void loginLongPressMovesServerToSuperOnlyOnceASuperPasswordExists() {
        StandByScreen screen = open(1);
        screen.findViewById(R.id.LoginButton).performLongClick();
        assertEquals(1, config().getInt("DefaultUserClass", 2));
        config().edit().putString("SuperPassword", "4711").commit();
        screen.findViewById(R.id.LoginButton).performLongClick();
        assertEquals(0, config().getInt("DefaultUserClass", 2));
        assertEquals(screen.getString(R.string.RemoteSuper), mode(screen));
        config().edit().putInt("DefaultUserClass", 2).commit();
        screen.findViewById(R.id.LoginButton).performLongClick();
        assertEquals(2, config().getInt("DefaultUserClass", 0));
    }

    @Test
    public void netConfigLongPressSetsTheRemotePasswordInServerModeOnly() {
        config().edit().putString("RemotePassword", "old").commit();
        open(0).findViewById(R.id.NetConfigButton).performLongClick();
        assertNull(ShadowAlertDialog.getLatestDialog());
        StandByScreen screen = open(1);
        screen.findViewById(R.id.NetConfigButton).performLongClick();
        EditText input = TestSupport.dialog().findViewById(R.id.NameEditText);
        assertEquals("old", input.getText().toString());
        input.setText("s3cret");
        TestSupport.press(BUTTON_POSITIVE);
        assertEquals("s3cret", config().getString("RemotePassword", ""));
        // the app ends so that it starts again with it
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void netConfigOpensConfigurationInModesZeroAndOneWithAField() {
        config().edit().putString("PH0", "Farm").commit();
        for (int mode = 0; mode <= 2; mode++) {
            StandByScreen screen = open(mode);
            screen.findViewById(R.id.NetConfigButton).performClick();
            Intent next = TestSupport.startedScreen(screen);
            assertEquals(mode < 2 ? Configration.class.getName() : null, next == null ? null : next.getComponent().getClassName());
            assertEquals(mode < 2, screen.isFinishing());
        }
        config().edit().remove("PH0").commit();
        StandByScreen screen = open(1);
        screen.findViewById(R.id.NetConfigButton).performClick();
        assertEquals(screen.getString(R.string.NoDefaultField), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }
}
