package standin;

/*
 * Stand-in for the Google APIs the served client libraries call at https://www.googleapis.com/ (reached
 * through StandIns' HTTPS server): Gmail v1 users.messages.send (POST /gmail/v1/users/{userId}/messages/send,
 * the MIME message base64url in "raw": decoded and kept) and Drive v2 files.list (GET /drive/v2/files?q=...,
 * answered from the folders it holds). Only the sign-in stand-in's tokens "standin:<account>" pass; else 401.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.*;
import java.util.zip.GZIPInputStream;
import javax.mail.*;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

public class GoogleApiStandIn implements HttpHandler {
    public static final String FOLDER = "application/vnd.google-apps.folder";

    /** A sent mail as the stand-in read it. */
    public static class Mail {
        public String account, userId, from, subject, text = "", fileName;
        public List<String> to = new ArrayList<>();
        public byte[] file, raw;
    }
    /** A Drive file or folder; parent "root" is the drive's root. */
    public static class Folder {
        public String id, title, mimeType = FOLDER, parent = "root";
        public boolean trashed;
    }

    public final List<Mail> sent = new CopyOnWriteArrayList<>();
    public final List<Folder> folders = new CopyOnWriteArrayList<>();

    public Folder addFolder(String title, String parent) {
        Folder f = new Folder();
        f.id = "folder" + (folders.size() + 1);
        f.title = title;
        f.parent = parent;
        folders.add(f);
        return f;
    }

    public void handle(HttpExchange x) throws IOException {
        String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
        String path = x.getRequestURI().getPath();
        InputStream in = x.getRequestBody();
        if ("gzip".equalsIgnoreCase(x.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        Matcher send = Pattern.compile("/gmail/v1/users/([^/]+)/messages/send").matcher(path);
        try {
            if (!auth.startsWith("Bearer standin:") || auth.length() == 15)
                LineNotifyStandIn.reply(x, 401, error(401, "Invalid Credentials"));
            else if (x.getRequestMethod().equals("POST") && send.matches())
                LineNotifyStandIn.reply(x, 200, send(auth.substring(15), send.group(1), body));
            else if (x.getRequestMethod().equals("GET") && path.equals("/drive/v2/files"))
                LineNotifyStandIn.reply(x, 200, list(LineNotifyStandIn.form(String.valueOf(x.getRequestURI().getRawQuery())).get("q")));
            else LineNotifyStandIn.reply(x, 404, error(404, "Not Found"));
        } catch (IllegalArgumentException | MessagingException e) {
            LineNotifyStandIn.reply(x, 400, error(400, "Bad request: " + e.getMessage()));
        }
    }

    static String error(int code, String message) {
        return "{\"error\":{\"code\":" + code + ",\"message\":" + json(message) + "}}";
    }

    static String json(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray())
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        return b.append('"').toString();
    }

    String send(String account, String userId, String body) throws IOException, MessagingException {
        Matcher m = Pattern.compile("\"raw\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        if (!m.find()) throw new IllegalArgumentException("no raw");
        Mail mail = new Mail();
        mail.account = account;
        mail.userId = userId;
        mail.raw = Base64.getUrlDecoder().decode(m.group(1).replace("\\u003d", "=").replace("\\", "")
                .replace('+', '-').replace('/', '_').replaceAll("\\s", ""));
        MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(mail.raw));
        mail.subject = msg.getSubject();
        mail.from = msg.getFrom() == null ? null : msg.getFrom()[0].toString();
        if (msg.getAllRecipients() != null) for (Address a : msg.getAllRecipients()) mail.to.add(a.toString());
        read(msg, mail);
        sent.add(mail);
        String id = Long.toHexString(System.nanoTime());
        return "{\"id\":\"" + id + "\",\"threadId\":\"" + id + "\",\"labelIds\":[\"SENT\"]}";
    }

    static void read(Part p, Mail mail) throws MessagingException, IOException {
        if (p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++) read(mp.getBodyPart(i), mail);
        } else if (p.getFileName() != null || Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition())) {
            mail.fileName = MimeUtility.decodeText(p.getFileName());
            mail.file = p.getInputStream().readAllBytes();
        } else if (p.isMimeType("text/*")) mail.text += p.getContent();
    }

    String list(String q) {
        StringJoiner items = new StringJoiner(",");
        Pattern term = Pattern.compile("\\s*(\\w+)\\s*(!=|=)\\s*(?:'((?:[^'\\\\]|\\\\.)*)'|(\\w+))\\s*");
        for (Folder f : folders) {
            boolean keep = true;
            for (String t : q == null || q.isBlank() ? new String[0] : q.split("(?i)\\s+and\\s+")) {
                Matcher m = term.matcher(t);
                if (!m.matches()) throw new IllegalArgumentException("query " + t);
                String v = m.group(3) != null ? m.group(3).replaceAll("\\\\(.)", "$1") : m.group(4);
                String actual = m.group(1).equals("title") ? f.title : m.group(1).equals("mimeType") ? f.mimeType
                        : m.group(1).equals("trashed") ? "" + f.trashed : null;
                if (actual == null) throw new IllegalArgumentException("field " + m.group(1));
                keep &= actual.equals(v) == m.group(2).equals("=");
            }
            if (keep) items.add("{\"kind\":\"drive#file\",\"id\":" + json(f.id) + ",\"title\":" + json(f.title)
                    + ",\"mimeType\":" + json(f.mimeType) + ",\"labels\":{\"trashed\":" + f.trashed
                    + "},\"parents\":[{\"kind\":\"drive#parentReference\",\"id\":" + json(f.parent)
                    + ",\"isRoot\":" + f.parent.equals("root") + "}]}");
        }
        return "{\"kind\":\"drive#fileList\",\"items\":[" + items + "]}";
    }
}
