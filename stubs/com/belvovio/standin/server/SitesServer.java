package com.belvovio.standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Stand-in for the sites-list server that SitesListService downloads from: GET /sites/<file name>
 * answers the sites-list JSON data file (countries with their labels and links, as RemoteSitesListResponse
 * reads it), HEAD answers only its Last-Modified, the file's modification time.
 */
public class SitesServer implements HttpHandler {

    private final File data;

    SitesServer(File data) {
        this.data = data;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            StandInServers.send(exchange, 405, null, null);
            return;
        }
        if (!data.isFile() || !exchange.getRequestURI().getPath().equals("/sites/" + data.getName())) {
            StandInServers.send(exchange, 404, null, null);
            return;
        }
        exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                .format(Instant.ofEpochMilli(data.lastModified()).atOffset(ZoneOffset.UTC)));
        StandInServers.send(exchange, 200, "application/json", Files.readAllBytes(data.toPath()));
    }
}
