package com.welmeza.dm.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.GoogleApiStandIn;
import standin.StandIns;

/** DriveUI picks a Google account and DriveRootCheckTask checks the root folder on the Drive stand-in. Uses port 443. */
@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    private ActivityController<DriveUI> controller;
    private final GoogleApiStandIn drive = new GoogleApiStandIn();

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    private void start() throws Exception {
        TestSupport.field("Farm", 1).commit();
        StandIns.startHttps(443, null, drive);
        shadowOf(AccountManager.get(TestSupport.context())).addAccount(new Account("owner@example.com", "com.google"));
        controller = TestSupport.opened(Robolectric.buildActivity(DriveUI.class).setup());
    }

    /** The status line (0) or the result text (1) of DriveUI's layout. */
    private String text(int child) {
        ViewGroup layout = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) layout.getChildAt(child)).getText().toString();
    }

    @Test
    public void pickedAccountFindsTheRootFolderAndIsKept() throws Exception {
        drive.addFolder("root", "root");
        drive.addFolder("Records", "folder1");
        start();
        DriveUI screen = controller.get();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(1000, pick.requestCode);
        controller.pause();
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "owner@example.com"));
        controller.resume();
        TestSupport.waitFor("the root check", () -> text(1).contains("根資料庫路徑存在"), 20000);
        assertEquals("資料庫連線運作結果:", text(0));
        assertEquals("owner@example.com", TestSupport.context().getSharedPreferences("FieldList", 0).getString("accountName", null));
    }

    @Test
    public void twoRootFoldersAreReportedInvalidWithTheSavedAccount() throws Exception {
        TestSupport.context().getSharedPreferences("FieldList", 0).edit().putString("accountName", "owner@example.com").commit();
        drive.addFolder("root", "root");
        drive.addFolder("root", "folder1");
        drive.addFolder("root", "root").trashed = true;
        start();
        assertTrue(shadowOf(controller.get()).getNextStartedActivityForResult() == null);
        TestSupport.waitFor("the root check", () -> text(1).contains("根資料庫無效"), 20000);
    }

    @Test
    public void nestedRootIsInvalidAndAFailedListingShowsItsError() throws Exception {
        TestSupport.context().getSharedPreferences("FieldList", 0).edit().putString("accountName", "owner@example.com").commit();
        drive.addFolder("root", "folder1");
        start();
        TestSupport.waitFor("the root check", () -> text(1).contains("根資料庫無效"), 20000);
        StandIns.stopAll();
        controller.pause().resume();
        TestSupport.waitFor("the listing error", () -> text(0).startsWith("The following error occurred"), 20000);
    }
}
