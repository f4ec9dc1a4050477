/*
 * Runs an HTTP server on a free local port that answers each registered path with a fixed body,
 * status and content type, and counts every request. A latch can stall a response halfway, so a
 * test can observe a download in progress. close stops the server without delay.
 */
package com.cytabex.appssinhala;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** A small HTTP server on this machine for the tests: fixed bodies by path, counting requests. */
final class TestServer implements AutoCloseable {

    final HttpServer server;
    /**
     * Counts requests across all paths. Handlers run on pool threads, which is why the counter is
     * atomic.
     */
    final AtomicInteger requests = new AtomicInteger();

    TestServer() throws IOException {
        // Port 0 lets the system pick any free port; url reads back the one it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The cached pool gives each request its own thread, so a handler waiting on a gate
        // doesn't hold up other requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves body; with a gate, sends the first half, then waits for the gate before the rest. */
    TestServer serve(String path, final String contentType, final int status, final byte[] body,
                     final CountDownLatch gate) {
        server.createContext(path, exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The full length is declared up front, so the client knows the body's size even while
            // the gate holds back the second half.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // With a gate and a 300000-byte body, half is 150000. With an odd length, the
                // extra byte goes in the second part.
                int half = gate == null ? body.length : body.length / 2;
                out.write(body, 0, half);
                // Flushing makes the first half reach the client before the wait begins.
                out.flush();
                if (gate != null) {
                    // If the gate isn't opened within 20 s, the wait simply ends and the rest is
                    // still sent.
                    gate.await(20, TimeUnit.SECONDS);
                    out.write(body, half, body.length - half);
                }
            } catch (InterruptedException | IOException ignored) {
                // the client went away
            }
        });
        return this;
    }

    TestServer serve(String path, String contentType, byte[] body) {
        return serve(path, contentType, 200, body, null);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Fills the array with a repeatable pattern; the cast keeps only the low eight bits.
            // With seed 5, index 1 gives 36, and index 8 gives 253, stored as -3.
            data[i] = (byte) (i * 31 + seed);
        }
        return data;
    }
}
