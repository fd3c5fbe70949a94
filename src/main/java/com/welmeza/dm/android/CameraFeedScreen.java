package com.welmeza.dm.android;

import android.app.Activity;
import android.content.res.Configuration;

import com.welmeza.dm.android.util.ConfigurationRefresher;

/**
 * The lifecycle CameraView_one and CameraViewScreen share with CameraView_two: their feeds fetch
 * while the screen shows, and pausing or stopping ends the screen. Each subclass keeps its own
 * static running flag, which MainScreen's monitor reads.
 */
abstract class CameraFeedScreen extends Activity {

    CameraFeed[] feeds;

    abstract void setRunning(boolean running);

    @Override
    public void onBackPressed() {
        close();
    }

    @Override protected void onStart() {
        super.onStart();

        setRunning(true);
        for (CameraFeed feed : feeds) feed.start();
    }

    @Override protected void onRestart() {
        super.onRestart();

        setRunning(true);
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

        setRunning(false);
        for (CameraFeed feed : feeds) feed.stop();
        DEFihomeService.cameraViewActive = false;
    }

    // stops fetching and ends the screen
    private void close() {
        setRunning(false);
        // all stop together, then each is waited for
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
