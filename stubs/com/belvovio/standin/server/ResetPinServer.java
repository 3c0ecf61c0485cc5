package com.belvovio.standin.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the reset-PIN server that ResetPinApiService calls: POST send_otp
 * {scratchcard, password} records a new OTP for the account (readable by tests as the account's
 * otp) and answers 200 with no body; POST reset_pin {scratchcard, password, pin, otp} sets the PIN
 * when the OTP matches. reset_pin answers {"status", "details"}, on errors too (with a 4xx status),
 * as ResetPinRepositoryImpl reads it.
 */
public class ResetPinServer implements HttpHandler {

    private final Accounts accounts;

    ResetPinServer(Accounts accounts) {
        this.accounts = accounts;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject request;
        try {
            request = JsonParser.parseString(new String(StandInServers.body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            reply(exchange, 400, "error", "Invalid request");
            return;
        }
        Accounts.Account account = accounts.login(CloudTokenServer.text(request, "scratchcard"), CloudTokenServer.text(request, "password"));
        if (account == null) {
            reply(exchange, 401, "error", "Invalid credentials");
        } else if (path.endsWith("/send_otp")) {
            account.newOtp();
            StandInServers.send(exchange, 200, null, null);
        } else if (!path.endsWith("/reset_pin")) {
            reply(exchange, 404, "error", "Not found");
        } else if (CloudTokenServer.text(request, "pin") == null || CloudTokenServer.text(request, "pin").isEmpty()) {
            reply(exchange, 400, "error", "Missing PIN");
        } else if (!account.useOtp(CloudTokenServer.text(request, "otp"))) {
            reply(exchange, 400, "error", "Invalid OTP");
        } else {
            account.setPin(CloudTokenServer.text(request, "pin"));
            reply(exchange, 200, "success", "PIN reset");
        }
    }

    private static void reply(HttpExchange exchange, int status, String result, String details) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("status", result);
        body.addProperty("details", details);
        StandInServers.sendJson(exchange, status, body.toString());
    }
}
