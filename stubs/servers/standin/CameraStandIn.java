package standin;

/*
 * Stand-in for a network camera's snapshot URL (CameraSource_i = host[:port]/path, fetched as http://...
 * with Basic authorisation by CameraView_two and its siblings). Every GET at the path answers one complete
 * JPEG drawn at that moment (frame number and time drawn in), only with the account and password it was
 * started with; otherwise 401.
 */

import com.sun.net.httpserver.HttpServer;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public class CameraStandIn implements Closeable {
    final HttpServer server;
    /** Frames served so far. */
    public final AtomicInteger frames = new AtomicInteger();

    CameraStandIn(int port, String path, String account, String password) throws IOException {
        System.setProperty("java.awt.headless", "true");
        String expected = "Basic " + Base64.getEncoder().encodeToString((account + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(path.startsWith("/") ? path : "/" + path, x -> {
            byte[] body = new byte[0];
            int code = 401;
            if (!expected.equals(x.getRequestHeaders().getFirst("Authorization")))
                x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"camera\"");
            else if (!x.getRequestMethod().equals("GET")) code = 405;
            else {
                body = frame(frames.incrementAndGet());
                code = 200;
                x.getResponseHeaders().add("Content-Type", "image/jpeg");
            }
            x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
    }

    /** Starts a camera on 127.0.0.1:port answering GET path with these credentials. */
    public static CameraStandIn start(int port, String path, String account, String password) throws IOException {
        return new CameraStandIn(port, path, account, password);
    }

    static byte[] frame(int n) throws IOException {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(30, 60, 90));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.ORANGE);
        g.fillOval(20 + (n * 8) % 260, 150, 40, 40);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
        g.drawString("Frame " + n, 20, 50);
        g.drawString(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()), 20, 90);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    public void close() { server.stop(0); }
}
