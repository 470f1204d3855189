package com.pelremex.myapplication.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Test stand-in for the servers that the app's fixed addresses name: the Aliyun OSS object store and the
 * receipt image host (over HTTPS on 127.0.0.1:443, which the test JVM's hosts file points those names at),
 * and a plain web server for downloads. It stores each PUT's body under its host and path, answering as OSS
 * does (200 with an ETag and an x-oss-request-id), and serves stored files to GET; anything else is a 404.
 */
public final class StoreServer {
    private static StoreServer https;
    private static StoreServer http;

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;

    private StoreServer(HttpServer server) {
        this.server = server;
        server.createContext("/", this::handle);
        server.start();
    }

    /** The HTTPS server on 127.0.0.1:443, with the certificate that the build made (-Dtest.server.keystore). */
    public static synchronized StoreServer https() throws Exception {
        if (https == null) {
            char[] password = "changeit".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(System.getProperty("test.server.keystore"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https = new StoreServer(server);
        }
        return https;
    }

    /** A plain HTTP server on a free port of 127.0.0.1. */
    public static synchronized StoreServer http() throws IOException {
        if (http == null) {
            http = new StoreServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
        }
        return http;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void put(String host, String path, byte[] body) {
        files.put(host + path, body);
    }

    public byte[] get(String host, String path) {
        return files.get(host + path);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String key = host + exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (exchange.getRequestMethod().equals("PUT")) {
            files.put(key, body);
            exchange.getResponseHeaders().add("ETag", "\"" + Integer.toHexString(java.util.Arrays.hashCode(body)) + "\"");
            exchange.getResponseHeaders().add("x-oss-request-id", Long.toHexString(System.nanoTime()));
            exchange.sendResponseHeaders(200, -1);
        } else if (files.containsKey(key)) {
            byte[] file = files.get(key);
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file);
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }
}
