/*
 * Wraps HttpURLConnection in a small request/response API. Static factories build a Request for a
 * URL and method, placing Params in the query string or, for form POSTs, in the body through a
 * RequestBuilder. execute opens the connection, applies the shared timeout, user agent and
 * headers, lets the builder set body headers before connecting and write the body after, and wraps
 * the result in a Response that reads status and body stream. AsyncHandler subclasses run execute
 * on an AsyncTask and turn the Response into a string, file or JSON object. sTimeout is static, so
 * setTimeout changes every later request.
 */
package com.talritia.customer.skeleton.http;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import com.talritia.customer.skeleton.CustomerApplication;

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

public class HttpWrapper {

    /**
     * Built once during class initialization, so CustomerApplication.getInstance() must already
     * return the application before HttpWrapper is first used.
     */
    private static final String USER_AGENT = "Sample Vendor WebClient" + "/" + CustomerApplication.getInstance().getVersion()
                                                + " (" + CustomerApplication.getInstance().getPackageName() + ") Android"
                                                + "/" + Build.VERSION.RELEASE
                                                + " " + Build.DEVICE;
    private static final int DEFAULT_TIMEOUT = 60*1000;
    private static int sTimeout = DEFAULT_TIMEOUT;

    /**
     * A non-null params list becomes the query string; a malformed URL surfaces as an unchecked
     * RuntimeException carrying the url text.
     */
    public static Request GET(String url, Params params) {
        try {
            return new Request(new URL(addParamsToURL(url, params)), "GET");
        } catch (IOException e) {
            throw new RuntimeException("Failed to parse url '" + url + "'");
        }
    }

    public static Request HEAD(String url, Params params) {
        try {
            return new Request(new URL(addParamsToURL(url, params)), "HEAD");
        } catch (IOException e) {
            throw new RuntimeException("Failed to parse url '" + url + "'");
        }
    }

    /**
     * Form POST: params go in the body, not the URL, as multipart when any entry is a file Uri and
     * as url-encoded text otherwise; params must not be null here because isFileUpload is called
     * on it.
     */
    public static Request POST(String url, Params params) {
        try {
            Request request = new Request(new URL(url), "POST");
            if(params.isFileUpload())
                request.setBody(new MultipartFormDataRequestBuilder(params));
            else
                request.setBody(new StringRequestBuilder("application/x-www-form-urlencoded", buildQueryString(params)));

            return request;
        } catch (IOException e) {
            throw new RuntimeException("Failed to parse url '" + url + "'");
        }
    }

    /**
     * Params go into the URL while the JSON payload is the body, sent as application/x-json;
     * payload must not be null.
     */
    public static Request POST(String url, Params params, JSONObject payload) {
        try {
            Request request = new Request(new URL(addParamsToURL(url, params)), "POST");
            request.setBody(new StringRequestBuilder("application/x-json", payload.toString()));
            return request;
        } catch (IOException e) {
            throw new RuntimeException("Failed to parse url '" + url + "'");
        }
    }

    public static Request PUT(String url, Params params, JSONObject payload) {
        try {
            Request request = new Request(new URL(addParamsToURL(url, params)), "PUT");
            request.setBody(new StringRequestBuilder("application/x-json", payload.toString()));
            return request;
        } catch (IOException e) {
            throw new RuntimeException("Failed to parse url '" + url + "'");
        }
    }

    public static Request DELETE(String url, Params params) {
        try {
            return new Request(new URL(addParamsToURL(url, params)), "DELETE");
        } catch (IOException e) {
            throw new RuntimeException("Failed to parse url '" + url + "'");
        }
    }

    /**
     * Anything under 1000 ms, including zero or negative values, falls back to the default:
     * setTimeout(500) gives 60000, while setTimeout(1500) keeps 1500.
     */
    public static void setTimeout(int timeout) {
        sTimeout = (timeout < 1000) ? DEFAULT_TIMEOUT : timeout;
    }

    /**
     * Formats in GMT with a US locale so day and month names stay English, matching the style of
     * HTTP date headers.
     */
    public static String toServerTime(Date time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(time);
    }

    /**
     * Null params leave the url unchanged, but an empty Params still adds a trailing "?" with
     * nothing after it.
     */
    private static String addParamsToURL(String url, Params params) {
        return url +
                ((params != null)
                    ? "?" + buildQueryString(params)
                    : "");
    }

    /**
     * Joins pairs in list order with '&'; values are percent-encoded by Uri.encode and keys are
     * used as given, e.g. ("a","x y") then ("b","1") gives a=x%20y&b=1.
     */
    private static String buildQueryString(Params params) {
        StringBuilder query = new StringBuilder();
        boolean first = true;
        for(NameValuePair param : params) {
            if (!first)
                query.append('&');
            query.append(param.toUrlParam());
            first = false;
        }
        return query.toString();
    }

    /**
     * Fed while a response body is copied: total is the Content-Length, or -1 when the server
     * sends none, in which case percentage stays 0.
     */
    public static interface Progress {
        void onProgress(int total, int current, int percentage);
    }


    /**
     * Reads status and message as soon as it is built; the body stream is opened only for status
     * 200 on a non-HEAD request, so with any other status the content methods throw
     * NullPointerException.
     */
    public static class Response {

        private HttpURLConnection connection;
        private int status;
        private String statusText;
        private InputStream reader;
        private Progress progress = null;

        private Response(HttpURLConnection connection) {
            this.connection = connection;
            // If the connection fails here the exception is only printed, leaving status 0 and no
            // body stream.
            try {
                Log.i("HttpWrapper", "Connection: " + connection);
                status = connection.getResponseCode();
                statusText = connection.getResponseMessage();
                if(status == 200) {
                    reader = (!connection.getRequestMethod().equals("HEAD") ? connection.getInputStream() : null);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public int getStatusCode() {
            return status;
        }

        public String getStatusText() {
            return statusText;
        }

        public String getFirstHeader(String name) {
            return connection.getHeaderField(name);
        }

        public long getDateHeader(String name, long defaultTimestamp) {
            return connection.getHeaderFieldDate(name, defaultTimestamp);
        }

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
         * Copies the body in 4096-byte chunks and closes the response stream afterwards, so the
         * body can be consumed once; the caller's output is flushed but left open. With a
         * Content-Length of 10000, the first full chunk reports 4096 and 40 percent.
         */
        public void saveContent(OutputStream output) {
            if(reader == null)
                throw new NullPointerException("Could not save content of HEAD request");

            try {
                int bytesRead;
                int bytesReadTotal = 0;
                byte[] buffer = new byte[4096];
                int size = connection.getContentLength();

                while( (bytesRead = reader.read(buffer)) != -1 ) {
                    output.write(buffer, 0, bytesRead);

                    if(progress != null) {
                        bytesReadTotal += bytesRead;
                        // The 100L multiplier keeps the product in long; in int it would overflow
                        // once more than about 21 MB had been read.
                        progress.onProgress(size, bytesReadTotal, size > 0 ? (int) (bytesReadTotal * 100L / size) : 0);
                    }
                }
                output.flush();

            } catch (FileNotFoundException e) {
                throw new HttpErrorException(400, "Failed to write to stream", e);
            } catch (IOException e) {
                throw new HttpErrorException(400, "Failed to connect to server", e);
            } finally {
                closeStream(reader);
            }
        }

        /**
         * Opens the file, replacing any existing content, and delegates to the stream version; the
         * file stream is closed in finally even when copying throws.
         */
        public void saveContent(File file) {
            if(reader == null)
                throw new NullPointerException("Could not save content of HEAD request");

            FileOutputStream output = null;
            try {
                output = new FileOutputStream(file);
                saveContent(output);

            } catch (FileNotFoundException e) {
                Log.i("HttpWrapper", "Failed to download content: " + e);
                throw new HttpErrorException(400, "Failed to write to file", e);
            } finally {
                closeStream(output);
            }
        }

        /**
         * Bytes are gathered first and decoded once with the platform default charset, so a
         * multi-byte character split across two 4096-byte reads stays intact.
         */
        public String getContent() {
            if(reader == null)
                throw new NullPointerException("Could not save content of HEAD request");

            // Use bytearray as buffer in case string is UTF-8
            ByteArrayOutputStream builder = new ByteArrayOutputStream();
            saveContent(builder);
            return builder.toString();
        }

        /**
         * Close failures are swallowed so cleanup cannot replace the result or the exception
         * already in flight.
         */
        private void closeStream(Closeable... streams) {
            for(Closeable stream : streams) {
                if(stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        // do nothing
                    }
                }
            }
        }

        /**
         * Buffers and consumes the whole body; a body that is not a JSON object, such as an array,
         * throws JSONException.
         */
        public JSONObject getJSON() throws JSONException {
            return new JSONObject(getContent());
        }

        /**
         * Only one callback is held, and a later call replaces it; it must be set before the
         * content is read to see any progress.
         */
        public void addProgressCallback(Progress callback) {
            this.progress = callback;
        }
    }



    /**
     * Builds the whole multipart body in memory inside writeToRequestHeader, because its exact
     * byte size must be known for fixed-length streaming before connect; writeToRequestBody then
     * sends that buffer, so the two must run in that order.
     */
    public static class MultipartFormDataRequestBuilder extends RequestBuilder {

        private Params params;
        private ByteArrayOutputStream body;

        public MultipartFormDataRequestBuilder(Params params) {
            this.params = params;
        }

        @Override
        public void writeToRequestHeader(HttpURLConnection request) throws IOException {
            String boundary = "---------------------------" + Long.toHexString(System.currentTimeMillis());
            body = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(body);
            Context context = CustomerApplication.getInstance();

            for (NameValuePair param : this.params) {
                param.toMultipartParam(context, boundary, output);
            }

            // The closing delimiter, the boundary wrapped in "--" on both sides, ends the last
            // part.
            output.writeBytes("--");
            output.writeBytes(boundary);
            output.writeBytes("--");
            output.writeBytes("\r\n");


            request.setDoOutput(true);
            request.setRequestMethod("POST");
            request.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);

            // Fixed-length mode sends exactly body.size() bytes without chunking and must be set
            // before the connection opens.
            request.setFixedLengthStreamingMode(body.size());
        }

        @Override
        public void writeToRequestBody(HttpURLConnection request) throws IOException {
            Log.i("HttpWrapper", "Request: " + body.toString());
            OutputStream output = request.getOutputStream();
            body.writeTo(output);
            output.flush();
            output.close();
            body.close();
        }
    }

    /**
     * Sends a string body of the given content type; getBytes uses the platform default charset in
     * both methods, so the declared length matches the bytes written.
     */
    public static class StringRequestBuilder extends RequestBuilder  {

        private String contentType;
        private String body;

        public StringRequestBuilder(String contentType, String body) {
            this.contentType = contentType;
            this.body = body;
        }

        @Override
        public void writeToRequestHeader(HttpURLConnection request) {
            request.setDoOutput(true);
            request.setRequestProperty("Content-Type", contentType);
            request.setFixedLengthStreamingMode(body.getBytes().length);
        }

        @Override
        public void writeToRequestBody(HttpURLConnection request) throws IOException {
            OutputStream output = request.getOutputStream();
            byte[] bytes = body.getBytes();
            output.write(bytes, 0, bytes.length);
            output.flush();
            output.close();
        }
    }

    /**
     * Header names are lower-cased on every add, set and lookup, so "Accept" and "accept" share
     * one list; addHeader appends a value, while setHeader replaces the list with a single value.
     */
    public static class Request {

        private RequestBuilder body = null;
        private String method;
        private URL url;
        private Map<String, List<String>> header = new HashMap<>();

        public Request(URL url, String method) {
            this.url = url;
            this.method = method;
        }

        public String getMethod() {
            return this.method;
        }

        public URL getUrl() {
            return this.url;
        }

        public Request addHeader(String name, String value) {
            name = name.toLowerCase();
            List<String> list = this.header.get(name);

            if(list == null) {
                list = new ArrayList<>();
                header.put(name, list);
            }

            list.add(value);
            return this;
        }

        public Request setHeader(String name, String value) {
            List<String> list = new ArrayList<>();
            list.add(value);
            header.put(name.toLowerCase(), list);
            return this;
        }

        public String getFirstHeader(String name) {
            List<String> headers = this.header.get(name.toLowerCase());
            return (headers != null) ? headers.get(0) : null;
        }
        public Map<String, List<String>> getAllHeaders() {
            return Collections.unmodifiableMap(this.header);
        }

        public List<String> getHeaders(String name) {
            // An unknown name gives a null list, which Collections.unmodifiableList rejects with
            // NullPointerException.
            return Collections.unmodifiableList(header.get(name.toLowerCase()));
        }

        public Request setBody(RequestBuilder body) {
            this.body = body;
            return this;
        }

        /**
         * The handler is an AsyncTask, which can run only once, so each call needs a new handler
         * instance.
         */
        public void asyncExecute(AsyncHandler<?> handler) {
            handler.execute(this);
        }

        /**
         * Configuration follows a fixed order: method, timeouts, user agent, caller headers, then
         * the builder's body headers, all before connect; the body is written only after connect.
         * Any IOException on the way becomes HttpErrorException with status 400, a local value
         * rather than a server reply.
         */
        public Response execute() {
            try {
                HttpURLConnection request = (HttpURLConnection) url.openConnection();
                // HEAD has no body, but input stays enabled: a connection without input may
                // refuse to read even the status line.
                request.setDoInput(true);
                request.setRequestMethod(this.method);
                request.setConnectTimeout(sTimeout);
                request.setReadTimeout(sTimeout);
                request.setRequestProperty("User-Agent", USER_AGENT);

                if(method.equalsIgnoreCase("HEAD")) {
                    request.setRequestProperty("Accept-Encoding", "");
                }

                // Every stored value of a name is sent, in the order it was added, under the
                // lower-cased name.
                for(Map.Entry<String, List<String>> entry : this.header.entrySet()) {
                    for(String item : entry.getValue()) {
                        request.addRequestProperty(entry.getKey(), item);
                    }
                }


                if(this.body != null) {
                    this.body.writeToRequestHeader(request);
                }

                request.connect();

                if(this.body != null) {
                    this.body.writeToRequestBody(request);
                }

                return new Response(request);

            } catch(IOException e) {
                throw new HttpErrorException(400, "Failed to connect to server", e);
            }
        }


    }

    /**
     * Body contract used by execute: writeToRequestHeader runs before connect and may set output
     * mode, method, type and length; writeToRequestBody runs after connect and writes the bytes.
     */
    public static abstract class RequestBuilder {
        public abstract void writeToRequestHeader(HttpURLConnection request) throws IOException;
        public abstract void writeToRequestBody(HttpURLConnection request) throws IOException;
    }


    /**
     * Runs one Request on a background thread and reports back on the main thread. Subclasses
     * define getResponse, which converts the Response off the main thread, and onResponse, which
     * receives a non-null result; a null result or any exception goes to onError instead.
     */
    public static abstract class AsyncHandler<T> extends AsyncTask<HttpWrapper.Request, Integer, T> implements Progress {

        protected Response response;
        private Exception error;

        @Override
        protected T doInBackground(Request... params) {
            T result;
            try {
                this.response = params[0].execute();
                this.response.addProgressCallback(this);
                // Progress is hooked before getResponse reads the body, so the whole copy is
                // reported. A non-200 status leaves no body stream, so the String, File and JSON
                // handlers throw here and the task ends in onError.
                result = getResponse(response);
            } catch (Exception e) {
                // Kept for onPostExecute, so onError runs once, on the main thread.
                error = e;
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(T t) {
            if(t != null) {
                onResponse(this.response, t);
            } else {
                // A null result with no exception, such as a JSON parse failure in JSONHandler, is
                // reported as a generic NullPointerException.
                onError(error != null ? error : new NullPointerException("Failed to download data"));
            }
        }

        @Override
        public void onProgress(int total, int current, int percentage) {
            // publishProgress hands total, current and percentage to onProgressUpdate on the main
            // thread, which subclasses override to show progress.
            publishProgress(total, current, percentage);
        }

        protected abstract T getResponse(Response response);
        public abstract void onResponse(Response response, T data);
        public void onError(Exception e) {
            Log.e("HttpWrapper", "Failed to execute http request", e);
        }
    }

    /**
     * For requests whose body is ignored: onResponse runs after every attempt with null data and
     * this handler never calls onError; response is null when execute itself threw.
     */
    public static abstract class EmptyContentHandler extends HttpWrapper.AsyncHandler<Void> {
        @Override
        protected void onPostExecute(Void aVoid) {
            onResponse(this.response, null);
        }

        @Override
        protected Void getResponse(Response response) {
            return null;
        }
    }

    /**
     * Reads the body as one string; non-200 replies end in onError.
     */
    public static abstract class StringHandler extends HttpWrapper.AsyncHandler<String> {

        @Override
        protected String getResponse(Response response) {
            return response.getContent();
        }
    }

    public static abstract class FileHandler extends HttpWrapper.AsyncHandler<File> {

        private File file;

        public FileHandler(File file) {
            this.file = file;
        }

        @Override
        protected File getResponse(Response response) {
            response.saveContent(this.file);
            return this.file;
        }
    }

    /**
     * A parse failure is logged and returns null, which onPostExecute then reports through
     * onError.
     */
    public static abstract class JSONHandler extends HttpWrapper.AsyncHandler<JSONObject> {

        @Override
        protected JSONObject getResponse(Response response) {
            try {
                return response.getJSON();
            } catch (JSONException e) {
                Log.e("HttpWrapper", "Failed to parse JSON", e);
                return null;
            }
        }
    }




    /**
     * Ordered list that keeps duplicates; numeric values are stored as decimal text, so
     * add("page", 2) stores "2". A Uri value adds a NameFilePair, which turns the form POST into
     * multipart.
     */
    public static class Params extends ArrayList<HttpWrapper.NameValuePair> {

        public void add(String key, String value) {
            this.add(new NameValuePair(key, value));
        }
        public void add(String key, int value) {
            this.add(key, ""+value);
        }
        public void add(String key, long value) {
            this.add(key, ""+value);
        }
        public void add(String key, byte value) {
            this.add(key, ""+value);
        }
        public void add(String key, short value) {
            this.add(key, ""+value);
        }
        public void add(String key, Uri value) {this.add(new NameFilePair(key, value)); }

        public boolean isFileUpload() {
            for(NameValuePair pair : this) {
                if(pair instanceof NameFilePair)
                    return true;
            }
            return false;
        }
    }

    public static class NameValuePair {

        protected String key;
        protected String value;

        public NameValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        /**
         * Only the value is encoded; a null value comes back from Uri.encode as null and is
         * written as the text "null", as happens with old_token when no id is stored.
         */
        public String toUrlParam() {
            return this.key + "=" + Uri.encode(this.value);
        }

        /**
         * Writes one part: boundary line, Content-Disposition with the field name, a blank line,
         * then the value followed by CRLF.
         */
        public void toMultipartParam(Context context, String boundary, DataOutputStream out) throws IOException {
            // Names and values are written as UTF-8; writeBytes would keep only the low byte of
            // each char.
            out.writeBytes("--" + boundary + "\r\n");
            out.write(("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n").getBytes("UTF-8"));
            out.write((value + "\r\n").getBytes("UTF-8"));
        }
    }

    /**
     * File field whose content is read from a content Uri while the multipart body is built; its
     * value stays null.
     */
    public static class NameFilePair extends NameValuePair {

        protected Uri uri;

        public NameFilePair(String key, Uri uri) {
            super(key, null);
            this.uri = uri;
        }

        @Override
        public void toMultipartParam(Context context, String boundary, DataOutputStream out) throws IOException {
            ContentResolver resolver = context.getContentResolver();
            // The three columns are read back by position (0 name, 1 MIME type, 2 size), so their
            // order here must not change.
            Cursor cur = resolver.query(uri, new String[]{ OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, OpenableColumns.SIZE}, null, null, null);

            // When the query returns null or no row, no part is written and the form is sent
            // without this field.
            if (cur != null && cur.moveToFirst()) {
                out.writeBytes("--" + boundary + "\r\n");
                out.write(("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + cur.getString(0) + "\"\r\n").getBytes("UTF-8"));
                out.writeBytes("Content-Transfer-Encoding: binary\r\n");
                out.writeBytes("Content-Type: " + cur.getString(1) + "\r\n");
                out.writeBytes("Content-Length: " + cur.getString(2) + "\r\n\r\n");

                // The whole file is copied into the in-memory body, so its size adds to the buffer
                // that writeToRequestHeader measures.
                InputStream ins = resolver.openInputStream(uri);


                byte[] buffer = new byte[4096];
                int bytesRead;

                while((bytesRead = ins.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }

                out.writeBytes("\r\n");

                ins.close();
            }

            if(cur != null)
                cur.close();
        }
    }
}
