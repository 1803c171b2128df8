/*
 * Every path on the loopback port is answered with one bid for the first impression, priced 1.5
 * for a banner and 4.25 otherwise. A body that is not the expected JSON gets status 400 with the
 * parser's message.
 */
package com.melnoto.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the RTB ad server (ad services are not rebuilt here): an HTTP server on loopback that
 * answers each OpenRTB 2.5 bid request with one bid built from it, a creative that names the
 * requested placement and size, holds the ${AUCTION_PRICE} macro and a click link, and a price.
 */
public final class RTBAdServer {

    public static final double BANNER_PRICE = 1.5;
    public static final double FULLSCREEN_PRICE = 4.25;

    private final HttpServer server;

    public RTBAdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject imp = request.getJSONArray("imp").getJSONObject(0);
            JSONObject banner = imp.optJSONObject("banner");
            String size = banner != null ? banner.getInt("w") + "x" + banner.getInt("h") : "fullscreen";
            String placement = imp.getString("tagid");
            String adm = "<html><body><a href=\"https://ads.example.com/click?placement=" + placement + "\">"
                    + "Ad for " + placement + " (" + size + ") at ${AUCTION_PRICE} CPM</a></body></html>";
            JSONObject bid = new JSONObject()
                    .put("id", "1")
                    .put("impid", imp.getString("id"))
                    .put("price", banner != null ? BANNER_PRICE : FULLSCREEN_PRICE)
                    .put("adm", adm);
            body = new JSONObject()
                    .put("id", request.getString("id"))
                    .put("seatbid", new JSONArray().put(new JSONObject().put("bid", new JSONArray().put(bid))))
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            status = 400;
            body = e.getMessage().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
