package com.talritia.customer.skeleton.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Log;

import com.talritia.customer.skeleton.CustomerApplication;
import com.talritia.customer.skeleton.R;
import com.talritia.customer.skeleton.http.HttpWrapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Class to download and unzip a .zip archive
 */
public class ZipDownloader {
    /**
     * Called on the main thread after unpacking ends, even when extraction failed; it is never
     * called when the download itself fails.
     */
    public interface OnDownloadedAndUnpacked {
        public void onSuccess();
    }

    private OnDownloadedAndUnpacked callback;
    /**
     * One id per instance marks both the start and the stop event, so the two can be paired.
     */
    private UUID downloadID = UUID.randomUUID();
    private Context context;
    private Config config;

    public ZipDownloader(Context context, Config config) {
        this.context = context;
        this.config = config;
    }

    /**
     * Method to download the zip String URL and store it into the cache folder of the Application
     */
    public void download(OnDownloadedAndUnpacked callback) {
        download(null, callback);
    }

    /**
     * Replaces any earlier callback. The manifest hashes are sent in a POST when they exist;
     * otherwise a plain GET is used. The archive always goes to app.zip in the cache dir and
     * overwrites the previous one.
     */
    public void download(@Nullable Manifest manifest, OnDownloadedAndUnpacked callback) {
        this.callback = callback;

        Statistic.track("", "start_download", downloadID.toString());
        String serverUrl = config.get("baseURI") + "/" + config.get("cache.archiveResourceSubURI");
        CacheDownloader handler = new CacheDownloader(new File(context.getCacheDir(), "app.zip"));

        if (manifest != null && manifest.exists() && manifest.getHashes() != null) {
            HttpWrapper.POST(serverUrl, null, manifest.getHashes()).asyncExecute(handler);
        } else {
            HttpWrapper.GET(serverUrl, null).asyncExecute(handler);
        }
    }

    /**
     * Task to open and unzip the archive
     */
    private class UnzipTask extends AsyncTask<File, Void, Void> {
        private ProgressDialog dialog;

        /**
         * Show loading dialog
         */
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(context);
            dialog.setMessage(context.getString(R.string.unpack));
            dialog.show();
        }

        /**
         * Open, unzip and delete unused archive files
         *
         * @param files Archive
         */
        @Override
        protected Void doInBackground(File... files) {
            ZipFile zipFile = null;
            File cacheFolder = config.getCacheFolder();

            try {
                zipFile = new ZipFile(files[0]);

                // An archive without an "incremental" entry replaces everything, so the cache
                // folder is emptied first; with that entry, extracted files are written over the
                // existing content.
                if (cacheFolder.exists() && zipFile.getEntry("incremental") == null) {
                    deleteFolderRecursive(cacheFolder);
                }

                Enumeration<? extends ZipEntry> entries = zipFile.entries();

                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();

                    // The "incremental" marker only selects the mode and is never extracted.
                    if (!entry.getName().equals("incremental")) {
                        Log.i("ZipDownloader", "Update file: " + entry.getName());

                        // Skip entries that would end up outside the cache folder
                        if (!new File(cacheFolder, entry.getName()).getCanonicalPath().startsWith(cacheFolder.getCanonicalPath() + File.separator)) {
                            continue;
                        }

                        // FileOutputStream needs the parent folder to exist, and an archive need not
                        // hold an entry for each folder; an IOException here ends extraction of all
                        // remaining entries.
                        if (!entry.isDirectory()) {
                            new File(cacheFolder, entry.getName()).getParentFile().mkdirs();
                            exportFile(cacheFolder, zipFile.getInputStream(entry), entry.getName());
                        } else {
                            new File(cacheFolder, entry.getName()).mkdirs();
                        }
                    }
                }

                // Runs after all entries are written, so the newly unpacked manifest decides which
                // files stay.
                Manifest manifest = CustomerApplication.getInstance().getManifest(true);
                deleteUnusedFiles(manifest, "", cacheFolder);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (zipFile != null) {
                        zipFile.close();
                    }
                } catch (IOException e) {
                    // ignore error
                }
            }

            return null;
        }

        /**
         * Method to recursive delete all files within a folder
         */
        protected void deleteFolderRecursive(File folder) {
            // Subfolders are emptied before their own delete, because a folder must be empty to be
            // deleted; the given folder itself stays.
            for (File file : folder.listFiles()) {
                if (file.isDirectory()) {
                    deleteFolderRecursive(file);
                }

                file.delete();
            }
        }

        /**
         * Delete files which are not included in manifest
         *
         * @param basePath Folder to check
         * @param parent Optional parent path (child files)
         */
        protected void deleteUnusedFiles(Manifest manifest, String parent, File basePath) {
            // Paths are built with a leading separator, e.g. "/css/app.css", for comparing against
            // the manifest; manifest.json, 404.html and 403.html are kept only at the top level.
            for (File file : basePath.listFiles()) {
                if (file.isDirectory()) {
                    deleteUnusedFiles(manifest, parent + File.separator + file.getName(), file);
                } else {
                    String filename = parent + File.separator + file.getName();

                    if (!filename.equals("/manifest.json") && !filename.equals("/404.html") && !filename.equals("/403.html") && !manifest.existsByFilename(filename, true)) {
                        Log.i("ZipDownloader", "Delete file: " + file.getAbsolutePath());

                        file.delete();
                    }
                }
            }

            // Folders left empty are removed, including the cache folder itself if nothing
            // remains.
            if (basePath.list().length == 0) {
                Log.i("ZipDownloader", "Delete folder: " + basePath.getAbsolutePath());
                basePath.delete();
            }
        }

        /**
         * Method to write archived files into the cache folder
         */
        protected void exportFile(File basePath, InputStream input, String filename) throws IOException {
            // An existing file of the same name is overwritten; the data is copied in 4 KB chunks.
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(basePath, filename)));
            byte[] buffer = new byte[4096];
            int len;

            try {
                while ((len = input.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
            } finally {
                bos.close();
                input.close();
            }
        }

        /**
         * Dismiss loading dialog
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread even after a caught extraction error, so the stop event and
            // the callback always follow the unpack.
            dialog.dismiss();

            Statistic.track("", "stop_download", downloadID.toString());

            callback.onSuccess();
        }
    }

    /**
     * Handler for restclient to download a zip archive and store it to file
     */
    private class CacheDownloader extends HttpWrapper.FileHandler {
        private ProgressDialog dialog;

        public CacheDownloader(File destinationFile) {
            super(destinationFile);
        }

        /**
         * Setup progress dialog
         */
        @Override
        protected void onPreExecute() {
            // A failure to show the dialog is logged, so the download still goes ahead.
            try {
                // Initialize progress dialog
                dialog = new ProgressDialog(context);
                dialog.setMessage(context.getString(R.string.download));
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setCancelable(false);
                dialog.setProgress(0);

                // Show if not shown yet
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            } catch (Exception error) {
                Log.e("ZipDownloader", "Showing dialog failed", error);
            }
        }

        /**
         * Update progress dialog
         *
         * @param values Progress states
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] sets the maximum and values[1] the progress. Each step divides both by
            // 1024 only when both are above 1024, e.g. 3145728/2097152 becomes 3072/2048 kb, then
            // 3/2 mb.
            String progressText = "%1db/%1db";

            if (values[0] > 1024 && values[1] > 1024) {
                progressText = "%1dkb/%1dkb";
                values[0] = values[0] / 1024;
                values[1] = values[1] / 1024;
            }

            if (values[0] > 1024 && values[1] > 1024) {
                progressText = "%1dmb/%1dmb";
                values[0] = values[0] / 1024;
                values[1] = values[1] / 1024;
            }

            dialog.setMax(values[0]);
            dialog.setProgress(values[1]);

            // setProgressNumberFormat exists only from Honeycomb on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                dialog.setProgressNumberFormat(progressText);
            }
        }

        /**
         * Unzip downloaded archive
         *
         * @param response Headers
         * @param content Downloaded file instance
         */
        @Override
        public void onResponse(HttpWrapper.Response response, File content) {
            // The download dialog closes before the unpack dialog opens, so only one is shown at a
            // time.
            dialog.dismiss();
            new UnzipTask().execute(content);
        }

        /**
         * Show error box
         */
        @Override
        public void onError(Exception error) {
            // Only an error box is shown here; the callback is not called. HttpWrapper reports
            // errors from onPostExecute, on the main thread.
            dialog.dismiss();
            new AlertDialog.Builder(context).setTitle(context.getString(R.string.download_error)).create().show();
        }
    }
}
