// Stand-in for the app's backend, which can't be had here: a small HTTP server on 127.0.0.1 that
// answers POST Api/OpenToks/AcceptCall and Api/OpenToks/RejectCall from the users file beside it
// (id, full name, image, bearer token; tab-separated). The caller is known by its bearer token.
// In-process: new BackendStandIn(port, usersFile); on its own, after mvn compile:
//   java -cp target/classes backend.BackendStandIn 18080 stubs/backend/users.tsv
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class BackendStandIn {
    public static final String API_KEY = "local-api-key";
    private final Map<String, String[]> usersById = new HashMap<>();
    private final HttpServer server;
    /** Every request seen, as "path?query Authorization-header", in arrival order. */
    public final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /** Every RejectCall that went through, as "rejecterId rejected callWithUserId". */
    public final List<String> rejections = new CopyOnWriteArrayList<>();

    public BackendStandIn(int port, Path usersFile) throws IOException {
        for (String line : Files.readAllLines(usersFile)) {
            String[] user = line.split("\t");
            usersById.put(user[0], user);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/Api/OpenToks/AcceptCall", exchange -> answer(exchange, this::acceptCall));
        server.createContext("/Api/OpenToks/RejectCall", exchange -> answer(exchange, this::rejectCall));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private interface Handler {
        /** Returns the status and the body. */
        Object[] handle(String[] user, Map<String, String> query);
    }

    private void answer(HttpExchange exchange, Handler handler) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        requests.add(exchange.getRequestURI() + " " + auth);
        String[] user = null;
        for (String[] known : usersById.values()) {
            if (("Bearer " + known[3]).equals(auth)) user = known;
        }
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        Object[] reply = user == null ? new Object[]{401, "Unknown token"} : handler.handle(user, query);
        byte[] body = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders((Integer) reply[0], body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object[] acceptCall(String[] callee, Map<String, String> query) {
        String[] caller = usersById.get(query.get("callFromUserId"));
        if (caller == null) return new Object[]{404, "Unknown caller"};
        String sessionId = query.get("sessionId");
        String json = "{" + pair("apiKey", API_KEY) + "," + pair("sessionId", sessionId)
                + "," + pair("token", "T1-" + callee[0] + "-" + sessionId)
                + "," + pair("fromUserId", caller[0]) + "," + pair("fromUserFullName", caller[1])
                + "," + pair("fromUserImage", caller[2]) + "," + pair("toUserId", callee[0])
                + "," + pair("toUserFullName", callee[1]) + "," + pair("toUserImage", callee[2])
                + ",\"isDisplayInFromUser\":false}";
        return new Object[]{200, json};
    }

    private Object[] rejectCall(String[] rejecter, Map<String, String> query) {
        String other = query.get("callWithUserId");
        if (!usersById.containsKey(other)) return new Object[]{404, "Unknown user"};
        rejections.add(rejecter[0] + " rejected " + other);
        return new Object[]{200, "true"};
    }

    private static String pair(String key, String value) {
        return "\"" + key + "\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        new BackendStandIn(port, Path.of(args.length > 1 ? args[1] : "stubs/backend/users.tsv"));
        System.out.println("Backend stand-in on http://127.0.0.1:" + port + "/");
    }
}
