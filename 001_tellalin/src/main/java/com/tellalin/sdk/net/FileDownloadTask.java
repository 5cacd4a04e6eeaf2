/*
 * Downloads a url over HttpURLConnection on a background thread, streaming it into a .part file
 * beside the target and renaming that file into place only once the whole body is written.
 * Progress fractions go to the listener as they are published. onPostExecute then reports either
 * the absolute path or the exception text, choosing between them by the failed flag set in
 * doInBackground.
 */
package com.tellalin.sdk.net;

import android.content.Context;
import android.os.AsyncTask;

import com.tellalin.app.pokktsdk.util.FileUtils;
import com.tellalin.app.pokktsdk.util.TellalinStorage;
import com.tellalin.sdk.debugging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file into one of the SDK's directories, reporting the progress; the listener gets
 * the local path, or the error.
 */
public class FileDownloadTask extends AsyncTask<Void, Double, Object> {

    public interface DownloadListener extends TaskCallback<Object, Object> {
        void onProgress(double fraction);
    }

    private final Context context;
    private final String url;
    private final String fileName;
    private final String dirName;
    private final DownloadListener listener;
    /**
     * Set only on the background thread; AsyncTask runs onPostExecute after doInBackground has
     * returned, so the main thread sees the final value.
     */
    private boolean failed;

    public FileDownloadTask(Context context, String url, String fileName, String dirName, DownloadListener listener) {
        this.context = context;
        this.url = url;
        this.fileName = fileName;
        this.dirName = dirName;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Void... params) {
        File file = new File(FileUtils.getDirectory(context, dirName, false), fileName);
        // Writing under a separate name means a file at the target path is a finished download,
        // which ImageCardPresenter's exists checks rely on.
        File partial = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // The stored timeout is in seconds: 30 becomes 30000 ms, used both for connecting and
            // for each read.
            int timeout = TellalinStorage.getStore(context).getHttpRequestsTimeout() * 1000;
            connection = (HttpURLConnection) new URL(url.trim()).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            if (connection.getResponseCode() >= 400) {
                throw new IllegalStateException("HTTP " + connection.getResponseCode());
            }
            // This is -1 when the server sends no length, and then no progress is published at
            // all.
            long length = connection.getContentLength();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (length > 0) {
                        // With 4096 of 8192 bytes done, this publishes 0.5.
                        publishProgress((double) done / length);
                    }
                }
            }
            if (!partial.renameTo(file)) {
                throw new IllegalStateException("cannot write " + file);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            Logger.printStackTrace("download of " + url + " failed", e);
            FileUtils.deleteFile(partial);
            failed = true;
            return e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Double... fraction) {
        listener.onProgress(fraction[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        if (failed) {
            listener.onFailure(result);
        } else {
            listener.onSuccess(result);
        }
    }
}
