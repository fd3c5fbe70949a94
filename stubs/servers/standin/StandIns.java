package standin;

/*
 * Starts the stand-ins for the servers outside the app: panel gateway and field server (PanelStandIn), cloud
 * messages (CloudStandIn), camera (CameraStandIn), one HTTPS server for LINE Notify and the Google APIs
 * (LineNotifyStandIn, GoogleApiStandIn; notify-api.line.me and www.googleapis.com map to 127.0.0.1 through
 * stubs/hosts) and the vendor's auth server (VendorAuthStandIn). main starts them all with defaults; tests
 * start only what they need on the ports they give and call stopAll.
 * The HTTPS key: PKCS12 keystore at system property standin.keystore, password "changeit", alias "standin".
 */

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.*;
import javax.net.ssl.*;

public class StandIns {
    static final List<Closeable> started = new CopyOnWriteArrayList<>();

    /** One HTTPS server on 127.0.0.1:port serving LINE Notify (/api/notify) and Google (/gmail/, /drive/). */
    public static void startHttps(int port, LineNotifyStandIn line, GoogleApiStandIn google) throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin-keystore.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.setExecutor(Executors.newCachedThreadPool());
        if (line != null) s.createContext("/api/notify", line);
        if (google != null) {
            s.createContext("/gmail/", google);
            s.createContext("/drive/", google);
        }
        s.start();
        started.add(() -> s.stop(0));
    }

    public static CameraStandIn startCamera(int port, String path, String account, String password) throws IOException {
        CameraStandIn c = CameraStandIn.start(port, path, account, password);
        started.add(c);
        return c;
    }

    /** Stops every stand-in started in this process. */
    public static void stopAll() {
        for (Closeable c : started) try { c.close(); } catch (IOException e) { }
        started.clear();
        PanelStandIn.stopAll();
    }

    public static void main(String[] args) throws Exception {
        PanelStandIn.Gateway g = PanelStandIn.startGateway(5000, 1, 2);
        PanelStandIn.FieldServer f = PanelStandIn.startFieldServer(51100, "000000000000", g);
        CloudStandIn cloud = CloudStandIn.start(50400, f);
        cloud.limit(1, 1, true, 22.5, "");
        startCamera(8081, "/snapshot.jpg", "admin", "admin");
        GoogleApiStandIn google = new GoogleApiStandIn();
        google.addFolder("root", "root");
        startHttps(443, new LineNotifyStandIn("standin-line-token"), google);
        VendorAuthStandIn.start(50000);
        for (PanelStandIn.FieldServer.Link l : f.links)
            System.out.println("panel " + l.name + " at MotorIP 127.0.0.1:5000/" + l.address + ", area " + l.area);
        System.out.println("field server 127.0.0.1:51100 (ServerIP), FieldAuthority 000000000000");
        System.out.println("cloud messages 127.0.0.1:50400, alarm when Panel1 Reading1 > 22.5");
        System.out.println("camera 127.0.0.1:8081/snapshot.jpg (CameraSource), account admin, password admin");
        System.out.println("HTTPS 127.0.0.1:443: LINE Notify (token standin-line-token), Gmail send, Drive files.list");
        System.out.println("vendor auth 127.0.0.1:50000 (always refuses)");
    }
}
