package com.welmeza.dm.android;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.welmeza.dm.android.util.ConfigurationRefresher;

/**
 * Shows four cameras in a grid as CameraView_two shows two (CameraFeed does the work). MainScreen's
 * monitor reads running and cameraNo1..cameraNo4; 100 marks a free slot, shown empty. A change of
 * camera in slot i is saved under "CameraViewNo_i".
 */
public class CameraViewScreen extends Activity {

    static boolean running = false;
    static int cameraNo1;
    static int cameraNo2 = 1;
    static int cameraNo3 = 2;
    static int cameraNo4 = 3;

    CameraFeed[] feeds = new CameraFeed[4];

    @Override
    public void onBackPressed() {
        close();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        running = true;
        setContentView(R.layout.camera_view_screen);

        Runnable changed = new Runnable() {
            public void run() {
                cameraNo1 = feeds[0].cameraNo;
                cameraNo2 = feeds[1].cameraNo;
                cameraNo3 = feeds[2].cameraNo;
                cameraNo4 = feeds[3].cameraNo;
            }
        };
        feeds[0] = new CameraFeed(this, R.id.CameraName_1, R.id.CameraImage_1, R.id.ProgressBar1, R.id.SaveImage_1, R.id.ChangeCamera_1, "CameraViewNo_1", changed);
        feeds[1] = new CameraFeed(this, R.id.CameraName_2, R.id.CameraImage_2, R.id.ProgressBar2, R.id.SaveImage_2, R.id.ChangeCamera_2, "CameraViewNo_2", changed);
        feeds[2] = new CameraFeed(this, R.id.CameraName_3, R.id.CameraImage_3, R.id.ProgressBar3, R.id.SaveImage_3, R.id.ChangeCamera_3, "CameraViewNo_3", changed);
        feeds[3] = new CameraFeed(this, R.id.CameraName_4, R.id.CameraImage_4, R.id.ProgressBar4, R.id.SaveImage_4, R.id.ChangeCamera_4, "CameraViewNo_4", changed);

        for (int i = 0; i < 4; i++) {
            feeds[i].show(getIntent().getIntExtra("CameraViewNo_" + (i + 1), i));
        }
        changed.run();
    }

    @Override protected void onStart() {
        super.onStart();

        running = true;
        for (CameraFeed feed : feeds) feed.start();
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
        for (CameraFeed feed : feeds) feed.stop();
        DEFihomeService.cameraViewActive = false;
    }

    // stops fetching and ends the screen
    private void close() {
        running = false;
        // all four stop together, then each is waited for
        for (CameraFeed feed : feeds) feed.running = false;
        for (CameraFeed feed : feeds) feed.stop();
        DEFihomeService.cameraViewActive = false;
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ConfigurationRefresher.refresh(getApplicationContext());
    }
}
