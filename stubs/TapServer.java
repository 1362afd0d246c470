/*
 * Stand-in for the SDK's server, which can't be had here. Not the real service: a small local
 * program that prints every event the SDK posts, one line each, and answers the two update
 * requests from its own catalogue, stubs/apps.properties (<package>=<latest version code>).
 *
 * Run from the project's root: java stubs/TapServer.java 8080
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class TapServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Properties catalogue = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of("stubs", "apps.properties"))) {
            catalogue.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/event", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("event " + body.replace('\n', ' '));
            answer(exchange, 200, "{}");
        });
        server.createContext("/app/v1/get-uri-by-identifier", exchange -> {
            Map<String, String> query = query(exchange);
            String pkg = query.getOrDefault("identifier", "");
            if (catalogue.getProperty(pkg) == null) {
                answer(exchange, 404, "{\"message\":\"unknown package\"}");
                return;
            }
            String updateId = query.get("update_id");
            String uri = "tapupdate://app/" + pkg + (updateId == null ? "" : "?update_id=" + updateId);
            answer(exchange, 200, "{\"uri\":\"" + uri + "\"}");
        });
        server.createContext("/app/v1/get-latest", exchange -> {
            Map<String, String> query = query(exchange);
            String latest = catalogue.getProperty(query.getOrDefault("identifier", ""));
            if (latest == null) {
                answer(exchange, 404, "{\"message\":\"unknown package\"}");
                return;
            }
            boolean force = Integer.parseInt(query.get("app_version_code")) < Integer.parseInt(latest.trim());
            answer(exchange, 200, "{\"latest_version_code\":" + latest.trim() + ",\"force_update\":" + force + "}");
        });
        server.start();
        System.out.println("TapServer listening on http://127.0.0.1:" + port + "/");
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
