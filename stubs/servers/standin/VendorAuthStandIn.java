package standin;

/*
 * Stand-in for the vendor's licence server (auth.vendor.example:50000) that OperationSetting asks to unlock
 * the LINE block: 8-byte requests "CX" + six code bytes. A licence server stand-in always refuses: every
 * request gets "NX" + the same code, never the "RX" + code that would unlock.
 */

import java.io.*;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VendorAuthStandIn extends PanelStandIn.Listener {
    /** The codes it was asked for (and refused). */
    public final List<String> refused = new CopyOnWriteArrayList<>();

    VendorAuthStandIn(int port) throws IOException { super(port); }

    public static VendorAuthStandIn start(int port) throws IOException { return new VendorAuthStandIn(port); }

    boolean handle(byte[] q, OutputStream out) { return false; }

    void serve(Socket s) {
        try (s) {
            InputStream in = s.getInputStream();
            byte[] q;
            while ((q = in.readNBytes(8)).length == 8) {
                refused.add(new String(q, 2, 6, "ISO-8859-1"));
                q[0] = 'N';
                s.getOutputStream().write(q);
            }
        } catch (IOException e) { /* link ends */ }
    }
}
