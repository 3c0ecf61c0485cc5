package com.belvovio.ddna.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.exception.ErrorMessageManager;
import com.belvovio.ddna.controller.exception.InvalidCredentialsException;
import com.belvovio.ddna.controller.security.SignatureAlgorithms;
import com.belvovio.ddna.controller.utils.JSONParser;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.controller.utils.SignCloudServerUtils;
import com.belvovio.digitsign.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cloud account (the default profile type): its keys live on the signing server, reached with the
 * account's username (the profile name, maybe with a "loc:" or "dev:" environment prefix) and
 * password through SignCloudServerUtils.
 * Replies carry "result" or "error". get_objects answers a list of {"identifier", "label",
 * "certificate" (Base64 DER)}; a certificate's CKA_ID is its identifier, which sign_rsa takes back
 * as "identifier" with the Base64 "plaintext" and answers {"ciphertext"} (Base64).
 */
public class RemoteProfile extends Profile {

    private static final String JSON_PASSWORD = "password";
    private static final String JSON_OTP_ENABLED = "otp_enabled";
    private static final String CERTIFICATE_TYPE = "certificate";

    private String password;
    private Boolean hasOtpEnabled = false;

    public RemoteProfile(String username, String password) {
        super(username);
        this.password = password;
    }

    public RemoteProfile(JSONObject jpro) throws IOException, ClassNotFoundException, JSONException {
        super(jpro);
        password = jpro.optString(JSON_PASSWORD, null);
        hasOtpEnabled = jpro.optBoolean(JSON_OTP_ENABLED, false);
    }

    @Override
    public JSONObject serialize() throws IOException, JSONException {
        JSONObject jpro = super.serialize();
        jpro.put(JSON_PASSWORD, password);
        jpro.put(JSON_OTP_ENABLED, hasOtpEnabled);
        return jpro;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Whether the account's signatures ask for a one-time password (a qualified certificate).
     */
    public boolean isOtpEnabled() {
        return Boolean.TRUE.equals(hasOtpEnabled);
    }

    public Boolean getHasOtpEnabled() {
        return hasOtpEnabled;
    }

    public void setHasOtpEnabled(Boolean hasOtpEnabled) {
        this.hasOtpEnabled = hasOtpEnabled;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RemoteProfile && ((RemoteProfile) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public Drawable getIcon() {
        return Bit4Application.getAppContext().getDrawable(R.drawable.remote_account);
    }

    @Override
    public String pinConstraintsDescription() {
        return Bit4Application.getAppContext().getString(R.string.remote_pin_constraints);
    }

    @Override
    public boolean validatePin(String pin) {
        return pin.length() >= 4;
    }

    @Override
    public boolean changePin(String oldPin, String newPin) throws Exception {
        result(SignCloudServerUtils.JSONChangePIN(context(), name, password, oldPin, newPin));
        return true;
    }

    @Override
    public boolean unlockPin(String puk, String newPin) throws Exception {
        result(SignCloudServerUtils.JSONUnlockPIN(context(), name, password, puk, newPin));
        return true;
    }

    /**
     * Signs on the server with the profile's PIN and current OTP. Errors come back inside the
     * result, with the server's code, as the card profiles do.
     */
    @Override
    public Utils.SignCallbackResult signBuffer(byte[] buffer, byte[] ckaId, SignatureAlgorithms algo) {
        // The server's mechanisms (RSARAW, RSASHA256) are PKCS#1 v1.5: a PSS request gets no signature.
        if (algo == SignatureAlgorithms.SHA256WITHRSA_PSS) {
            long code = ErrorMessageManager.ERROR_INVALID_SIGOPT;
            return new Utils.SignCallbackResult(ErrorMessageManager.getErrorMessage(code), (int) code);
        }
        try {
            // The buffer is already the DigestInfo (the engine's, or Bit4idSHA256Signature's): the
            // server pads and signs it as it is (RSARAW), as CryptokiProvider has a card do.
            JSONObject reply = (JSONObject) result(SignCloudServerUtils.JSONSignRSA(context(), name, password, pin,
                    new String(ckaId, StandardCharsets.UTF_8), Base64.encodeToString(buffer, Base64.NO_WRAP), currentOtp));
            byte[] signature = Base64.decode(reply.getString("ciphertext"), Base64.DEFAULT);
            if (AUTHENTICATION_METHOD_TOUCH.equals(getAuthMethod())) {
                PrefUtils.storePin(toString(), pin, context());
            }
            return new Utils.SignCallbackResult("", 0, signature, signature.length);
        } catch (JSONParser.JSONParserException e) {
            restoreAuthMethod();
            return new Utils.SignCallbackResult(ErrorMessageManager.getErrorMessage(e.getCode()), (int) e.getCode());
        } catch (InvalidCredentialsException | JSONException | ClassCastException e) {
            restoreAuthMethod();
            long code = ErrorMessageManager.CLOUD_JSON_RESPONSE_ERROR;
            return new Utils.SignCallbackResult(e instanceof InvalidCredentialsException ? e.getMessage()
                    : ErrorMessageManager.getErrorMessage(code), (int) code);
        }
    }

    /**
     * Replaces the certificates with those the server holds for the account. Wrong credentials
     * raise InvalidCredentialsException, server errors JSONParserException.
     */
    @Override
    public void reloadCertificates() throws Exception {
        JSONArray objects = (JSONArray) result(SignCloudServerUtils.JSONGetObjectsRSA(context(), name, password, CERTIFICATE_TYPE, null));
        List<CryptokiCertificate> loaded = new ArrayList<>();
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (int i = 0; i < objects.length(); i++) {
            JSONObject object = objects.getJSONObject(i);
            byte[] der = Base64.decode(object.getString(CERTIFICATE_TYPE), Base64.DEFAULT);
            try {
                X509Certificate x509 = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der));
                loaded.add(new CryptokiCertificate(object.optString("label", ""),
                        object.getString("identifier").getBytes(StandardCharsets.UTF_8), x509, true));
            } catch (CertificateException e) {
                throw new JSONParser.JSONParserException(ErrorMessageManager.CLOUD_JSON_RESPONSE_ERROR);
            }
        }
        certificates = loaded;
    }

    private void restoreAuthMethod() {
        setAuthMethod(getOldAuthMethod());
        PrefUtils.saveProfile(this);
    }

    /**
     * The reply's "result"; a reply that carries an error is thrown as its JSONParserException.
     */
    private static Object result(JSONObject reply) throws JSONParser.JSONParserException, JSONException {
        JSONParser.JSONParserException error = JSONParser.JSONParserException.build(reply);
        if (error != null) throw error;
        return reply.get(SignCloudServerUtils.RES_JSON);
    }

    private static Context context() {
        return Bit4Application.getAppContext();
    }
}
