package com.welmeza.dm.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.CloudStandIn;
import standin.PanelStandIn;

/** Superviser restarts a silent DEFihomeService and shows the cloud stand-in's messages. Uses port 50400. */
@RunWith(RobolectricTestRunner.class)
public class SuperviserTest {
    private CloudStandIn cloud;
    private final List<Superviser> started = new ArrayList<>();

    @After
    public void tearDown() {
        Superviser.running = false;
        TestSupport.tearDown();
        // each loop ends (the main looper runs meanwhile), so none runs on into the next test
        for (Superviser superviser : started)
            TestSupport.waitFor("the loop's end", () -> shadowOf(superviser).isStoppedBySelf(), 15000);
        Superviser.lastCheckTime = 0;
    }

    /** What ActivityManager reports as running: DEFihomeService or nothing. */
    private static void serviceListed(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(TestSupport.context(), DEFihomeService.class);
        shadowOf((ActivityManager) TestSupport.context().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    private Superviser startSuperviser() {
        Superviser.lastCheckTime = 0;
        Superviser superviser = Robolectric.buildService(Superviser.class, new Intent(TestSupport.context(), Superviser.class)).create().startCommand(0, 1).get();
        started.add(superviser);
        return superviser;
    }

    @Test
    public void restartsASilentServiceAndLeavesALiveOneAlone() {
        TestSupport.field("Farm", 1).commit();
        TestSupport.startService(null);
        assertTrue(TestSupport.context().getSharedPreferences("PH0_Config", 0).getBoolean("HaveManualStarted_PH0", false));
        serviceListed(true);
        Superviser superviser = startSuperviser();
        TestSupport.sleep(6000);
        assertNull("a live service is left running", shadowOf(superviser).getNextStoppedService());
        assertTrue(DEFihomeService.serviceRunning);

        // the service's loop hangs: its last sign of life is more than 45 s old
        DEFihomeService.keepRunning = false;
        TestSupport.sleep(1500);
        DEFihomeService.lastAliveTime = System.currentTimeMillis() - 46000;
        TestSupport.waitFor("silent service stopped", () -> shadowOf(superviser).getNextStoppedService() != null, 8000);
        assertTrue(!DEFihomeService.serviceRunning && Superviser.restartRequested);
        serviceListed(false);
        TestSupport.waitFor("service started again", () -> shadowOf(superviser).peekNextStartedService() != null, 8000);
        Intent intent = shadowOf(superviser).getNextStartedService();
        assertEquals(DEFihomeService.class.getName(), intent.getComponent().getClassName());
        long before = System.currentTimeMillis();
        TestSupport.startService(intent);
        TestSupport.waitFor("service alive again", () -> DEFihomeService.serviceRunning && DEFihomeService.lastAliveTime >= before, 5000);
    }

    @Test
    public void destroyedSuperviserEndsItsLoop() {
        TestSupport.field("Farm", 1).commit();
        TestSupport.prefs("PH0_Config").edit().putBoolean("HaveManualStarted_PH0", true).commit();
        Superviser superviser = startSuperviser();
        TestSupport.waitFor("the loop", () -> Superviser.lastCheckTime > 0, 5000);
        superviser.onDestroy();
        TestSupport.sleep(6000);
        assertEquals("no loop goes on after onDestroy", 0, Superviser.lastCheckTime);
    }

    @Test
    public void aDisabledNotificationListenerIsReportedOnAChannelThatShows() {
        TestSupport.field("Farm", 1).putBoolean("ControlByMessageActivated", true).commit();
        TestSupport.prefs("PH0_Config").edit().putBoolean("HaveManualStarted_PH0", true).commit();
        startSuperviser();
        NotificationManager manager = (NotificationManager) TestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE);
        String alert = "EM " + TestSupport.context().getString(R.string.NM_been_disable);
        TestSupport.waitFor("the alert", () -> shadowOf(manager).getNotification(0) != null, 5000);
        Notification shown = shadowOf(manager).getNotification(0);
        assertEquals(alert, shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(manager.getNotificationChannel(shown.getChannelId()).getImportance() > NotificationManager.IMPORTANCE_NONE);
    }

    private static List<Notification> notifications(String channel) {
        List<Notification> found = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) TestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (channel.equals(n.getChannelId()))
                found.add(n);
        return found;
    }

    private static boolean shown(String channel, String text) {
        for (Notification n : notifications(channel))
            if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text))
                return true;
        return false;
    }

    @Test
    public void offlineNotificationShowsCloudMessages() throws Exception {
        Context context = TestSupport.context();
        CloudStandIn.connectionError = context.getString(R.string.TTSforConnectionError);
        PanelStandIn.Gateway gateway = PanelStandIn.startGateway(18040, 1, 2);
        gateway.panel(1).setReading(1, 300);
        gateway.panel(2).silent = true;
        cloud = CloudStandIn.start(50400, PanelStandIn.startFieldServer(18041, "001002003004", 500, gateway));
        cloud.limit(1, 1, true, 20, "Panel1 level high");
        TestSupport.field("Remote", 2).putString("ServerIP", "127.0.0.1:18041").putString("FieldAuthority", "001002003004")
                .putBoolean("OffLineNotification", true).commit();
        context.getSharedPreferences("PH0_Config", 0).edit().putBoolean("HaveManualStarted_PH0", false).commit();
        startSuperviser();

        TestSupport.waitFor("cloud messages shown", () -> shown("1118", "Panel1 level high") && shown("0902", "Panel2 " + CloudStandIn.connectionError), 20000);
        Notification message = notifications("1118").get(0);
        assertEquals("Remote " + context.getString(R.string.CloudMessage), message.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        TestSupport.waitFor("messages acknowledged", () -> cloud.delivered.contains("Panel1 level high"), 5000);
    }
}
