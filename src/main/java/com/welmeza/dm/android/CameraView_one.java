package com.welmeza.dm.android;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.welmeza.dm.android.util.ConfigurationRefresher;

/**
 * Shows one camera as CameraView_two shows two (CameraFeed does the work). MainScreen's monitor
 * reads running and cameraNo; a change of camera is saved under "CameraView_one".
 */
public class CameraView_one extends Activity {

    static boolean running = false;
    static int cameraNo;

    CameraFeed feed;

    @Override
    public void onBackPressed() {
        close();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        running = true;
        setContentView(R.layout.camera_view_one);

        feed = new CameraFeed(this, R.id.CameraName_1, R.id.CameraImage_1, R.id.ProgressBar1, R.id.SaveImage_1, R.id.ChangeCamera_1, "CameraView_one", new Runnable() {
            public void run() {
                cameraNo = feed.cameraNo;
            }
        });
        cameraNo = getIntent().getIntExtra("CameraViewNo_1", 0);
        feed.show(cameraNo);
    }

    @Override protected void onStart() {
        super.onStart();

        running = true;
        feed.start();
    }

    @Override protected void onRestart() {
        super.onRestart();

        running = true;
    }

    @Override protected void onPause() {
        super.onPause();

        close();
    }

    @Override protected void onStop() {
        super.onStop();

        close();
    }

    @Override protected void onDestroy() {
        super.onDestroy();

        running = false;
        feed.stop();
        DEFihomeService.cameraViewActive = false;
    }

    // stops fetching and ends the screen
    private void close() {
        running = false;
        feed.stop();
        DEFihomeService.cameraViewActive = false;
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ConfigurationRefresher.refresh(getApplicationContext());
    }
}
