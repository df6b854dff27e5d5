/*
 * Streams one HTTP(S) resource to disk. open() follows redirects by hand and rejects any reply
 * outside 2xx. download() then checks the MIME type, reports the length, copies into a sibling
 * ".part" file while reporting progress, and renames that file over the target only after a
 * complete copy. The finally block always disconnects, and it deletes the part file whenever the
 * rename did not happen, including on cancel.
 */
package com.mivorio.dev442089.app499692;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Downloads one file over HTTP(S); no partial file is left behind. */
final class FileDownloadHelper {

    /**
     * setTotalBytes runs once before any data is read; getBufferSize sets both the read size and
     * the reporting step.
     */
    interface DownloadListener {
        void setTotalBytes(long totalBytes);

        int getBufferSize();

        /** Returns true to cancel the download. */
        boolean onProgress(long bytesSoFar);
    }

    private static final int TIMEOUT_MILLIS = 30000;
    private static final int MAX_REDIRECTS = 5;

    private FileDownloadHelper() {
    }

    /**
     * Fetches {@code fromUri} (following redirects) into {@code toFile}, through a ".part" file
     * renamed at the end. A reply whose MIME type is in {@code unacceptableMimeTypes}, an HTTP
     * error and an I/O error throw; a cancel from the listener just stops.
     */
    static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         DownloadListener listener) throws IOException {
        final HttpURLConnection connection = open(fromUri, acceptHeader);
        final File part = new File(toFile.getPath() + ".part");
        boolean done = false;
        try {
            final String type = connection.getContentType();
            // Keeps only the lower-cased media type, so "Audio/MPEG; charset=x" becomes
            // "audio/mpeg". A missing header becomes "".
            final String mimeType = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            if ((unacceptableMimeTypes != null) && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
            }
            listener.setTotalBytes(connection.getContentLength());
            // A buffer size of 0 or less is raised to 1. The read buffer below is capped at 64
            // KiB, while reports still follow the full chunk.
            final int chunk = Math.max(1, listener.getBufferSize());
            final File folder = toFile.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[Math.min(chunk, 64 * 1024)];
                long total = 0;
                long nextReport = chunk;
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    total += n;
                    // Example with chunk 4096: reads of 3000 and 3000 give a total of 6000. That
                    // passes 4096, so onProgress(6000) runs and the next report waits for 10096.
                    if (total >= nextReport) {
                        nextReport = total + chunk;
                        if (listener.onProgress(total)) {
                            return;
                        }
                    }
                }
                // A final report with the exact total is always sent. Returning true here skips
                // the rename, so the part file is deleted.
                if (listener.onProgress(total)) {
                    return;
                }
            }
            if (toFile.exists() && !toFile.delete()) {
                throw new IOException("Unable to replace " + toFile);
            }
            if (!part.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile);
            }
            done = true;
        } finally {
            connection.disconnect();
            if (!done) {
                part.delete();
            }
        }
    }

    private static HttpURLConnection open(String uri, String acceptHeader) throws IOException {
        URL url = new URL(uri);
        for (int redirects = 0; ; redirects++) {
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Redirects are followed by hand, so every hop gets the same timeouts and Accept
            // header.
            connection.setInstanceFollowRedirects(false);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int code = connection.getResponseCode();
            // Once five redirects have been followed, a further 3xx falls through to the range
            // check and throws. A relative Location is resolved against the current URL.
            if ((code >= 300) && (code < 400) && (connection.getHeaderField("Location") != null)
                    && (redirects < MAX_REDIRECTS)) {
                url = new URL(url, connection.getHeaderField("Location"));
                connection.disconnect();
                continue;
            }
            if ((code < 200) || (code >= 300)) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + uri);
            }
            return connection;
        }
    }
}
