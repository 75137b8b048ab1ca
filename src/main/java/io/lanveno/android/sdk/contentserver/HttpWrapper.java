/*
 * Builds and runs HTTP requests over HttpURLConnection. The static GET, HEAD, POST, PUT and DELETE
 * factories turn a URL and Params into a Request, and some attach a body builder. Request.execute
 * opens the connection and applies the shared timeout, the user agent and the stored headers. It
 * lets the body builder set its headers before connecting and write the body after, then wraps the
 * connection in a Response. Response exposes status and headers and copies the body to a stream,
 * file, string or JSON object while reporting progress. AsyncHandler subclasses run execute on an
 * AsyncTask background thread and deliver the result or the error on the main thread.
 */
package io.lanveno.android.sdk.contentserver;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import io.lanveno.android.sdk.LanveNoBeaconManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class HttpWrapper {
    /**
     * Connect and read timeout in milliseconds, also restored when setTimeout receives a value
     * below one second.
     */
    public final static int DEFAULT_TIMEOUT = 60000;
    /**
     * Built once at class load from the SDK version constant, the Android release and the device
     * name; execute sends it as User-Agent after the optional prefix.
     */
    public final static String USER_AGENT = "io.lanveno.android.sdk/" + LanveNoBeaconManager.VERSION + " Android/" + Build.VERSION.RELEASE +
            " " + Build.DEVICE;
    /**
     * Shared by all requests and read inside execute, so a change affects every request executed
     * afterwards, including ones built earlier.
     */
    private static int timeout = DEFAULT_TIMEOUT;
    /**
     * Null means no prefix; otherwise execute sends the prefix, a space, then USER_AGENT.
     */
    private static String userAgentPrefix = null;

    public static void setUserAgentPrefix(String prefix) {
        userAgentPrefix = prefix;
    }

    /**
     * Params become a query string through buildUrl, and a null Params leaves the URL unchanged; a
     * malformed URL arrives as a RuntimeException because MalformedURLException is an IOException.
     */
    public static Request GET(String url, Params params) {
        try {
            return new Request(new URL(buildUrl(url, params)), "GET");
        } catch (IOException e) {
            throw new RuntimeException("Failed to parse url '" + url + "'");
        }
    }

    /**
     * Execute turns off input for HEAD, so the Response holds no body stream and its content
     * methods throw NullPointerException.
     */
    public static Request HEAD(String url, Params params) {
        try {
            return new Request(new URL(buildUrl(url, params)), "HEAD");
        } catch (IOException e) {
            throw new RuntimeException("Failed to parse url '" + url + "'");
        }
    }

    /**
     * Passes a null Context, so this overload throws once the Params hold a file.
     */
    public static Request POST(String url, Params params) {
        return POST(url, params, (Context) null);
    }

    /**
     * The URL is used as given and the params go into the body: form-encoded through buildQuery,
     * or multipart when any Uri was added to the Params.
     */
    public static Request POST(String url, Params params, Context context) {
        try {
            Request request = new Request(new URL(url), "POST");
            if (params.isFileUpload()) {
                // The multipart builder needs the Context so file parts can reach the content
                // resolver.
                if (context == null)
                    throw new RuntimeException("Context parameter cannot be null for fileUpload requests");
                request.setBody(new MultipartFormDataRequestBuilder(params, context));
            } else
                request.setBody(new StringRequestBuilder("application/x-www-form-urlencoded", buildQuery(params)));
            return request;
        } catch (IOException e) {
            throw new RuntimeException("Failed to parse url '" + url + "'");
        }
    }

    /**
     * Params go into the query string and the JSON object is sent as the body; body must not be
     * null, since toString is called on it.
     */
    public static Request POST(String url, Params params, JSONObject body) {
        try {
            Request request = new Request(new URL(buildUrl(url, params)), "POST");
            request.setBody(new StringRequestBuilder("application/x-json", body.toString()));
            return request;
        } catch (IOException e) {
            throw new RuntimeException("Failed to parse url '" + url + "'");
        }
    }

    /**
     * Same shape as the JSON POST, sent with the PUT method.
     */
    public static Request PUT(String url, Params params, JSONObject body) {
        try {
            Request request = new Request(new URL(buildUrl(url, params)), "PUT");
            request.setBody(new StringRequestBuilder("application/x-json", body.toString()));
            return request;
        } catch (IOException e) {
            throw new RuntimeException("Failed to parse url '" + url + "'");
        }
    }

    public static Request DELETE(String url, Params params) {
        try {
            return new Request(new URL(buildUrl(url, params)), "DELETE");
        } catch (IOException e) {
            throw new RuntimeException("Failed to parse url '" + url + "'");
        }
    }

    /**
     * Any value below 1000 ms, including zero and negatives, falls back to the default:
     * setTimeout(500) stores 60000, while setTimeout(1000) stores 1000.
     */
    public static void setTimeout(int timeout) {
        HttpWrapper.timeout = timeout < 1000 ? DEFAULT_TIMEOUT : timeout;
    }

    /**
     * Builds a new formatter on each call because SimpleDateFormat is not thread-safe; the US
     * locale keeps day and month names in English and the zone is fixed to GMT.
     */
    public static String toServerTime(Date time) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",
                Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(time);
    }

    private static String buildUrl(String url, Params params) {
        return url + (params != null ? "?" + buildQuery(params) : "");
    }

    /**
     * Keys are appended as they are and only values are encoded: pairs q="a b" and n="2" give
     * "q=a%20b&n=2", and an empty list gives "".
     */
    private static String buildQuery(Params params) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (NameValuePair item : params) {
            if (!first) builder.append('&');
            builder.append(item.toUrlParam());
            first = false;
        }
        return builder.toString();
    }

    /**
     * all is the content length in bytes (-1 when unknown), curr the bytes copied so far, percent
     * the whole-number share from 0 to 100.
     */
    public interface Progress {
        void onProgress(int all, int curr, int percent);
    }

    /**
     * A parse failure is logged and yields null; error stays unset, so onPostExecute reports the
     * generic NullPointerException.
     */
    public abstract static class JSONHandler extends AsyncHandler<JSONObject> {
        @Override
        protected JSONObject getResponse(Response response) {
            JSONObject result = null;
            try {
                result = response.getJSON();
            } catch (JSONException e) {
                Log.e("HttpWrapper", "Failed to parse JSON", e);
            }
            return result;
        }
    }

    /**
     * The whole body is read into memory and decoded with the platform default charset.
     */
    public abstract static class StringHandler extends AsyncHandler<String> {
        @Override
        protected String getResponse(Response response) {
            return response.getContent();
        }
    }

    /**
     * Streams the body into the given file and returns that same File.
     */
    public abstract static class FileHandler extends AsyncHandler<File> {
        private File file;

        public FileHandler(File file) {
            this.file = file;
        }

        @Override
        protected File getResponse(Response response) {
            response.saveContent(file);
            return file;
        }
    }

    /**
     * Runs one Request off the main thread: subclasses choose how the body becomes T, callers
     * implement onResponse and may override onError. Progress from saveContent goes through
     * publishProgress, so onProgressUpdate gets {all, curr, percent} on the main thread.
     */
    public abstract static class AsyncHandler<T> extends AsyncTask<Request, Integer, T> implements Progress {
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask orders the two phases, so
         * onPostExecute sees these values.
         */
        private Response response;
        private Exception error;

        @Override
        protected T doInBackground(Request... params) {
            T result = null;
            try {
                // Only the first request passed to execute is used.
                response = params[0].execute();
                // Registered before getResponse so the body read that follows reports progress.
                response.addProgressCallback(this);
                result = getResponse(response);
            } catch (Exception e) {
                // reported once, from onPostExecute on the main thread
                error = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(T t) {
            // A null result with no stored exception, such as a failed JSON parse, is reported as
            // a NullPointerException.
            if (t != null)
                onResponse(response, t);
            else
                onError(error != null ? error : new NullPointerException("Failed to download data"));
        }

        public abstract void onResponse(Response response, T result);

        /**
         * Runs on the background thread; anything it throws is caught and passed to onError.
         */
        protected abstract T getResponse(Response response);

        @Override
        public void onProgress(int all, int curr, int percent) {
            publishProgress(all, curr, percent);
        }

        /**
         * By default only logs; override to react on the main thread.
         */
        public void onError(Exception e) {
            Log.e("HttpWrapper", "Failed to execute http request", e);
        }
    }

    /**
     * Wraps a connection after the request was sent. The body stream is consumed once: every
     * content method reads it to the end and closes it.
     */
    public static class Response {
        private InputStream inputStream;
        private HttpURLConnection connection;
        private int statusCode;
        private String statusText;
        private Progress progressCallback = null;

        private Response(HttpURLConnection connection) {
            this.connection = connection;
            try {
                Log.i("HttpWrapper", "Connection: " + connection);
                statusCode = connection.getResponseCode();
                statusText = connection.getResponseMessage();
                // Any status other than 200, including other 2xx codes, leaves inputStream null,
                // so the content methods then throw NullPointerException.
                if (statusCode == 200) inputStream = connection.getDoInput()
                        ? connection.getInputStream() : null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getStatusText() {
            return statusText;
        }

        public String getFirstHeader(String name) {
            return connection.getHeaderField(name);
        }

        /**
         * Returns the given default when the header is missing or cannot be parsed as a date.
         */
        public long getDateHeader(String name, long date) {
            return connection.getHeaderFieldDate(name, date);
        }

        /**
         * Null when the connection reports no such header.
         */
        public List<String> getHeaders(String name) {
            return connection.getHeaderFields().get(name);
        }

        public Map<String, List<String>> getAllHeaders() {
            return connection.getHeaderFields();
        }

        public String getContentType() {
            return connection.getContentType();
        }

        /**
         * Copies in 4096-byte chunks. With max 8000 and total 4096, percent is 4096*100/8000 = 51;
         * the long product keeps large bodies from overflowing int. Both I/O failures become
         * HttpErrorException with 400. The input is closed in finally, while out is only flushed
         * and stays owned by the caller.
         */
        public void saveContent(OutputStream out) {
            if (inputStream == null) throw new NullPointerException("Could not save content of HEAD request");
            try {
                byte[] buffer = new byte[4096];
                int length, total = 0, max = connection.getContentLength();
                while ((length = inputStream.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                    if (progressCallback != null) {
                        total += length;
                        // content length is -1 when the server does not send it
                        progressCallback.onProgress(max, total, max > 0 ? (int) (total * 100L / max) : 0);
                    }
                }
                out.flush();
            } catch (FileNotFoundException e) {
                throw new HttpErrorException(400, "Failed to write to stream", e);
            } catch (IOException e) {
                throw new HttpErrorException(400, "Failed to connect to server", e);
            } finally {
                closeQuietly(inputStream);
            }
        }

        /**
         * The null check comes before opening, so no file is created or truncated when there is no
         * body; the file stream is closed in finally even when the copy fails.
         */
        public void saveContent(File file) {
            if (inputStream == null) throw new NullPointerException("Could not save content " +
                    "of HEAD request");
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                saveContent(out);
            } catch (FileNotFoundException e) {
                Log.i("HttpWrapper", "Failed to download content: " + e);
                throw new HttpErrorException(400, "Failed to write to file", e);
            } finally {
                closeQuietly(out);
            }
        }

        /**
         * Buffers the full body in memory, then decodes it with the platform default charset.
         */
        public String getContent() {
            if (inputStream == null) throw new NullPointerException("Could not save content " +
                    "of HEAD request");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            saveContent(out);
            return out.toString();
        }

        /**
         * Skips nulls and ignores close failures, so cleanup in finally never replaces an
         * exception already thrown.
         */
        private void closeQuietly(Closeable... closeables) {
            for (Closeable closeable : closeables) {
                try {
                    if (closeable != null) closeable.close();
                } catch (IOException e) {

                }
            }
        }

        /**
         * The body must be a JSON object at the top level; an array or bad text throws
         * JSONException.
         */
        public JSONObject getJSON() throws JSONException {
            return new JSONObject(getContent());
        }

        /**
         * Holds one callback only; a later call replaces the earlier one.
         */
        public void addProgressCallback(Progress callback) {
            progressCallback = callback;
        }
    }

    /**
     * Mutable builder: headers are keyed by normalized name, each with its values in insertion
     * order.
     */
    public static class Request {
        private Map<String, List<String>> headers = new HashMap<>();
        private RequestBuilder body = null;
        private URL url;
        private String method;

        private Request(URL url, String method) {
            this.url = url;
            this.method = method;
        }

        /**
         * Example: "content-TYPE" becomes "content-type", splits into "content" and "type", is
         * rebuilt as "Content-Type-", and deleteCharAt drops the trailing dash to give
         * "Content-Type".
         */
        private String normalizeHeaderName(String name) {
            String[] segments = name.toLowerCase().split("-");
            StringBuilder builder = new StringBuilder();
            for (String segment : segments) {
                builder.append(segment.substring(0, 1).toUpperCase());
                builder.append(segment.substring(1));
                builder.append('-');
            }
            builder.deleteCharAt(builder.length() - 1);
            return builder.toString();
        }

        /**
         * Appends to any values already stored, so repeated calls send the header once per value.
         */
        public Request addHeader(String name, String value) {
            String header = normalizeHeaderName(name);
            List<String> values = headers.get(header);
            if (values == null) {
                values = new ArrayList<>();
                headers.put(header, values);
            }
            values.add(value);
            return this;
        }

        /**
         * Replaces every earlier value for this name with the single given one.
         */
        public Request setHeader(String name, String value) {
            List<String> values = new ArrayList<>();
            values.add(value);
            headers.put(normalizeHeaderName(name), values);
            return this;
        }

        /**
         * Null when absent; otherwise the value added first.
         */
        public String getFirstHeader(String name) {
            List<String> values = headers.get(normalizeHeaderName(name));
            return values != null ? values.get(0) : null;
        }

        /**
         * Read-only view that reflects later header changes.
         */
        public Map<String, List<String>> getAllHeaders() {
            return Collections.unmodifiableMap(headers);
        }

        public List<String> getHeaders(String name) {
            return headers.containsKey(name) ? Collections.unmodifiableList(headers.get(name)) : null;
        }

        /**
         * Replaces any earlier body builder.
         */
        public Request setBody(RequestBuilder body) {
            this.body = body;
            return this;
        }

        /**
         * An AsyncTask runs only once, so pass a new handler for each call.
         */
        public void asyncExecute(AsyncHandler<?> handler) {
            handler.execute(this);
        }

        /**
         * Blocks the calling thread. Order matters: method, timeouts and headers are set, then the
         * body builder's header hook, then connect, then the body write, and the Response
         * constructor finally reads the status.
         */
        public Response execute() {
            try {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(!method.equalsIgnoreCase("HEAD"));
                connection.setRequestMethod(method);
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                connection.setRequestProperty("User-Agent", (userAgentPrefix != null
                        ? userAgentPrefix + " " : "") + USER_AGENT);
                if (method.equalsIgnoreCase("HEAD")) connection.setRequestProperty("Accept-Encoding", "");
                // Stored headers are added after User-Agent, so a stored User-Agent is sent
                // alongside it, not in place of it.
                for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                    for (String value : entry.getValue()) {
                        connection.addRequestProperty(entry.getKey(), value);
                    }
                }

                // Must run before connect, because doOutput, Content-Type and the fixed length
                // can't be changed once connected.
                if (body != null)
                    body.writeToRequestHeader(connection);
                connection.connect();
                if (body != null) body.writeToRequestBody(connection);

                return new Response(connection);
            } catch (IOException e) {
                // Every I/O failure maps to 400 whatever its cause; this code does not come from a
                // server.
                throw new HttpErrorException(400, "Failed to connect to server", e);
            }
        }
    }

    /**
     * Two-phase contract used by execute: writeToRequestHeader runs before connect,
     * writeToRequestBody after.
     */
    public abstract static class RequestBuilder {
        public abstract void writeToRequestHeader(HttpURLConnection conn) throws IOException;

        public abstract void writeToRequestBody(HttpURLConnection conn) throws IOException;
    }

    /**
     * Both methods encode with the platform default charset, so the declared length matches the
     * bytes written.
     */
    public static class StringRequestBuilder extends RequestBuilder {
        private String contentType;
        private String body;

        public StringRequestBuilder(String contentType, String body) {
            this.contentType = contentType;
            this.body = body;
        }

        @Override
        public void writeToRequestHeader(HttpURLConnection conn) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            // The length counts bytes, not characters: "é" is one char but two UTF-8 bytes.
            conn.setFixedLengthStreamingMode(body.getBytes().length);
        }

        @Override
        public void writeToRequestBody(HttpURLConnection conn) throws IOException {
            OutputStream out = conn.getOutputStream();
            byte[] bytes = body.getBytes();
            out.write(bytes, 0, bytes.length);
            out.flush();
            out.close();
        }
    }

    /**
     * The whole multipart body is built in memory during writeToRequestHeader so its exact length
     * is known before connect; writeToRequestBody relies on that buffer already existing.
     */
    public static class MultipartFormDataRequestBuilder extends RequestBuilder {
        private ByteArrayOutputStream buffer;
        private Params params;
        private Context context;

        public MultipartFormDataRequestBuilder(Params params, Context context) {
            this.params = params;
            this.context = context;
        }

        @Override
        public void writeToRequestHeader(HttpURLConnection conn) throws IOException {
            // The boundary is 27 dashes plus the current time in milliseconds as hex, so it
            // changes with each build.
            String boundary = "---------------------------" + Long.toHexString(System.currentTimeMillis());
            buffer = new ByteArrayOutputStream();
            DataOutputStream body = new DataOutputStream(buffer);
            for (NameValuePair item : params) {
                item.toMultipartParam(context, boundary, body);
            }
            // Closing delimiter "--" + boundary + "--" followed by CRLF ends the multipart body.
            body.writeBytes("--");
            body.writeBytes(boundary);
            body.writeBytes("--");
            body.writeBytes("\r\n");

            conn.setDoOutput(true);
            // Sets POST regardless of the method the Request was created with.
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setFixedLengthStreamingMode(buffer.size());
        }

        @Override
        public void writeToRequestBody(HttpURLConnection conn) throws IOException {
            // Logs the full body, file bytes included.
            Log.i("HttpWrapper", "Request: " + buffer.toString());
            OutputStream out = conn.getOutputStream();
            buffer.writeTo(out);
            out.flush();
            out.close();
            buffer.close();
        }
    }

    /**
     * A plain text field, written either as a query pair or as a multipart part.
     */
    public static class NameValuePair {
        protected String key, value;

        public NameValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        /**
         * Only the value goes through Uri.encode; the key is used as is.
         */
        public String toUrlParam() {
            return key + "=" + Uri.encode(value);
        }

        /**
         * Each part is the delimiter line, a Content-Disposition header, a blank line, then the
         * value and CRLF; the Context is not used here.
         */
        public void toMultipartParam(Context context, String boundary, DataOutputStream stream)
                throws IOException {
            stream.writeBytes("--" + boundary + "\r\n");
            // The key and value are written as UTF-8 and without escaping.
            stream.write(("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n").getBytes("UTF-8"));
            stream.write((value + "\r\n").getBytes("UTF-8"));
        }
    }

    /**
     * A file field: value stays null and the content is read from the Uri when the multipart body
     * is built.
     */
    public static class NameFilePair extends NameValuePair {
        protected Uri uri;

        public NameFilePair(String key, Uri uri) {
            super(key, null);
            this.uri = uri;
        }

        @Override
        public void toMultipartParam(Context context, String boundary, DataOutputStream stream)
                throws IOException {
            ContentResolver resolver = context.getContentResolver();
            // The cursor columns are read by index in this projection's order: 0 is the display
            // name, 1 the MIME type, 2 the size.
            Cursor cursor = resolver.query(uri, new String[]{
                    "_display_name",
                    "mime_type",
                    "_size"
            }, null, null, null);
            // When the query returns no row, no part is written for this file.
            if (cursor != null && cursor.moveToFirst()) {
                stream.writeBytes("--" + boundary + "\r\n");
                stream.write(("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + cursor.getString(0) + "\"\r\n").getBytes("UTF-8"));
                stream.writeBytes("Content-Transfer-Encoding: binary\r\n");
                stream.writeBytes("Content-Type: " + cursor.getString(1) + "\r\n");
                // The size column is read as a string and written as the part's Content-Length.
                stream.writeBytes("Content-Length: " + cursor.getString(2) + "\r\n\r\n");

                InputStream in = resolver.openInputStream(uri);
                if (in != null) {
                    byte[] buffer = new byte[4096];
                    int read;
                    // Copies the file into the in-memory body in 4096-byte chunks.
                    while ((read = in.read(buffer)) != -1) {
                        stream.write(buffer, 0, read);
                    }
                    stream.writeBytes("\r\n");
                    in.close();
                }
            }
            // Closed whether or not a row was found.
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * An ordered list that allows duplicates: the order of adds is the order of the query pairs
     * and multipart parts.
     */
    public static class Params extends
            ArrayList<NameValuePair> {
        /**
         * Set only by add(String, Uri); POST reads it to choose a multipart body over a
         * form-encoded one.
         */
        private boolean fileUpload = false;

        public void add(String key, String value) {
            add(new NameValuePair(key, value));
        }

        /**
         * Numeric overloads store the value's toString form, so add("n", 2.5) stores "2.5".
         */
        public void add(String key, int value) {
            add(key, Integer.toString(value));
        }

        public void add(String key, long value) {
            add(key, Long.toString(value));
        }

        public void add(String key, byte value) {
            add(key, Byte.toString(value));
        }

        public void add(String key, short value) {
            add(key, Short.toString(value));
        }

        public void add(String key, float value) {
            add(key, Float.toString(value));
        }

        public void add(String key, double value) {
            add(key, Double.toString(value));
        }

        public void add(String key, Uri file) {
            add(new NameFilePair(key, file));
            fileUpload = true;
        }

        public boolean isFileUpload() {
            return fileUpload;
        }

        /**
         * Repeats the key with "[]": addArray("ids", {"1","2"}) gives "ids[]=1&ids[]=2" in a
         * query, and the brackets are left unencoded.
         */
        public void addArray(String key, String[] values) {
            for (String value : values) {
                add(key + "[]", value);
            }
        }

        public void addArray(String key, List<String> values) {
            for (int i = 0, size = values.size(); i < size; ++i) {
                add(key + "[]", values.get(i));
            }
        }
    }
}
