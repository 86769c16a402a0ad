/*
 * Runs a JDK HttpServer on the loopback interface that answers each path from the files map and
 * records every request URI in requests for tests to inspect. Tests fill files with put before
 * triggering app code, and url builds addresses on the bound port. settle and waitFor keep pace
 * with the app's background work by draining AsyncTask's serial executor and then idling the main
 * looper.
 */
package com.share.share;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The portal's stand-in on 127.0.0.1: serves the bodies put in files by path, 404 for any other path. */
final class Portal {
    /**
     * Both collections are concurrent because the server's handler thread writes to them while the
     * test thread reads them.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final List<String> requests = new CopyOnWriteArrayList<>();
    final HttpServer server;

    Portal(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The whole URI, query included, is recorded so tests can check parameters such as
            // mod=app.
            requests.add(exchange.getRequestURI().toString());
            byte[] body = files.get(path);
            // A length of -1 means no body, which is how a 404 is sent; closing the stream ends
            // each exchange.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    Portal put(String path, String body) {
        files.put(path, body.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Lets the AsyncTasks started so far finish, then runs what they posted to the main looper. */
    static void settle() throws Exception {
        // The empty task joins the serial executor behind every AsyncTask queued earlier, so its
        // completion means they have all run; work on other executors is not waited for.
        FutureTask<Object> queued = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(queued);
        queued.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settles until the condition holds, while other background work goes on; 10 s at most. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        // 400 rounds of 25 ms come to about 10 s. On timeout the loop just ends, leaving the
        // caller's own assertion to fail.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            settle();
        }
    }
}
