/*
 * A stand-in for the scores server that Ctx talks to (login, login_app, getData), which can't be had
 * here. Written from those callers alone, it listens on 127.0.0.1 only:
 *   login_app  answers a request whose Basic authorization is its account with a new session id and
 *              its expiry;
 *   any other  answers a request whose JSON "sid" it issued with the method and the posted JSON.
 * Everything else is refused with 401 or 403. Start it with
 *   java stubs/scoresserver/ScoresServer.java port user:password
 * and point Ctx.serverUrl at the address that it prints. The tests start it on a free port.
 */
package scoresserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScoresServer {
    private static final Pattern SID = Pattern.compile("\"sid\"\\s*:\\s*\"([^\"]*)\"");
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final HttpServer server;
    private final String authorization;

    public ScoresServer(int port, String account) throws IOException {
        authorization = "Basic " + Base64.getEncoder().encodeToString(account.getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring(1);
        String body = read(exchange.getRequestBody());
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        int status;
        String answer;
        if (method.equals("login_app")) {
            if (this.authorization.equals(authorization)) {
                String id = UUID.randomUUID().toString();
                sessions.add(id);
                status = 200;
                answer = "{\"id\":\"" + id + "\",\"expire\":\"" + Instant.now().plus(1, ChronoUnit.HOURS) + "\"}";
            } else {
                status = 401;
                answer = "{\"error\":\"authorization required\"}";
            }
        } else {
            Matcher sid = SID.matcher(body);
            if (sid.find() && sessions.contains(sid.group(1))) {
                status = 200;
                answer = "{\"method\":\"" + method + "\",\"request\":" + body + "}";
            } else {
                status = 403;
                answer = "{\"error\":\"unknown session\"}";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    public static void main(String[] args) throws IOException {
        ScoresServer server = new ScoresServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Scores server stand-in at " + server.url());
    }
}
