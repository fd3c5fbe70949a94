/*
 * Shows live still images from two network cameras side by side, each fetched repeatedly over HTTP
 * with Basic authentication on its own background thread. For each side, a fetch thread GETs the
 * camera's source, decodes the body into a bitmap and posts it to the image view. A watch thread
 * checks every 500 ms whether a frame is present and, after more than five misses in a row, shuts
 * the client down and starts a fresh fetch thread. All these threads share the static running flag
 * and per-side stopped, fetching and loopActive flags; lifecycle callbacks clear running, shut the
 * clients down and wait briefly for fetching to clear before finishing. Buttons either save the
 * displayed frame as a PNG in a folder named after the camera, or open a picker that switches that
 * side to another camera and restarts its threads.
 */
package com.welmeza.dm.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import com.welmeza.dm.android.util.ConfigurationRefresher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Each side's state lives in a pair of fields suffixed 1 and 2, and the methods for side 2 mirror
 * those for side 1 field for field.
 */
public class CameraView_two extends Activity implements View.OnClickListener {

    /**
     * Clearing running makes every fetch and watch loop exit at its next condition check. Shutting
     * the connection managers closes their sockets, so a request in progress ends in the fetch
     * loop's catch and the loop reaches that check sooner.
     */
    @Override
    public void onBackPressed() {
        // 画像取得スレッドを止める
        running = false;

        // A client exists only once its fetch thread has started, so either one can still be null
        // here.
        if (client1!=null) { client1.getConnectionManager().shutdown(); }
        if (client2!=null) { client2.getConnectionManager().shutdown(); }

        // Stops as soon as both fetching flags are false, or after 16 sleeps of 100 ms (about 1.6
        // s). finish() runs either way.
        for(int l=1; (fetching1||fetching2) && l<=16; l++) {
            try {
                // スレッドが終了するまで待つ
                Thread.sleep(100);
            } catch(Exception e) {
            }
        }

        // 終える
        finish();
    }
    
    //=================================================================================
    // onCreate：画面を表示させる時に実行される
    //=================================================================================
    @Override public void onCreate(Bundle savedInstanceState) {
        // Reads the camera configuration from the shared preferences, binds the views and
        // listeners, and starts one fetch thread per side. The watch threads are started later, in
        // onStart.
        super.onCreate(savedInstanceState);

        // Must be true before fetchImages1/2 run, because their loops test it first and would
        // otherwise exit at once.
        running = true;
        
        // 表示するレイアウト
        setContentView(R.layout.camera_view_two);
        
        //========================================
        // 各製品の情報を読み取る(SharedPreferences)
        //========================================
        SharedPreferences SP = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName,0);
        SP.getInt("NumberOfCameras", 0);
        
        //========================================
        // 表示する内容を作成する
        //========================================
        nameView1 = (TextView) findViewById(R.id.CameraName_1);
        nameView2 = (TextView) findViewById(R.id.CameraName_2);
        
        imageView1 = (ImageView) findViewById(R.id.CameraImage_1);
        imageView1.setOnClickListener(this);
        imageView2 = (ImageView) findViewById(R.id.CameraImage_2);
        imageView2.setOnClickListener(this);

        progressBar1 = (ProgressBar)findViewById(R.id.ProgressBar1);
        progressBar2 = (ProgressBar)findViewById(R.id.ProgressBar2);
        
        saveButton1 = (Button) findViewById(R.id.SaveImage_1);
        saveButton1.setOnClickListener(this);
        saveButton2 = (Button) findViewById(R.id.SaveImage_2);
        saveButton2.setOnClickListener(this);

        changeButton1 = (Button) findViewById(R.id.ChangeCamera_1);
        changeButton1.setOnClickListener(this);
        changeButton2 = (Button) findViewById(R.id.ChangeCamera_2);
        changeButton2.setOnClickListener(this);
        
        //========================================
        // 呼び出し元のインテントを取得
        //========================================
        Intent intent = getIntent();
        // The camera numbers default to 0 and 1 when the extras are absent. They select the
        // preference keys, so cameraNo1 = 2 reads CameraName_2, CameraSource_2, CameraAccount_2
        // and CameraPassword_2.
        cameraNo1 = intent.getIntExtra("CameraViewNo_1", 0);
        cameraNo2 = intent.getIntExtra("CameraViewNo_2", 1);
        
        nameView1.setText(SP.getString("CameraName_" + cameraNo1, getResources().getString(R.string.DefaultCameraName)));
        nameView2.setText(SP.getString("CameraName_" + cameraNo2, getResources().getString(R.string.DefaultCameraName)));
        
        source1 = SP.getString("CameraSource_" + cameraNo1, null);
        source2 = SP.getString("CameraSource_" + cameraNo2, null);
        
        account1 = SP.getString("CameraAccount_" + cameraNo1, null);
        account2 = SP.getString("CameraAccount_" + cameraNo2, null);
        
        password1 = SP.getString("CameraPassword_" + cameraNo1, null);
        password2 = SP.getString("CameraPassword_" + cameraNo2, null);
        
        // カメラ名の選択リストを生成
        cameraNames = new String[SP.getInt("NumberOfCameras", 0)];
        // Index k in cameraNames holds the name of camera k, so a position in the picker dialog
        // equals a camera number. With NumberOfCameras at 0 the array is empty and the picker
        // shows no items.
        for(int k=0; k<SP.getInt("NumberOfCameras", 0); k++) {
            cameraNames[k] = SP.getString("CameraName_" + k, getResources().getString(R.string.DefaultCameraName));
        }
        
        // Fetching starts here, once per activity instance. After this, new fetch threads come
        // only from the watch threads' recovery path and from the picker dialog's buttons.
        fetchImages1();
        fetchImages2();
    }

    //=================================================================================
    // onDestroy：メニュー画面に戻った時など、
    //            アプリの画面ごと消えてしまうときに実行される
    //=================================================================================
    @Override protected void onDestroy() {
        // Clears running so any remaining loops exit, then recycles the last decoded frames to
        // free their pixel memory.
        super.onDestroy();
        
        running = false;
        // Static flag on the service, cleared here and in onPause and onStop.
        DEFihomeService.cameraViewActive = false;
        
        // Bitmapがあれば開放する
        if(bitmap1!=null){
            // A recycled bitmap cannot be drawn again; the field is nulled so nothing refers to it
            // afterwards.
            bitmap1.recycle();
            bitmap1 = null;
        }
        if(bitmap2!=null){
            bitmap2.recycle();
            bitmap2 = null;
        }
        
        // GCを呼び出しておく
        System.gc();
    }

    //=================================================================================
    // onPause：違うアプリに遷移する時などに実行される
    //=================================================================================
    @Override protected void onPause() {
        // Runs the same stop sequence as onBackPressed, then finishes, so leaving the screen ends
        // this activity rather than keeping it paused.
        super.onPause();

        running = false;
        if (client1!=null) { client1.getConnectionManager().shutdown(); }
        if (client2!=null) { client2.getConnectionManager().shutdown(); }

        // Waits at most 16 × 100 ms for both fetch threads to report that they have exited.
        for(int l=1; (fetching1||fetching2) && l<=16; l++) {
            try {
                // スレッドが終了するまで待つ
                Thread.sleep(100);
            } catch(Exception e) {
            }
        }
        DEFihomeService.cameraViewActive = false;

        finish();
    }
    
    //=================================================================================
    // onRestart：アプリに戻ってきた時に実行されるらしい
    //=================================================================================
    @Override protected void onRestart() {
        // Only restores the flag. The watch threads are started again by onStart, which follows.
        super.onRestart();
        
        running = true;
    }

    //=================================================================================
    // onResume：フォアグラウンドに戻ってきた時に実行されるらしい
    //=================================================================================
    @Override protected void onResume() {
        // Nothing to do on resume: onStart has already set running and started the watchers.
        super.onResume();
        
    }

    //=================================================================================
    // onStart：プロセスが開始された時に実行されるらしい
    //          画像を監視するスレッドを開始する
    //=================================================================================
    @Override protected void onStart() {
        super.onStart();
        
        // Set before the watchers start, because their loops exit at once while running is false.
        running = true;
        // Starts the 500 ms watch loops that restart a fetch thread when frames stop arriving.
        watchCamera1();
        watchCamera2();
    }

    //=================================================================================
    // onStop：別のアプリを上に表示する時に実行される
    //=================================================================================
    @Override protected void onStop() {
        super.onStop();

        // Same stop sequence as onPause: flag off, clients shut down, a bounded wait of up to 1.6
        // s, then finish.
        running = false;
        if (client1!=null) { client1.getConnectionManager().shutdown(); }
        if (client2!=null) { client2.getConnectionManager().shutdown(); }

        for(int l=1; (fetching1||fetching2) && l<=16; l++) {
            try {
                // スレッドが終了するまで待つ
                Thread.sleep(100);
            } catch(Exception e) {
            }
        }
        DEFihomeService.cameraViewActive = false;
        
        finish();
    }

    //=====================================================================================
    // 変数
    //=====================================================================================
    static int cameraNo1;
    /**
     * Static, so the value is shared across instances in the process. onCreate always overwrites
     * it from the intent extras.
     */
    static int cameraNo2 = 1;
    
    TextView nameView1;
    ImageView imageView1 = null;
    TextView nameView2;
    ImageView imageView2 = null;
    
    /**
     * Holds the latest decoded frame. It is null while a request is in flight, after a decode that
     * returned null, and after onDestroy. It is volatile because the watch thread reads what the
     * fetch thread writes.
     */
    private volatile Bitmap bitmap1 = null;
    private volatile Bitmap bitmap2 = null;
    
    ProgressBar progressBar1 = null;
    ProgressBar progressBar2 = null;
    
    String source1 = null;
    String source2 = null;
    
    String account1 = null;
    String account2 = null;
    
    String password1 = null;
    String password2 = null;
    
    Button saveButton1 = null;
    Button saveButton2 = null;
    
    Button changeButton1 = null;
    Button changeButton2 = null;
    
    String[] cameraNames;

    /**
     * Shared by both pickers. It is set to the side's current camera when a picker opens and
     * updated on each item click, so pressing OK without choosing keeps the current camera.
     */
    int selectedIndex = 0;
    
    /**
     * Ends only this side's fetch and watch loops, leaving running untouched. It is raised while
     * the picker is open and while a watcher restarts its fetch thread.
     */
    volatile boolean stopped1 = false;
    volatile boolean stopped2 = false;

    /**
     * True from the fetch thread's first loop pass until the thread exits. The stop and restart
     * code polls it to know when the old thread has finished.
     */
    volatile boolean fetching1 = false;
    volatile boolean fetching2 = false;
    
    /**
     * Counts consecutive watch ticks that found no frame. The watcher resets it on a tick with a
     * frame, and the UI-side frame update also resets it.
     */
    int failCount1 = 0;
    int failCount2 = 0;
    
    /**
     * True while the watch loop is iterating; the picker's wait loops stop waiting once it is
     * false.
     */
    volatile boolean loopActive1 = false;
    volatile boolean loopActive2 = false;
    
    /**
     * Replaced by every new fetch thread, and shut down from the lifecycle, watch and picker code
     * on other threads.
     */
    HttpClient client1 = null;
    HttpClient client2 = null;
    
    /**
     * One static flag read by every fetch and watch thread of both sides.
     */
    static volatile Boolean running = false;

    //=====================================================================================
    // カメラ１の画像を自動的に更新するスレッド
    //=====================================================================================
    private void watchCamera1() {
        // Runs on its own thread until running goes false or stopped1 is set. It checks for a
        // fresh frame every 500 ms.
        new Thread(new Runnable() {
            public void run() {
                // Example: with no frames arriving, failCount1 becomes 1, 2, … 6 on successive
                // ticks. On the sixth tick (about 3 s) it exceeds 5 and the fetch thread is
                // restarted. Because the fetch thread nulls bitmap1 before each request, any tick
                // with a frame resets the count.
                while(running&&!stopped1) {
                    loopActive1 = true;
                    
                    // 有効な画像を取っているか
                    if (bitmap1!=null||!running||stopped1) {
                        failCount1 = 0;
                        progressBar1.post(new Runnable(){
                            public void run(){
                                progressBar1.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                    else { failCount1++; }
                    
                    // 一定回数続けて画像が取れてなければ切断
                    if (failCount1>5 && running && !stopped1) {
                        // The spinner is shown while the connection is torn down and reopened.
                        progressBar1.post(new Runnable(){
                            public void run(){
                                progressBar1.setVisibility(View.VISIBLE);
                            }
                        });
                        failCount1 = 0;
                        // Raising stopped1 makes the old fetch loop exit after its current request
                        // fails on the shutdown client.
                        stopped1 = true;
                        if (client1!=null) { client1.getConnectionManager().shutdown(); }
                        // Waits up to 101 × 100 ms (about 10 s) for the old fetch thread to clear
                        // fetching1. The code continues even if it has not.
                        for(int l=1; fetching1 && l<=101; l++) {
                            try {
                                // スレッドが終了するまで待つ
                                Thread.sleep(100);
                            } catch(InterruptedException e) {
                            }
                        }
                        // Cleared before this loop's condition is checked again, so this watcher
                        // keeps running. The new fetch thread needs it false to enter its loop.
                        stopped1 = false;
                        fetchImages1();
                    }
                    
                    // 500msec待つ
                    try {
                        // 500ミリ秒待つ
                        Thread.sleep(500);
                    } catch(InterruptedException e) {
                    }
                    
                }
                // Lets the picker's wait loops see that this watcher has ended.
                loopActive1 = false;
            }
        }).start();
    }
    
    //=====================================================================================
    // カメラ２の画像を自動的に更新するスレッド
    //=====================================================================================
    private void watchCamera2() {
        new Thread(new Runnable() {
            public void run() {
                while(running&&!stopped2) {
                    loopActive2 = true;
                    
                    // 有効な画像を取っているか
                    if (bitmap2!=null||!running||stopped2) {
                        failCount2 = 0;
                        progressBar2.post(new Runnable(){
                            public void run(){
                                progressBar2.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                    else { failCount2++; }
                    
                    // 一定回数続けて画像が取れてなければ切断
                    if (failCount2>5 && running && !stopped2) {
                        progressBar2.post(new Runnable(){
                            public void run(){
                                progressBar2.setVisibility(View.VISIBLE);
                            }
                        });
                        failCount2 = 0;
                        stopped2 = true;
                        if (client2!=null) { client2.getConnectionManager().shutdown(); }
                        for(int l=1; fetching2 && l<=101; l++) {
                            try {
                                // スレッドが終了するまで待つ
                                Thread.sleep(100);
                            } catch(InterruptedException e) {
                            }
                        }
                        stopped2 = false;
                        fetchImages2();
                    }
                    
                    // 500msec待つ
                    try {
                        // 500ミリ秒待つ
                        Thread.sleep(500);
                    } catch(InterruptedException e) {
                    }
                    
                }
                loopActive2 = false;
            }
        }).start();
    }
    
    //=====================================================================================
    // カメラ１の画像を取り込むスレッド
    //=====================================================================================
    private void fetchImages1() {
        // Fetches camera 1's source over and over on a new thread with its own client, publishing
        // each decoded frame to bitmap1 and imageView1.
        new Thread(new Runnable() {
            public void run() {
                InputStream is = null;
                HttpEntity entity = null;
                HttpResponse response = null;
                HttpGet httpGet = null;
                
                // Stored in the shared field so the lifecycle, watch and picker code can shut this
                // thread's connections down.
                client1 = new DefaultHttpClient();
                // HttpGet throws IllegalArgumentException on an unparsable URI. The thread then
                // returns before its loop without ever setting fetching1.
                try { httpGet = new HttpGet("http://" + source1); }
                catch (Exception e) { return; }
                // Builds the Basic credential from "account:password" encoded with Base64, with
                // NO_WRAP keeping the header on a single line. For example, account "a" and
                // password "b" give "a:b", which encodes to "YTpi".
                String encoding = Base64.encodeToString((account1 + ":" + password1).getBytes(), Base64.NO_WRAP);
                httpGet.setHeader("Authorization", "Basic " + encoding);
                
                // 画像を取り続けるループ
                while(running&&!stopped1) {
                    fetching1 = true;
                    try { 
                        // Cleared before the request, so a watch tick that lands during a slow
                        // request counts it as a miss.
                        bitmap1 = null;
                        response = client1.execute(httpGet);
                        entity = response.getEntity();
                        is = entity.getContent();
                        // decodeStream returns null for a body it cannot decode. bitmap1 then
                        // stays null, the view keeps its last image, and the watcher counts a
                        // miss.
                        final Bitmap frame = BitmapFactory.decodeStream(is);
                        // 閉じると接続が次の取得に使える
                        is.close();
                        bitmap1 = frame;
                        
                        // UIスレッドで動くようにする
                        imageView1.post(new Runnable(){
                            public void run(){
                                if (frame!=null) {
                                    progressBar1.setVisibility(View.INVISIBLE);
                                    imageView1.setImageBitmap(frame);
                                    failCount1 = 0;
                                }
                            }
                        });
                        try {
                            // 100ミリ秒後に次の取得をする
                            Thread.sleep(100);
                        } catch(InterruptedException e) {
                        }
                    }
                    catch (Exception e) {
                        progressBar1.post(new Runnable(){
                            public void run(){
                                progressBar1.setVisibility(View.VISIBLE);
                            }
                        });
                        // 取れなくても100ミリ秒後に次の取得をする
                        try { Thread.sleep(100); } catch(InterruptedException e2) { }
                    }
                }
                
                // is is still null if no response body was ever opened; the empty catch absorbs
                // that case as well as a close failure.
                try { is.close(); }
                catch(Exception e) { }
                // The only place the flag is cleared. The stop and restart code waits on it.
                fetching1 = false;
            }
        }).start();
    }
    
    //=====================================================================================
    // カメラ２の画像を取り込むスレッド
    //=====================================================================================
    private void fetchImages2() {
        // Mirrors fetchImages1 for camera 2, using client2, bitmap2, imageView2 and the side-2
        // flags.
        new Thread(new Runnable() {
            public void run() {
                InputStream is = null;
                HttpEntity entity = null;
                HttpResponse response = null;
                HttpGet httpGet = null;
                
                // A fresh client per thread, kept in client2 so other threads can shut it down.
                client2 = new DefaultHttpClient();
                try { httpGet = new HttpGet("http://" + source2); }
                catch (Exception e) { return; }
                // Same Basic credential encoding as camera 1, built from account2 and password2.
                String encoding = Base64.encodeToString((account2 + ":" + password2).getBytes(), Base64.NO_WRAP);
                httpGet.setHeader("Authorization", "Basic " + encoding);
                
                // 画像を取り続けるループ
                while(running&&!stopped2) {
                    fetching2 = true;
                    try { 
                        // Cleared before each request so the watcher can tell whether a frame
                        // arrived since its last tick.
                        bitmap2 = null;
                        response = client2.execute(httpGet);
                        entity = response.getEntity();
                        is = entity.getContent();
                        // A null result leaves the view unchanged and counts as a miss on the next
                        // watch tick.
                        final Bitmap frame = BitmapFactory.decodeStream(is);
                        // 閉じると接続が次の取得に使える
                        is.close();
                        bitmap2 = frame;
                        
                        // UIスレッドで動くようにする
                        imageView2.post(new Runnable(){
                            public void run(){
                                if (frame!=null) {
                                    progressBar2.setVisibility(View.INVISIBLE);
                                    imageView2.setImageBitmap(frame);
                                    failCount2 = 0;
                                }
                            }
                        });
                        try {
                            // 100ミリ秒後に次の取得をする
                            Thread.sleep(100);
                        } catch(InterruptedException e) {
                        }
                    }
                    catch (Exception e) {
                        progressBar2.post(new Runnable(){
                            public void run(){
                                progressBar2.setVisibility(View.VISIBLE);
                            }
                        });
                        // 取れなくても100ミリ秒後に次の取得をする
                        try { Thread.sleep(100); } catch(InterruptedException e2) { }
                    }
                }
                
                // The empty catch also covers is being null when no body was ever opened.
                try { is.close(); }
                catch(Exception e) { }
                // Lets the waits in the stop and restart paths for side 2 finish.
                fetching2 = false;
            }
        }).start();
    }

    //--------------------------------------------------------------------------
    // 画面の設定が変わった時に呼ばれるメソッド
    //--------------------------------------------------------------------------
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Handles the change in place instead of recreating the activity, passing the application
        // context to the refresher.
        super.onConfigurationChanged(newConfig);

        ConfigurationRefresher.refresh(getApplicationContext());
    }


    //=====================================================
    // ボタンを押したときの処理
    //=====================================================
    public void onClick(View v) {
        
        // The external storage root. Saved frames go into a subfolder named after the camera.
        File sdCard = Environment.getExternalStorageDirectory();//セキュリティSDカード
        File newDir = null;//セキュリティSDカード ディレクトリー
        File file = null;//セキュリティSDカード ファイル
        FileOutputStream fos = null;//セキュリティSDカード
        BitmapDrawable bmpDrawable;
        Bitmap bmp;
        
        Toast tst;
        
        switch(v.getId()) {
        
            // カメラ１の画像保存を押した時
            case R.id.SaveImage_1:
                // まだ画像がなければ保存しない
                if (!(imageView1.getDrawable() instanceof BitmapDrawable)) break;
                
                // カメラ名のフォルダーを作成する
                newDir = new File(sdCard.getPath() + "/" + nameView1.getText().toString());
                // mkdir creates only the final folder level, and its result is not checked. If it
                // fails, opening the file throws FileNotFoundException, which is shown as a toast.
                if(!newDir.exists()){
                    newDir.mkdir();  // ディレクトリを作成
                }

                // 保存するファイル名を設定する
                file = new File(newDir, nameView1.getText().toString() + "_" + DateFormat.format("yyyy-MMdd kk_mm_ss",new Date().getTime()) + ".png");//日付からファイル名生成
                // The file name is the camera name plus a timestamp formatted as year, then month
                // and day together, then hour, minute and second. Two saves within the same second
                // would write to the same name.
                try {
                    fos = new FileOutputStream(file);
                    // 表示画像をbitmapに変換して保存する
                    bmpDrawable = (BitmapDrawable)imageView1.getDrawable();
                    bmp = bmpDrawable.getBitmap();
                    // PNG is lossless, so the quality argument 100 has no effect on the output.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    // The stream is closed on success here and again in finally; the second close
                    // is harmless and its exceptions are swallowed.
                    fos.close();
                    
                    // 保存しました、と表示する
                    tst = Toast.makeText(CameraView_two.this, getResources().getString(R.string.TakePicture), Toast.LENGTH_SHORT);
                    tst.show();
                    
                } catch (FileNotFoundException e1) {
                    Log.d("FileNotFoundException", e1.toString());
                    Toast.makeText(CameraView_two.this, e1.getMessage(), Toast.LENGTH_SHORT).show();
                } catch (IOException e2) {
                    Log.d("IO2Exception", e2.toString());
                    Toast.makeText(CameraView_two.this, e2.getMessage(), Toast.LENGTH_SHORT).show();
                } finally {
                    // Ensures the stream is closed when compress or flush throws.
                    try { if (fos != null) fos.close(); } catch(Exception e) { }
                }
                
                break;
                
            // カメラ２の画像保存を押した時
            case R.id.SaveImage_2:
                // まだ画像がなければ保存しない
                if (!(imageView2.getDrawable() instanceof BitmapDrawable)) break;
                
                // カメラ名のフォルダーを作成する
                newDir = new File(sdCard.getPath() + "/" + nameView2.getText().toString());
                // Same folder creation as camera 1, using camera 2's displayed name.
                if(!newDir.exists()){
                    newDir.mkdir();  // ディレクトリを作成
                }

                // 保存するファイル名を設定する
                file = new File(newDir, nameView2.getText().toString() + "_" + DateFormat.format("yyyy-MMdd kk_mm_ss",new Date().getTime()) + ".png");//日付からファイル名生成
                // Saves the drawable currently shown for camera 2. The instanceof check above
                // skips the save until a frame has been displayed.
                try {
                    fos = new FileOutputStream(file);
                    // 表示画像をbitmapに変換して保存する
                    bmpDrawable = (BitmapDrawable)imageView2.getDrawable();
                    bmp = bmpDrawable.getBitmap();
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                    
                    // 保存しました、と表示する
                    tst = Toast.makeText(CameraView_two.this, getResources().getString(R.string.TakePicture), Toast.LENGTH_SHORT);
                    tst.show();
                    
                } catch (FileNotFoundException e1) {
                    Log.d("FileNotFoundException", e1.toString());
                    Toast.makeText(CameraView_two.this, e1.getMessage(), Toast.LENGTH_SHORT).show();
                } catch (IOException e2) {
                    Log.d("IO2Exception", e2.toString());
                    Toast.makeText(CameraView_two.this, e2.getMessage(), Toast.LENGTH_SHORT).show();
                } finally {
                    try { if (fos != null) fos.close(); } catch(Exception e) { }
                }
                
                break;
                
            // カメラ１の設定変更を押した時
            case R.id.ChangeCamera_1:
                
                // Halts side 1's fetch and watch loops while the picker is open. Because the
                // dialog is not cancelable, one of its two buttons always runs and restarts both
                // threads.
                stopped1 = true;
                // Preset so that OK without a new choice keeps the current camera.
                selectedIndex = cameraNo1;

                // ダイアログを開く
                new AlertDialog.Builder(new ContextThemeWrapper(CameraView_two.this, R.style.Theme_AppCompat_Dialog))
                .setCancelable(false)
                .setIcon(R.drawable.appicon)
                .setTitle(R.string.SelectCameraViewTitle)
                .setSingleChoiceItems(
                        cameraNames,cameraNo1,
                        new DialogInterface.OnClickListener() {
                            // which is a position in cameraNames, which equals a camera number.
                            public void onClick(DialogInterface dialog, int which) {
                                selectedIndex = which;
                            }
                        }
                )
                .setPositiveButton(
                    R.string.check,
                    new DialogInterface.OnClickListener() {
                        // Stores the choice, stops the old fetch thread, reloads the side-1 name,
                        // source and credentials for the chosen camera, then starts new fetch and
                        // watch threads.
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences SP = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName,0);
                            SharedPreferences.Editor editor = SP.edit();
                            // Persisted under its own key. onCreate still takes its camera numbers
                            // from the intent extras.
                            editor.putInt("CameraView_two_No_1", selectedIndex);
                            
                            // 変更を確定
                            editor.apply();
                            
                            // 画像取得を停止させる
                            failCount1 = 0;
                            if (client1!=null) { client1.getConnectionManager().shutdown(); }
                            // Waits up to 101 × 100 ms, and stops early once the fetch thread or
                            // the watcher loop has ended.
                            for(int l=1; fetching1 && loopActive1 && l<=101; l++) {
                                try {
                                    // スレッドが終了するまで待つ
                                    Thread.sleep(100);
                                } catch(InterruptedException e) {
                                }
                            }
                            
                            // フラグを変更する
                            cameraNo1 = SP.getInt("CameraView_two_No_1", 0);
                            nameView1.setText(SP.getString("CameraName_" + cameraNo1, getResources().getString(R.string.DefaultCameraName)));
                            source1 = SP.getString("CameraSource_" + cameraNo1, null);
                            account1 = SP.getString("CameraAccount_" + cameraNo1, null);
                            password1 = SP.getString("CameraPassword_" + cameraNo1, null);

                            // 直ぐに接続
                            stopped1 = false;
                            fetchImages1();
                            watchCamera1();
                        }
                    }
                )
                .setNegativeButton(
                    R.string.Cancel,
                    new DialogInterface.OnClickListener() {
                        // Keeps the current camera but still restarts both side-1 threads, since
                        // opening the picker stopped them.
                        public void onClick(DialogInterface dialog, int which) {
                            
                            // 画像取得を停止させる
                            failCount1 = 0;
                            if (client1!=null) { client1.getConnectionManager().shutdown(); }
                            for(int l=1; fetching1 && loopActive1 && l<=101; l++) {
                                try {
                                    // スレッドが終了するまで待つ
                                    Thread.sleep(100);
                                } catch(InterruptedException e) {
                                }
                            }
                            
                            // 直ぐに接続
                            stopped1 = false;
                            fetchImages1();
                            watchCamera1();
                        }
                    }
                )
                .show();
                
                break;
                
            // カメラ２の設定変更を押した時
            case R.id.ChangeCamera_2:
                
                // Halts side 2's loops until one of the picker's buttons restarts them.
                stopped2 = true;
                // Preset to camera 2's current number so that OK without a choice keeps it.
                selectedIndex = cameraNo2;

                // ダイアログを開く
                new AlertDialog.Builder(new ContextThemeWrapper(CameraView_two.this, R.style.Theme_AppCompat_Dialog))
                .setCancelable(false)
                .setIcon(R.drawable.appicon)
                .setTitle(R.string.SelectCameraViewTitle)
                .setSingleChoiceItems(
                        cameraNames,cameraNo2,
                        new DialogInterface.OnClickListener() {
                            // The chosen position is the camera number for side 2.
                            public void onClick(DialogInterface dialog, int which) {
                                selectedIndex = which;
                            }
                        }
                )
                .setPositiveButton(
                    R.string.check,
                    new DialogInterface.OnClickListener() {
                        // Same sequence as camera 1's OK button: persist the choice, stop, reload
                        // the settings for the new camera, restart.
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences SP = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.fieldName,0);
                            SharedPreferences.Editor editor = SP.edit();
                            // Camera 2's choice has its own key, separate from camera 1's.
                            editor.putInt("CameraView_two_No_2", selectedIndex);
                            
                            // 変更を確定
                            editor.apply();

                            // 画像取得を停止させる
                            failCount2 = 0;
                            if (client2!=null) { client2.getConnectionManager().shutdown(); }
                            // Bounded at about 10 s, and ends early once either the fetch or the
                            // watch thread has finished.
                            for(int l=1; fetching2 && loopActive2 && l<=101; l++) {
                                try {
                                    // スレッドが終了するまで待つ
                                    Thread.sleep(100);
                                } catch(InterruptedException e) {
                                }
                            }
                            
                            // フラグを変更する
                            cameraNo2 = SP.getInt("CameraView_two_No_2", 0);
                            nameView2.setText(SP.getString("CameraName_" + cameraNo2, getResources().getString(R.string.DefaultCameraName)));
                            source2 = SP.getString("CameraSource_" + cameraNo2, null);
                            account2 = SP.getString("CameraAccount_" + cameraNo2, null);
                            password2 = SP.getString("CameraPassword_" + cameraNo2, null);

                            // 直ぐに接続
                            stopped2 = false;
                            fetchImages2();
                            watchCamera2();
                        }
                    }
                )
                .setNegativeButton(
                    R.string.Cancel,
                    new DialogInterface.OnClickListener() {
                        // Restarts side 2 on its unchanged camera after the picker stopped it.
                        public void onClick(DialogInterface dialog, int which) {
                            
                            // 画像取得を停止させる
                            failCount2 = 0;
                            if (client2!=null) { client2.getConnectionManager().shutdown(); }
                            // Same bounded wait as the OK path before the new threads start.
                            for(int l=1; fetching2 && loopActive2 && l<=101; l++) {
                                try {
                                    // スレッドが終了するまで待つ
                                    Thread.sleep(100);
                                } catch(InterruptedException e) {
                                }
                            }
                            
                            // 直ぐに接続
                            stopped2 = false;
                            fetchImages2();
                            watchCamera2();
                        }
                    }
                )
                .show();
                
                break;
        }
    }
}
