/*
 * Stand-in for the vendor's API server, which can't be had here (it runs the devices' campaigns),
 * and for Rollbar's items endpoint. It listens over HTTPS on 127.0.0.1:443 for the three API hosts
 * and api.rollbar.com (stubs/hosts points them here; stubs/standin.p12 holds its key and the
 * certificate that res/raw/roxstore trusts), prints one line for every request, and answers from
 * what it is sent and from a campaign file.
 *
 * Run: see the README. Argument: the campaign file, e.g. stubs/campaign.json.
 */
package com.elnotec.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiStandIn {
    private static final Pattern DEVICE = Pattern.compile("/api/v3/devices/([^/]+)/(register|update|alias/[^/]+)");

    private final JSONObject campaign;
    private final Map<String, String> aliases = new HashMap<String, String>();
    private final PrintStream out;
    private HttpsServer server;

    public ApiStandIn(JSONObject campaign, PrintStream out) {
        this.campaign = campaign;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        JSONObject campaign = new JSONObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        new ApiStandIn(campaign, System.out).start("stubs/standin.p12", null);
        System.out.println("API stand-in listening on 127.0.0.1:443");
    }

    /**
     * tlsProvider null takes the JDK's default; a server inside a Robolectric test's JVM needs the
     * client's own provider there ("Conscrypt").
     */
    public void start(String keyStorePath, String tlsProvider) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "standin".toCharArray());
        SSLContext tls = tlsProvider == null ? SSLContext.getInstance("TLS") : SSLContext.getInstance("TLS", tlsProvider);
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        out.println(method + " " + path + " " + body.replaceAll("\\s+", " "));
        int status = 200;
        JSONObject answer;
        try {
            JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            answer = answer(method, path, request);
            if (answer == null) {
                status = 404;
                answer = new JSONObject().put("error", "no such path");
            }
        } catch (JSONException e) {
            status = 400;
            answer = new JSONObject();
            try {
                answer.put("error", "malformed body: " + e.getMessage());
            } catch (JSONException ignored) {
                // a plain string always fits
            }
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private synchronized JSONObject answer(String method, String path, JSONObject request) throws JSONException {
        Matcher device = DEVICE.matcher(path);
        if (device.matches()) {
            String deviceId = device.group(1);
            String call = device.group(2);
            if (call.equals("register") && method.equals("POST")) {
                return new JSONObject()
                        .putOpt("alias", aliases.get(deviceId))
                        .put("config_payload", campaign.getJSONObject("config_payload"))
                        .put("beacons", campaign.getJSONObject("beacon_regions"));
            }
            if (call.startsWith("alias/") && method.equals("POST")) {
                aliases.put(deviceId, request.getString("alias"));
                return new JSONObject().put("alias", aliases.get(deviceId));
            }
            if (call.startsWith("alias/") && method.equals("DELETE")) {
                aliases.remove(deviceId);
                return new JSONObject().put("alias", JSONObject.NULL);
            }
            if (call.equals("update") && method.equals("POST")) {
                request.getJSONObject("location");
                return new JSONObject().put("status", "ok");
            }
            return null;
        }
        if (path.equals("/api/v4/beacons/nearby") && method.equals("PUT")) {
            JSONObject loc = request.optJSONObject("loc");
            return new JSONObject()
                    .put("actions", campaign.getJSONArray("actions"))
                    .put("beacons", near(campaign.getJSONArray("beacons"), loc))
                    .put("geofences", near(campaign.getJSONArray("geofences"), loc))
                    .put("meta", campaign.getJSONObject("meta"));
        }
        if (path.equals("/api/v4/beacons/logs") && method.equals("POST")) {
            request.getString("device_id");
            return new JSONObject().put("status", "ok");
        }
        if (path.equals("/api/1/items/") && method.equals("POST")) {
            // Any access_token is accepted and the answer holds only err, unlike Rollbar, which
            // refuses a token it does not know and also returns a result with the item's uuid.
            request.getString("access_token");
            request.getJSONArray("data").getJSONObject(0);
            return new JSONObject().put("err", 0);
        }
        if (path.startsWith("/webhook/") && method.equals("POST")) {
            request.getJSONObject("action");
            return new JSONObject().put("status", "ok");
        }
        return null;
    }

    /**
     * The entries whose "location" lies within the campaign's radius of loc; all of them without a
     * loc.
     */
    private JSONArray near(JSONArray entries, JSONObject loc) throws JSONException {
        if (loc == null) {
            return entries;
        }
        double radius = campaign.getJSONObject("meta").getDouble("radius_meters");
        JSONArray near = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject place = entries.getJSONObject(i).getJSONObject("location");
            if (distance(loc.getDouble("lat"), loc.getDouble("lon"), place.getDouble("lat"), place.getDouble("lon")) <= radius) {
                near.put(entries.getJSONObject(i));
            }
        }
        return near;
    }

    /** Great-circle distance in metres */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
