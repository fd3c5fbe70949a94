package com.welmeza.dm.android;

import static com.welmeza.dm.android.TestSupport.setup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import standin.CameraStandIn;
import standin.StandIns;

/** The camera views show the camera stand-in's snapshots, save a change of camera, open from MainScreen. */
@RunWith(RobolectricTestRunner.class)
public class CameraScreensTest {
    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    /** Field "Cams" with two cameras on the stand-in at ports 16001 and 16002, and one panel. */
    private static SharedPreferences cameras() throws Exception {
        SharedPreferences.Editor f = TestSupport.field("Cams", 1).putInt("NumberOfMotors", 1).putInt("NumberOfCameras", 2);
        for (int i = 0; i < 2; i++)
            f.putString("CameraName_" + i, "Gate " + i).putString("CameraSource_" + i, "127.0.0.1:" + (16001 + i) + "/snap.jpg")
                    .putString("CameraAccount_" + i, "admin" + i).putString("CameraPassword_" + i, "pw" + i);
        f.commit();
        return TestSupport.context().getSharedPreferences("Cams", 0);
    }

    private static void waitForFrame(Activity screen, int imageId, CameraStandIn camera) {
        int before = camera.frames.get();
        ImageView image = screen.findViewById(imageId);
        TestSupport.waitFor("a frame", () -> camera.frames.get() > before && image.getDrawable() instanceof BitmapDrawable, 10000);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps change camera, picks item (or none when which < 0) and confirms. */
    private static void changeCamera(Activity screen, int buttonId, int which) {
        screen.findViewById(buttonId).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (which >= 0)
            shadowOf(dialog).clickOnItem(which);
        confirm(dialog);
    }

    static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void oneCameraShowsFramesAndSavesTheChangeOfCamera() throws Exception {
        SharedPreferences prefs = cameras();
        CameraStandIn gate0 = StandIns.startCamera(16001, "/snap.jpg", "admin0", "pw0");
        CameraStandIn gate1 = StandIns.startCamera(16002, "/snap.jpg", "admin1", "pw1");
        CameraView_one screen = setup(CameraView_one.class, new Intent().putExtra("CameraViewNo_1", 1));
        assertTrue(CameraView_one.running);
        assertEquals("Gate 1", text(screen, R.id.CameraName_1));
        waitForFrame(screen, R.id.CameraImage_1, gate1);

        // OK without a tap keeps the camera shown checked
        changeCamera(screen, R.id.ChangeCamera_1, -1);
        assertEquals(1, prefs.getInt("CameraView_one", -1));
        changeCamera(screen, R.id.ChangeCamera_1, 0);
        assertEquals(0, prefs.getInt("CameraView_one", -1));
        assertEquals(0, CameraView_one.cameraNo);
        assertEquals("Gate 0", text(screen, R.id.CameraName_1));
        waitForFrame(screen, R.id.CameraImage_1, gate0);

        screen.findViewById(R.id.SaveImage_1).performClick();
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Gate 0").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("Gate 0_") && saved[0].length() > 0);
    }

    @Test
    public void twoCamerasSaveNothingBeforeAFrameAndOkWithoutAChoiceKeepsTheCamera() throws Exception {
        SharedPreferences prefs = cameras();
        CameraView_two screen = setup(CameraView_two.class, new Intent().putExtra("CameraViewNo_2", 0));
        screen.findViewById(R.id.SaveImage_1).performClick();
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Gate 0").exists());
        changeCamera(screen, R.id.ChangeCamera_1, 1);
        changeCamera(screen, R.id.ChangeCamera_2, -1);
        assertEquals(0, prefs.getInt("CameraView_two_No_2", -1));
    }

    @Test
    public void gridShowsAnEmptySlotAndSavesEachSlotsCamera() throws Exception {
        SharedPreferences prefs = cameras();
        CameraStandIn gate0 = StandIns.startCamera(16001, "/snap.jpg", "admin0", "pw0");
        // as MainScreen's monitor opens it for a third requested camera: slot 4 is free
        Intent intent = new Intent().putExtra("CameraViewNo_1", 1).putExtra("CameraViewNo_2", 0)
                .putExtra("CameraViewNo_3", 7).putExtra("CameraViewNo_4", 100);
        CameraViewScreen screen = setup(CameraViewScreen.class, intent);
        assertEquals("Gate 1", text(screen, R.id.CameraName_1));
        assertEquals("", text(screen, R.id.CameraName_3));
        assertEquals("", text(screen, R.id.CameraName_4));
        waitForFrame(screen, R.id.CameraImage_2, gate0);
        assertNull(((ImageView) screen.findViewById(R.id.CameraImage_4)).getDrawable());
        assertEquals(100, CameraViewScreen.cameraNo4);

        // an empty slot confirmed without a choice stays empty and saves nothing
        changeCamera(screen, R.id.ChangeCamera_4, -1);
        assertEquals(-1, prefs.getInt("CameraViewNo_4", -1));
        changeCamera(screen, R.id.ChangeCamera_4, 0);
        assertEquals(0, prefs.getInt("CameraViewNo_4", -1));
        assertEquals(0, CameraViewScreen.cameraNo4);
        assertEquals("Gate 0", text(screen, R.id.CameraName_4));
        waitForFrame(screen, R.id.CameraImage_4, gate0);
        assertEquals(-1, prefs.getInt("CameraViewNo_1", -1));
    }

    @Test
    public void mainScreensCameraButtonOpensTheSavedViewAndLongPressChoosesIt() throws Exception {
        cameras().edit().putInt("CameraViewNo_4", 1).commit();
        MainScreen main = setup(MainScreen.class, null);
        main.findViewById(R.id.CameraView).performClick();
        Intent grid = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraViewScreen.class.getName(), grid.getComponent().getClassName());
        assertEquals(1, grid.getIntExtra("CameraViewNo_4", -1));
        assertEquals(2, grid.getIntExtra("CameraViewNo_3", -1));

        // long press: the list is grid, two, then each camera; "Gate 1" is item 3
        main.findViewById(R.id.CameraView).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(4, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(3);
        confirm(dialog);
        Intent one = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraView_one.class.getName(), one.getComponent().getClassName());
        assertEquals(1, one.getIntExtra("CameraViewNo_1", -1));

        main.findViewById(R.id.CameraView).performClick();
        assertEquals(CameraView_one.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.CameraView).performLongClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(1);
        confirm(dialog);
        Intent two = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraView_two.class.getName(), two.getComponent().getClassName());
        assertEquals(1, two.getIntExtra("CameraViewNo_2", -1));
    }
}
