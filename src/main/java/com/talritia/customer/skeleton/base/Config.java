/*
 * Loads assets/config.json once in the constructor and keeps the parsed object. Every getter
 * resolves its key through opt, which walks nested objects along the dotted path. A missing or
 * malformed file throws an unchecked exception, so the object can't exist without its settings.
 */
package com.talritia.customer.skeleton.base;

import android.content.Context;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings from assets/config.json; nested keys are read as "a.b".
 */
public class Config {
    private Context mContext;
    private JSONObject mJson;

    public Config(Context context) {
        mContext = context;
        try {
            // read() closes the asset stream after reading it.
            mJson = new JSONObject(read(context.getAssets().open("config.json")));
        } catch (IOException | JSONException e) {
            throw new RuntimeException("Failed to read config.json", e);
        }
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    static String read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = input.read(buffer)) != -1) {
            output.write(buffer, 0, len);
        }
        input.close();
        // Decoding happens only after all bytes are collected, so a multi-byte UTF-8 character
        // split across two 4096-byte chunks still decodes correctly.
        return output.toString("UTF-8");
    }

    private Object opt(String key) {
        Object value = mJson;
        // Splits on a literal dot because the pattern is escaped. For "lanveno.apiUrl" this looks
        // up "lanveno" in the root, then "apiUrl" in that object. If a step lands on a non-object,
        // such as a string, the result is null.
        for (String part : key.split("\\.")) {
            if (!(value instanceof JSONObject)) {
                return null;
            }
            value = ((JSONObject) value).opt(part);
        }
        return value;
    }

    /**
     * The value as a string, or null when the key is missing.
     */
    public String get(String key) {
        Object value = opt(key);
        // A JSON null counts as missing; numbers and booleans come back as their text.
        return (value == null || value == JSONObject.NULL) ? null : value.toString();
    }

    public int getColor(String key) {
        return Color.parseColor(get(key));
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = opt(key);
        // Only a real JSON boolean counts; the string "true" yields the default.
        return (value instanceof Boolean) ? (Boolean) value : defaultValue;
    }

    public JSONArray getJSONArray(String key) {
        Object value = opt(key);
        return (value instanceof JSONArray) ? (JSONArray) value : null;
    }

    public boolean isStatic() {
        return getBoolean("static", false);
    }

    /**
     * The folder the web app is unpacked into, made when missing.
     */
    public File getCacheFolder() {
        // Created with its parents on first use.
        File folder = new File(mContext.getCacheDir(), "webapp");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }
}
