package com.belvovio.standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the storage servers the app's requests use.
 * The @firma storage servlets that AFirmaSignIntent calls: POST /afirma/storage
 * "op=put&v=1_0&id=..&dat=.." keeps dat under id and answers "OK"; POST /afirma/retrieve
 * "op=get&v=1_0&id=.." answers the data kept under id, or "err-06:=..." when there is none. The
 * data are DES-encrypted (ECB, zero padded to 8 bytes) in URL-safe Base64, as the requesting page
 * writes them: {@link #encrypt} and {@link #decrypt} do the page's part of the protocol.
 * Plain files for the ddnang requests and the JS bridge: GET /files/<name> downloads, POST or PUT
 * /files/<name> uploads.
 */
public class StorageServer implements HttpHandler {

    private final Map<String, String> afirma = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.startsWith("/files/") && path.length() > "/files/".length()) {
            String name = path.substring("/files/".length());
            if ("GET".equals(method)) {
                byte[] data = files.get(name);
                StandInServers.send(exchange, data == null ? 404 : 200, "application/octet-stream", data);
            } else if ("POST".equals(method) || "PUT".equals(method)) {
                files.put(name, StandInServers.body(exchange));
                StandInServers.send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else {
                StandInServers.send(exchange, 405, null, null);
            }
        } else if ("POST".equals(method) && path.startsWith("/afirma/")) {
            Map<String, String> form = form(new String(StandInServers.body(exchange), StandardCharsets.UTF_8));
            String id = form.get("id");
            String reply;
            if (id == null) {
                reply = "err-03:= No id";
            } else if (path.equals("/afirma/storage") && "put".equals(form.get("op")) && form.get("dat") != null) {
                afirma.put(id, form.get("dat"));
                reply = "OK";
            } else if (path.equals("/afirma/retrieve") && "get".equals(form.get("op"))) {
                reply = afirma.containsKey(id) ? afirma.get(id) : "err-06:= No data for this id";
            } else {
                reply = "err-01:= Unknown operation";
            }
            StandInServers.send(exchange, 200, "text/plain", reply.getBytes(StandardCharsets.UTF_8));
        } else {
            StandInServers.send(exchange, 404, null, null);
        }
    }

    /** Keeps data on the @firma servlets under id, as a page leaves a request. */
    public void putAfirma(String id, String data) {
        afirma.put(id, data);
    }

    /** The data kept under id, such as the app's signed result; null when none. */
    public String afirma(String id) {
        return afirma.get(id);
    }

    public void putFile(String name, byte[] data) {
        files.put(name, data);
    }

    /** The file uploaded under name; null when none. */
    public byte[] file(String name) {
        return files.get(name);
    }

    /** "n.base64" of the data DES-encrypted with the 8-character key, n the zero bytes of padding. */
    public static String encrypt(String key, byte[] data) throws Exception {
        int padding = (8 - data.length % 8) % 8;
        byte[] encrypted = des(Cipher.ENCRYPT_MODE, key, Arrays.copyOf(data, data.length + padding));
        return padding + "." + Base64.getEncoder().encodeToString(encrypted).replace('/', '_').replace('+', '-');
    }

    /** The data of encrypt's form, or of the app's (no "n." prefix): without a prefix, the zero padding stays. */
    public static byte[] decrypt(String key, String data) throws Exception {
        int padding = 0;
        int separator = data.indexOf('.');
        if (separator != -1) {
            padding = Integer.parseInt(data.substring(0, separator));
            data = data.substring(separator + 1);
        }
        byte[] plain = des(Cipher.DECRYPT_MODE, key, Base64.getMimeDecoder().decode(data.replace('_', '/').replace('-', '+')));
        return Arrays.copyOf(plain, plain.length - padding);
    }

    private static byte[] des(int mode, String key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "DES"));
        return cipher.doFinal(data);
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }
}
