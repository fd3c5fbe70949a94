package com.welmeza.dm.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import standin.PanelStandIn;

/** MainScreen's TTS and offline switches, Back's choices, the long-run reminder after a re-login. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenSwitchesTest {
    @After
    public void tearDown() {
        TestSupport.tearDown();
        DEFihomeService.reloggedIn = false;
    }

    private static SharedPreferences farm() {
        return TestSupport.prefs("Farm");
    }

    private static MainScreen open() {
        return TestSupport.open(MainScreen.class, null);
    }

    @Test
    public void ttsAndOfflineSwitchesAreSavedAndOfflineShowsOnlyForRemoteModes() {
        for (int mode = 0; mode <= 2; mode++) {
            TestSupport.field("Farm", mode).putBoolean("OffLineNotification", mode == 0).commit();
            MainScreen screen = open();
            View offline = screen.findViewById(R.id.OffLineNotification);
            assertEquals(mode == 1 ? View.GONE : View.VISIBLE, offline.getVisibility());
            if (mode == 1)
                continue;
            assertEquals(mode == 0, ((android.widget.CheckBox) offline).isChecked());
            offline.performClick();
            assertEquals(mode != 0, farm().getBoolean("OffLineNotification", mode == 0));
        }
        MainScreen screen = (MainScreen) TestSupport.controllers.get(2).get();
        screen.findViewById(R.id.TTSSwitch).performClick();
        assertFalse(farm().getBoolean("UseTTS", true) || DEFihomeService.useTts);
        screen.findViewById(R.id.TTSSwitch).performClick();
        assertTrue(farm().getBoolean("UseTTS", false) && DEFihomeService.useTts);
    }

    @Test
    public void backRunsInTheBackgroundReturnsToFieldsOrExits() {
        TestSupport.field("Farm", 1).commit();
        MainScreen screen = open();
        // back from the background the wake lock is held once, so leaving frees it
        TestSupport.controllers.get(0).pause().stop().restart().start().resume().pause().stop();
        assertFalse(screen.wakeLock.isHeld());
        TestSupport.controllers.get(0).restart().start().resume();
        TestSupport.startService(shadowOf(screen).getNextStartedService());
        screen.onBackPressed();
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(MainScreen.screenVisible);
        assertFalse(screen.isFinishing());
        assertTrue(DEFihomeService.serviceRunning);

        // after an action request Back only hides the screen, once
        DEFihomeService.actionRequested = true;
        AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        screen.onBackPressed();
        assertEquals(before, ShadowAlertDialog.getLatestDialog());
        assertFalse(DEFihomeService.actionRequested);

        // a switch still running: the screen waits for it off the main thread
        DEFihomeService.actionRunning = true;
        new Thread(() -> {
            TestSupport.sleep(2000);
            DEFihomeService.actionRunning = false;
        }).start();
        screen.onBackPressed();
        TestSupport.press(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(screen.isFinishing());
        TestSupport.waitFor("back to the fields", screen::isFinishing, 10000);
        assertFalse(DEFihomeService.serviceRunning);
        assertFalse(TestSupport.prefs("PH0_Config").getBoolean("HaveManualStarted_PH0", true));
        assertEquals(DEFihomeService.class.getName(), shadowOf(screen).getNextStoppedService().getComponent().getClassName());
        assertEquals(FieldSelectScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        screen = open();
        TestSupport.startService(shadowOf(screen).getNextStartedService());
        screen.onBackPressed();
        TestSupport.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(DEFihomeService.serviceRunning);
        assertEquals(DEFihomeService.class.getName(), shadowOf(screen).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void aReloginShowsTheLongRunReminderUntilNeverRemind() throws Exception {
        PanelStandIn.Gateway gateway = PanelStandIn.startGateway(17040, 1);
        PanelStandIn.startFieldServer(17041, "000000000000", gateway);
        TestSupport.panel(TestSupport.field("Farm", 2), 0, "Pump A", "127.0.0.1:17040/1", "Level")
                .putInt("NumberOfMotors", 1).putString("ServerIP", "127.0.0.1:17041").commit();
        MainScreen screen = open();
        TestSupport.startService(shadowOf(screen).getNextStartedService());
        TestSupport.waitFor("connected", () -> DEFihomeService.connected, 15000);
        gateway.panel(1).silent = true;
        TestSupport.waitFor("disconnected", () -> !DEFihomeService.connected, 15000);
        gateway.panel(1).silent = false;
        TestSupport.waitFor("re-login", () -> DEFihomeService.reloggedIn, 15000);

        // back from the background, the screen reminds once
        TestSupport.controllers.get(0).pause().stop().restart().start().resume();
        AlertDialog reminder = TestSupport.press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(screen.getString(R.string.LongRunReminderText),
                ((TextView) reminder.findViewById(android.R.id.message)).getText().toString());
        assertFalse(DEFihomeService.reloggedIn);
        assertFalse(farm().getBoolean("LongRunReminder", true));

        // never again: the next re-login is not flagged
        gateway.panel(1).silent = true;
        TestSupport.waitFor("disconnected", () -> !DEFihomeService.connected, 15000);
        gateway.panel(1).silent = false;
        TestSupport.waitFor("connected", () -> DEFihomeService.connected, 15000);
        assertFalse(DEFihomeService.reloggedIn);
    }
}
