/*
 * STAND-IN, not part of the app: a small HTTP server that takes the place of the outside servers
 * the app reaches (podcast feeds, downloadable audio files, a Shoutcast v1 live stream), which
 * cannot be had here. Tests and the launcher start it on a port given as a setting; the pages'
 * remote entries point at it on localhost. It serves:
 *   /files/NAME   the audio files of one folder (Content-Type from the file name)
 *   /feed.xml     an RSS 2.0 feed listing those files as enclosures
 *   /stream       a live stream that loops the stream file until the listener goes away
 *   /7.html       the Shoutcast v1 stats of that stream, computed from its own state
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class AudioHttpServer {
    /** The setting that names the port; the pages' resource arrays use its default. */
    public static final String PORT_PROPERTY = "audio.standin.port";
    public static final int DEFAULT_PORT = 8642;

    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE_KBPS = 128;

    private final File folder;
    private final String streamFile;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final AtomicInteger listeners = new AtomicInteger();
    /** Open streams per listener address. */
    private final Map<String, Integer> listenerHosts = new ConcurrentHashMap<>();
    private volatile int peakListeners;
    private volatile String streamTitle;

    /**
     * Serves the files of {@code folder}; {@code streamFile} (a name in it) is looped as the live
     * stream. Port 0 takes a free port.
     */
    public AudioHttpServer(File folder, String streamFile, int port) throws IOException {
        this.folder = folder;
        this.streamFile = streamFile;
        this.streamTitle = streamFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/files/", this::serveFile);
        server.createContext("/feed.xml", this::serveFeed);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStats);
        server.start();
    }

    /** Starts on the port of the {@value #PORT_PROPERTY} setting. */
    public static AudioHttpServer startFromSetting(File folder, String streamFile) throws IOException {
        return new AudioHttpServer(folder, streamFile, Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT));
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** The song title the stats reply gives. */
    public void setStreamTitle(String title) {
        streamTitle = title;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static String contentType(String name) {
        final String lower = name.toLowerCase();
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (lower.endsWith(".wav")) {
            return "audio/wav";
        } else if (lower.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        final String name = exchange.getRequestURI().getPath().substring("/files/".length());
        final File file = new File(folder, name);
        if (name.contains("/") || !file.isFile()) {
            reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        reply(exchange, 200, contentType(name), Files.readAllBytes(file.toPath()));
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void serveFeed(HttpExchange exchange) throws IOException {
        final StringBuilder rss = new StringBuilder();
        rss.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n")
                .append("<channel>\n<title>Stand-in podcast</title>\n<link>").append(baseUrl()).append("/</link>\n")
                .append("<description>Files served by the stand-in server</description>\n")
                .append("<itunes:author>Stand-in</itunes:author>\n");
        final String[] names = folder.list();
        Arrays.sort(names);
        for (String name : names) {
            final String type = contentType(name);
            if (!type.startsWith("audio/") || name.equals(streamFile)) {
                continue;
            }
            rss.append("<item>\n<title>").append(xml(name)).append("</title>\n")
                    .append("<description>Episode ").append(xml(name)).append("</description>\n")
                    .append("<pubDate>Mon, 07 Dec 2026 10:00:00 GMT</pubDate>\n")
                    .append("<enclosure url=\"").append(baseUrl()).append("/files/").append(xml(name))
                    .append("\" length=\"").append(new File(folder, name).length())
                    .append("\" type=\"").append(type).append("\"/>\n</item>\n");
        }
        rss.append("</channel>\n</rss>\n");
        reply(exchange, 200, "application/rss+xml", rss.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        final byte[] audio = Files.readAllBytes(new File(folder, streamFile).toPath());
        final String host = exchange.getRemoteAddress().getAddress().getHostAddress();
        // MAX_LISTENERS is only reported, and listeners past it are still served. A Shoutcast
        // server instead turns away connections over its limit.
        synchronized (listenerHosts) {
            listenerHosts.merge(host, 1, Integer::sum);
            peakListeners = Math.max(peakListeners, listeners.incrementAndGet());
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(streamFile));
        // The status line is plain HTTP 200, unlike Shoutcast v1, which answers "ICY 200 OK". No
        // icy-metaint is sent, so no title metadata is mixed into the audio, and the title shows
        // only in the stats reply.
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            // loops until the listener goes away or the server stops
            while (!Thread.currentThread().isInterrupted()) {
                out.write(audio);
                out.flush();
            }
        } catch (IOException e) {
            // the listener went away
        } finally {
            synchronized (listenerHosts) {
                listenerHosts.computeIfPresent(host, (key, open) -> open == 1 ? null : open - 1);
                listeners.decrementAndGet();
            }
            exchange.close();
        }
    }

    private void serveStats(HttpExchange exchange) throws IOException {
        final int current;
        final int unique;
        synchronized (listenerHosts) {
            current = listeners.get();
            unique = listenerHosts.size();
        }
        final boolean online = new File(folder, streamFile).isFile();
        final String body = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + current + "," + (online ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                + unique + "," + BITRATE_KBPS + "," + streamTitle + "</body></html>";
        reply(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
    }
}
