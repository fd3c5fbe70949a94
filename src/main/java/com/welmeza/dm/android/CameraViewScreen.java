package com.welmeza.dm.android;

import android.os.Bundle;

/**
 * Shows four cameras in a grid as CameraView_two shows two (CameraFeed does the work). MainScreen's
 * monitor reads running and cameraNo1..cameraNo4; 100 marks a free slot, shown empty. A change of
 * camera in slot i is saved under "CameraViewNo_i".
 */
public class CameraViewScreen extends CameraFeedScreen {

    static boolean running = false;
    static int cameraNo1;
    static int cameraNo2 = 1;
    static int cameraNo3 = 2;
    static int cameraNo4 = 3;

    void setRunning(boolean running) {
        CameraViewScreen.running = running;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        running = true;
        setContentView(R.layout.camera_view_screen);
        feeds = new CameraFeed[4];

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
}
