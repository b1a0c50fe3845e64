/*
 * post runs postJson on a cached thread pool and posts the outcome to the main looper, so callers
 * never block and callbacks run on the UI thread. postJson opens the connection, writes the body
 * as UTF-8 and checks the status. It then reads the whole response into a UTF-8 string and
 * disconnects in every case.
 */
package com.fenvabex.network.http;

import android.os.Handler;
import android.os.Looper;

import com.fenvabex.network.callback.StringCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * JSON requests over HttpURLConnection, off the main thread; the callback runs on the main thread.
 */
public class HttpUtils {
    private static final HttpUtils INSTANCE = new HttpUtils();
    /**
     * Applies to connecting and to each read separately, so a slow but steady response can take
     * more than 15 s in total.
     */
    private static final int TIMEOUT_MS = 15000;

    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static HttpUtils getInstance() {
        return INSTANCE;
    }

    /**
     * POSTs the request's JSON body to url. A response code other than 2xx is a failure. The tag
     * names the request in the log of a failure.
     */
    public void post(String tag, String url, HttpRequest request, StringCallback callback) {
        // The handler is bound to the main looper, so it can be created on any thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            try {
                String body = postJson(url, request.bodyParams);
                mainHandler.post(() -> callback.onSuccess(body));
            } catch (IOException e) {
                mainHandler.post(() -> callback.onFailure(new IOException(tag + " " + url + ": " + e, e)));
            }
        });
    }

    private static String postJson(String url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // For example, 200 and 299 pass, while 199 and 300 fail here before any body is read.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
