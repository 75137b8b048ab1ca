/*
 * Stand-in for the app's backend (config baseURI), which can't be had here: a small working server
 * on this machine's loopback, written from the app's calls. It serves the sample web app of
 * stubs/webapp (copied to a temporary folder, so that a run may change it), its pages, and keeps
 * what the app posts.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
    public final Path root;
    public final List<Map<String, String>> stats = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> registrations = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> forms = Collections.synchronizedList(new ArrayList<>());
    /**
     * Whether the archive holds an entry for each folder; many zip tools write none.
     */
    public volatile boolean folderEntries = true;
    private final String archive;
    private final String statsPath;
    private final HttpServer server;

    /**
     * Starts the server at baseURI; archive and statsPath are config's cache.archiveResourceSubURI
     * and stats.trackingScriptSubURI.
     */
    public static BackendServer start(String baseURI, String archive, String statsPath) throws IOException {
        return new BackendServer(URI.create(baseURI), archive, statsPath);
    }

    private BackendServer(URI baseURI, String archive, String statsPath) throws IOException {
        this.archive = "/" + archive;
        this.statsPath = "/" + statsPath;
        root = Files.createTempDirectory("webapp");
        Path sample = Paths.get("stubs/webapp");
        try (Stream<Path> files = Files.walk(sample)) {
            for (Path file : files.collect(Collectors.toList())) {
                Path target = root.resolve(sample.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        server = serve(baseURI, this::handle);
    }

    /**
     * An HTTP server on the URI's host and port that hands every path to the handler.
     */
    static HttpServer serve(URI uri, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals(archive) && method.equals("HEAD")) {
                checkModified(exchange);
            } else if (path.equals(archive) && method.equals("GET")) {
                send(exchange, 200, "application/zip", zip(null));
            } else if (path.equals(archive) && method.equals("POST")) {
                send(exchange, 200, "application/zip", zip(new JSONObject(read(exchange))));
            } else if (path.equals(statsPath) && method.equals("POST")) {
                stats.add(parseQuery(read(exchange)));
                send(exchange, 200, "text/plain", "ok".getBytes());
            } else if (path.equals("/gcm") && method.equals("POST")) {
                registrations.add(parseQuery(read(exchange)));
                send(exchange, 200, "application/json", "{\"success\": true}".getBytes());
            } else if (path.startsWith("/form/") && method.equals("POST")) {
                JSONObject form = FormParser.parse(exchange);
                forms.add(form);
                send(exchange, 200, "application/json", form.toString().getBytes());
            } else if (path.equals("/news") || path.startsWith("/news/")) {
                String html = "<!DOCTYPE html><html><head><title>News " + path.substring(5) + "</title></head><body>"
                        + "<p>Session: " + exchange.getRequestHeaders().getFirst("X-Session-ID") + "</p>"
                        + "<script>var properties = {{properties}};</script></body></html>";
                send(exchange, 200, "text/html", html.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes());
            }
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", e.toString().getBytes());
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        input.transferTo(output);
        return output.toByteArray();
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            int index = pair.indexOf('=');
            if (index > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, index), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(index + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private List<Path> files() throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(Files::isRegularFile)
                    .filter(file -> !root.relativize(file).toString().equals("manifest.json"))
                    .sorted().collect(Collectors.toList());
        }
    }

    /**
     * 304 when no file of the web app is newer than If-Modified-Since, else 200.
     */
    private void checkModified(HttpExchange exchange) throws IOException {
        long newest = 0;
        for (Path file : files()) {
            newest = Math.max(newest, Files.getLastModifiedTime(file).toMillis() / 1000 * 1000);
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        long sinceTime = 0;
        try {
            sinceTime = since != null ? format.parse(since).getTime() : 0;
        } catch (java.text.ParseException e) {
            // an unreadable date counts as none
        }
        exchange.getResponseHeaders().set("Last-Modified", format.format(new Date(newest)));
        exchange.sendResponseHeaders(newest > sinceTime ? 200 : 304, -1);
        exchange.close();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The web app's archive: manifest.json with the files' md5 hashes at its top, directory entries
     * (if folderEntries) before their files. With the app's hashes, an incremental archive of the new and changed
     * files only.
     */
    private byte[] zip(JSONObject known) throws IOException, JSONException {
        JSONObject manifest = new JSONObject(new String(Files.readAllBytes(root.resolve("manifest.json")), StandardCharsets.UTF_8));
        JSONObject hashes = new JSONObject();
        Map<String, byte[]> contents = new LinkedHashMap<>();
        for (Path file : files()) {
            String name = "/" + root.relativize(file).toString().replace('\\', '/');
            byte[] data = Files.readAllBytes(file);
            hashes.put(name, md5(data));
            if (known == null || !md5(data).equals(known.optString(name))) {
                contents.put(name.substring(1), data);
            }
        }
        manifest.put("files", hashes);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            if (known != null) {
                zip.putNextEntry(new ZipEntry("incremental"));
                zip.closeEntry();
            }
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(manifest.toString(2).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            Set<String> folders = new HashSet<>();
            for (Map.Entry<String, byte[]> entry : contents.entrySet()) {
                String name = entry.getKey();
                for (int index = name.indexOf('/'); index > 0; index = name.indexOf('/', index + 1)) {
                    if (folderEntries && folders.add(name.substring(0, index + 1))) {
                        zip.putNextEntry(new ZipEntry(name.substring(0, index + 1)));
                        zip.closeEntry();
                    }
                }
                zip.putNextEntry(new ZipEntry(name));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
