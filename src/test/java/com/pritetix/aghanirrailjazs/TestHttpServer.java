/*
 * A local HTTP server for the tests, built on the JDK's com.sun.net.httpserver. The constructor
 * binds loopback on a free port and starts at once; serve and serveSlowly then register a handler
 * per path and return this, so calls can be chained. url builds an address with the bound port,
 * and close stops the server without waiting.
 */
package com.pritetix.aghanirrailjazs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * An HTTP server on 127.0.0.1 for the tests: each path answers with a fixed body and content type.
 */
public class TestHttpServer implements AutoCloseable {
    private final HttpServer server;

    public TestHttpServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    public TestHttpServer serve(String path, final String contentType, final byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // A positive length sends a Content-Length header; with an empty body the length is 0,
            // which HttpServer treats as chunked transfer instead.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    /** Streams a 1 KB chunk every 20 ms for 10 s, so a download of it can be cancelled midway. */
    public TestHttpServer serveSlowly(String path, final String contentType) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // Length 0 selects chunked transfer, so there is no Content-Length. 500 chunks of 1024
            // bytes every 20 ms gives 512000 bytes over about 10 s.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 500; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which catching InterruptedException clears.
                Thread.currentThread().interrupt();
            }
        });
        return this;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for running handlers, so a slow response
        // still streaming is cut off.
        server.stop(0);
    }
}
