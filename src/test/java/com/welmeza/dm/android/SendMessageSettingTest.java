package com.welmeza.dm.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.GoogleApiStandIn;
import standin.LineNotifyStandIn;
import standin.StandIns;

/** J12: a panel's alarm messages, opened as MainScreen's panel dialog (Send e-mail) opens it: e-mail and LINE. */
@RunWith(RobolectricTestRunner.class)
public class SendMessageSettingTest {
    private ActivityController<SendMessageSetting> controller;
    private Intent intent;

    @After
    public void tearDown() {
        if (controller != null)
            controller.pause().stop().destroy();
        TestSupport.reset();
        StandIns.stopAll();
    }

    private static SharedPreferences farm() {
        return TestSupport.context().getSharedPreferences("Farm", 0);
    }

    /** Field Farm with two panels (the given LINE receivers), the service running, panel 1's settings open. */
    private SendMessageSetting open(String lineReceivers) {
        TestSupport.panel(TestSupport.panel(TestSupport.field("Farm", 1), 0, "Pump A", "127.0.0.1:17020/1", "Level"), 1, "Pump B", "127.0.0.1:17020/2", "Level")
                .putInt("NumberOfMotors", 2).putString("LineRecieverList", lineReceivers).commit();
        TestSupport.startService(null);
        intent = new Intent(TestSupport.context(), SendMessageSetting.class).putExtra("MotorPosition", 1);
        controller = Robolectric.buildActivity(SendMessageSetting.class, intent).create().start().resume();
        return controller.get();
    }

    /** Writes this device's code as the LINE unlock, as the vendor's confirmation would. */
    private static void unlockLine() {
        StringBuilder id = new StringBuilder();
        for (byte b : OperationSetting.buildDeviceCode())
            id.append(id.length() == 0 ? "" : ":").append(b);
        TestSupport.context().getSharedPreferences("PH0_Auth", 0).edit().putString("LineNotifyAuthID", id.toString()).commit();
    }

    private static void press(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void emailAlarmsWithThePickedAccountSendATestMail() throws Exception {
        GoogleApiStandIn google = new GoogleApiStandIn();
        StandIns.startHttps(443, null, google);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(TestSupport.context())).addAccount(new Account("farmer@example.com", "com.google"));
        SendMessageSetting screen = open("");
        assertEquals("Pump B", ((TextView) screen.findViewById(R.id.DeviceName)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.LineNotifyActivateLayout).getVisibility());

        screen.findViewById(R.id.SendMessageActivate).performClick();
        assertTrue(farm().getBoolean("SendMessageActivated_1", false) && DEFihomeService.u1[1]);
        assertFalse(DEFihomeService.u1[0]);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.SettingLayout).getVisibility());
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "farmer@example.com"));
        assertEquals("farmer@example.com", farm().getString("GmailAccount", ""));

        ((EditText) screen.findViewById(R.id.RecieverList)).setText("Boss:boss@example.com\nann@example.com");
        screen.findViewById(R.id.RecieverSave).performClick();
        assertEquals("Boss:boss@example.com\nann@example.com", farm().getString("RecieverList_1", ""));
        screen.findViewById(R.id.TestButton).performClick();
        TestSupport.waitFor("two test mails", () -> google.sent.size() == 2, 20000);
        assertEquals("boss@example.com", google.sent.get(0).to.get(0));
        assertEquals("ann@example.com", google.sent.get(1).to.get(0));
        assertEquals("farmer@example.com", google.sent.get(0).account);
        assertTrue(google.sent.get(0).subject.startsWith(screen.getString(R.string.TestMailSubject)));

        // switched off, for this panel only
        screen.findViewById(R.id.SendMessageActivate).performClick();
        assertFalse(farm().getBoolean("SendMessageActivated_1", true) || DEFihomeService.u1[1]);
    }

    @Test
    public void lineAlarmsBehindTheUnlockReachTheChosenReceiverOnly() throws Exception {
        LineNotifyStandIn line = new LineNotifyStandIn("tok1", "tok2", "tok3");
        StandIns.startHttps(443, line, null);
        unlockLine();
        SendMessageSetting screen = open("adm:Boss:tok1\nadm:Chief:tok2\nAnn:tok3");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.LineNotifyActivateLayout).getVisibility());
        screen.findViewById(R.id.LineNotifyActivate).performClick();
        assertTrue(farm().getBoolean("LineNotifyActivated_1", false) && DEFihomeService.U1[1]);

        screen.findViewById(R.id.LineRecieverList).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView names = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        assertEquals("Boss", names.getAdapter().getItem(0).toString());
        assertEquals("Ann", names.getAdapter().getItem(2).toString());
        names.performItemClick(null, 1, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("adm:Chief:tok2", farm().getString("DeviceLineReceiver_1", ""));
        assertEquals("Chief", ((TextView) screen.findViewById(R.id.LineRecieverList)).getText().toString());

        screen.findViewById(R.id.LineTestButton).performClick();
        TestSupport.waitFor("a LINE message", () -> line.received.size() == 1, 20000);
        TestSupport.sleep(2000);
        assertEquals(1, line.received.size());
        assertEquals("tok2", line.received.get(0)[0]);
        assertEquals("Chief " + screen.getString(R.string.LineTestMessage), line.received.get(0)[1]);

        // reopened, the saved receiver shows by its name
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(SendMessageSetting.class, intent).create().start().resume();
        assertEquals("Chief", ((TextView) controller.get().findViewById(R.id.LineRecieverList)).getText().toString());
    }

    @Test
    public void lineBlockStaysHiddenWithoutTheUnlock() {
        SendMessageSetting screen = open("Ann:tok3");
        assertEquals(View.GONE, screen.findViewById(R.id.LineNotifyActivateLayout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.LineNotifySettingLayout).getVisibility());
    }
}
