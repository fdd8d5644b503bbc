package routeserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the merchant's route server, for runs on this machine. At the merchant_url that it
 * is started with it serves the JSON list of the lines given to line(); each line is a local
 * port of its own that answers every path (the line itself, its /m/index.html) after the line's
 * delay in ms, or with 503 when the delay is negative.
 */
public class RouteServer {
    private final List<HttpServer> servers = new ArrayList<>();
    private final List<Map<String, String>> lines = new ArrayList<>();

    public RouteServer(String merchantUrl) throws IOException {
        URI uri = URI.create(merchantUrl);
        listen(uri.getPort()).createContext(uri.getPath(),
                exchange -> answer(exchange, 200, new Gson().toJson(lines), "application/json"));
    }

    public RouteServer line(String url, int delayMs) throws IOException {
        lines.add(Collections.singletonMap("url", url));
        listen(URI.create(url).getPort()).createContext("/", exchange -> {
            try {
                Thread.sleep(Math.max(delayMs, 0));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            answer(exchange, delayMs < 0 ? 503 : 200, "<html><body>" + url + "</body></html>", "text/html");
        });
        return this;
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    private HttpServer listen(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.start();
        servers.add(server);
        return server;
    }

    private static void answer(HttpExchange exchange, int code, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
