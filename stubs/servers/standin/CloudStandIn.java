package standin;

/*
 * Stand-in for the cloud message server that Superviser's runCloudConnection reaches at port 50400 of the
 * field's ServerIP host. Each turn it sends "ACK Alive", reads the field authority line (authorities joined
 * by '#'), sends the messages it holds for those fields as one '#'-separated line and reads "ACK".
 * Its messages come from the field servers' panels: a reading past a limit it is given, a panel gone
 * silent (the text holds connectionError, as Superviser matches R.string.TTSforConnectionError), and
 * their releases. They wait for the app until it acknowledges them.
 */

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

public class CloudStandIn extends PanelStandIn.Listener {
    /** The text a silent-panel message holds: the app's R.string.TTSforConnectionError. */
    public static volatile String connectionError = "Connection error";
    public volatile long turnMillis = 2000;
    final List<PanelStandIn.FieldServer> fields;
    final List<String[]> limits = new CopyOnWriteArrayList<>();
    final Map<String, List<String>> pending = new ConcurrentHashMap<>();
    final Set<String> standing = ConcurrentHashMap.newKeySet();
    /** Messages the app acknowledged, in order. */
    public final List<String> delivered = new CopyOnWriteArrayList<>();
    final Timer watch = new Timer("CloudWatch", true);

    CloudStandIn(int port, PanelStandIn.FieldServer... fields) throws IOException {
        super(port);
        this.fields = List.of(fields);
        watch.schedule(new TimerTask() { public void run() { check(); } }, 500, 1000);
    }

    public static CloudStandIn start(int port, PanelStandIn.FieldServer... fields) throws IOException {
        return new CloudStandIn(port, fields);
    }

    /** An alarm: reading k (1..3) of the panel at address above (upper) or below the value, with its text
     *  (empty: one made of the panel's name, the reading's name and the limit). */
    public void limit(int address, int k, boolean upper, double value, String message) {
        limits.add(new String[]{"" + address, "" + k, "" + upper, "" + value, message});
    }

    /** Messages waiting for the field of this authority. */
    public List<String> pending(String authority) {
        return pending.computeIfAbsent(authority, a -> new CopyOnWriteArrayList<>());
    }

    void check() {
        for (PanelStandIn.FieldServer f : fields)
            for (PanelStandIn.FieldServer.Link l : f.links) {
                if (l.polledAt == 0) continue;
                byte[] r = l.last;
                change(f, l.name + "#silent", r == null, l.name + " " + connectionError, l.name + " online");
                if (r == null) continue;
                for (String[] m : limits) {
                    if (Integer.parseInt(m[0]) != l.address) continue;
                    int k = Integer.parseInt(m[1]);
                    boolean upper = Boolean.parseBoolean(m[2]);
                    double v = Double.parseDouble(PanelStandIn.FieldServer.value(l, r, k)), lim = Double.parseDouble(m[3]);
                    String what = l.name + " " + l.names[k - 1];
                    change(f, String.join("#", m), upper ? v > lim : v < lim,
                            m[4].isEmpty() ? what + " " + v + (upper ? " > " : " < ") + m[3] : m[4], what + " normal");
                }
            }
    }

    void change(PanelStandIn.FieldServer f, String key, boolean now, String raised, String released) {
        if (now ? standing.add(f.authority + key) : standing.remove(f.authority + key))
            pending(f.authority).add((now ? raised : released).replace('#', ' '));
    }

    boolean handle(byte[] q, OutputStream out) { return false; }

    void serve(Socket s) {
        try (s) {
            s.setSoTimeout(30000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            while (!server.isClosed()) {
                out.write("ACK Alive\n");
                out.flush();
                String line = in.readLine();
                if (line == null) break;
                List<String> ours = new ArrayList<>(), batch = new ArrayList<>();
                for (String a : line.split("#")) if (!a.trim().isEmpty()) ours.add(a.trim());
                for (String a : ours) batch.addAll(pending(a));
                if (!batch.isEmpty()) {
                    out.write(String.join("#", batch) + "\n");
                    out.flush();
                    if (!"ACK".equals(in.readLine())) break;
                    for (String a : ours) pending(a).removeAll(batch);
                    delivered.addAll(batch);
                }
                Thread.sleep(turnMillis);
            }
        } catch (IOException | InterruptedException e) { /* link ends */ }
    }

    public void close() { watch.cancel(); super.close(); }
}
