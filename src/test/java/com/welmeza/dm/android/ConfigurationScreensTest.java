package com.welmeza.dm.android;

import static org.junit.Assert.assertArrayEquals;
import static com.welmeza.dm.android.TestSupport.setup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.GoogleApiStandIn;
import standin.StandIns;

/** The configuration hub, SystemSetting's export and import (file, QR Droid, custom file), SendSystemFile. Uses port 443. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationScreensTest {
    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    private static SharedPreferences prefs() {
        return TestSupport.context().getSharedPreferences("Farm", 0);
    }

    private static File file(String name) {
        return new File(Environment.getExternalStorageDirectory(), "DEFihome_DM/" + name);
    }

    /** Field "Farm": master at 127.0.0.1:16100, two panels (server slots 1 and 2), one camera. */
    private static void farm() {
        SharedPreferences.Editor f = TestSupport.field("Farm", 1).putString("ServerIP", "127.0.0.1:16100").putString("MasterType", "Gateway")
                .putString("ServerName_0", "Main").putString("NetSSID", "farmnet").putString("RemoteIP", "127.0.0.1").putString("RemotePort", "16101")
                .putString("CloudIP", "127.0.0.1").putString("CloudPort", "16102").putString("CloudMessagePort", "16103")
                .putString("FiledLatitude", "23.5").putString("FiledLongitude", "120.9").putInt("NumberOfMotors", 2)
                .putInt("NumberOfCameras", 1).putString("CameraName_0", "Gate").putString("CameraSource_0", "127.0.0.1:16104/s.jpg")
                .putString("CameraAccount_0", "cam").putString("CameraPassword_0", "pw");
        for (int i = 0; i < 2; i++)
            f.putString("MotorIP_" + i, "127.0.0.1:16105/" + (i + 1)).putString("MotorName_" + i, "Pump " + i)
                    .putString("ServerType_" + (i + 1), "Type" + i).putInt("ServerPort_" + (i + 1), 500 + i).putInt("ServerProtocol_" + (i + 1), i + 1)
                    .putString("ServerCustomButtonName_" + (i + 1) + "_6", "Flush " + i);
        f.commit();
    }

    private static void assertFarm() {
        SharedPreferences p = prefs();
        assertEquals("127.0.0.1:16100", p.getString("ServerIP", null));
        assertEquals("Gateway", p.getString("MasterType", null));
        assertEquals("16103", p.getString("CloudMessagePort", null));
        assertEquals("120.9", p.getString("FiledLongitude", null));
        assertEquals(2, p.getInt("NumberOfMotors", 0));
        for (int i = 0; i < 2; i++) {
            assertEquals("127.0.0.1:16105/" + (i + 1), p.getString("MotorIP_" + i, null));
            assertEquals("Pump " + i, p.getString("MotorName_" + i, null));
            assertEquals("Type" + i, p.getString("ServerType_" + (i + 1), null));
            assertEquals(500 + i, p.getInt("ServerPort_" + (i + 1), 0));
            assertEquals(i + 1, p.getInt("ServerProtocol_" + (i + 1), 0));
            assertEquals("Flush " + i, p.getString("ServerCustomButtonName_" + (i + 1) + "_6", null));
        }
        assertEquals(1, p.getInt("NumberOfCameras", 0));
        assertEquals("Gate", p.getString("CameraName_0", null));
        assertEquals("pw", p.getString("CameraPassword_0", null));
    }

    /** Taps a SystemSetting button and confirms its caution dialog. */
    private static void clickAndConfirm(Activity screen, int id) {
        screen.findViewById(id).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String started(Activity screen, int buttonId) {
        screen.findViewById(buttonId).performClick();
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void hubOpensEachConfigurationScreen() {
        TestSupport.field("Farm", 1).commit();
        Configration hub = setup(Configration.class, null);
        assertEquals(CameraListScreen.class.getName(), started(hub, R.id.ConfigCameraList));
        assertEquals(ClientList.class.getName(), started(hub, R.id.ConfigClientList));
        assertEquals(DriveUI.class.getName(), started(hub, R.id.ConfigDrive));
        assertFalse(hub.isFinishing());
        assertEquals(SystemSetting.class.getName(), started(hub, R.id.ConfigSystemSetting));
        assertTrue(hub.isFinishing());

        SystemSetting setting = setup(SystemSetting.class, null);
        setting.findViewById(R.id.SystemSettingHelper).performClick();
        Intent help = shadowOf(setting).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http", help.getData().getScheme());
        setting.onBackPressed();
        assertEquals(Configration.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsFileExportedThenImportedRestoresEveryPanelSlot() {
        farm();
        SystemSetting screen = setup(SystemSetting.class, null);
        screen.findViewById(R.id.ImportFromFile).performClick();
        assertEquals(screen.getString(R.string.FailedImportFromFile), ShadowToast.getTextOfLatestToast());

        clickAndConfirm(screen, R.id.ExportSetting);
        assertTrue(file("Farm.def").exists());
        TestSupport.field("Farm", 1).commit();
        screen.findViewById(R.id.ImportFromFile).performClick();
        assertFarm();
    }

    @Test
    public void qrCodesGoToQrDroidAndItsScansImportTheSettings() throws Exception {
        TestSupport.field("Farm", 1).commit();
        SystemSetting screen = setup(SystemSetting.class, null);
        clickAndConfirm(screen, R.id.ExportSetting);
        assertEquals(screen.getString(R.string.ExportError), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(screen).getNextStartedActivityForResult() == null);

        farm();
        clickAndConfirm(screen, R.id.ExportSetting);
        String[] codes = new String[3];
        for (int i = 0; i < 3; i++) {
            ShadowActivity.IntentForResult encode = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals("la.droid.qr.encode", encode.intent.getAction());
            codes[encode.requestCode] = encode.intent.getStringExtra("la.droid.qr.code");
            File image = new File(TestSupport.context().getCacheDir(), "qr" + i + ".png");
            Files.write(image.toPath(), new byte[0]);
            shadowOf(screen).receiveResult(encode.intent, Activity.RESULT_OK, new Intent().putExtra("la.droid.qr.result", image.getPath()));
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.CameraQRTitle).getVisibility());
        assertTrue(codes[0].startsWith("Master##") && codes[1].startsWith("Server##") && codes[2].startsWith("Camera##"));

        TestSupport.field("Farm", 1).commit();
        for (String code : codes) {
            screen.findViewById(R.id.ImportFromQRcode).performClick();
            ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals("la.droid.qr.scan", scan.intent.getAction());
            shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("la.droid.qr.result", code));
        }
        assertFarm();
        // an unknown header, and known ones with a missing or non-numeric field
        for (String bad : new String[]{"Menu##a", "Master##1.2.3.4", "Server##NumberOfServers$two"}) {
            screen.findViewById(R.id.ImportFromQRcode).performClick();
            ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
            shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("la.droid.qr.result", bad));
            assertEquals(screen.getString(R.string.InvalidQR), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void customFileExportedImportedAndMailedThroughGmail() throws Exception {
        farm();
        prefs().edit().putString("GmailAccount", "owner@example.com").putBoolean("TtsOn", true).commit();
        SystemSetting screen = setup(SystemSetting.class, null);
        screen.findViewById(R.id.SendCustomSetting).performClick();
        Intent send = shadowOf(screen).getNextStartedActivity();
        SendSystemFile sender = setup(SendSystemFile.class, send);
        sender.findViewById(R.id.SendSystemFileButton).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(sender.getString(R.string.SendSystemFileMissing)));

        clickAndConfirm(screen, R.id.ExportCustomSetting);
        assertTrue(file("Farm.d").exists());
        TestSupport.field("Farm", 1).putString("ServerIP", "elsewhere").commit();
        screen.findViewById(R.id.ImportCustomSetting).performClick();
        assertFarm();
        assertTrue(prefs().getBoolean("TtsOn", false));
        assertEquals("000000000000", prefs().getString("AuthorityKey", null));
        assertEquals(2, TestSupport.context().getSharedPreferences("PH0_Config", 0).getInt("DefaultUserClass", -1));

        GoogleApiStandIn google = new GoogleApiStandIn();
        StandIns.startHttps(443, null, google);
        shadowOf(AccountManager.get(TestSupport.context())).addAccount(new Account("owner@example.com", "com.google"));
        SendSystemFile mailer = setup(SendSystemFile.class, send);
        ((EditText) mailer.findViewById(R.id.SendSystemFileAddress)).setText("installer@example.com");
        mailer.findViewById(R.id.SendSystemFileButton).performClick();
        TestSupport.waitFor("the mail", () -> !google.sent.isEmpty(), 20000);
        GoogleApiStandIn.Mail mail = google.sent.get(0);
        assertEquals("owner@example.com", mail.account);
        assertEquals("installer@example.com", mail.to.get(0));
        assertEquals("Farm.d", mail.fileName);
        assertArrayEquals(Files.readAllBytes(file("Farm.d").toPath()), mail.file);
        TestSupport.waitFor("sent toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(mailer.getString(R.string.SendSystemFileSent)), 5000);
    }
}
