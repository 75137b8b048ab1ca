/*
 * Stand-in for the beacon SDK's content server, which can't be had here: a small working server on
 * this machine's loopback, written from the SDK's calls. Requests need Basic credentials (the key
 * and secret it is started with) or a live session handed out before; its beacons and regions come
 * from stubs/contentserver.json, and it keeps the statistics posted to it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentServer {
    /**
     * How each request was let in: "basic" or "session".
     */
    public final List<String> authorizations = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> stats = Collections.synchronizedList(new ArrayList<>());
    /**
     * The beacons asked for at /regions, one "uuid,major,minor" each.
     */
    public final List<String> lookups = Collections.synchronizedList(new ArrayList<>());
    /**
     * How long a new session lives, in milliseconds.
     */
    public volatile long sessionLifetime = 24 * 60 * 60 * 1000L;
    private final Map<String, Long> sessions = new HashMap<>();
    private final String prefix;
    private final String credentials;
    private final JSONObject data;
    private final HttpServer server;

    /**
     * Serves at apiUrl under the API version path that the client builds.
     */
    public static ContentServer start(String apiUrl, String apiVersion, String key, String secret) throws Exception {
        return new ContentServer(URI.create(apiUrl), apiVersion, key, secret);
    }

    private ContentServer(URI apiUrl, String apiVersion, String key, String secret) throws Exception {
        prefix = (apiUrl.getPath() + "/" + apiVersion + "/").replaceAll("/+", "/");
        credentials = "Basic " + Base64.getEncoder().encodeToString((key + ":" + secret).getBytes(StandardCharsets.UTF_8));
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/contentserver.json")), StandardCharsets.UTF_8));
        server = BackendServer.serve(apiUrl, this::handle);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!authorize(exchange)) {
                send(exchange, 401, new JSONObject().put("error", "unauthorized"));
                return;
            }
            String path = exchange.getRequestURI().getPath();
            String resource = path.startsWith(prefix) ? path.substring(prefix.length()) : "";
            if (resource.equals("beacons/available_uuids")) {
                JSONArray items = new JSONArray();
                JSONArray uuids = data.getJSONArray("uuids");
                for (int i = 0; i < uuids.length(); i++) {
                    items.put(new JSONObject().put("uuid", uuids.getString(i)));
                }
                send(exchange, 200, new JSONObject().put("items", items).put("totalCount", items.length()));
            } else if (resource.equals("regions")) {
                send(exchange, 200, regions(exchange.getRequestURI().getRawQuery()));
            } else if (resource.equals("stats") && exchange.getRequestMethod().equals("POST")) {
                stats.add(new JSONObject(new String(BackendServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
                send(exchange, 200, new JSONObject().put("success", true));
            } else {
                send(exchange, 404, new JSONObject().put("error", "not found"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Basic credentials open a new session; X-Authorize with a live session is let in as it is.
     */
    private synchronized boolean authorize(HttpExchange exchange) {
        if (credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            String session = UUID.randomUUID().toString();
            long end = System.currentTimeMillis() + sessionLifetime;
            sessions.put(session, end);
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            exchange.getResponseHeaders().set("X-Session-ID", session);
            exchange.getResponseHeaders().set("X-Session-Lifetime", format.format(new Date(end)));
            authorizations.add("basic");
            return true;
        }
        Long end = sessions.get(exchange.getRequestHeaders().getFirst("X-Authorize"));
        if (end != null && end > System.currentTimeMillis()) {
            authorizations.add("session");
            return true;
        }
        return false;
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        BackendServer.send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The top regions that hold, at any depth, a beacon asked for by beacons[]=uuid,major,minor
     * whose custom values match every custom[key]=value.
     */
    private JSONObject regions(String query) throws JSONException {
        List<String> beacons = new ArrayList<>();
        Map<String, String> custom = new HashMap<>();
        for (String pair : query != null ? query.split("&") : new String[0]) {
            String[] parts = pair.split("=", 2);
            String key = URLDecoder.decode(parts[0], StandardCharsets.UTF_8);
            String value = parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "";
            if (key.equals("beacons[]")) {
                beacons.add(value.toLowerCase(Locale.US));
                lookups.add(value.toLowerCase(Locale.US));
            } else if (key.startsWith("custom[") && key.endsWith("]")) {
                custom.put(key.substring(7, key.length() - 1), value);
            }
        }
        JSONArray items = new JSONArray();
        JSONArray regions = data.getJSONArray("regions");
        for (int i = 0; i < regions.length(); i++) {
            if (holds(regions.getJSONObject(i), beacons, custom)) {
                items.put(regions.getJSONObject(i));
            }
        }
        return new JSONObject().put("items", items).put("totalCount", items.length());
    }

    private static boolean holds(JSONObject region, List<String> beacons, Map<String, String> custom) {
        JSONArray list = region.optJSONArray("beacons");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject beacon = list.optJSONObject(i);
            String id = (beacon.optString("uuid") + "," + beacon.optInt("major") + "," + beacon.optInt("minor")).toLowerCase(Locale.US);
            boolean matches = beacons.contains(id);
            for (Map.Entry<String, String> entry : custom.entrySet()) {
                JSONObject values = beacon.optJSONObject("custom");
                matches &= values != null && entry.getValue().equals(values.optString(entry.getKey()));
            }
            if (matches) {
                return true;
            }
        }
        JSONArray children = region.optJSONArray("regions");
        for (int i = 0; children != null && i < children.length(); i++) {
            if (holds(children.optJSONObject(i), beacons, custom)) {
                return true;
            }
        }
        return false;
    }
}
