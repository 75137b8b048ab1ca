/*
 * Sends requests to a versioned content server through HttpWrapper and keeps a server session
 * across calls and app restarts. Each request first goes through enhanceRequest, which adds the
 * stored session token and also adds Basic credentials when the session is missing or near its
 * end. Each response then goes through parseResponse, which throws HttpErrorException on any
 * status other than 200 and stores a new session id and lifetime when the server sends them. The
 * token and lifetime are held both in memory fields and in SharedPreferences. GET, POST, PUT and
 * DELETE return parsed JSON, HEAD returns the raw response, and the Async variants pass both to an
 * OnResponse callback.
 */
package io.lanveno.android.sdk.contentserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentServerClient {
    private String baseUrl;
    private String apiVersion;
    private String apiKey;
    private String apiSecret;

    /**
     * These are in-memory copies of the stored token and lifetime, and null means not loaded yet,
     * so the getters fall back to preferences.
     */
    private String cachedAccessToken = null;
    private Calendar cachedSessionLifetime = null;


    private SharedPreferences preferences;
    private Context context;

    public ContentServerClient(Context context, String baseUrl, String apiVersion, String apiKey, String apiSecret) {
        this.context = context;
        preferences = context.getSharedPreferences("ContentServerClient", Context.MODE_PRIVATE);
        this.baseUrl = baseUrl;
        this.apiVersion = apiVersion;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;

        // Drop the stored session when the server or API version changed
        if (!preferences.getString("base_url", "").equals(baseUrl) || !preferences.getString("api_version", "").equals(apiVersion)) {
            // Stores the new server identity and removes the old session, so a token from the
            // previous server or version is not sent; commit() writes before the constructor
            // returns.
            preferences.edit().putString("base_url", baseUrl).putString("api_version", apiVersion).remove("access_token").remove("session_lifetime").commit();
        }
    }

    public String getAccessToken() {
        // Loading is lazy, and if preferences hold no token the field stays null and is read again
        // on the next call.
        if (cachedAccessToken == null) {
            cachedAccessToken = preferences.getString("access_token", null);
        }

        return cachedAccessToken;
    }

    public Calendar getSessionLifeTime() {
        if (cachedSessionLifetime == null) {
            long lifetime = preferences.getLong("session_lifetime", 0);
            // A stored 0 is the default when the key is absent and means no session, so the method
            // returns null.
            if (lifetime > 0) {
                cachedSessionLifetime = Calendar.getInstance();
                cachedSessionLifetime.setTimeInMillis(lifetime);
            }
        }

        return cachedSessionLifetime;
    }

    /**
     * sessionLifetime is an absolute epoch time in milliseconds, not a duration.
     */
    public ContentServerClient setAccessToken(String token, long sessionLifetime) {
        Calendar lifetime = new GregorianCalendar();
        lifetime.setTimeInMillis(sessionLifetime);
        setAccessToken(token, lifetime);

        return this;
    }

    public ContentServerClient setAccessToken(String token, Calendar sessionLifetime) {

        // The memory fields change at once, so later requests see the new token even before the
        // background write finishes.
        cachedAccessToken = token;
        cachedSessionLifetime = sessionLifetime;

        // apply() will do off-thread persistence whereas commit() will persist to storage immediately
        preferences.edit().putString("access_token", token).putLong("session_lifetime", sessionLifetime.getTimeInMillis()).apply();

        return this;
    }

    /**
     * The threshold is now plus 7200 seconds (two hours), and a session ending before it counts as
     * due for renewal.
     */
    private Calendar getSessionRenewalThreshold() {
        Calendar threshold = Calendar.getInstance();
        threshold.add(Calendar.SECOND, 60 * 60 * 2);

        return threshold;
    }

    /**
     * Unlike the constructor, this does not clear a session stored for the old URL.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public HttpWrapper.Response HEAD(String relativeUrl, HttpWrapper.Params params) {
        String requestUrl = getAbsoluteUrl(relativeUrl);
        return parseResponse(enhanceRequest(HttpWrapper.HEAD(requestUrl, params)).execute());
    }

    public JSONObject GET(String relativeUrl, HttpWrapper.Params params) {
        return executeRequest(HttpWrapper.GET(getAbsoluteUrl(relativeUrl), params));
    }

    public JSONObject POST(String relativeUrl, HttpWrapper.Params params) {
        return executeRequest(HttpWrapper.POST(getAbsoluteUrl(relativeUrl), params, context));
    }

    public JSONObject POST(String relativeUrl, HttpWrapper.Params params, JSONObject postData) {
        return executeRequest(HttpWrapper.POST(getAbsoluteUrl(relativeUrl), params, postData));
    }

    public JSONObject PUT(String relativeUrl, HttpWrapper.Params params, JSONObject postData) {
        return executeRequest(HttpWrapper.PUT(getAbsoluteUrl(relativeUrl), params, postData));
    }

    /**
     * The request travels as a POST carrying _method=DELETE, and a caller-supplied Params object
     * gets that entry added to it.
     */
    public JSONObject DELETE(String relativeUrl, HttpWrapper.Params params) {
        if (params == null) {
            params = new HttpWrapper.Params();
        }
        params.add("_method", "DELETE");

        return executeRequest(HttpWrapper.POST(getAbsoluteUrl(relativeUrl), params, context));
    }

    public void HEADAsync(String relativeUrl, HttpWrapper.Params params, final OnResponse callback) {
        executeRequestAsync(HttpWrapper.HEAD(getAbsoluteUrl(relativeUrl), params), callback);
    }

    public void GETAsync(String relativeUrl, HttpWrapper.Params params, final OnResponse callback) {
        executeRequestAsync(HttpWrapper.GET(getAbsoluteUrl(relativeUrl), params), callback);
    }

    public void POSTAsync(String relativeUrl, HttpWrapper.Params params, final OnResponse callback) {
        // Unlike the synchronous POST, this overload passes no context to HttpWrapper.POST.
        executeRequestAsync(HttpWrapper.POST(getAbsoluteUrl(relativeUrl), params), callback);
    }

    public void POSTAsync(String relativeUrl, HttpWrapper.Params params, JSONObject postData, final OnResponse callback) {
        executeRequestAsync(HttpWrapper.POST(getAbsoluteUrl(relativeUrl), params, postData), callback);
    }

    public void PUTAsync(String relativeUrl, HttpWrapper.Params params, JSONObject postData, final OnResponse callback) {
        executeRequestAsync(HttpWrapper.PUT(getAbsoluteUrl(relativeUrl), params, postData), callback);
    }

    public void DELETEAsync(String relativeUrl, HttpWrapper.Params params, final OnResponse callback) {
        if (params == null) {
            params = new HttpWrapper.Params();
        }
        params.add("_method", "DELETE");

        executeRequestAsync(HttpWrapper.POST(getAbsoluteUrl(relativeUrl), params, context), callback);
    }

    /**
     * Sets or refreshes the authentication credentials for the api.
     *
     * @return ContentServerClient
     */
    public ContentServerClient setApiCredentials(String apiKey, String apiSecret) {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;

        return this;
    }

    /**
     * Sets the global timeout for requests to the server.
     */
    public void setTimeout(int milliseconds) {
        HttpWrapper.setTimeout(milliseconds);
    }

    /**
     * A non-200 status throws HttpErrorException out of this method, while a body that fails JSON
     * parsing returns null.
     */
    protected JSONObject executeRequest(HttpWrapper.Request request) {
        JSONObject response;

        try {
            response = this.parseResponse(this.enhanceRequest(request).execute()).getJSON();
        } catch (JSONException e) {
            response = null;
        }

        return response;
    }

    protected void executeRequestAsync(HttpWrapper.Request request, final OnResponse callback) {
        this.enhanceRequest(request).asyncExecute(new HttpWrapper.JSONHandler() {
            @Override
            public void onResponse(HttpWrapper.Response response, JSONObject json) {
                deliver(response, json);
            }

            @Override
            protected JSONObject getResponse(HttpWrapper.Response response) {
                return super.getResponse(ContentServerClient.this.parseResponse(response));
            }

            public void deliver(HttpWrapper.Response response, JSONObject json) {
                callback.onResponse(response, json);
            }
        });
    }

    /**
     * X-Authorize is added whenever a token exists, and Basic auth is added as well unless the
     * session lasts at least two more hours. For example, a lifetime 90 minutes from now is before
     * the threshold, so both headers are sent and the server can issue a fresh session.
     */
    protected HttpWrapper.Request enhanceRequest(HttpWrapper.Request request) {
        String token = getAccessToken();
        Calendar lifetime = getSessionLifeTime();

        if (token != null) {
            request.addHeader("X-Authorize", token);
        }

        if (token != null && lifetime != null && !lifetime.before(getSessionRenewalThreshold())) {
            // The current session is still valid. No authentication required.
            return request;
        }

        // getBytes() uses the platform default charset, and NO_WRAP keeps the encoded value on one
        // line as a header needs.
        String auth = apiKey + ":" + apiSecret;
        String encodedAuth = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
        request.addHeader("Authorization", "Basic " + encodedAuth);

        return request;
    }

    protected HttpWrapper.Response parseResponse(HttpWrapper.Response response) {
        if (response.getStatusCode() != 200) {
            throw new HttpErrorException(response.getStatusCode(), response.getStatusText());
        }

        String responseToken = response.getFirstHeader("X-Session-ID");
        // A missing lifetime header yields 0, and both a non-empty session id and a positive
        // lifetime are needed to replace the stored session.
        long lifetime = response.getDateHeader("X-Session-Lifetime", 0);
        if (!TextUtils.isEmpty(responseToken) && lifetime > 0) {
            setAccessToken(responseToken, lifetime);
        }

        return response;
    }

    protected String getAbsoluteUrl(String relativeUrl) {
        return (baseUrl + "/" + apiVersion + "/" + relativeUrl).replaceAll("([^:]/)/+", "$1");
    }

    /**
     * The async methods call this once with the response and its parsed JSON.
     */
    public interface OnResponse {
        void onResponse(HttpWrapper.Response response, JSONObject json);
    }
}
