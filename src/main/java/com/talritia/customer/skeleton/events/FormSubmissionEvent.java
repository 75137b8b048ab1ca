/*
 * Describes a form posted from the web view and turns its fields into HTTP parameters. encodePath
 * builds a file field's value as the URL-safe Base64 of the path, a dot, and an HMAC-SHA256 token
 * over the path keyed by the secret. getParams decodes those values with decodePath and adds them
 * as a Uri. Other fields are added as plain strings.
 */
package com.talritia.customer.skeleton.events;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.talritia.customer.skeleton.http.HttpWrapper;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class FormSubmissionEvent extends WebViewEvent {

    /**
     * Returns the unpadded, URL-safe Base64 of HMAC-SHA256 over payload, keyed by the key's
     * default-charset bytes. Returns null if the algorithm is unavailable or the key is rejected.
     */
    private static String getToken(byte[] payload, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");

            // Init the MAC
            SecretKeySpec secret = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            mac.init(secret);

            // Token value
            return Base64.encodeToString(mac.doFinal(payload), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (NoSuchAlgorithmException e) {
            Log.e("FormSubmissionEvent", "Invalid algorithm", e);
        } catch (InvalidKeyException e) {
            Log.e("FormSubmissionEvent", "Invalid key", e);
        }
        return null;
    }

    /**
     * Encode a path for a file upload.
     *
     * @param secret The secret key.
     * @param path   The absolute file path.
     * @return Encoded string.
     */
    public static String encodePath(String secret, String path) {
        // URL-safe Base64 never contains '.', so the one dot separates path from token. For
        // example, "/a" encodes to "L2E", then "." and the token.
        return Base64.encodeToString(path.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE) + "." + getToken(path.getBytes(), secret);
    }

    /**
     * Decode a path for a file upload.
     *
     * @param secret The secret key.
     * @param file   The encoded path to decode.
     * @return Decoded path or null if the path could not be decoded.
     */
    public static String decodePath(String secret, String file) {
        if (file != null && file.indexOf('.') > -1) {
            // Exactly two parts are required. split drops trailing empty strings, so "abc." yields
            // one part and is rejected.
            String[] parts = file.split("\\.");
            if (parts.length == 2) {
                byte[] path;
                try {
                    // Malformed Base64 throws IllegalArgumentException, which is reported as null
                    // rather than propagated.
                    path = Base64.decode(parts[0], Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
                } catch (IllegalArgumentException e) {
                    return null;
                }
                String token = getToken(path, secret);
                // The token is recomputed from the decoded bytes, so altering either half makes
                // the match fail.
                if (parts[1].equals(token)) {
                    return new String(path);
                }
            }
        }

        return null;
    }

    public FormSubmissionEvent(XWalkView webView, String name, JSONObject arguments) {
        super(webView, name, arguments);
    }

    /**
     * AsyncWebViewEvent identifier.
     *
     * @return Request identifier value.
     */
    public String getEventId() {
        return mArguments.optString("eventId");
    }

    public String getFormUrl() {
        return mArguments.optString("url");
    }

    /**
     * With no file list, every field, file fields included, is added as a plain string.
     */
    public HttpWrapper.Params getParams() {
        return getParams(null, null);
    }

    /**
     * Get form data.
     *
     * @return FormData object.
     */
    public HttpWrapper.Params getParams(String secret, List<String> files) {
        HttpWrapper.Params params = new HttpWrapper.Params();
        // A missing or non-array "formData" yields empty params; entries that are not objects are
        // skipped.
        JSONArray fields = mArguments.optJSONArray("formData");
        if (fields != null) {
            int l = fields.length();
            for (int i = 0; i < l; i++) {
                JSONObject field = fields.optJSONObject(i);
                if (field != null) {
                    String name = field.optString("name");
                    String value = field.optString("value");
                    // A listed file field whose value fails to decode is dropped rather than sent
                    // as text.
                    if (files != null && files.contains(name)) {
                        String path = decodePath(secret, value);
                        if (path != null) {
                            params.add(name, Uri.parse(path));
                        }
                    } else {
                        params.add(name, value);
                    }
                }
            }
        }
        return params;
    }

}
