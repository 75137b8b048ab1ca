package com.talritia.customer.skeleton.base;

import android.net.Uri;
import android.util.Log;

import com.talritia.customer.skeleton.http.HttpWrapper;
import com.talritia.customer.skeleton.login.LoginToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The unpacked web app's manifest.json: its pages, each offline (a file of the archive), online
 * (downloaded from baseURI) or fallback (online, with an offline page when there is no
 * connection), and the md5 hashes of its files.
 */
public class Manifest {
    /**
     * Replaced in every page by the properties as a JSON object.
     */
    public static final String PROPERTIES_PLACEHOLDER = "{{properties}}";

    public enum Status { OFFLINE, ONLINE, FALLBACK }

    public interface OnDownloadCallback {
        void onDownloaded(String content);
    }

    public interface CheckUpdateCallback {
        void isUpdateAvailable(boolean available);
    }

    private Config mConfig;
    private File mFolder;
    private File mFile;
    private JSONObject mJson;
    private Map<String, String> mOnlineCache = new HashMap<>();

    public Manifest(Config config) {
        mConfig = config;
        mFolder = config.getCacheFolder();
        mFile = new File(mFolder, "manifest.json");
        if (mFile.exists()) {
            try {
                mJson = new JSONObject(Config.read(new FileInputStream(mFile)));
            } catch (IOException | JSONException e) {
                Log.e("Manifest", "Failed to read manifest", e);
            }
        }
    }

    private JSONObject getPages() {
        return mJson != null && mJson.optJSONObject("pages") != null ? mJson.optJSONObject("pages") : new JSONObject();
    }

    public boolean exists() {
        return mJson != null;
    }

    /**
     * True for a page of the manifest and for a sub-page of an online page.
     */
    public boolean exists(String url) {
        return getPages().has(url) || isSubResourceOfOnlineUrl(url);
    }

    /**
     * The online page that url lies under ("/news" for "/news/42"), or null.
     */
    private String getOnlineParent(String url) {
        String parent = null;
        Iterator<String> pages = getPages().keys();
        while (pages.hasNext()) {
            String page = pages.next();
            String prefix = page.endsWith("/") ? page : page + "/";
            if (url.startsWith(prefix) && url.length() > prefix.length() && getPageStatus(page) != Status.OFFLINE
                    && (parent == null || page.length() > parent.length())) {
                parent = page;
            }
        }
        return parent;
    }

    public boolean isSubResourceOfOnlineUrl(String url) {
        return !getPages().has(url) && getOnlineParent(url) != null;
    }

    public boolean existsByFilename(String filename, boolean includePages) {
        if (mJson == null) {
            return false;
        }
        JSONObject files = mJson.optJSONObject("files");
        if (files != null && files.has(filename)) {
            return true;
        }
        if (includePages) {
            Iterator<String> pages = getPages().keys();
            while (pages.hasNext()) {
                if (filename.equals(getPages().optJSONObject(pages.next()).optString("file"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The "files" object: each file's md5, sent so that the backend can answer with an
     * incremental archive.
     */
    public JSONObject getHashes() {
        return mJson != null ? mJson.optJSONObject("files") : null;
    }

    public boolean isStatic() {
        return mJson != null && mJson.optBoolean("static");
    }

    private Status getPageStatus(String page) {
        String status = getPages().optJSONObject(page).optString("status", "offline");
        try {
            return Status.valueOf(status.toUpperCase());
        } catch (IllegalArgumentException e) {
            return Status.OFFLINE;
        }
    }

    public Status getStatus(String url) {
        if (getPages().has(url)) {
            return getPageStatus(url);
        }
        String parent = getOnlineParent(url);
        return parent != null ? getPageStatus(parent) : null;
    }

    public String getFallback(String url) {
        String page = getPages().has(url) ? url : getOnlineParent(url);
        return page != null ? getPages().optJSONObject(page).optString("fallback", null) : null;
    }

    private String getFile(String url) {
        JSONObject page = getPages().optJSONObject(url);
        return page != null && page.has("file") ? page.optString("file") : url;
    }

    private static String fillProperties(String content, String properties) {
        return content.replaceAll(Pattern.quote(PROPERTIES_PLACEHOLDER), Matcher.quoteReplacement(properties));
    }

    /**
     * The page's file from the cache folder with the properties filled in.
     */
    public String loadHTML(String url, String properties) {
        try {
            return fillProperties(Config.read(new FileInputStream(new File(mFolder, getFile(url)))), properties);
        } catch (IOException e) {
            Log.e("Manifest", "Failed to read page " + url, e);
            return "";
        }
    }

    /**
     * The URL a page is loaded under: its place in the cache folder, so relative links resolve.
     */
    public String getURL(String filename) {
        return Uri.fromFile(new File(mFolder, getFile(filename))).toString();
    }

    /**
     * Downloads an online page from baseURI with the session id; pages are kept until
     * clearOnlineCache().
     */
    public void downloadContent(final String url, final String properties, final OnDownloadCallback callback) {
        String cached = mOnlineCache.get(url);
        if (cached != null) {
            callback.onDownloaded(fillProperties(cached, properties));
            return;
        }
        HttpWrapper.GET(mConfig.get("baseURI") + url, null)
                .addHeader("X-Session-ID", LoginToken.inst().getToken())
                .asyncExecute(new HttpWrapper.StringHandler() {
                    @Override
                    public void onResponse(HttpWrapper.Response response, String content) {
                        mOnlineCache.put(url, content);
                        callback.onDownloaded(fillProperties(content, properties));
                    }
                });
    }

    public void clearOnlineCache() {
        mOnlineCache.clear();
    }

    /**
     * Asks the backend whether the archive changed since the manifest was unpacked.
     */
    public void isUpdateAvailable(final CheckUpdateCallback callback) {
        HttpWrapper.HEAD(mConfig.get("baseURI") + "/" + mConfig.get("cache.archiveResourceSubURI"), null)
                .addHeader("If-Modified-Since", HttpWrapper.toServerTime(new Date(mFile.lastModified())))
                .asyncExecute(new HttpWrapper.EmptyContentHandler() {
                    @Override
                    public void onResponse(HttpWrapper.Response response, Void data) {
                        callback.isUpdateAvailable(response != null && response.getStatusCode() == 200);
                    }
                });
    }
}
