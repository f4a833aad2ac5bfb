package com.mivorio.dev712412.app984435;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** A local HTTP server on an ephemeral port for tests; paths not routed answer 404. */
public final class TestServer implements AutoCloseable {
    private final HttpServer server;

    public TestServer() throws IOException {
        // Port 0 asks the system for a free port; backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    /** Answers GET path with the status, content type and body. */
    public TestServer route(String path, int status, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            // createContext matches by path prefix, so this exact check turns longer paths into
            // 404. For example, a "/7.html" route does not answer "/7.html/x".
            if (!exchange.getRequestURI().getPath().equals(path)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // A length of -1 sends no body when the body is empty; otherwise the exact byte count
            // is declared.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    public TestServer route(String path, int status, String contentType, String body) {
        return route(path, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    /** The absolute URL of a path on this server. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
