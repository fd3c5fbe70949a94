package com.welmeza.dm.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AlarmManagerReciever starts Superviser on its alarm and, with JustBoot, after a boot. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundStartTest {
    private static Intent broadcast(Intent intent) {
        Application app = (Application) TestSupport.context();
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(Superviser.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void alarmAndBootStartTheSuperviser() {
        // the alarm as Superviser's scheduleRegularCheck sets it
        Intent alarm = new Intent(TestSupport.context(), AlarmManagerReciever.class).putExtra("msg", "RegularCheck");
        assertFalse(broadcast(alarm).getBooleanExtra("JustBoot", false));
        assertTrue(broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)).getBooleanExtra("JustBoot", false));
    }
}
