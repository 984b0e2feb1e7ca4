package nl.ixvarex.apps.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A stand-in for an internet radio server, used by runs and tests of the app on this machine.
 * It listens on 127.0.0.1 and is meant to be the HTTP proxy the JVM's http.proxyHost /
 * http.proxyPort point at, so it answers for any host: "/7.html" gives a status page built from
 * the public fields below (current listeners, status, peak, max, unique listeners, bitrate,
 * current song), a path in streamPaths gives a short audio/mpeg stream, any other path 404.
 * A proxied url without a path ("http://host:8000") reaches it with an empty path, which the JDK
 * server answers 404 itself: fetch the stream as "http://host:8000/".
 * Run: java RadioServer.java [port] (port 0 or none picks a free one; it is printed).
 */
public final class RadioServer {
    public volatile int currentListeners = 1;
    /** 1 when a source is on the air, 0 when not. */
    public volatile int status = 1;
    public volatile int peakListeners = 3;
    public volatile int maxListeners = 32;
    public volatile int uniqueListeners = 1;
    public volatile int bitrate = 128;
    public volatile String currentSong = "Stand-in Artist - Stand-in Song";
    /** Paths served as the audio stream. */
    public final Set<String> streamPaths = ConcurrentHashMap.newKeySet();

    private HttpServer server;

    public RadioServer() {
        streamPaths.add("/");
        streamPaths.add("/stream");
    }

    /**
     * Starts listening on 127.0.0.1; port 0 picks a free one. Returns the port.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return getPort();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // As a proxy it gets absolute urls ("http://host:8000/7.html"); only the path counts.
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if ("/7.html".equals(path)) {
            // The status page shows only these fields, and fetching the stream never changes them,
            // unlike a real radio server, which counts its own listeners.
            body = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + currentListeners + ","
                + status + "," + peakListeners + "," + maxListeners + "," + uniqueListeners + "," + bitrate + ","
                + currentSong + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        } else if (streamPaths.contains(path)) {
            // In this stub the stream ends after one fixed body of about a second of silence, sent
            // with a Content-Length, whereas a live internet radio stream keeps sending audio with
            // no set length.
            body = audio();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * About a second of silent MPEG-1 Layer III: 38 frames at 128 kbit/s, 44.1 kHz, each a
     * header followed by zeros.
     */
    private static byte[] audio() {
        int frameLength = 417;
        byte[] data = new byte[38 * frameLength];
        for (int i = 0; i < data.length; i += frameLength) {
            data[i] = (byte) 0xFF;
            data[i + 1] = (byte) 0xFB;
            data[i + 2] = (byte) 0x90;
            data[i + 3] = (byte) 0x64;
        }
        return data;
    }

    public static void main(String[] args) throws IOException {
        int port = new RadioServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("RadioServer listening on 127.0.0.1:" + port
            + " (use -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port + ")");
    }
}
