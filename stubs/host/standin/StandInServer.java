/*
 * Stand-in, not the real servers: one small HTTP server on 127.0.0.1 in place of the portal,
 * portal API, relay and payment hosts named in ServerUrls and PaymentApi, and of the game's
 * resource host. start() sets the JVM's http.proxyHost/http.proxyPort to it, so the app's URLs stay
 * as written and every plain-HTTP request arrives here with its absolute URI. A request is
 * answered by the route named by its leafId parameter (PortalRoutes, RelayRoutes, PaymentRoutes),
 * else by a body a test or run put under its path with serve(), else 404. Every request is kept,
 * with its parameters (query and form body), for tests and runs to read.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class StandInServer {

    /** One request as received: its leafId (or path), URI, method and parameters. */
    public static final class Request {
        public final String route;
        public final String uri;
        public final String method;
        public final Map<String, String> params;

        Request(String route, String uri, String method, Map<String, String> params) {
            this.route = route;
            this.uri = uri;
            this.method = method;
            this.params = params;
        }
    }

    private static HttpServer server;
    private static final Map<String, Function<Map<String, String>, String>> routes = new HashMap<>();
    private static final Map<String, byte[]> bodies = new HashMap<>();
    private static final List<Request> received = Collections.synchronizedList(new ArrayList<>());

    private StandInServer() {
    }

    /** Starts the server once and points the JVM's HTTP proxy at it; returns its port. */
    public static synchronized int start() throws IOException {
        if (server == null) {
            PortalRoutes.install();
            RelayRoutes.install();
            PaymentRoutes.install();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", StandInServer::handle);
            server.start();
        }
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("http.nonProxyHosts", "");
        return port;
    }

    /** Forgets what was received and what was served; routes stay. */
    public static void reset() {
        received.clear();
        synchronized (bodies) {
            bodies.clear();
        }
    }

    static void route(String leafId, Function<Map<String, String>, String> answer) {
        routes.put(leafId, answer);
    }

    /** Serves body for GET or POST of this path (the URI's path, query left out). */
    public static void serve(String path, byte[] body) {
        synchronized (bodies) {
            bodies.put(path, body);
        }
    }

    /** The requests received for a route (leafId) or path, in order. */
    public static List<Request> received(String route) {
        List<Request> list = new ArrayList<>();
        synchronized (received) {
            for (Request r : received) {
                if (r.route.equals(route)) {
                    list.add(r);
                }
            }
        }
        return list;
    }

    public static List<Request> all() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> params = new LinkedHashMap<>();
        parse(uri.getRawQuery(), params);
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body, StandardCharsets.UTF_8), params);
        }
        String leafId = params.get("leafId");
        String route = leafId != null && routes.containsKey(leafId) ? leafId : uri.getPath();
        received.add(new Request(route, uri.toString(), exchange.getRequestMethod(), params));

        int status = 200;
        byte[] answer;
        Function<Map<String, String>, String> handler = routes.get(route);
        if (handler != null) {
            answer = handler.apply(params).getBytes(StandardCharsets.UTF_8);
        } else {
            synchronized (bodies) {
                answer = bodies.get(route);
            }
            if (answer == null) {
                status = 404;
                answer = "404 Not Found".getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static void parse(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IllegalArgumentException | IOException e) {
                into.put(key, value);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
