/*
 * STAND-IN: the cache manager is a server that is not to be had here. This is a small working
 * replacement for what the CDS client beans use of it (Cache.clearDocumentCache): an HTTP server
 * on a loopback port with an in-memory document cache holding the paths it is started with.
 *   POST escapedoid=1&templates=<paths joined by &, URL-encoded>  drops those paths, answers 200
 *   POST without templates                                       answers 400
 *   GET                                                          lists the cached paths, a line each
 * Start: java stubs/cachemanager/CacheManagerStub.java <port> [path ...]
 */
package cachemanager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class CacheManagerStub {
    private final Set<String> documents = Collections.synchronizedSet(new TreeSet<>());
    private final HttpServer server;

    public CacheManagerStub(int port, Collection<String> paths) throws IOException {
        documents.addAll(paths);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        if (exchange.getRequestMethod().equals("POST")) {
            String templates = null;
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                if (pair.startsWith("templates=")) {
                    templates = URLDecoder.decode(pair.substring("templates=".length()), StandardCharsets.UTF_8);
                }
            }
            if (templates == null) {
                status = 400;
                answer = "no templates given\n";
            } else {
                documents.removeAll(Arrays.asList(templates.split("&")));
                answer = "cleared\n";
            }
        } else {
            synchronized (documents) {
                answer = documents.isEmpty() ? "" : String.join("\n", documents) + "\n";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        new CacheManagerStub(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
        System.out.println("cache manager stand-in listening on 127.0.0.1:" + args[0]);
    }
}
