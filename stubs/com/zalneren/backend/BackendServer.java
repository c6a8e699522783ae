// Stand-in for the app's backend (menu and APN data, ads configuration, about page, log and message
// endpoints): a small HTTP server on 127.0.0.1:18089 (JDK com.sun.net.httpserver) that serves the
// data files in stubs/backend-data/ and records every request it gets, for tests to read.
// GET <path> answers the file <data dir>/<path> (or <path>.html); POST server/log and server/message
// answer 200; anything else answers 404. The data dir is stubs/backend-data under the working
// directory, or the system property "backend.data".
package com.zalneren.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class BackendServer {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 18089;

    /** One request as received. */
    public static class Request {
        public final String method;
        public final String path;
        /** null when the URL has no query. */
        public final String query;
        public final String body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    private static BackendServer instance;
    private static final ArrayList<Request> requests = new ArrayList<Request>();

    private final HttpServer server;
    private final File dataDir;

    private BackendServer() throws IOException {
        dataDir = new File(System.getProperty("backend.data", "stubs/backend-data")).getAbsoluteFile();
        server = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    /** Starts the server, or returns the one already running. */
    public static synchronized BackendServer start() {
        if (instance == null) {
            try {
                instance = new BackendServer();
            } catch (IOException e) {
                throw new IllegalStateException("BackendServer can't listen on " + HOST + ":" + PORT, e);
            }
        }
        return instance;
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.server.stop(0);
            instance = null;
        }
    }

    /** The requests received so far, oldest first. */
    public static List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<Request>(requests);
        }
    }

    public static void clearRequests() {
        synchronized (requests) {
            requests.clear();
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        synchronized (requests) {
            requests.add(new Request(method, path, exchange.getRequestURI().getRawQuery(), body));
        }

        if ("POST".equals(method) && ("/server/log".equals(path) || "/server/message".equals(path))) {
            send(exchange, HttpURLConnection.HTTP_OK, "text/plain; charset=utf-8", "OK".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = "GET".equals(method) ? findFile(path) : null;
        if (file == null) {
            send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = file.getName().endsWith(".json") ? "application/json; charset=utf-8" : "text/html; charset=utf-8";
        send(exchange, HttpURLConnection.HTTP_OK, type, Files.readAllBytes(file.toPath()));
    }

    /** The data file for a URL path, or null; paths leading out of the data dir find nothing. */
    private File findFile(String path) throws IOException {
        File file = new File(dataDir, path).getCanonicalFile();
        if (!file.toPath().startsWith(dataDir.getCanonicalFile().toPath())) {
            return null;
        }
        if (file.isFile()) {
            return file;
        }
        File html = new File(file.getPath() + ".html");
        return html.isFile() ? html : null;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // -1: no body; a length of 0 would mean a chunked body
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        return bos.toByteArray();
    }
}
