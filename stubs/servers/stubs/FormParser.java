/*
 * Part of the backend stand-in (see BackendServer): reads a form post, urlencoded or multipart,
 * into the JSON the form URL answers with.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class FormParser {
    /**
     * {"fields": {name: value}, "files": {name: {"filename": ..., "size": bytes}},
     * "session": X-Session-ID}
     */
    static JSONObject parse(HttpExchange exchange) throws IOException, JSONException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = BackendServer.readAll(exchange.getRequestBody());
        JSONObject fields = new JSONObject();
        JSONObject files = new JSONObject();
        if (type != null && type.startsWith("multipart/form-data")) {
            String body8859 = new String(body, StandardCharsets.ISO_8859_1);
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            for (String part : body8859.split(java.util.regex.Pattern.quote(boundary))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0) {
                    continue;
                }
                String headers = part.substring(0, headerEnd);
                String content = part.substring(headerEnd + 4, part.length() - 2);
                String name = attribute(headers, "name");
                String filename = attribute(headers, "filename");
                if (filename != null) {
                    files.put(name, new JSONObject().put("filename", filename).put("size", content.length()));
                } else if (name != null) {
                    fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        } else {
            for (Map.Entry<String, String> field : BackendServer.parseQuery(new String(body, StandardCharsets.UTF_8)).entrySet()) {
                fields.put(field.getKey(), field.getValue());
            }
        }
        return new JSONObject().put("fields", fields).put("files", files)
                .put("session", exchange.getRequestHeaders().getFirst("X-Session-ID"));
    }

    private static String attribute(String headers, String name) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }
}
