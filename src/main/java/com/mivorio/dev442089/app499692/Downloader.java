package com.mivorio.dev442089.app499692;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches a live stream's Shoutcast v1 stats ("/7.html" on the stream's server). */
public class Downloader extends TrackInfoTask<String> {

    /** The result callback of a stats fetch. */
    public interface DownloadListener {
        void onResult(TrackData data);

        /** {@code code}: -1 network or HTTP error, -2 cancelled, -3 the reply is not a 7.html body. */
        void onError(String uri, int code);
    }

    private static final int TIMEOUT_MILLIS = 15000;
    /** Shoutcast v1 servers answer 7.html only to browsers. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";

    public Downloader(TrackObserver observer) {
        super(observer);
    }

    @Override
    protected TrackData doInBackground(String... streamUrls) {
        try {
            final URL stream = new URL(streamUrls[0]);
            // Resolving the absolute path "/7.html" keeps the stream URL's scheme, host and port
            // and drops its path and query.
            final HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                connection.setRequestProperty("User-Agent", USER_AGENT);
                // A reply other than 200 counts as a failure, the same as a network error.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    failed = true;
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    // The body is decoded as UTF-8 whatever charset the server names.
                    return TrackData.parse(new String(Playlist.readAll(in), "UTF-8"));
                }
            } finally {
                // In the finally block, so the connection is also closed on the early non-200
                // return and when reading throws.
                connection.disconnect();
            }
        } catch (IOException e) {
            failed = true;
            return null;
        }
    }
}
