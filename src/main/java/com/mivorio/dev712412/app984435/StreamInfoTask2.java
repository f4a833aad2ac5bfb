/*
 * Runs the HTTP request on a background thread. Only the scheme, host and port of the stream's uri
 * are kept, and the status page is fetched from that server. doInBackground records why it failed
 * in errorCode. onPostExecute then reports that code and still delivers a result, so the callback
 * always gets a non-null TrackMetadata2.
 */
package com.mivorio.dev712412.app984435;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page /7.html of the server a live stream comes from. A SHOUTcast v1 server
 * sends that page only to browsers, so the request carries a browser User-Agent.
 */
public class StreamInfoTask2 extends TrackInfoTask<String, TrackMetadata2> {
    /** The page could not be fetched (I/O error or an HTTP status other than 200). */
    static final int ERROR_FETCH = -1;
    /** The reply is not a 7.html status line. */
    static final int ERROR_NOT_7HTML = -3;

    private static final String USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";
    private static final int TIMEOUT_MS = 15000;

    /** Told the outcome on the main thread; nothing is told when the task is cancelled. */
    public interface LoadCallback {
        void onResult(TrackMetadata2 m);

        /** Called before onResult(TrackMetadata2.empty()) when the lookup failed. */
        void onError(String uri, int code);
    }

    private final LoadCallback callback;
    private String uri;
    /**
     * Set only on failure paths, and read only when the result is null.
     */
    private int errorCode;

    public StreamInfoTask2(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata2 doInBackground(String... params) {
        uri = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // Any status other than 200, redirects included, counts as ERROR_FETCH, and the body
            // is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_FETCH;
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // The whole body is decoded as UTF-8 before parsing. A page that does not parse sets
            // ERROR_NOT_7HTML and returns null.
            TrackMetadata2 m = TrackMetadata2.parse(body.toString("UTF-8"));
            if (m == null) {
                errorCode = ERROR_NOT_7HTML;
            }
            return m;
        } catch (IOException e) {
            errorCode = ERROR_FETCH;
            return null;
        } finally {
            if (connection != null) {
                // Disconnects in every path, including after an IOException or a non-200 status.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata2 m) {
        if (m == null) {
            callback.onError(uri, errorCode);
            // After onError, the shared empty instance takes the place of null, so onResult never
            // receives null.
            m = TrackMetadata2.empty();
        }
        callback.onResult(m);
    }
}
