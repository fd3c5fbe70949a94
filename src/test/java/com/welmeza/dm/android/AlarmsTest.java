package com.welmeza.dm.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import standin.GoogleApiStandIn;
import standin.LineNotifyStandIn;
import standin.PanelStandIn;
import standin.StandIns;

/** Alarms past a panel's limits, their release, and the messages and cycles that go with them. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    /** One panel in mode 1 whose counter Level has the limits 0.0 to 20.0 with one-second delays. */
    private static PanelStandIn.Panel limitedPanel(int port, SharedPreferences.Editor more) throws Exception {
        PanelStandIn.Gateway gateway = PanelStandIn.startGateway(port, 1);
        gateway.panel(1).setReading(1, 150);
        TestSupport.panel(TestSupport.field("Farm", 1), 0, "Pump A", "127.0.0.1:" + port + "/1", "Level").putInt("NumberOfMotors", 1)
                .putFloat("UpperThreshold_1_0", 20f).putFloat("LowerThreshold_1_0", 0f).putInt("UpperTriggerDelay_1_0", 1).putInt("UpperReleaseDelay_1_0", 1)
                .putString("UpperThresholdMessage_1_0", "too high").putString("UpperReleaseMessage_1_0", "back to normal")
                .putBoolean("KeepAlarm_1_0", true).putString("SensorMessage_0", "no answer").commit();
        if (more != null)
            more.commit();
        return gateway.panel(1);
    }

    private static SharedPreferences.Editor farm() {
        return TestSupport.context().getSharedPreferences("Farm", 0).edit();
    }

    private static boolean notified(String text) {
        NotificationManager manager = (NotificationManager) TestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications())
            if (String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text))
                return true;
        return false;
    }

    private static String message() {
        return DEFihomeService.deviceItems.get(0).get("Message").toString();
    }

    @Test
    public void readingPastTheUpperLimitRaisesAndReleasesTheAlarm() throws Exception {
        PanelStandIn.Panel panel = limitedPanel(16101, farm().putInt("AllDeviceRelatedCamera_WhenON_0", 1));
        TestSupport.startService(null);
        TestSupport.waitFor("first reading", () -> "15.0".equals(DEFihomeService.deviceItems.get(0).get("Count_1")), 8000);
        panel.setReading(1, 250);
        TestSupport.waitFor("alarm", () -> message().equals("Level too high"), 8000);
        assertTrue(notified("Pump A Level too high"));
        assertEquals("Pump A Level too high", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertTrue(DEFihomeService.cameraViewRequested);
        assertEquals(1, (int) DEFihomeService.requestedCameras.get(0));
        panel.setReading(1, 190);
        TestSupport.waitFor("release", () -> message().equals(""), 8000);
        assertTrue(notified("Pump A Level back to normal"));
    }

    @Test
    public void aReadingPastTheLimitForLessThanItsDelayRaisesNothing() throws Exception {
        PanelStandIn.Panel panel = limitedPanel(16103, farm().putInt("UpperTriggerDelay_1_0", 30).putBoolean("UseTTS", false));
        TestSupport.startService(null);
        panel.setReading(1, 250);
        TestSupport.waitFor("reading", () -> "25.0".equals(DEFihomeService.deviceItems.get(0).get("Count_1")), 8000);
        TestSupport.sleep(2500);
        assertEquals("", message());
        assertFalse(notified("too high"));
    }

    @Test
    public void aPanelThatStopsAnsweringRaisesItsSensorMessage() throws Exception {
        PanelStandIn.Panel panel = limitedPanel(16105, null);
        TestSupport.startService(null);
        TestSupport.waitFor("first reading", () -> "15.0".equals(DEFihomeService.deviceItems.get(0).get("Count_1")), 8000);
        panel.silent = true;
        TestSupport.waitFor("sensor message", () -> message().equals("no answer"), 15000);
        assertTrue(notified("Pump A no answer"));
    }

    @Test
    public void alarmsAndStatusCyclesGoByMailAndLine() throws Exception {
        LineNotifyStandIn line = new LineNotifyStandIn("tok1");
        GoogleApiStandIn google = new GoogleApiStandIn();
        StandIns.startHttps(443, line, google);
        shadowOf(AccountManager.get(TestSupport.context())).addAccount(new Account("farmer@example.com", "com.google"));
        TestSupport.unlockLine();
        PanelStandIn.Panel panel = limitedPanel(16107, farm().putString("GmailAccount", "farmer@example.com").putBoolean("SendMessageActivated_0", true)
                .putString("RecieverList_0", "Boss:boss@example.com").putBoolean("LineNotifyActivated_0", true)
                .putString("DeviceLineReceiver_0", "adm:Boss:tok1").putBoolean("SendMessageCycleActivated_0", true).putInt("SendMessageCycleValue_0", 2));
        TestSupport.startService(null);
        assertTrue(DEFihomeService.Y1);
        TestSupport.waitFor("status message", () -> google.sent.stream().anyMatch(m -> m.text.contains("15.0")), 15000);
        panel.setReading(1, 250);
        TestSupport.waitFor("alarm mail", () -> google.sent.stream().anyMatch(m -> m.text.contains("Pump A Level too high")), 15000);
        assertEquals(java.util.Arrays.asList("boss@example.com"), google.sent.get(0).to);
        TestSupport.waitFor("alarm on LINE", () -> line.received.stream().anyMatch(r -> r[1].contains("Pump A Level too high")), 15000);
    }

    @Test
    public void theRollingShowOpensWhenTheFieldAsksForIt() throws Exception {
        limitedPanel(16109, farm().putBoolean("RollingShow", true));
        TestSupport.startService(null);
        TestSupport.waitFor("rolling show", () -> {
            android.content.Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(RollingShowScreen.class.getName());
        }, 5000);
        assertTrue(DEFihomeService.rollingShowOn);
    }
}
