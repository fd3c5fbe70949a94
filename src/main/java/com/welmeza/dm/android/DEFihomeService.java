package com.welmeza.dm.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.text.format.DateFormat;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.GmailScopes;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.internet.MimeMessage;

/**
 * The monitoring service: it holds the state every screen reads (one static per thing, see the
 * names below), polls the panels of the current field, switches them, answers the screens'
 * requests and raises the alarms and messages that the panel settings ask for.
 */
public class DEFihomeService extends Service {
    // Context of this package; every prefs file is opened through it.
    public static Context appContext;
    // The current field (PH0_Config "PH0"); names the field's prefs file.
    static String fieldName = "NoDefaultField";
    // PH0_Config "DefaultUserClass": 0 remote super, 1 server (full rights), 2 remote monitor.
    static int authorityLevel = 2;
    // One row per panel: DeviceIcon, DeviceName, DeviceTemperature, DeviceStatus, Name_1..3,
    // Unit_1..3, Count_1..3, Message.
    static ArrayList<HashMap<String, Object>> deviceItems = new ArrayList<HashMap<String, Object>>();
    // MotorName_i, MotorIP_i (host:port/address), AreaBelong_i and NumberOfMotors.
    static ArrayList<String> motorNames = new ArrayList<String>();
    static ArrayList<String> motorIps = new ArrayList<String>();
    static ArrayList<String> motorAreas = new ArrayList<String>();
    static int motorCount = 0;
    // Requests of the screens: "# RetrieveAreaNameList", "<panel> RetrieveParameter",
    // "<panel> UpdateParameter".
    static List<String> commandQueue = new CopyOnWriteArrayList<String>();
    // Reply to "# RetrieveAreaNameList": area names joined by ",".
    static String areaNameList = "";
    // Name_K_i, Unit_K_i, FloatDot_K_i of the three counters.
    static ArrayList<String> counterNames1 = new ArrayList<String>(), counterNames2 = new ArrayList<String>(), counterNames3 = new ArrayList<String>();
    static ArrayList<String> counterUnits1 = new ArrayList<String>(), counterUnits2 = new ArrayList<String>(), counterUnits3 = new ArrayList<String>();
    static ArrayList<Integer> floatDots1 = new ArrayList<Integer>(), floatDots2 = new ArrayList<Integer>(), floatDots3 = new ArrayList<Integer>();
    // UpperThreshold_K_i, LowerThreshold_K_i.
    static ArrayList<Float> upperThresholds1 = new ArrayList<Float>(), upperThresholds2 = new ArrayList<Float>(), upperThresholds3 = new ArrayList<Float>();
    static ArrayList<Float> lowerThresholds1 = new ArrayList<Float>(), lowerThresholds2 = new ArrayList<Float>(), lowerThresholds3 = new ArrayList<Float>();
    // Upper/LowerThresholdMessage_K_i and Upper/LowerReleaseMessage_K_i.
    static ArrayList<String> upperThresholdMessages1 = new ArrayList<String>(), upperThresholdMessages2 = new ArrayList<String>(), upperThresholdMessages3 = new ArrayList<String>();
    static ArrayList<String> lowerThresholdMessages1 = new ArrayList<String>(), lowerThresholdMessages2 = new ArrayList<String>(), lowerThresholdMessages3 = new ArrayList<String>();
    static ArrayList<String> upperReleaseMessages1 = new ArrayList<String>(), upperReleaseMessages2 = new ArrayList<String>(), upperReleaseMessages3 = new ArrayList<String>();
    static ArrayList<String> lowerReleaseMessages1 = new ArrayList<String>(), lowerReleaseMessages2 = new ArrayList<String>(), lowerReleaseMessages3 = new ArrayList<String>();
    // Upper/Lower Trigger/Release Delay_K_i in seconds.
    static ArrayList<Integer> upperTriggerDelay1List = new ArrayList<Integer>(), upperTriggerDelay2List = new ArrayList<Integer>(), upperTriggerDelay3List = new ArrayList<Integer>();
    static ArrayList<Integer> lowerTriggerDelay1List = new ArrayList<Integer>(), lowerTriggerDelay2List = new ArrayList<Integer>(), lowerTriggerDelay3List = new ArrayList<Integer>();
    static ArrayList<Integer> upperReleaseDelay1List = new ArrayList<Integer>(), upperReleaseDelay2List = new ArrayList<Integer>(), upperReleaseDelay3List = new ArrayList<Integer>();
    static ArrayList<Integer> lowerReleaseDelay1List = new ArrayList<Integer>(), lowerReleaseDelay2List = new ArrayList<Integer>(), lowerReleaseDelay3List = new ArrayList<Integer>();
    // CompensateA/B/C_i: added to readings 1 to 3.
    static ArrayList<Float> compensateAList = new ArrayList<Float>(), compensateBList = new ArrayList<Float>(), compensateCList = new ArrayList<Float>();
    // SensorMessage_i (a panel that stops answering) and DeviceAuthority_i.
    static ArrayList<String> sensorMessages = new ArrayList<String>();
    static ArrayList<String> deviceAuthorities = new ArrayList<String>();
    // KeepAlarm_K_i, message and record cycles per panel.
    static boolean[] keepAlarm1 = new boolean[0], keepAlarm2 = new boolean[0], keepAlarm3 = new boolean[0];
    static boolean[] sendMessageCycleActivated = new boolean[0], recordFileCycleActivated = new boolean[0];
    static int[] sendMessageCycleValues = new int[0], recordFileCycleValues = new int[0];
    // Custom main screen (CustomMainScreen pref) and keep-on-top; whether it shows now.
    static volatile boolean customMainScreen = false, customKeepOnTop = false, customScreenShown = false;
    static volatile boolean editingSettings = false, parameterScreenShown = false, deviceSettingActive = false;
    // History request "<panel>#<startMillis>#<endMillis>" and its reply.
    static volatile String historyRequest = "", historyReply = "";
    // Rolling show running.
    static volatile boolean rollingShowOn = false;
    // LINE alarms on (LineNotifyActivated_i) and e-mail alarms on (SendMessageActivated_i).
    static boolean[] lineAlarmsOn = new boolean[0], mailAlarmsOn = new boolean[0];
    // All LINE receivers (LineRecieverList) and the receivers of each panel (DeviceLineReceiver_i).
    static String allLineReceivers = "";
    static ArrayList<String> motorLineReceivers = new ArrayList<String>();
    // LINE block unlocked: PH0_Auth LineNotifyAuthID matches this device's code.
    static volatile boolean Y1 = false;
    // Set false when a settings screen leaves.
    static volatile boolean e2 = false;
    static volatile boolean actionRequested = false, actionRunning = false, readBusy = false, writeBusy = false;
    static volatile boolean cameraViewActive = false, cameraViewRequested = false, chartShowing = false;
    static volatile boolean connected = false, fromFieldSelect = false, manualStarted = false, reloggedIn = false;
    static volatile boolean serviceRunning = false, keepRunning = true, standByOnBack = false, useTts = true;
    // Series of the panels; the area screens are shown for series 1, the series this code has.
    static int deviceSeries = 1;
    static ArrayList<String> groupList = new ArrayList<String>();
    static DEFihomeService instance;
    static volatile long lastAliveTime = 0L;
    static boolean[] motorOn = new boolean[0];
    static ArrayList<byte[]> motorStatusBytes = new ArrayList<byte[]>();
    // Per panel: byte 0 0xcc when read (0xfd once written), then the 24 parameter bytes.
    static ArrayList<byte[]> parameterData = new ArrayList<byte[]>();
    static List<String> pendingMessages = new CopyOnWriteArrayList<String>();
    static List<Integer> requestedCameras = new CopyOnWriteArrayList<Integer>();
    static List<Integer> turnOnQueue = new CopyOnWriteArrayList<Integer>(), turnOffQueue = new CopyOnWriteArrayList<Integer>();
    static List<Socket> serverConnections = new CopyOnWriteArrayList<Socket>();

    /*
     * Panel packet form, shared with the panel stand-in (stubs/servers/standin/PanelStandIn.java):
     * every request and reply is 128 bytes, unused bytes 0xFF, as DeviceSetting's 'T','C' packet.
     * [0..1] two command letters, [2] panel address (after '/' in MotorIP_i), [3..6] the field
     * authority's four groups, [7..] data; the reply repeats [0..6].
     * "RS" status, "ON"/"OF" switch: reply [7] on, [8] temperature, [9..20] three int32 readings,
     * [21..34] status bytes. "RP" parameters: reply [7..30]; "WP" write: request [7..30].
     * Field server only: "RA" areas: reply [7] length, then the names joined by ','; "RH" history,
     * request [7..14] start, [15..22] end millis: replies of [7] length (0 ends) and text.
     */
    static final int PACKET = 128;

    private final HashMap<String, Socket> links = new HashMap<String, Socket>();
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private final byte[] authority = new byte[4];
    private TextToSpeech tts;
    private Thread worker;
    private int notificationId = 2;
    private boolean rollingOpened = false, everConnected = false;
    // When the loop first saw editingSettings up. A save holds it for about a second, and the
    // panel dialogs lower it when left; should it stay up longer, the loop lowers it after a few
    // seconds instead of pausing for good.
    private long editingSince = 0L;
    // Per panel: alarm timing of the six limits (counter K upper/lower), offline state, cycles.
    private final ArrayList<long[]> pastSince = new ArrayList<long[]>(), backSince = new ArrayList<long[]>();
    private final ArrayList<boolean[]> alarmOn = new ArrayList<boolean[]>();
    private final ArrayList<int[]> lastRaw = new ArrayList<int[]>();
    private final ArrayList<Long> nextMessage = new ArrayList<Long>(), nextRecord = new ArrayList<Long>();
    private final ArrayList<Boolean> offline = new ArrayList<Boolean>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nm.createNotificationChannel(new NotificationChannel("DEFihome", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        startForeground(1, notification(getString(R.string.app_name), getString(R.string.ServiceRunning)));
    }

    private Notification notification(String title, String text) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, "DEFihome") : new Notification.Builder(this);
        return builder.setSmallIcon(R.drawable.service_icon).setContentTitle(title).setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text)).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (worker == null || !worker.isAlive()) {
            try {
                appContext = createPackageContext("com.welmeza.dm.android", Context.CONTEXT_IGNORE_SECURITY);
            } catch (Exception e) {
                appContext = getApplicationContext();
            }
            SharedPreferences config = appContext.getSharedPreferences("PH0_Config", MODE_PRIVATE);
            fieldName = config.getString("PH0", "NoDefaultField");
            authorityLevel = config.getInt("DefaultUserClass", 2);
            config.edit().putBoolean("HaveManualStarted_PH0", true).apply();
            loadSettings();
            serviceRunning = true;
            keepRunning = true;
            manualStarted = true;
            lastAliveTime = System.currentTimeMillis();
            tts = new TextToSpeech(this, null);
            worker = new Thread(new Runnable() {
                public void run() {
                    work();
                }
            });
            worker.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        serviceRunning = false;
        connected = false;
        closeLinks();
        if (tts != null)
            tts.shutdown();
        sender.shutdown();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Reads the field's prefs into the statics, under the keys and defaults the screens use. */
    static void loadSettings() {
        SharedPreferences p = appContext.getSharedPreferences(fieldName, MODE_PRIVATE);
        motorCount = p.getInt("NumberOfMotors", 0);
        for (List<?> list : Arrays.<List<?>>asList(deviceItems, motorNames, motorIps, motorAreas, motorStatusBytes, parameterData, motorLineReceivers,
                sensorMessages, deviceAuthorities, compensateAList, compensateBList, compensateCList))
            list.clear();
        for (int k = 1; k <= 3; k++)
            for (List<?> list : counterLists(k))
                list.clear();
        for (int i = 0; i < motorCount; i++)
            addPanel(p, i);
        motorOn = new boolean[0];
        fitArrays(p);
        useTts = p.getBoolean("UseTTS", true);
        customMainScreen = p.getBoolean("CustomMainScreen", false);
        customKeepOnTop = p.getBoolean("CustomKeepOnTop", false);
        allLineReceivers = p.getString("LineRecieverList", "");
        Y1 = lineUnlocked();
    }

    @SuppressWarnings("unchecked")
    private static List<List<Object>> counterLists(int k) {
        List<?>[][] all = {
                {counterNames1, counterUnits1, floatDots1, upperThresholds1, lowerThresholds1, upperThresholdMessages1, lowerThresholdMessages1,
                        upperReleaseMessages1, lowerReleaseMessages1, upperTriggerDelay1List, lowerTriggerDelay1List, upperReleaseDelay1List, lowerReleaseDelay1List},
                {counterNames2, counterUnits2, floatDots2, upperThresholds2, lowerThresholds2, upperThresholdMessages2, lowerThresholdMessages2,
                        upperReleaseMessages2, lowerReleaseMessages2, upperTriggerDelay2List, lowerTriggerDelay2List, upperReleaseDelay2List, lowerReleaseDelay2List},
                {counterNames3, counterUnits3, floatDots3, upperThresholds3, lowerThresholds3, upperThresholdMessages3, lowerThresholdMessages3,
                        upperReleaseMessages3, lowerReleaseMessages3, upperTriggerDelay3List, lowerTriggerDelay3List, upperReleaseDelay3List, lowerReleaseDelay3List}};
        return (List<List<Object>>) (List<?>) Arrays.asList(all[k - 1]);
    }

    /** Appends panel i's entries to every per-panel list, from the prefs (defaults for a new one). */
    private static void addPanel(SharedPreferences p, int i) {
        Context c = appContext;
        if (motorNames.size() <= i) {
            motorNames.add(p.getString("MotorName_" + i, c.getString(R.string.DefaultMotorName)));
            motorIps.add(p.getString("MotorIP_" + i, c.getString(R.string.DefaultMotorIP)));
            motorAreas.add(p.getString("AreaBelong_" + i, c.getString(R.string.Empty)));
            motorStatusBytes.add(new byte[14]);
        }
        if (deviceItems.size() <= i) {
            HashMap<String, Object> temp = new HashMap<String, Object>();
            temp.put("DeviceIcon", R.drawable.ic_gate_offline);
            temp.put("DeviceName", motorNames.get(i));
            temp.put("DeviceTemperature", "  ----");
            temp.put("DeviceStatus", R.drawable.status_unknown);
            for (int k = 1; k <= 3; k++) {
                temp.put("Name_" + k, p.getString("Name_" + k + "_" + i, c.getString(k == 1 ? R.string.Counter_1 : k == 2 ? R.string.Counter_2 : R.string.Counter_3)));
                temp.put("Unit_" + k, p.getString("Unit_" + k + "_" + i, ""));
                temp.put("Count_" + k, "--");
            }
            temp.put("Message", "");
            deviceItems.add(temp);
        }
        byte[] parameters = new byte[120];
        Arrays.fill(parameters, (byte) 0xfe);
        parameterData.add(parameters);
        motorLineReceivers.add(p.getString("DeviceLineReceiver_" + i, ""));
        sensorMessages.add(p.getString("SensorMessage_" + i, ""));
        deviceAuthorities.add(p.getString("DeviceAuthority_" + i, ""));
        compensateAList.add(p.getFloat("Compensate_A_" + i, 0));
        compensateBList.add(p.getFloat("Compensate_B_" + i, 0));
        compensateCList.add(p.getFloat("Compensate_C_" + i, 0));
        for (int k = 1; k <= 3; k++) {
            List<List<Object>> l = counterLists(k);
            String s = "_" + k + "_" + i;
            l.get(0).add(p.getString("Name" + s, c.getString(k == 1 ? R.string.Counter_1 : k == 2 ? R.string.Counter_2 : R.string.Counter_3)));
            l.get(1).add(p.getString("Unit" + s, ""));
            l.get(2).add(p.getInt("FloatDot" + s, 0));
            l.get(3).add(p.getFloat("UpperThreshold" + s, 0f));
            l.get(4).add(p.getFloat("LowerThreshold" + s, 0f));
            l.get(5).add(p.getString("UpperThresholdMessage" + s, ""));
            l.get(6).add(p.getString("LowerThresholdMessage" + s, ""));
            l.get(7).add(p.getString("UpperReleaseMessage" + s, ""));
            l.get(8).add(p.getString("LowerReleaseMessage" + s, ""));
            l.get(9).add(p.getInt("UpperTriggerDelay" + s, 0));
            l.get(10).add(p.getInt("LowerTriggerDelay" + s, 0));
            l.get(11).add(p.getInt("UpperReleaseDelay" + s, 0));
            l.get(12).add(p.getInt("LowerReleaseDelay" + s, 0));
        }
    }

    /** Sizes the per-panel arrays to motorCount, keeping what they hold. */
    private static void fitArrays(SharedPreferences p) {
        int old = motorOn.length, n = motorCount;
        motorOn = Arrays.copyOf(motorOn, n);
        keepAlarm1 = Arrays.copyOf(keepAlarm1, n);
        keepAlarm2 = Arrays.copyOf(keepAlarm2, n);
        keepAlarm3 = Arrays.copyOf(keepAlarm3, n);
        sendMessageCycleActivated = Arrays.copyOf(sendMessageCycleActivated, n);
        recordFileCycleActivated = Arrays.copyOf(recordFileCycleActivated, n);
        sendMessageCycleValues = Arrays.copyOf(sendMessageCycleValues, n);
        recordFileCycleValues = Arrays.copyOf(recordFileCycleValues, n);
        lineAlarmsOn = Arrays.copyOf(lineAlarmsOn, n);
        mailAlarmsOn = Arrays.copyOf(mailAlarmsOn, n);
        for (int i = old; i < n; i++) {
            keepAlarm1[i] = p.getBoolean("KeepAlarm_1_" + i, true);
            keepAlarm2[i] = p.getBoolean("KeepAlarm_2_" + i, true);
            keepAlarm3[i] = p.getBoolean("KeepAlarm_3_" + i, true);
            sendMessageCycleActivated[i] = p.getBoolean("SendMessageCycleActivated_" + i, false);
            recordFileCycleActivated[i] = p.getBoolean("RecordFileCycleActivated_" + i, false);
            sendMessageCycleValues[i] = p.getInt("SendMessageCycleValue_" + i, 1800);
            recordFileCycleValues[i] = p.getInt("RecordFileCycleValue_" + i, 900);
            lineAlarmsOn[i] = p.getBoolean("LineNotifyActivated_" + i, false);
            mailAlarmsOn[i] = p.getBoolean("SendMessageActivated_" + i, false);
        }
    }

    /** The LINE block is unlocked when PH0_Auth LineNotifyAuthID is this device's code. */
    static boolean lineUnlocked() {
        byte[] code = OperationSetting.buildDeviceCode();
        String id = "";
        for (int i = 0; i < code.length; i++)
            id += (i == 0 ? "" : ":") + Byte.toString(code[i]);
        return id.equals(appContext.getSharedPreferences("PH0_Auth", MODE_PRIVATE).getString("LineNotifyAuthID", ""));
    }

    private void work() {
        SharedPreferences p = appContext.getSharedPreferences(fieldName, MODE_PRIVATE);
        String authorityText = p.getString("FieldAuthority", "000000000000");
        for (int g = 0; g < 4; g++)
            try {
                authority[g] = (byte) (Integer.parseInt(authorityText.substring(g * 3, g == 3 ? authorityText.length() : g * 3 + 3)) & 0xFF);
            } catch (Exception e) {
            }
        rollingShowOn = p.getBoolean("RollingShow", false);
        while (serviceRunning && keepRunning && instance == this) {
            lastAliveTime = System.currentTimeMillis();
            // A panel added on MainScreen gets its entries here.
            while (motorNames.size() > deviceItems.size() || sensorMessages.size() < motorNames.size())
                addPanel(p, sensorMessages.size());
            if (motorOn.length < motorCount)
                fitArrays(p);
            long now = System.currentTimeMillis();
            if (!editingSettings)
                editingSince = 0L;
            else if (editingSince == 0L)
                editingSince = now;
            else if (now - editingSince > 3000)
                editingSettings = false;
            try {
                handleMessages();
                if (!editingSettings) {
                    answerCommands(p);
                    answerHistory();
                    switchPanels();
                    pollPanels(p);
                }
                keepScreens(p);
            } catch (Exception e) {
                Log.e("DEFihomeService", "loop", e);
            }
            lastAliveTime = System.currentTimeMillis();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (instance == this) {
            connected = false;
            stopSelf();
        }
        closeLinks();
    }

    // ---- links to the panels (mode 1) or the field server (modes 0 and 2) ----

    private String linkOf(int i) {
        if (authorityLevel == 1)
            return motorIps.get(i).split("/")[0];
        return appContext.getSharedPreferences(fieldName, MODE_PRIVATE).getString("ServerIP", "000.000.000.000:51100");
    }

    private static int addressOf(int i) {
        try {
            return Integer.parseInt(motorIps.get(i).split("/")[1].trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private byte[] packet(char c0, char c1, int address, byte[] data) {
        byte[] out = new byte[PACKET];
        Arrays.fill(out, (byte) 0xFF);
        out[0] = (byte) c0;
        out[1] = (byte) c1;
        out[2] = (byte) address;
        System.arraycopy(authority, 0, out, 3, 4);
        if (data != null)
            System.arraycopy(data, 0, out, 7, Math.min(data.length, PACKET - 7));
        return out;
    }

    /** Sends one packet over the link and reads one reply; null when nothing valid comes back. */
    private synchronized byte[] exchange(String link, byte[] request) {
        readBusy = true;
        try {
            Socket socket = links.get(link);
            if (socket == null || socket.isClosed()) {
                socket = new Socket();
                socket.connect(new InetSocketAddress(link.split(":")[0], Integer.parseInt(link.split(":")[1].trim())), 3000);
                socket.setSoTimeout(3000);
                links.put(link, socket);
                serverConnections.add(socket);
            }
            socket.getOutputStream().write(request);
            byte[] reply = new byte[PACKET];
            new DataInputStream(socket.getInputStream()).readFully(reply);
            if (reply[0] == request[0] && reply[1] == request[1] && reply[2] == request[2])
                return reply;
        } catch (Exception e) {
            Log.d("DEFihomeService", link + " " + e);
        } finally {
            readBusy = false;
        }
        Socket failed = links.remove(link);
        if (failed != null) {
            serverConnections.remove(failed);
            try {
                failed.close();
            } catch (Exception e) {
            }
        }
        return null;
    }

    private byte[] exchange(int i, char c0, char c1, byte[] data) {
        return exchange(linkOf(i), packet(c0, c1, addressOf(i), data));
    }

    private synchronized void closeLinks() {
        for (Socket socket : links.values())
            try {
                socket.close();
            } catch (Exception e) {
            }
        serverConnections.removeAll(links.values());
        links.clear();
    }

    // ---- live readings ----

    private void pollPanels(SharedPreferences p) {
        boolean any = false;
        for (int i = 0; i < motorCount && i < motorNames.size() && serviceRunning; i++) {
            if (editingSettings)
                return;
            byte[] reply = exchange(i, 'R', 'S', null);
            any |= reply != null;
            showPanel(p, i, reply);
        }
        if (authorityLevel == 1 || motorCount == 0) {
            connected = true;
        } else {
            if (any && !connected && everConnected && p.getBoolean("LongRunReminder", true))
                reloggedIn = true;
            connected = any;
            everConnected |= any;
        }
    }

    private static float value(int i, int k, int raw) {
        float compensation = (k == 1 ? compensateAList : k == 2 ? compensateBList : compensateCList).get(i);
        return (float) (raw / Math.pow(10, (Integer) counterLists(k).get(2).get(i))) + compensation;
    }

    private static String text(int i, int k, int raw) {
        return String.format(java.util.Locale.US, "%." + counterLists(k).get(2).get(i) + "f", value(i, k, raw));
    }

    /** Fills panel i's row from a status reply (null: the panel did not answer) and runs its alarms. */
    private void showPanel(SharedPreferences p, int i, byte[] reply) {
        while (pastSince.size() <= i) {
            pastSince.add(new long[6]);
            backSince.add(new long[6]);
            alarmOn.add(new boolean[6]);
            lastRaw.add(null);
            nextMessage.add(0L);
            nextRecord.add(0L);
            offline.add(false);
        }
        HashMap<String, Object> row = new HashMap<String, Object>(deviceItems.get(i));
        row.put("DeviceName", motorNames.get(i));
        for (int k = 1; k <= 3; k++) {
            row.put("Name_" + k, counterLists(k).get(0).get(i));
            row.put("Unit_" + k, counterLists(k).get(1).get(i));
        }
        long now = System.currentTimeMillis();
        ArrayList<String> alarms = new ArrayList<String>();
        if (reply == null) {
            row.put("DeviceIcon", R.drawable.ic_gate_offline);
            row.put("DeviceStatus", R.drawable.status_unknown);
            row.put("DeviceTemperature", "  ----");
            for (int k = 1; k <= 3; k++)
                row.put("Count_" + k, "--");
            lastRaw.set(i, null);
            if (!sensorMessages.get(i).equals("")) {
                if (!offline.get(i))
                    announce(i, sensorMessages.get(i));
                alarms.add(sensorMessages.get(i));
            }
            offline.set(i, true);
        } else {
            offline.set(i, false);
            motorOn[i] = reply[7] == 1;
            motorStatusBytes.set(i, Arrays.copyOfRange(reply, 21, 35));
            int[] raw = new int[3];
            for (int k = 1; k <= 3; k++)
                raw[k - 1] = ByteBuffer.wrap(reply, 5 + 4 * k, 4).getInt();
            lastRaw.set(i, raw);
            row.put("DeviceIcon", R.drawable.ic_gate_online);
            row.put("DeviceStatus", motorOn[i] ? R.drawable.ic_toggleshow_on : R.drawable.ic_toggleshow_off);
            row.put("DeviceTemperature", "  " + reply[8] + "\u2103");
            for (int k = 1; k <= 3; k++) {
                String name = (String) counterLists(k).get(0).get(i);
                row.put("Count_" + k, name.equals("") ? "" : text(i, k, raw[k - 1]));
                if (!name.equals(""))
                    checkLimits(i, k, value(i, k, raw[k - 1]), now, alarms);
            }
        }
        row.put("Message", android.text.TextUtils.join("\n", alarms));
        if (!row.equals(deviceItems.get(i))) {
            deviceItems.set(i, row);
            MainScreen.refreshPending = true;
        }
        cycles(i, now);
    }

    /** Upper and lower limit of counter k: raise after the trigger delay, release after the release delay. */
    private void checkLimits(int i, int k, float v, long now, ArrayList<String> alarms) {
        List<List<Object>> l = counterLists(k);
        float upper = (Float) l.get(3).get(i), lower = (Float) l.get(4).get(i);
        if (upper <= lower)
            return; // no limits set
        boolean keep = (k == 1 ? keepAlarm1 : k == 2 ? keepAlarm2 : keepAlarm3)[i];
        for (int d = 0; d < 2; d++) {
            int slot = (k - 1) * 2 + d;
            boolean past = d == 0 ? v > upper : v < lower;
            long[] since = pastSince.get(i), back = backSince.get(i);
            boolean[] on = alarmOn.get(i);
            String name = (String) l.get(0).get(i);
            if (past) {
                back[slot] = 0;
                if (since[slot] == 0)
                    since[slot] = now;
                if (!on[slot] && now - since[slot] >= 1000L * (Integer) l.get(9 + d).get(i)) {
                    on[slot] = true;
                    announce(i, name + " " + l.get(5 + d).get(i));
                }
            } else {
                since[slot] = 0;
                if (on[slot]) {
                    if (back[slot] == 0)
                        back[slot] = now;
                    if (now - back[slot] >= 1000L * (Integer) l.get(11 + d).get(i)) {
                        on[slot] = false;
                        announce(i, name + " " + l.get(7 + d).get(i));
                    }
                }
            }
            if (on[slot] && (past || keep))
                alarms.add(name + " " + l.get(5 + d).get(i));
        }
    }

    /** An alarm or release: notification, speech, the related camera, e-mail and LINE. */
    private void announce(final int i, String message) {
        final String text = motorNames.get(i) + " " + message;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.notify(notificationId++, notification(fieldName, text));
        if (useTts && tts != null)
            tts.speak(text, TextToSpeech.QUEUE_ADD, null, "alarm" + notificationId);
        int camera = appContext.getSharedPreferences(fieldName, MODE_PRIVATE).getInt("AllDeviceRelatedCamera_WhenON_" + i, -1);
        if (camera >= 0) {
            if (!requestedCameras.contains(camera))
                requestedCameras.add(camera);
            cameraViewRequested = true;
        }
        send(i, text, null);
    }

    /** E-mail and LINE (behind the LINE unlock) alarms of panel i, off the polling thread. */
    private void send(final int i, final String text, final File attachment) {
        final SharedPreferences p = appContext.getSharedPreferences(fieldName, MODE_PRIVATE);
        final boolean mail = i < mailAlarmsOn.length && mailAlarmsOn[i], line = i < lineAlarmsOn.length && lineAlarmsOn[i] && Y1;
        if (!mail && !line)
            return;
        final String receivers = p.getString("RecieverList_" + i, ""), lineReceivers = motorLineReceivers.get(i);
        sender.execute(new Runnable() {
            public void run() {
                if (mail)
                    mail(p.getString("GmailAccount", null), receivers, fieldName + " " + motorNames.get(i), text, attachment);
                if (line)
                    for (String receiver : lineReceivers.split("\\r?\\n")) {
                        String[] part = receiver.split(":");
                        if (part.length >= 2)
                            lineNotify(part[part.length - 1], part[part.length - 2] + " " + text);
                    }
            }
        });
    }

    private void mail(String account, String receivers, String subject, String body, File attachment) {
        if (account == null)
            return;
        try {
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(GmailScopes.GMAIL_SEND))
                    .setSelectedAccountName(account);
            Gmail gmail = new Gmail.Builder(AndroidHttp.newCompatibleTransport(), GsonFactory.getDefaultInstance(), credential).setApplicationName("GMail").build();
            for (String receiver : receivers.split("\\r?\\n")) {
                if (receiver.trim().equals(""))
                    continue;
                String to = receiver.contains(":") ? receiver.split(":")[1] : receiver;
                MimeMessage email = attachment == null ? SendMessageSetting.createEmail(to, account, subject, body)
                        : QueryResult.createEmail(to, account, subject, body, attachment.getPath(), attachment.getName());
                gmail.users().messages().send(account, SendMessageSetting.toGmailMessage(email)).execute();
            }
        } catch (Exception e) {
            Log.e("DEFihomeService", "mail", e);
        }
    }

    private static void lineNotify(String token, String message) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://notify-api.line.me/api/notify").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Authorization", "Bearer " + token);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = c.getOutputStream();
            out.write(("message=" + URLEncoder.encode(message, "UTF-8")).getBytes("UTF-8"));
            out.close();
            c.getResponseCode();
            c.disconnect();
        } catch (Exception e) {
            Log.e("DEFihomeService", "LINE", e);
        }
    }

    // ---- cycles: status messages and record files ----

    private String status(int i) {
        HashMap<String, Object> row = deviceItems.get(i);
        String text = motorNames.get(i) + " " + (offline.get(i) ? appContext.getString(R.string.OffLine) : motorOn[i] ? appContext.getString(R.string.OnStatus) : appContext.getString(R.string.OffStatus))
                + " " + String.valueOf(row.get("DeviceTemperature")).trim();
        for (int k = 1; k <= 3; k++)
            if (!row.get("Name_" + k).equals(""))
                text += "\n" + row.get("Name_" + k) + " " + row.get("Count_" + k) + " " + row.get("Unit_" + k);
        return text;
    }

    private void cycles(int i, long now) {
        if (sendMessageCycleActivated[i] && now >= nextMessage.get(i)) {
            if (nextMessage.get(i) != 0)
                send(i, status(i), null);
            nextMessage.set(i, now + 1000L * Math.max(1, sendMessageCycleValues[i]));
        }
        if (authorityLevel == 1 && recordFileCycleActivated[i] && now >= nextRecord.get(i)) {
            nextRecord.set(i, now + 1000L * Math.max(1, recordFileCycleValues[i]));
            try {
                File file = recordFile(i, now);
                file.getParentFile().mkdirs();
                FileWriter writer = new FileWriter(file, true);
                int[] raw = lastRaw.get(i);
                writer.write(record(i, now, motorOn[i], raw == null ? null : String.valueOf(deviceItems.get(i).get("DeviceTemperature")).trim(), raw) + "\n");
                writer.close();
            } catch (Exception e) {
                Log.e("DEFihomeService", "record", e);
            }
        }
    }

    private static File recordFile(int i, long time) {
        return new File(Environment.getExternalStorageDirectory().getPath() + "/DM/" + fieldName + "/" + motorNames.get(i),
                DateFormat.format("yyyyMMdd", time) + ".txt");
    }

    /** One history record: [1] time, [5..13] name, value, unit of the readings, [20] epoch ms; -255 when none. */
    private static String record(int i, long time, boolean on, String temperature, int[] raw) {
        String[] f = new String[21];
        Arrays.fill(f, "");
        f[0] = motorNames.get(i);
        f[1] = (String) DateFormat.format("yyyy/MM/dd kk:mm:ss", time);
        f[2] = temperature == null ? "" : temperature;
        f[3] = on ? "1" : "0";
        for (int k = 1; k <= 3; k++) {
            f[2 + 3 * k] = String.valueOf(counterLists(k).get(0).get(i)).replace(",", " ");
            f[3 + 3 * k] = raw == null ? "-255" : text(i, k, raw[k - 1]);
            f[4 + 3 * k] = String.valueOf(counterLists(k).get(1).get(i)).replace(",", " ");
        }
        f[20] = Long.toString(time);
        return android.text.TextUtils.join(",", f);
    }

    // ---- requests of the screens ----

    private void answerHistory() {
        String request = historyRequest;
        if (request.equals(""))
            return;
        historyRequest = "";
        String[] part = request.split("#");
        int i = motorNames.indexOf(part[0]);
        ArrayList<String> records = new ArrayList<String>();
        try {
            long start = Long.parseLong(part[1]), end = Long.parseLong(part[2]);
            if (i < 0) {
            } else if (authorityLevel == 1) {
                for (long day = start - 86400000L; day <= end + 86400000L; day += 86400000L) {
                    File file = recordFile(i, day);
                    if (!file.exists())
                        continue;
                    BufferedReader reader = new BufferedReader(new FileReader(file));
                    for (String line; (line = reader.readLine()) != null; ) {
                        String[] f = line.split(",", -1);
                        long time = Long.parseLong(f[20]);
                        if (time >= start && time <= end && !records.contains(line))
                            records.add(line);
                    }
                    reader.close();
                }
            } else {
                byte[] data = ByteBuffer.allocate(16).putLong(start).putLong(end).array();
                String link = linkOf(i);
                StringBuilder text = new StringBuilder();
                synchronized (this) {
                    byte[] reply = exchange(link, packet('R', 'H', addressOf(i), data));
                    while (reply != null && reply[7] > 0) {
                        text.append(new String(reply, 8, reply[7], "UTF-8"));
                        reply = readMore(link);
                    }
                }
                for (String line : text.toString().split("#"))
                    if (line.split(",", -1).length >= 21)
                        records.add(line);
            }
        } catch (Exception e) {
            Log.e("DEFihomeService", "history", e);
        }
        Collections.sort(records, new java.util.Comparator<String>() {
            public int compare(String a, String b) {
                return Long.compare(Long.parseLong(a.substring(a.lastIndexOf(',') + 1)), Long.parseLong(b.substring(b.lastIndexOf(',') + 1)));
            }
        });
        historyReply = records.isEmpty() ? "NoData" : android.text.TextUtils.join("#", records);
    }

    private byte[] readMore(String link) {
        try {
            byte[] reply = new byte[PACKET];
            new DataInputStream(links.get(link).getInputStream()).readFully(reply);
            return reply;
        } catch (Exception e) {
            return null;
        }
    }

    private void answerCommands(SharedPreferences p) {
        for (String command : commandQueue) {
            if (command.equals("# RetrieveAreaNameList")) {
                String names = "";
                if (authorityLevel == 1) {
                    for (int a = 0; a < p.getInt("NumberOfAreas", 0); a++)
                        names += (a == 0 ? "" : ",") + p.getString("AreaName_" + a, getString(R.string.DefaultAreaName));
                } else {
                    byte[] reply = exchange(linkOf(0), packet('R', 'A', 0, null));
                    if (reply != null)
                        names = new String(reply, 8, reply[7] & 0xFF, java.nio.charset.StandardCharsets.UTF_8);
                }
                areaNameList = names;
                continue;
            }
            int i = motorNames.indexOf(command.substring(0, command.lastIndexOf(' ')));
            if (i < 0 || i >= parameterData.size())
                continue;
            byte[] data = parameterData.get(i);
            if (command.endsWith(" RetrieveParameter") && data[0] == (byte) 0xfe) {
                byte[] reply = exchange(i, 'R', 'P', null);
                if (reply != null) {
                    System.arraycopy(reply, 7, data, 1, 24);
                    data[0] = (byte) 0xcc;
                }
            } else if (command.endsWith(" UpdateParameter") && data[0] != (byte) 0xfd) {
                writeBusy = true;
                byte[] reply = exchange(i, 'W', 'P', Arrays.copyOf(data, 24));
                writeBusy = false;
                if (reply != null && Arrays.equals(Arrays.copyOfRange(reply, 7, 31), Arrays.copyOf(data, 24)))
                    data[0] = (byte) 0xfd;
            }
        }
    }

    private void switchPanels() {
        for (List<Integer> queue : Arrays.asList(turnOnQueue, turnOffQueue))
            for (Integer i : queue) {
                actionRunning = true;
                writeBusy = true;
                byte[] reply = i < motorCount ? exchange(i, 'O', queue == turnOnQueue ? 'N' : 'F', null) : null;
                writeBusy = false;
                if (reply != null)
                    showPanel(appContext.getSharedPreferences(fieldName, MODE_PRIVATE), i, reply);
                queue.remove(i);
                actionRunning = false;
            }
    }

    /** Control by message: "<panel>:<Report|ReportFile|OnStatus|OffStatus>" from NotificationMonitor. */
    private void handleMessages() {
        for (String message : pendingMessages) {
            pendingMessages.remove(message);
            for (int i = 0; i < motorCount; i++) {
                String panel = motorNames.get(i) + ":";
                if (message.contains(panel + getString(R.string.ReportFile))) {
                    File file = recordFile(i, System.currentTimeMillis());
                    send(i, status(i), file.exists() ? file : null);
                } else if (message.contains(panel + getString(R.string.Report))) {
                    send(i, status(i), null);
                } else if (message.contains(panel + getString(R.string.OnStatus))) {
                    if (!turnOnQueue.contains(i))
                        turnOnQueue.add(i);
                } else if (message.contains(panel + getString(R.string.OffStatus))) {
                    if (!turnOffQueue.contains(i))
                        turnOffQueue.add(i);
                }
            }
        }
    }

    /** Rolling show (field's RollingShow) and the custom main screen kept on top. */
    private void keepScreens(SharedPreferences p) {
        if (rollingShowOn && !rollingOpened) {
            rollingOpened = true;
            startActivity(new Intent(this, RollingShowScreen.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        if (customMainScreen && customKeepOnTop && !customScreenShown) {
            customScreenShown = true;
            startActivity(new Intent(this, CustomMainScreen.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
