package com.welmeza.dm.android;

import android.os.Bundle;

/**
 * Shows one camera as CameraView_two shows two (CameraFeed does the work). MainScreen's monitor
 * reads running and cameraNo; a change of camera is saved under "CameraView_one".
 */
public class CameraView_one extends CameraFeedScreen {

    static boolean running = false;
    static int cameraNo;

    CameraFeed feed;

    void setRunning(boolean running) {
        CameraView_one.running = running;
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
        feeds = new CameraFeed[]{feed};
        cameraNo = getIntent().getIntExtra("CameraViewNo_1", 0);
        feed.show(cameraNo);
    }
}
