/*
 * Stand-in for the ad server (see README), which can't be had here: one small HTTP server on this
 * machine. GET /ad answers an ad page built from the request (type, unit, platform, rewarded), with
 * an MRAID close link and an open link to the offer; a type it doesn't serve gets 204, no ad.
 * GET /click and /offer answer "ok", other paths 404. Every request is printed.
 *
 * Start: java stubs/adserver/AdServer.java [port]   (default port 8089)
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class AdServer {
    public static final int DEFAULT_PORT = 8089;

    /** Every request received, as path and query. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final AtomicInteger mAdCount = new AtomicInteger();
    private final HttpServer mServer;

    public AdServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestURI().toString();
        requests.add(request);
        System.out.println("ad server: " + request);
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String type = query.getOrDefault("type", "");
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/click") || path.equals("/offer")) {
            respond(exchange, 200, "ok");
        } else if (!path.equals("/ad")) {
            respond(exchange, 404, "not found");
        } else if (!type.equals("mpu") && !type.equals("interstitial")) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        } else {
            int adId = mAdCount.incrementAndGet();
            String offer = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/offer?ad_id=" + adId;
            if ("1".equals(query.get("rewarded"))) {
                offer += "&is_rewarded=1&rguid=" + UUID.randomUUID() + "&offer_id=offer-" + adId;
            }
            exchange.getResponseHeaders().set("X-Ad-Id", Integer.toString(adId));
            respond(exchange, 200, "<!DOCTYPE html><html><body style=\"background:#1565c0;color:#fff\">"
                    + "<h1>" + escape(type) + " ad " + adId + "</h1>"
                    + "<p>unit: " + escape(query.get("unit")) + ", platform: " + escape(query.get("platform"))
                    + ", rewarded: " + escape(query.get("rewarded")) + "</p>"
                    + "<p><a href=\"mraid://open?url=" + URLEncoder.encode(offer, "UTF-8") + "\">Open the offer</a></p>"
                    + "<p><a href=\"mraid://close\">Close</a></p></body></html>");
        }
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) { return query; }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new AdServer(port);
        System.out.println("ad server stand-in listening on http://localhost:" + port);
    }
}
