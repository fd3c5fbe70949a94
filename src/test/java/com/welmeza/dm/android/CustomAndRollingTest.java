package com.welmeza.dm.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.PanelStandIn;

/** The custom board over DM/custom.png that MainScreen hands over to, and the rolling show with swipes. */
@RunWith(RobolectricTestRunner.class)
public class CustomAndRollingTest {
    @After
    public void tearDown() {
        TestSupport.tearDown();
        DEFihomeService.customMainScreen = false;
        DEFihomeService.rollingShowOn = false;
    }

    private static void field(boolean custom, boolean rolling) throws Exception {
        PanelStandIn.Gateway gateway = PanelStandIn.startGateway(18031, 1, 2);
        gateway.panel(1).setReading(1, 123);
        gateway.panel(2).setReading(1, 45);
        TestSupport.panel(TestSupport.panel(TestSupport.field("Farm", 1), 0, "PumpA", "127.0.0.1:18031/1", "Level"), 1, "PumpB", "127.0.0.1:18031/2", "Level")
                .putInt("NumberOfMotors", 2).putFloat("UpperThreshold_1_0", 10).putString("UpperThresholdMessage_1_0", "high")
                .putBoolean("CustomMainScreen", custom).putBoolean("RollingShow", rolling).putString("DisplayItemSetting", "0,1").putInt("DisplayTime", 60).commit();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int background(Activity screen, int id) {
        View view = screen.findViewById(id);
        return view.getBackground() instanceof ColorDrawable ? ((ColorDrawable) view.getBackground()).getColor() : 0;
    }

    private static Intent assertOpened(Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertTrue(from.isFinishing());
        return next;
    }

    @Test
    public void mainScreenHandsOverToTheBoardUntilItsClockIsLongPressed() throws Exception {
        field(true, false);
        File image = new File(Environment.getExternalStorageDirectory(), "DM/custom.png");
        image.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ActivityController<MainScreen> mainScreen = TestSupport.opened(Robolectric.buildActivity(MainScreen.class).create().start().resume());
        TestSupport.startService(shadowOf(mainScreen.get()).getNextStartedService());
        assertTrue(DEFihomeService.customMainScreen);
        mainScreen.pause().stop().restart();
        Intent intent = assertOpened(mainScreen.get(), CustomMainScreen.class);

        CustomMainScreen screen = TestSupport.open(CustomMainScreen.class, intent);
        assertTrue(((ImageView) screen.findViewById(R.id.CustomBG)).getDrawable() != null);
        int red = screen.getColor(R.color.red);
        TestSupport.waitFor("board values with the alarm cell red", () -> text(screen, R.id.D1V1).equals("Level:4.5m")
                && text(screen, R.id.D0V1).equals("Level:12.3m") && background(screen, R.id.D0V1) == red, 10000);
        assertTrue(background(screen, R.id.D1V1) != red);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.D0V2).getVisibility());

        screen.findViewById(R.id.CurrentTime).performLongClick();
        assertFalse(DEFihomeService.customMainScreen);
        assertOpened(screen, MainScreen.class);
    }

    @Test
    public void boardWithoutItsImageGoesBackToMainScreen() {
        TestSupport.field("Farm", 1).commit();
        new File(Environment.getExternalStorageDirectory(), "DM/custom.png").delete();
        DEFihomeService.customMainScreen = true;
        ActivityController<CustomMainScreen> custom = TestSupport.opened(Robolectric.buildActivity(CustomMainScreen.class).create().start());
        assertFalse(DEFihomeService.customMainScreen);
        assertOpened(custom.get(), MainScreen.class);
    }

    private static void swipe(Activity screen, float dx) {
        long t = SystemClock.uptimeMillis();
        float x = 160 - dx / 2;
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x + dx / 2, 200, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x + dx, 200, 0));
    }

    private static void waitForName(Activity screen, String name) {
        TestSupport.waitFor("rolling show at " + name, () -> text(screen, R.id.DeviceName).equals(name), 5000);
    }

    @Test
    public void serviceStartsTheRollingShowThatSwipesMoveThroughAndALongPressLeaves() throws Exception {
        field(false, true);
        DEFihomeService service = TestSupport.startService(null);
        TestSupport.waitFor("rolling show started", () -> DEFihomeService.rollingShowOn && shadowOf(service).peekNextStartedActivity() != null, 5000);
        Intent intent = shadowOf(service).getNextStartedActivity();
        assertEquals(RollingShowScreen.class.getName(), intent.getComponent().getClassName());
        RollingShowScreen screen = TestSupport.open(RollingShowScreen.class, intent);
        TestSupport.waitFor("readings", () -> "12.3".equals(DEFihomeService.deviceItems.get(0).get("Count_1")), 5000);
        waitForName(screen, "PumpA");
        TestSupport.waitFor("count shown", () -> text(screen, R.id.Count_1).equals("12.3"), 3000);
        swipe(screen, -200);
        waitForName(screen, "PumpB");
        swipe(screen, -200);
        waitForName(screen, "PumpA");
        swipe(screen, 200);
        waitForName(screen, "PumpB");

        screen.findViewById(R.id.DeviceName).performLongClick();
        assertFalse(DEFihomeService.rollingShowOn);
        assertOpened(screen, MainScreen.class);
        swipe(screen, -200); // ends the current dwell, so the show's thread stops now
    }

    private static boolean threadOf(Class<?> screen) {
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).anyMatch(f -> f.getClassName().startsWith(screen.getName() + "$"));
    }

    @Test
    public void boardAndShowBearOddSettingsAndLetGoOfWakeLocksAndThreadsWhenClosed() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            File image = new File(Environment.getExternalStorageDirectory(), "DM/custom.png");
            image.getParentFile().mkdirs();
            Files.write(image.toPath(), new byte[] {1, 2, 3});
            ShadowBitmapFactory.setAllowInvalidImageData(false); // it decodes to null, as on Android
            // no DisplayItemSetting: an empty list
            TestSupport.panel(TestSupport.panel(TestSupport.field("Farm", 1), 0, "PumpA", "", "Level"), 1, "PumpB", "", "Level")
                    .putInt("NumberOfMotors", 2).putInt("DisplayTime", 1).commit();
            DEFihomeService.loadSettings();
            DEFihomeService.serviceRunning = true; // keeps the board's clock going
            CustomMainScreen board = TestSupport.open(CustomMainScreen.class, null);
            assertNull(((ImageView) board.findViewById(R.id.CustomBG)).getDrawable());
            RollingShowScreen empty = TestSupport.open(RollingShowScreen.class, null);
            TestSupport.prefs("Farm").edit().putString("DisplayItemSetting", "7,1").commit();
            RollingShowScreen show = TestSupport.open(RollingShowScreen.class, null);
            waitForName(show, "PumpB"); // position 7 is passed over
            assertTrue(crashes.isEmpty() && board.wakeLock.isHeld() && threadOf(CustomMainScreen.class));

            TestSupport.closeAll();
            assertFalse(board.wakeLock.isHeld() || empty.wakeLock.isHeld() || show.wakeLock.isHeld());
            TestSupport.waitFor("threads ended", () -> !threadOf(CustomMainScreen.class) && !threadOf(RollingShowScreen.class), 3000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
