package com.welmeza.dm.android;

import static com.welmeza.dm.android.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GoogleApiStandIn;
import standin.LineNotifyStandIn;
import standin.StandIns;

/** A panel's alarm messages, opened as MainScreen's panel dialog (Send e-mail) opens it: e-mail, and LINE behind the unlock. */
@RunWith(RobolectricTestRunner.class)
public class SendMessageSettingTest {
    private SendMessageSetting screen;

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    private static SharedPreferences farm() {
        return prefs("Farm");
    }

    /** Field Farm with two panels and the given LINE receivers, the service running, panel 1's settings open. */
    private void open(String lineReceivers) {
        TestSupport.panel(TestSupport.panel(TestSupport.field("Farm", 1), 0, "Pump A", "127.0.0.1:17020/1", "Level"), 1, "Pump B", "127.0.0.1:17020/2", "Level")
                .putInt("NumberOfMotors", 2).putString("LineRecieverList", lineReceivers).commit();
        TestSupport.startService(null);
        reopen();
    }

    private void reopen() {
        TestSupport.closeAll();
        screen = TestSupport.open(SendMessageSetting.class, new Intent(TestSupport.context(), SendMessageSetting.class).putExtra("MotorPosition", 1));
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void emailAlarmsWithThePickedAccountSendATestMail() throws Exception {
        GoogleApiStandIn google = new GoogleApiStandIn();
        StandIns.startHttps(443, null, google);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(TestSupport.context())).addAccount(new Account("farmer@example.com", "com.google"));
        open("");
        assertEquals("Pump B", text(R.id.DeviceName));
        click(R.id.SendMessageActivate);
        assertTrue(farm().getBoolean("SendMessageActivated_1", false) && DEFihomeService.mailAlarmsOn[1]);
        assertFalse(DEFihomeService.mailAlarmsOn[0]);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.SettingLayout).getVisibility());
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "farmer@example.com"));
        assertEquals("farmer@example.com", farm().getString("GmailAccount", ""));

        ((EditText) screen.findViewById(R.id.RecieverList)).setText("Boss:boss@example.com\nann@example.com");
        click(R.id.RecieverSave);
        assertEquals("Boss:boss@example.com\nann@example.com", farm().getString("RecieverList_1", ""));
        click(R.id.TestButton);
        TestSupport.waitFor("two test mails", () -> google.sent.size() == 2, 20000);
        assertEquals("boss@example.com", google.sent.get(0).to.get(0));
        assertEquals("ann@example.com", google.sent.get(1).to.get(0));
        assertEquals("farmer@example.com", google.sent.get(0).account);
        assertTrue(google.sent.get(0).subject.startsWith(screen.getString(R.string.TestMailSubject)));

        click(R.id.SendMessageActivate);
        assertFalse(farm().getBoolean("SendMessageActivated_1", true) || DEFihomeService.mailAlarmsOn[1]);
    }

    @Test
    public void lineAlarmsBehindTheUnlockReachTheChosenReceiverOnly() throws Exception {
        LineNotifyStandIn line = new LineNotifyStandIn("tok1", "tok2", "tok3");
        StandIns.startHttps(443, line, null);
        TestSupport.unlockLine();
        open("adm:Boss:tok1\nadm:Chief:tok2\nAnn:tok3");
        click(R.id.LineNotifyActivate);
        assertTrue(farm().getBoolean("LineNotifyActivated_1", false) && DEFihomeService.lineAlarmsOn[1]);

        click(R.id.LineRecieverList);
        ListView names = TestSupport.dialog().getListView();
        assertEquals("Boss", names.getAdapter().getItem(0).toString());
        assertEquals("Ann", names.getAdapter().getItem(2).toString());
        names.performItemClick(null, 1, 1);
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("adm:Chief:tok2", farm().getString("DeviceLineReceiver_1", ""));
        assertEquals("Chief", text(R.id.LineRecieverList));

        click(R.id.LineTestButton);
        TestSupport.waitFor("a LINE message", () -> line.received.size() == 1, 20000);
        TestSupport.sleep(2000);
        assertEquals(1, line.received.size());
        assertEquals("tok2", line.received.get(0)[0]);
        assertEquals("Chief " + screen.getString(R.string.LineTestMessage), line.received.get(0)[1]);
        // reopened, the saved receiver shows by its name
        reopen();
        assertEquals("Chief", text(R.id.LineRecieverList));
    }

    @Test
    public void lineBlockStaysHiddenWithoutTheUnlock() {
        open("Ann:tok3");
        assertEquals(View.GONE, screen.findViewById(R.id.LineNotifyActivateLayout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.LineNotifySettingLayout).getVisibility());
    }
}
