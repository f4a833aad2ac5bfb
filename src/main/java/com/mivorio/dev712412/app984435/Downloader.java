/*
 * Streams an HTTP response body into a file in 8 KB chunks after checking the status and content
 * type. The caller's ProgressListener is told the total first, then polled with running counts,
 * and it may stop the copy. A file left incomplete by a stop or an error is deleted, and the
 * connection is disconnected on every path.
 */
package com.mivorio.dev712412.app984435;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches one URL into a file with an HTTP GET.
 */
public final class Downloader {

    /**
     * Told the expected length, then the byte count every getProgressInterval bytes and once at
     * the end; returning true from onProgress stops the download.
     */
    public interface ProgressListener {
        void setTotalBytes(long totalBytes);

        boolean onProgress(long bytesRead);

        /**
         * Read again after every chunk, so the interval may change during a download.
         */
        int getProgressInterval();
    }

    private Downloader() {
    }

    /**
     * Sends Accept: acceptHeader and follows redirects. A status other than 2xx, or a content type
     * listed in unacceptableMimeTypes, throws IOException before the file is written. The file is
     * deleted when the listener stops the download or the transfer fails.
     */
    public static void download(String url, File to, String acceptHeader, Collection<String> unacceptableMimeTypes,
            ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setInstanceFollowRedirects(true);
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are cut off and case is ignored: "Text/HTML; charset=UTF-8" becomes
                // "text/html" and matches an entry "TEXT/HTML".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equals(unacceptable.toLowerCase(Locale.US)))
                        throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
            }
            // getContentLength is -1 when the response gives no usable length, and the listener
            // receives that value as it is.
            listener.setTotalBytes(connection.getContentLength());
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                long bytesRead = 0;
                long reported = 0;
                boolean stopped = false;
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesRead += count;
                    // With interval 65536 and full 8192-byte reads, reports come at 65536, 131072
                    // and so on; an interval of 0 reports after every chunk.
                    if (bytesRead - reported >= listener.getProgressInterval()) {
                        reported = bytesRead;
                        stopped = listener.onProgress(bytesRead);
                    }
                }
                // The last count is reported once more unless the loop already reported it: with
                // 100000 bytes and interval 65536 the loop reports 65536, then onProgress(100000)
                // runs here, and a true return still counts as a stop.
                complete = !stopped && (reported == bytesRead || !listener.onProgress(bytesRead));
            } finally {
                out.close();
                in.close();
                // Runs after both streams close, so the partial file is removed on a stop or on an
                // exception thrown while copying.
                if (!complete)
                    to.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
