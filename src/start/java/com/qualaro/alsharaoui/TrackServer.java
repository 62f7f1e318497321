package com.qualaro.alsharaoui;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The server on this machine that the shipped playlist's remote entries point at
 * (http://localhost:8159/): track files, the playlist file, the live stream and its status page.
 */
final class TrackServer {

    /**
     * The entry paths are relative, so against /playlist.m3u they resolve to /tracks/night.wav and
     * /tracks/dawn.wav.
     */
    static final String PLAYLIST =
            "#EXTM3U\n#EXTINF:1,Night\ntracks/night.wav\n#EXTINF:1,Dawn\ntracks/dawn.wav\n";

    /**
     * ShoutcastMetadata.parse reads this as 3 current listeners, status 1, peak 7, max 100, 2
     * unique, 128 kbps and the title "Live Song, Part 1".
     */
    static final String STATUS_PAGE = "<html><body>3,1,7,100,2,128,Live Song, Part 1</body></html>";

    private static HttpServer server;

    private TrackServer() {
    }

    /** Starts the server once per JVM; a server already bound to the port is used as it is. */
    static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8159), 0);
        } catch (BindException e) {
            // The port is taken, and server stays null, so a later call tries to bind again.
            return;
        }
        // Read relative to the working directory, once for all requests.
        final byte[] wav = Files.readAllBytes(Paths.get("src/main/assets/audio/track1.wav"));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/tracks/") && path.endsWith(".wav")) {
                send(exchange, 200, "audio/wav", wav);
            } else if (path.equals("/stream")) {
                send(exchange, 200, "audio/mpeg", wav);
            } else if (path.equals("/playlist.m3u")) {
                send(exchange, 200, "audio/x-mpegurl", PLAYLIST.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", STATUS_PAGE.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/page.html")) {
                send(exchange, 200, "text/html", "<html></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        // Closing the body stream ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
