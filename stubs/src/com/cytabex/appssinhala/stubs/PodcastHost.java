/*
 * Stand-in for the podcast host that the app's feed URLs name (podcasts.example.com): no such
 * server can be reached here. It serves the files under stubs/www by path, with a content type
 * from the file's ending, on a port of this machine. Clients reach it through the JVM's
 * http.proxyHost and http.proxyPort settings, so that the app's URLs stay as they are.
 */
package com.cytabex.appssinhala.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public final class PodcastHost implements AutoCloseable {

    private final HttpServer server;

    /** Serves the files under root on the given port of this machine (0 for any free port). */
    public PodcastHost(File root, int port) throws IOException {
        final File base = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // Through a proxy the request names the whole URL; only its path matters here.
            String path = URI.create(exchange.getRequestURI().toString()).getPath();
            File file = new File(base, path).getCanonicalFile();
            if (!file.getPath().startsWith(base.getPath()) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) {
            return "application/rss+xml";
        } else if (name.endsWith(".wav")) {
            return "audio/wav";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        return "application/octet-stream";
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Points this JVM's HTTP proxy settings at the stand-in. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
