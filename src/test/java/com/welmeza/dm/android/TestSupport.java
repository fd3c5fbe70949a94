package com.welmeza.dm.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandIns;

/** Test helpers: a field's prefs, the service started as Android starts it, screens opened and closed, waiting on background threads. */
final class TestSupport {
    /** The screens the current test opened, oldest first. */
    static final List<ActivityController<?>> controllers = new ArrayList<>();

    private TestSupport() {
    }

    /** Opens screen with intent (null: a plain one) created, started and resumed; tearDown destroys it. */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return opened(Robolectric.buildActivity(screen, intent).create().start().resume()).get();
    }

    /** Opens screen as Robolectric's setup() does: also visible, so work posted to its views runs. */
    static <T extends Activity> T setup(Class<T> screen, Intent intent) {
        return opened(Robolectric.buildActivity(screen, intent).setup()).get();
    }

    /** Registers a screen the test builds and drives itself, for tearDown to destroy. */
    static <T extends Activity> ActivityController<T> opened(ActivityController<T> controller) {
        controllers.add(controller);
        return controller;
    }

    /** Destroys the opened screens, newest first. */
    static void closeAll() {
        while (!controllers.isEmpty())
            controllers.remove(controllers.size() - 1).pause().stop().destroy();
    }

    /** After each test: the screens closed, the service's shared state reset, the stand-ins stopped. */
    static void tearDown() {
        closeAll();
        reset();
        StandIns.stopAll();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Makes field name the current field in mode (PH0_Config) and returns its emptied prefs editor. */
    static SharedPreferences.Editor field(String name, int mode) {
        context().getSharedPreferences("PH0_Config", 0).edit().putString("PH0", name).putInt("DefaultUserClass", mode).commit();
        DEFihomeService.appContext = context();
        DEFihomeService.fieldName = name;
        DEFihomeService.authorityLevel = mode;
        return context().getSharedPreferences(name, 0).edit().clear();
    }

    /** Panel i of the field: name, MotorIP (host:port/address) and the name of its first counter. */
    static SharedPreferences.Editor panel(SharedPreferences.Editor field, int i, String name, String motorIp, String counter1) {
        return field.putString("MotorName_" + i, name).putString("MotorIP_" + i, motorIp).putString("Name_1_" + i, counter1)
                .putString("Name_2_" + i, "").putString("Name_3_" + i, "").putInt("FloatDot_1_" + i, 1).putString("Unit_1_" + i, "m");
    }

    /** Runs the service as Android does for a start request (the intent the app passed, or a plain one). */
    static DEFihomeService startService(Intent intent) {
        if (intent == null)
            intent = new Intent(context(), DEFihomeService.class);
        return Robolectric.buildService(DEFihomeService.class, intent).create().startCommand(0, 1).get();
    }

    /** Ends a running service loop and clears the requests and flags the screens share with it. */
    static void reset() {
        if (DEFihomeService.serviceRunning) {
            DEFihomeService.serviceRunning = false;
            sleep(1500);
        }
        DEFihomeService.commandQueue.clear();
        DEFihomeService.turnOnQueue.clear();
        DEFihomeService.turnOffQueue.clear();
        DEFihomeService.pendingMessages.clear();
        DEFihomeService.requestedCameras.clear();
        DEFihomeService.cameraViewRequested = false;
        DEFihomeService.historyRequest = "";
        DEFihomeService.historyReply = "";
        DEFihomeService.editingSettings = false;
        DEFihomeService.connected = false;
        MainScreen.refreshPending = true;
    }

    /** Waits for a background thread's result, running the main looper meanwhile. */
    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            sleep(50);
        }
    }

    /** Taps a dialog button (DialogInterface.BUTTON_*) and runs what its listener posts to the main looper. */
    static AlertDialog click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * The screen (an intent naming a component) that activity started, passing over the intents
     * without one (permission requests, system settings) that its own threads may send before or
     * after it; null when it started none.
     */
    static Intent startedScreen(Activity activity) {
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; )
            if (next.getComponent() != null)
                return next;
        return null;
    }

    static SharedPreferences prefs(String name) {
        return context().getSharedPreferences(name, 0);
    }

    /** The latest dialog, laid out as on screen (a list dialog fills its checks then). */
    static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Presses button which of the latest dialog, laid out first. */
    static AlertDialog press(int which) {
        return click(dialog(), which);
    }

    /** Writes this device's code as PH0_Auth LineNotifyAuthID, as the vendor's confirmation would: the LINE block's unlock. */
    static void unlockLine() {
        StringBuilder id = new StringBuilder();
        for (byte b : OperationSetting.buildDeviceCode())
            id.append(id.length() == 0 ? "" : ":").append(b);
        prefs("PH0_Auth").edit().putString("LineNotifyAuthID", id.toString()).commit();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
