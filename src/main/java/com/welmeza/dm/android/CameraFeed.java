package com.welmeza.dm.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * One camera slot of CameraView_one and CameraViewScreen, working as each camera of CameraView_two
 * does: snapshots fetched over HTTP with Basic auth, a watchdog that reconnects after 3 s without
 * a frame, save image and change camera. The change is saved under prefKey. A number outside
 * 0..NumberOfCameras-1 (100 marks a free grid slot) shows the slot empty.
 */
class CameraFeed implements View.OnClickListener {

    final Activity owner;
    final TextView nameView;
    final ImageView imageView;
    final ProgressBar progressBar;
    final String prefKey;
    final int saveId;
    // run after a change of camera, so the screen updates its static camera numbers
    final Runnable changed;

    int cameraNo;
    boolean empty = true;
    String source = null;
    String account = null;
    String password = null;

    volatile Bitmap bitmap = null;
    volatile boolean running = false;
    volatile boolean stopped = false;
    volatile boolean fetching = false;
    volatile boolean loopActive = false;
    int failCount = 0;
    int selectedIndex = 0;
    HttpClient client = null;

    CameraFeed(Activity owner, int nameId, int imageId, int barId, int saveId, int changeId, String prefKey, Runnable changed) {
        this.owner = owner;
        this.prefKey = prefKey;
        this.saveId = saveId;
        this.changed = changed;
        nameView = (TextView) owner.findViewById(nameId);
        imageView = (ImageView) owner.findViewById(imageId);
        progressBar = (ProgressBar) owner.findViewById(barId);
        owner.findViewById(saveId).setOnClickListener(this);
        owner.findViewById(changeId).setOnClickListener(this);
    }

    static SharedPreferences prefs() {
        return DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName, 0);
    }

    // Loads camera no's name, source, account and password (empty slot for an unknown number)
    void show(int no) {
        SharedPreferences SP = prefs();
        cameraNo = no;
        empty = no < 0 || no >= SP.getInt("NumberOfCameras", 0);
        nameView.setText(empty ? "" : SP.getString("CameraName_" + no, owner.getResources().getString(R.string.DefaultCameraName)));
        source = empty ? null : SP.getString("CameraSource_" + no, null);
        account = empty ? null : SP.getString("CameraAccount_" + no, null);
        password = empty ? null : SP.getString("CameraPassword_" + no, null);
        imageView.setImageDrawable(null);
        progressBar.setVisibility(View.INVISIBLE);
    }

    void start() {
        running = true;
        stopped = false;
        if (empty) return;
        fetchImages();
        watchCamera();
    }

    void stop() {
        running = false;
        if (client != null) { client.getConnectionManager().shutdown(); }
        for (int l = 1; (fetching || loopActive) && l <= 16; l++) {
            try {
                // wait for the threads to end
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
    }

    private void setBar(final int visibility) {
        progressBar.post(new Runnable() {
            public void run() {
                progressBar.setVisibility(visibility);
            }
        });
    }

    //=====================================================================================
    // watchdog: reconnects when no image came for more than five checks
    //=====================================================================================
    private void watchCamera() {
        new Thread(new Runnable() {
            public void run() {
                while (running && !stopped) {
                    loopActive = true;
                    if (bitmap != null) {
                        failCount = 0;
                        setBar(View.INVISIBLE);
                    }
                    else { failCount++; }

                    if (failCount > 5 && running && !stopped) {
                        setBar(View.VISIBLE);
                        failCount = 0;
                        stopped = true;
                        if (client != null) { client.getConnectionManager().shutdown(); }
                        for (int l = 1; fetching && l <= 101; l++) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                        }
                        stopped = false;
                        if (running) fetchImages();
                    }

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
                loopActive = false;
            }
        }).start();
    }

    //=====================================================================================
    // fetches one snapshot after the other from http://<source>
    //=====================================================================================
    private void fetchImages() {
        new Thread(new Runnable() {
            public void run() {
                HttpGet httpGet;
                final HttpClient httpClient = new DefaultHttpClient();
                client = httpClient;
                try { httpGet = new HttpGet("http://" + source); }
                catch (Exception e) { return; }
                String encoding = Base64.encodeToString((account + ":" + password).getBytes(), Base64.NO_WRAP);
                httpGet.setHeader("Authorization", "Basic " + encoding);

                while (running && !stopped) {
                    fetching = true;
                    try {
                        bitmap = null;
                        InputStream is = httpClient.execute(httpGet).getEntity().getContent();
                        final Bitmap frame = BitmapFactory.decodeStream(is);
                        // closing releases the connection for the next request
                        is.close();
                        bitmap = frame;
                        imageView.post(new Runnable() {
                            public void run() {
                                if (frame != null && running) {
                                    progressBar.setVisibility(View.INVISIBLE);
                                    imageView.setImageBitmap(frame);
                                    failCount = 0;
                                }
                            }
                        });
                    }
                    catch (Exception e) {
                        setBar(View.VISIBLE);
                    }
                    try {
                        // the next request after 100 ms
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
                fetching = false;
            }
        }).start();
    }

    public void onClick(View v) {
        if (v.getId() == saveId) {
            saveImage();
        } else {
            changeCamera();
        }
    }

    // saves the image shown as <storage>/<camera name>/<camera name>_<date>.png
    private void saveImage() {
        if (!(imageView.getDrawable() instanceof BitmapDrawable)) return;
        String name = nameView.getText().toString();
        File newDir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + name);
        if (!newDir.exists()) {
            newDir.mkdir();
        }
        File file = new File(newDir, name + "_" + DateFormat.format("yyyy-MMdd kk_mm_ss", new Date().getTime()) + ".png");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            ((BitmapDrawable) imageView.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            Toast.makeText(owner, owner.getResources().getString(R.string.TakePicture), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.d("IOException", e.toString());
        }
    }

    private void changeCamera() {
        stop();
        SharedPreferences SP = prefs();
        String[] cameraNames = new String[SP.getInt("NumberOfCameras", 0)];
        for (int k = 0; k < cameraNames.length; k++) {
            cameraNames[k] = SP.getString("CameraName_" + k, owner.getResources().getString(R.string.DefaultCameraName));
        }
        // OK without a tap keeps the camera shown checked
        selectedIndex = empty ? -1 : cameraNo;
        new AlertDialog.Builder(new ContextThemeWrapper(owner, R.style.Theme_AppCompat_Dialog))
        .setCancelable(false)
        .setIcon(R.drawable.appicon)
        .setTitle(R.string.SelectCameraViewTitle)
        .setSingleChoiceItems(cameraNames, selectedIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                selectedIndex = which;
            }
        })
        .setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (selectedIndex >= 0) {
                    prefs().edit().putInt(prefKey, selectedIndex).apply();
                    show(selectedIndex);
                    changed.run();
                }
                start();
            }
        })
        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                start();
            }
        })
        .show();
    }
}
