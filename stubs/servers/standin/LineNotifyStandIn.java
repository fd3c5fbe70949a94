package standin;

/*
 * Stand-in for LINE Notify (https://notify-api.line.me/api/notify, reached through StandIns' HTTPS server):
 * POST with "Authorization: Bearer <token>" and form field message. Tokens it was given get
 * {"status":200,"message":"ok"} and the message is kept; others get 401.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

public class LineNotifyStandIn implements HttpHandler {
    public final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
    /** What it accepted: {token, message}, in order. */
    public final List<String[]> received = new CopyOnWriteArrayList<>();

    public LineNotifyStandIn(String... tokens) { this.tokens.addAll(Arrays.asList(tokens)); }

    /** The form fields of a url-encoded body. */
    static Map<String, String> form(String body) {
        Map<String, String> m = new HashMap<>();
        for (String p : body.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static void reply(HttpExchange x, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    public void handle(HttpExchange x) throws IOException {
        String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
        String token = auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        String message = form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("message");
        if (!x.getRequestMethod().equals("POST") || !x.getRequestURI().getPath().equals("/api/notify"))
            reply(x, 404, "{\"status\":404,\"message\":\"Not found\"}");
        else if (!tokens.contains(token))
            reply(x, 401, "{\"status\":401,\"message\":\"Invalid access token\"}");
        else if (message == null || message.isEmpty())
            reply(x, 400, "{\"status\":400,\"message\":\"message: must not be empty\"}");
        else {
            received.add(new String[]{token, message});
            reply(x, 200, "{\"status\":200,\"message\":\"ok\"}");
        }
    }
}
