/*
 * One HTTP server answers every test. start clears the missing set each time but binds the port
 * only once. Each request is counted, so tests can tell whether the cache went to the network.
 */
package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The stand-in lecture server: serves stubs/ on localhost:8642, the address the playlists' arrays
 * name. Paths in missing answer 404, and a request with the query "slow" gets its file a little at
 * a time. Robolectric loads this class once for each of its sandboxes, so the server and its state
 * are kept once for the JVM, in its system properties.
 */
final class LectureServer {
    static final String URL = "http://localhost:8642";
    /**
     * JDK types are shared by every sandbox's class loader, so these casts work whichever sandbox
     * stored the object first.
     */
    @SuppressWarnings("unchecked")
    static final Set<String> missing = (Set<String>) System.getProperties().computeIfAbsent("LectureServer.missing", key -> ConcurrentHashMap.newKeySet());
    static final AtomicInteger requests = (AtomicInteger) System.getProperties().computeIfAbsent("LectureServer.requests", key -> new AtomicInteger());

    private LectureServer() {
    }

    static synchronized void start() throws IOException {
        // Cleared even when the server is already running, so each Host starts with every file
        // served.
        missing.clear();
        // putIfAbsent returns the earlier value, so only the first caller in the JVM goes on to
        // bind the port.
        if (System.getProperties().putIfAbsent("LectureServer.started", "true") != null)
            return;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8642), 0);
        // A pool rather than one thread, so that a slow response does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // Counted before any check, so 404s count too.
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // "/" maps to stubs/index.html, and any other path maps to itself under stubs, e.g.
            // /audio/part1-lecture1.wav to stubs/audio/part1-lecture1.wav.
            File file = new File("stubs", path.equals("/") ? "index.html" : path.substring(1));
            if (missing.contains(path) || !file.isFile()) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] bytes = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", URLConnection.guessContentTypeFromName(file.getName()));
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Sent in 256-byte chunks. With ?slow each chunk is flushed and followed by 100
                // ms, so a 1024-byte file takes about 400 ms.
                for (int i = 0; i < bytes.length; i += 256) {
                    out.write(bytes, i, Math.min(256, bytes.length - i));
                    if ("slow".equals(exchange.getRequestURI().getQuery())) {
                        out.flush();
                        Thread.sleep(100);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
    }
}
