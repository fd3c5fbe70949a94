package standin;

/*
 * Stand-in for the panel gateways (MotorIP_i = host:port/address) and the field server (the field's
 * ServerIP host:port) the app polls. Panels keep their own state and answer every packet from it.
 *
 * Packet form (the same in DEFihomeService): every request and reply is exactly 128 bytes, unused 0xFF.
 *   [0..1] two ASCII command letters  [2] panel address  [3..6] field authority (4 groups & 0xFF)  [7..] data
 * The reply repeats [0..6]; a panel answers only packets whose address it holds (else no reply, link closed).
 *   RS read status -> [7] on 1/off 0, [8] temperature (signed, offset applied), [9..12] [13..16] [17..20]
 *      readings 1..3 (int32 big-endian raw), [21..34] 14 status bytes
 *   ON / OF switch on / off -> as RS after the switch
 *   TC request [7] signed offset -> as RS
 *   TC to address [2] = 0 (DeviceSetting's form: "this gateway") -> every answering panel of the gateway
 *      takes the offset [7]; the gateway replies [0..6] and [7] the offset
 *   RP read parameters -> [7..30] twelve two-byte big-endian parameters
 *   WP request [7..30] parameters -> [7..30] as stored
 * Field server only; it forwards every other packet to the panel of that address and relays the reply:
 *   RA -> [7] n, [8..8+n) UTF-8 area names joined by ','
 *   RH request [2] address, [7..14] start ms, [15..22] end ms (int64) -> reply packets [7] chunk length n
 *      (0 = last), [8..8+n) UTF-8 text; joined: records ascending, '#' between records, ',' between fields:
 *      name, "yyyy/MM/dd HH:mm:ss", temperature, on/off, status, name/value/unit x3, 6 empty, epoch ms.
 * One connection may carry many exchanges in turn.
 */

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;

public class PanelStandIn {
    public static final int LEN = 128;
    static final List<Closeable> running = new CopyOnWriteArrayList<>();

    /** One panel: its whole state. Readings are raw integers (the app divides by 10^FloatDot). */
    public static class Panel {
        public final int address;
        public volatile String name, area;
        public volatile boolean on, silent;
        public volatile int temperature = 25, offset;
        final int[] base = new int[3], swing = new int[3];
        final short[] params = new short[12];
        final byte[] status = new byte[14];

        Panel(int address) {
            this.address = address;
            name = "Panel" + address;
            area = "Area" + (char) ('A' + (address + 1) % 2);
            for (int k = 0; k < 3; k++) { base[k] = 200 + 100 * k + 10 * address; swing[k] = 20; }
            for (int i = 0; i < 12; i++) params[i] = (short) (100 * address + i);
        }

        /** Reading k (1..3) now: it moves around its base unless set. */
        public synchronized int reading(int k) {
            double t = System.currentTimeMillis() / 20000.0 + k + address;
            return base[k - 1] + (int) Math.round(swing[k - 1] * Math.sin(t));
        }
        /** Sets reading k (1..3); it then stays there. */
        public synchronized void setReading(int k, int raw) { base[k - 1] = raw; swing[k - 1] = 0; }
        public synchronized short[] params() { return params.clone(); }
        public synchronized void setParam(int i, int value) { params[i] = (short) value; }
        public synchronized byte[] status() { return status.clone(); }
        public synchronized void setStatus(int i, int value) { status[i] = (byte) value; }

        /** Answers one request from this panel's state; null for a command it does not know. */
        synchronized byte[] answer(byte[] q) {
            byte[] r = blank(q);
            String cmd = new String(q, 0, 2, StandardCharsets.ISO_8859_1);
            switch (cmd) {
                case "ON": on = true; break;
                case "OF": on = false; break;
                case "TC": offset = q[7]; break;
                case "RS": break;
                case "WP": for (int i = 0; i < 12; i++) params[i] = (short) (((q[7 + 2 * i] & 0xFF) << 8) | (q[8 + 2 * i] & 0xFF));
                    // then replies as RP with what it stored
                case "RP": for (int i = 0; i < 12; i++) { r[7 + 2 * i] = (byte) (params[i] >> 8); r[8 + 2 * i] = (byte) params[i]; }
                    return r;
                default: return null;
            }
            r[7] = (byte) (on ? 1 : 0);
            r[8] = (byte) (temperature + offset);
            ByteBuffer b = ByteBuffer.wrap(r, 9, 12);
            for (int k = 1; k <= 3; k++) b.putInt(reading(k));
            System.arraycopy(status, 0, r, 21, 14);
            return r;
        }
    }

    static byte[] blank(byte[] q) {
        byte[] r = new byte[LEN];
        Arrays.fill(r, (byte) 0xFF);
        System.arraycopy(q, 0, r, 0, 7);
        return r;
    }

    /** A TCP listener on 127.0.0.1 that serves each connection with handle() until it returns false. */
    abstract static class Listener implements Closeable {
        final ServerSocket server;
        Listener(int port) throws IOException {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("127.0.0.1", port));
            running.add(this);
            Thread t = new Thread(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket s = server.accept();
                        new Thread(() -> serve(s)).start();
                    } catch (IOException e) { /* closed */ }
                }
            }, getClass().getSimpleName() + port);
            t.setDaemon(true);
            t.start();
        }
        void serve(Socket s) {
            try (s) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                byte[] q;
                while ((q = in.readNBytes(LEN)).length == LEN && handle(q, out)) out.flush();
            } catch (IOException e) { /* link ends */ }
        }
        abstract boolean handle(byte[] q, OutputStream out) throws IOException;
        public int port() { return server.getLocalPort(); }
        public void close() { running.remove(this); try { server.close(); } catch (IOException e) { } }
    }

    /** A panel gateway: holds panels by address. */
    public static class Gateway extends Listener {
        public final Map<Integer, Panel> panels = new ConcurrentHashMap<>();
        Gateway(int port, int... addresses) throws IOException {
            super(port);
            for (int a : addresses) panels.put(a, new Panel(a));
        }
        public Panel panel(int address) { return panels.get(address); }
        public void close() { gateways.remove(port(), this); super.close(); }
        boolean handle(byte[] q, OutputStream out) throws IOException {
            if (q[0] == 'T' && q[1] == 'C' && q[2] == 0) {
                for (Panel each : panels.values()) if (!each.silent) each.answer(q);
                byte[] r = blank(q);
                r[7] = q[7];
                out.write(r);
                return true;
            }
            Panel p = panels.get(q[2] & 0xFF);
            byte[] r = p == null || p.silent ? null : p.answer(q);
            if (r != null) out.write(r);
            return r != null;
        }
    }

    /** The field server: knows its panels by address, forwards to them and keeps their history. */
    public static class FieldServer extends Listener {
        /** One known panel: where it is, its area, and what its readings are called. */
        public static class Link {
            public String name, host, area;
            public int port, address;
            public String[] names = {"Reading1", "Reading2", "Reading3"}, units = {"", "", ""};
            public int[] dots = {1, 1, 1};
            /** Latest poll: the reply of an RS packet, null while the panel does not answer. */
            public volatile byte[] last;
            public volatile long polledAt;
        }
        public final String authority;
        public final List<Link> links = new CopyOnWriteArrayList<>();
        final Map<Integer, List<String[]>> history = new ConcurrentHashMap<>();
        final ScheduledExecutorService recorder = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "FieldRecorder");
            t.setDaemon(true);
            return t;
        });

        FieldServer(int port, String authority, long recordMillis) throws IOException {
            super(port);
            this.authority = authority;
            recorder.scheduleWithFixedDelay(this::record, 0, recordMillis, TimeUnit.MILLISECONDS);
        }

        /** Adds a panel at motorIp "host:port/address" in the given area. */
        public Link add(String name, String motorIp, String area) {
            Link l = new Link();
            l.name = name;
            l.area = area;
            l.host = motorIp.substring(0, motorIp.indexOf(':'));
            l.port = Integer.parseInt(motorIp.substring(motorIp.indexOf(':') + 1, motorIp.indexOf('/')));
            l.address = Integer.parseInt(motorIp.substring(motorIp.indexOf('/') + 1));
            links.add(l);
            return l;
        }
        /** Adds every panel of a gateway of this process, under its name and area. */
        public FieldServer addAll(Gateway g) {
            new TreeMap<>(g.panels).values().forEach(p -> add(p.name, "127.0.0.1:" + g.port() + "/" + p.address, p.area));
            return this;
        }
        public Link link(int address) {
            for (Link l : links) if (l.address == address) return l;
            return null;
        }

        /** Sends one packet to a panel and returns its reply, or null when it does not answer. */
        static byte[] ask(Link l, byte[] q) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(l.host, l.port), 3000);
                s.setSoTimeout(3000);
                s.getOutputStream().write(q);
                byte[] r = s.getInputStream().readNBytes(LEN);
                return r.length == LEN ? r : null;
            } catch (IOException e) { return null; }
        }

        void record() {
            SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            for (Link l : links) {
                byte[] q = new byte[LEN];
                Arrays.fill(q, (byte) 0xFF);
                q[0] = 'R'; q[1] = 'S'; q[2] = (byte) l.address;
                for (int i = 0; i < 4; i++) q[3 + i] = (byte) Integer.parseInt(authority.substring(3 * i, 3 * i + 3));
                byte[] r = ask(l, q);
                long now = System.currentTimeMillis();
                l.last = r;
                l.polledAt = now;
                List<String> rec = new ArrayList<>(List.of(l.name, f.format(new Date(now)),
                        r == null ? "" : "" + r[8], r == null ? "" : "" + r[7], r == null ? "" : "" + (r[21] & 0xFF)));
                for (int k = 0; k < 3; k++)
                    Collections.addAll(rec, l.names[k], r == null ? "-255" : value(l, r, k + 1), l.units[k]);
                Collections.addAll(rec, "", "", "", "", "", "", "" + now);
                List<String[]> h = history.computeIfAbsent(l.address, a -> new CopyOnWriteArrayList<>());
                h.add(new String[]{"" + now, String.join(",", rec)});
                if (h.size() > 20000) h.remove(0);
            }
        }

        /** Reading k (1..3) of an RS reply as decimal text with the link's decimals. */
        public static String value(Link l, byte[] r, int k) {
            int raw = ByteBuffer.wrap(r, 5 + 4 * k, 4).getInt();
            return new java.math.BigDecimal(raw).movePointLeft(l.dots[k - 1]).toPlainString();
        }

        /** The recorded text of a panel between two times, as RH gives it. */
        public String history(int address, long from, long to) {
            StringJoiner j = new StringJoiner("#");
            for (String[] e : history.getOrDefault(address, List.of())) {
                long t = Long.parseLong(e[0]);
                if (t >= from && t <= to) j.add(e[1]);
            }
            return j.toString();
        }

        boolean handle(byte[] q, OutputStream out) throws IOException {
            String cmd = new String(q, 0, 2, StandardCharsets.ISO_8859_1);
            if (cmd.equals("RA") || cmd.equals("RH")) {
                byte[] text;
                if (cmd.equals("RA")) {
                    LinkedHashSet<String> areas = new LinkedHashSet<>();
                    for (Link l : links) if (l.area != null && !l.area.isEmpty()) areas.add(l.area);
                    text = String.join(",", areas).getBytes(StandardCharsets.UTF_8);
                    text = Arrays.copyOf(text, Math.min(text.length, LEN - 8));
                } else {
                    ByteBuffer b = ByteBuffer.wrap(q, 7, 16);
                    text = history(q[2] & 0xFF, b.getLong(), b.getLong()).getBytes(StandardCharsets.UTF_8);
                }
                int at = 0;
                do {
                    int n = Math.min(LEN - 8, text.length - at);
                    while (at + n < text.length && (text[at + n] & 0xC0) == 0x80) n--;
                    byte[] r = blank(q);
                    r[7] = (byte) n;
                    System.arraycopy(text, at, r, 8, n);
                    out.write(r);
                    at += n;
                    if (n == 0 || cmd.equals("RA")) break;
                } while (true);
                return true;
            }
            Link l = link(q[2] & 0xFF);
            byte[] r = l == null ? null : ask(l, q);
            if (r != null) out.write(r);
            return r != null;
        }

        public void close() { recorder.shutdownNow(); super.close(); }
    }

    static final Map<Integer, Gateway> gateways = new ConcurrentHashMap<>();

    /** Starts a gateway on 127.0.0.1:port holding panels at the given addresses. */
    public static Gateway startGateway(int port, int... addresses) throws IOException {
        Gateway g = new Gateway(port, addresses);
        gateways.put(port, g);
        return g;
    }

    /** Starts a field server on 127.0.0.1:port for the field of this 12-digit authority, recording every 3 s. */
    public static FieldServer startFieldServer(int port, String authority, Gateway... panelsOf) throws IOException {
        return startFieldServer(port, authority, 3000, panelsOf);
    }
    public static FieldServer startFieldServer(int port, String authority, long recordMillis, Gateway... panelsOf) throws IOException {
        FieldServer f = new FieldServer(port, authority, recordMillis);
        for (Gateway g : panelsOf) f.addAll(g);
        return f;
    }

    /** The panel at address of the gateway on port, or null. */
    public static Panel panel(int port, int address) {
        Gateway g = gateways.get(port);
        return g == null ? null : g.panel(address);
    }

    /** Stops every gateway and field server. */
    public static void stopAll() {
        for (Closeable c : running) try { c.close(); } catch (IOException e) { }
        gateways.clear();
    }
}
