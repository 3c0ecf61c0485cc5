package com.belvovio.standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in launcher: starts every stand-in server the app calls on 127.0.0.1, one port, one path
 * prefix each, as the app's server settings (config.xml, strings.xml) name them:
 * /sites/ (sites list), /prod /dev /loc and /alt/... (cloud token, with ECC's /signature),
 * /resetpin/ (reset PIN), /tsa (timestamp authority), /afirma/ and /files/ (storage),
 * /pages/ (the support and account pages the app links to).
 * Tests: {@code StandInServers servers = StandInServers.start(8080);} then add accounts with
 * {@code servers.accounts.add(...)}, and {@code servers.stop()} at the end.
 * From a shell: {@code java ... com.belvovio.standin.server.StandInServers [port]}.
 */
public class StandInServers {

    public static final String[] CLOUD_PREFIXES = {"/prod", "/dev", "/loc", "/alt/prod", "/alt/dev", "/alt/loc"};

    public final Accounts accounts = new Accounts();
    public final SitesServer sites;
    public final TimestampServer timestamps;
    public final StorageServer storage = new StorageServer();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private StandInServers(int port, File sitesData) throws Exception {
        sites = new SitesServer(sitesData);
        timestamps = new TimestampServer();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/sites/", sites);
        CloudTokenServer cloud = new CloudTokenServer(accounts);
        EccSignServer ecc = new EccSignServer(accounts);
        for (String prefix : CLOUD_PREFIXES) {
            server.createContext(prefix + "/", cloud);
            server.createContext(prefix + "/signature", ecc);
        }
        server.createContext("/resetpin/", new ResetPinServer(accounts));
        server.createContext("/tsa", timestamps);
        server.createContext("/afirma/", storage);
        server.createContext("/files/", storage);
        server.createContext("/pages/", StandInServers::page);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts all the servers with the sites list shipped in stubs/. */
    public static StandInServers start(int port) throws Exception {
        return start(port, new File("stubs/com/belvovio/standin/server/links.json"));
    }

    public static StandInServers start(int port, File sitesData) throws Exception {
        return new StandInServers(port, sitesData);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("Stand-in servers on http://127.0.0.1:" + port + "/");
    }

    /** The pages strings.xml links to (faq, support, signup, password): a plain page each, titled with its name. */
    static void page(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/pages/".length());
        if (!Arrays.asList("faq", "support", "signup", "password").contains(name)) {
            send(exchange, 404, null, null);
            return;
        }
        send(exchange, 200, "text/html; charset=utf-8",
                ("<html><head><title>" + name + "</title></head><body><h1>" + name + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    static byte[] body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean empty = data == null || data.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, empty ? -1 : data.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
        exchange.close();
    }

    static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
