/*
 * Stand-in for the service at https://service.example, which can't be had here. It is not the
 * service: a small HTTPS server written from the app's calls alone (WidgetSource and PushSupport)
 * that serves one member from a JSON file given at its start:
 *
 *   {"cookie": "pelsavex_member_session=...", "board": {the asset board}, "records": [
 *     {"day": "2026-12-14", "closing": true, "currency": "USDT", "pnl": "12.50"}, ...]}
 *
 * Its key and certificate come from the key store that javax.net.ssl.keyStore names; the app's JVM
 * trusts that store and resolves service.example to 127.0.0.1 (see README.md).
 */
package example.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServiceStandIn implements AutoCloseable {
    /** The push receipts that it got, in order. */
    public final List<JSONObject> receipts = new CopyOnWriteArrayList<>();
    private final JSONObject member;
    private final HttpsServer server;

    private ServiceStandIn(JSONObject member, int port) throws Exception {
        this.member = member;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context()));
        server.createContext("/", this::handle);
        server.start();
    }

    public static ServiceStandIn start(Path memberFile, int port) throws Exception {
        return new ServiceStandIn(new JSONObject(Files.readString(memberFile)), port);
    }

    /** Arguments: the member file, then the port (443). */
    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 443);
        System.out.println("service stand-in: https://service.example serves " + args[0]);
    }

    @Override public void close() {
        server.stop(0);
    }

    private static SSLContext context() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("javax.net.ssl.keyStore")))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        try {
            if ("POST".equals(method) && "/api/app-push/receipt".equals(path)) {
                JSONObject receipt = new JSONObject(new String(
                        exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                receipts.add(receipt);
                System.out.println("receipt: job_id=" + receipt.optString("job_id")
                        + " token=" + receipt.optString("token"));
                send(exchange, 204, null);
            } else if (!path.startsWith("/member-api/")) {
                send(exchange, 404, new JSONObject().put("error", "not found"));
            } else if (!signedIn(exchange)) {
                send(exchange, 401, new JSONObject().put("error", "login required"));
            } else if ("GET".equals(method) && "/member-api/asset-board".equals(path)) {
                send(exchange, 200, member.getJSONObject("board"));
            } else if ("POST".equals(method) && "/member-api/asset-board/refresh".equals(path)) {
                JSONObject board = new JSONObject(member.getJSONObject("board").toString());
                JSONObject snapshot = board.optJSONObject("snapshot");
                if (snapshot != null) snapshot.put("fetched_at", Instant.now().getEpochSecond());
                send(exchange, 200, board);
            } else if ("GET".equals(method) && "/member-api/home-dashboard/calendar".equals(path)) {
                String month = YearMonth.parse(query(exchange).get("month")).toString();
                JSONArray records = new JSONArray();
                JSONArray all = member.getJSONArray("records");
                for (int i = 0; i < all.length(); i++) {
                    if (all.getJSONObject(i).getString("day").startsWith(month + "-")) {
                        records.put(all.getJSONObject(i));
                    }
                }
                send(exchange, 200, new JSONObject().put("month", month).put("records", records));
            } else {
                send(exchange, 404, new JSONObject().put("error", "not found"));
            }
        } catch (JSONException | DateTimeException | NullPointerException bad) {
            send(exchange, 400, null);
        }
    }

    private boolean signedIn(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) return false;
        for (String cookie : header.split(";")) {
            if (cookie.trim().equals(member.optString("cookie"))) return true;
        }
        return false;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return values;
        for (String item : raw.split("&")) {
            String[] parts = item.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] data = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
