package com.belvovio.standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the cloud (remote) token server that SignCloudServerUtils and JSONParser call:
 * POST JSON to verify_pin, change_pin, unlock_pin, sign_rsa, get_objects, token_info and
 * generate_otp (and ECC's certificates, changepin, unlockpin). Answers {"result": ...}, or on an
 * error a non-200 status with {"error": {"error_code": n, "code": 0}, "errorCode": n}, which
 * JSONParserException turns into the app's CLOUD_* code (n - 0x50000000): wrong credentials give
 * CLOUD_INVALID_CREDENTIALS, the message of InvalidCredentialsException.
 */
public class CloudTokenServer implements HttpHandler {

    static final int INVALID_CREDENTIALS = 402;
    static final int TOKEN_NOT_FOUND = 405;
    static final int PIN_INVALID = 406;
    static final int TOKEN_LOCKED = 407;
    static final int OTP_INVALID = 410;
    static final int MISSING_PARAMETER = 418;

    private final Accounts accounts;

    CloudTokenServer(Accounts accounts) {
        this.accounts = accounts;
    }

    /** An error the server answers. */
    static class CloudError extends Exception {
        final int code;

        CloudError(int code) {
            super("error " + code);
            this.code = code;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        try {
            JsonObject request = JsonParser.parseString(new String(StandInServers.body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
            Accounts.Account account = accounts.login(text(request, "username"), text(request, "password"));
            if (account == null) throw new CloudError(INVALID_CREDENTIALS);
            JsonObject reply = new JsonObject();
            reply.add("result", answer(endpoint, account, request));
            StandInServers.sendJson(exchange, 200, reply.toString());
        } catch (CloudError e) {
            sendError(exchange, e.code);
        } catch (Exception e) {
            sendError(exchange, MISSING_PARAMETER);
        }
    }

    private JsonElement answer(String endpoint, Accounts.Account account, JsonObject request) throws Exception {
        JsonObject result = new JsonObject();
        switch (endpoint) {
            case "verify_pin":
                checkPin(account, text(request, "pin"));
                return new JsonObject();
            case "change_pin":
            case "changepin":
                checkPin(account, text(request, "pin"));
                account.setPin(required(request, "newpin"));
                return new JsonObject();
            case "unlock_pin":
            case "unlockpin":
                if (!account.puk.equals(text(request, "puk"))) throw new CloudError(PIN_INVALID);
                account.setPin(required(request, "newpin"));
                return new JsonObject();
            case "sign_rsa":
                return signRsa(account, request);
            case "get_objects":
            case "certificates":
                JsonObject object = new JsonObject();
                object.addProperty("identifier", identifier(account));
                object.addProperty("label", account.user);
                object.addProperty("certificate", Base64.getEncoder().encodeToString(account.certificate.getEncoded()));
                JsonArray objects = new JsonArray();
                objects.add(object);
                return objects;
            case "token_info":
                result.addProperty("qualified", account.otpEnabled);
                result.addProperty("webunlock", account.webUnlock);
                result.addProperty("pin_counter", account.pinCounter);
                return result;
            case "generate_otp":
                account.newOtp();
                JsonObject additionalData = new JsonObject();
                additionalData.addProperty("number", account.phone);
                result.add("additional_data", additionalData);
                return result;
            default:
                throw new CloudError(MISSING_PARAMETER);
        }
    }

    private JsonElement signRsa(Accounts.Account account, JsonObject request) throws Exception {
        checkPin(account, text(request, "pin"));
        if (account.otpEnabled && !account.useOtp(text(request, "otp"))) throw new CloudError(OTP_INVALID);
        if (!identifier(account).equals(text(request, "identifier"))) throw new CloudError(TOKEN_NOT_FOUND);
        String mechanism = text(request, "mechanism");
        String digest = "RSARAW".equals(mechanism) ? "NONE" : "RSASHA256".equals(mechanism) ? "SHA256" : null;
        if (digest == null) throw new CloudError(MISSING_PARAMETER);
        byte[] plaintext = Base64.getMimeDecoder().decode(required(request, "plaintext"));
        JsonObject result = new JsonObject();
        result.addProperty("ciphertext", Base64.getEncoder().encodeToString(
                Accounts.sign(account.key, account.signatureAlgorithm(digest), plaintext)));
        return result;
    }

    private static void checkPin(Accounts.Account account, String pin) throws CloudError {
        int error = account.checkPin(pin);
        if (error != 0) throw new CloudError(error);
    }

    /** The certificate's CKA_ID: its serial number in hex. */
    static String identifier(Accounts.Account account) {
        return account.certificate.getSerialNumber().toString(16);
    }

    static String text(JsonObject request, String name) {
        JsonElement value = request.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String required(JsonObject request, String name) throws CloudError {
        String value = text(request, name);
        if (value == null || value.isEmpty()) throw new CloudError(MISSING_PARAMETER);
        return value;
    }

    private static void sendError(HttpExchange exchange, int code) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("error_code", code);
        error.addProperty("code", 0);
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        reply.addProperty("errorCode", code);
        StandInServers.sendJson(exchange, code == INVALID_CREDENTIALS ? 401 : 400, reply.toString());
    }
}
