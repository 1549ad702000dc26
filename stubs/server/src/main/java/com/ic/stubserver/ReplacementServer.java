// Replacement server for the app's backend (stand-in, not the real service): a small in-memory HTTP server on
// 127.0.0.1 that answers the app's API (/api/...), serves uploaded images, and stands in for Google geocoding
// (/maps/api/geocode/json) and Twitter's API (/twitter/...).
package com.ic.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

public final class ReplacementServer {
    public static final int PORT = 18080;
    public static final String BASE = "http://127.0.0.1:" + PORT;

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static boolean started;

    private ReplacementServer() {
    }

    /** Starts the server and keeps running until the process is killed. */
    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        System.out.println("Replacement server on " + BASE);
        new CountDownLatch(1).await();
    }

    /**
     * Starts the server once per class loader. A port that is already bound counts as "already running": Robolectric
     * loads these classes again in its own loader, and the first copy keeps serving.
     */
    public static synchronized void ensureStarted() {
        if (started) {
            return;
        }
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            Images images = new Images();
            Backend backend = new Backend(images);
            Geocoder geocoder = new Geocoder();
            TwitterStandIn twitter = new TwitterStandIn(images);
            server.createContext("/api/", exchange -> handleApi(exchange, backend));
            server.createContext("/maps/api/geocode/json", exchange -> safely(exchange, geocoder::handle));
            server.createContext("/twitter/", exchange -> safely(exchange, twitter::handle));
            server.createContext("/", exchange -> safely(exchange, images::handle));
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "replacement-server");
                thread.setDaemon(true);
                return thread;
            }));
            // The dispatcher thread takes its daemon flag from the thread that starts it, so a daemon starter
            // keeps the server from holding a test or start JVM open.
            Thread starter = new Thread(server::start, "replacement-server-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (BindException e) {
            System.out.println("Replacement server: port " + PORT + " already bound, using the running server");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        started = true;
    }

    interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    private static void safely(HttpExchange exchange, Handler handler) throws IOException {
        try {
            handler.handle(exchange);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** POST /api/<action> with a JSON body; every reply carries status {Code, Message}. */
    private static void handleApi(HttpExchange exchange, Backend backend) throws IOException {
        safely(exchange, ex -> {
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", new byte[0]);
                return;
            }
            String action = ex.getRequestURI().getPath().substring("/api/".length());
            if (!backend.knows(action)) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            JsonObject reply;
            try {
                String body = new String(readBody(ex), StandardCharsets.UTF_8).trim();
                JsonElement parsed = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body);
                if (!parsed.isJsonObject()) {
                    throw new Backend.Fail(2, "Request body must be a JSON object");
                }
                reply = backend.handle(action, parsed.getAsJsonObject());
                reply.add("status", status(0, "OK"));
            } catch (Backend.Fail fail) {
                reply = new JsonObject();
                reply.add("status", status(fail.code, fail.getMessage()));
            } catch (com.google.gson.JsonParseException e) {
                reply = new JsonObject();
                reply.add("status", status(2, "Malformed JSON"));
            }
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
        });
    }

    private static JsonObject status(int code, String message) {
        JsonObject status = new JsonObject();
        status.addProperty("Code", code);
        status.addProperty("Message", message);
        return status;
    }

    static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
