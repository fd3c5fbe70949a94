package com.welmeza.dm.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import standin.PanelStandIn;

/** A posted notification that names a panel and an action reaches DEFihomeService.pendingMessages. */
@RunWith(RobolectricTestRunner.class)
public class NotificationMonitorTest {
    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    private static NotificationMonitor post(String text) {
        NotificationMonitor monitor = Robolectric.buildService(NotificationMonitor.class).create().get();
        Notification notification = new Notification.Builder(TestSupport.context(), "chat").setContentText(text).build();
        monitor.onNotificationPosted(new StatusBarNotification("chat.app", "chat.app", 1, null, 1000, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis()));
        return monitor;
    }

    private static void listServiceAsRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(TestSupport.context(), DEFihomeService.class);
        shadowOf((ActivityManager) TestSupport.context().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    /** Waits until the monitor asked to start the service; the requests it made before are dropped. */
    private static void waitForStart(NotificationMonitor monitor, Class<?> service) {
        TestSupport.waitFor(service.getSimpleName() + " start", () -> {
            for (Intent i; (i = shadowOf(monitor).getNextStartedService()) != null; )
                if (i.getComponent().getClassName().equals(service.getName()))
                    return true;
            return false;
        }, 3000);
    }

    @Test
    public void matchingTextReachesTheServiceOnlyWhenControlByMessageIsOn() {
        TestSupport.panel(TestSupport.field("Farm", 1), 0, "PumpA", "127.0.0.1:18050/1", "Level").putInt("NumberOfMotors", 1).commit();
        listServiceAsRunning(true);
        String on = "PumpA:" + TestSupport.context().getString(R.string.OnStatus);

        NotificationMonitor monitor = post(on);
        waitForStart(monitor, Superviser.class);
        TestSupport.sleep(500);
        assertTrue("control by message is off", DEFihomeService.pendingMessages.isEmpty());

        TestSupport.context().getSharedPreferences("Farm", 0).edit().putBoolean("ControlByMessageActivated", true).commit();
        post("PumpA " + TestSupport.context().getString(R.string.OnStatus));
        post(on);
        TestSupport.waitFor("message handed over", () -> DEFihomeService.pendingMessages.contains(on), 3000);
        TestSupport.sleep(300);
        assertEquals(Collections.singletonList(on), DEFihomeService.pendingMessages);
        assertTrue(TestSupport.context().getSharedPreferences("PH0_Config", 0).getBoolean("HaveManualStarted_PH0", false));
    }

    @Test
    public void aStoppedServiceIsStartedAndTheMessageWaitsForItsLink() throws Exception {
        PanelStandIn.Gateway gateway = PanelStandIn.startGateway(18051, 1);
        TestSupport.panel(TestSupport.field("Farm", 1), 0, "PumpA", "127.0.0.1:18051/1", "Level").putInt("NumberOfMotors", 1)
                .putBoolean("ControlByMessageActivated", true).commit();
        listServiceAsRunning(false);
        waitForStart(post("PumpA:" + TestSupport.context().getString(R.string.OnStatus)), DEFihomeService.class);
        TestSupport.sleep(2000);
        assertTrue("no message before the service has its link", DEFihomeService.pendingMessages.isEmpty());
        TestSupport.startService(null);
        TestSupport.waitFor("panel switched on by the message", () -> gateway.panel(1).on, 10000);
    }
}
