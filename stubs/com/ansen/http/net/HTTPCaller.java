/*
 * Each download runs on a new thread, and every listener call is posted through a main-looper
 * Handler, so the calls keep their order. A non-200 status or any exception is only logged under
 * the configured tag, and then the listener gets no finish call. Speed is bytes per second, with
 * elapsed time floored at 1 ms, and percent is 0 when the length is unknown.
 */
package com.ansen.http.net;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ansen.http.entity.HttpConfig;

import io.github.lizhangqu.coreprogress.ProgressUIListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Stand-in for com.ansen.http's caller, which is not served here: downloadFile really downloads
 * the address to a file on a background thread and reports start, progress and finish to the
 * listener on the main thread.
 */
public class HTTPCaller {
    private static HTTPCaller instance;
    private HttpConfig httpConfig = new HttpConfig();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized HTTPCaller getInstance() {
        if (instance == null) {
            instance = new HTTPCaller();
        }
        return instance;
    }

    public void setHttpConfig(HttpConfig httpConfig) {
        this.httpConfig = httpConfig;
    }

    public void downloadFile(final String url, final String saveFilePath, final Map<String, String> headers,
                             final ProgressUIListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(url, saveFilePath, headers, listener);
                } catch (Exception e) {
                    Log.e(httpConfig.getTagName(), "download failed: " + url, e);
                }
            }
        }).start();
    }

    private void download(String url, String saveFilePath, Map<String, String> headers,
                          final ProgressUIListener listener) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (httpConfig.isAgent()) {
            conn.setRequestProperty("User-Agent", System.getProperty("http.agent", "Android"));
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IllegalStateException("HTTP " + conn.getResponseCode());
        }
        final long total = conn.getContentLengthLong();
        final long start = System.currentTimeMillis();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onUIProgressStart(total);
            }
        });
        File file = new File(saveFilePath);
        file.getParentFile().mkdirs();
        long read = 0;
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                read += n;
                final long done = read;
                final float seconds = Math.max(1, System.currentTimeMillis() - start) / 1000f;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUIProgressChanged(done, total, total > 0 ? (float) done / total : 0f, done / seconds);
                    }
                });
            }
        }
        if (httpConfig.isDebug()) {
            Log.d(httpConfig.getTagName(), "downloaded " + read + " bytes to " + saveFilePath);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onUIProgressFinish();
            }
        });
    }
}
