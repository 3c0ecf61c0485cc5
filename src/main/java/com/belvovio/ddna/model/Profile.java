package com.belvovio.ddna.model;

import android.graphics.drawable.Drawable;

import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ddna.controller.exception.CryptokiException;
import com.belvovio.ddna.controller.security.SignatureAlgorithms;
import com.belvovio.ddna.controller.utils.Serializer;
import com.belvovio.digitsign.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class Profile
 */
public abstract class Profile implements Serializable {

    /**
     * Auth method values are stored verbatim in JSON. getAuthMethod and getOldAuthMethod fall back
     * to "pin" when unset.
     */
    public static final String AUTHENTICATION_METHOD_PIN = "pin";
    public static final String AUTHENTICATION_METHOD_TOUCH = "touch";
    public static final String AUTHENTICATION_METHOD_TOUCH_PIN = "touch_pin";
    public static final String PROFILE_LAST_USERNAME = "LAST_USERNAME";
    public static final String PROFILE_LAST_PIN = "LAST_PIN";
    public static final String PROFILE_LAST_AUTH_METHOD = "LAST_AUTH_METHOD";
    public static final String PROFILE_OLD_AUTH_METHOD = "OLD_AUTH_METHOD";
    /**
     * These keys are shared by serialize and the JSON constructor. Renaming one makes earlier
     * saved profiles lose that field on reload. The old auth method is stored under
     * "OLD_AUTH_METHOD".
     */
    private static String JSON_AUTH_METHOD = "auth_method";
    private static String JSON_CERTIFICATES = "certificates";
    private static String JSON_CURRENT = "current_profile";
    private static String JSON_CURRENT_OTP = "current_otp";
    private static String JSON_NAME = "name";
    private static String JSON_PIN = "pin";
    private static String JSON_SELECTED_CERTIFICATE = "selected_certificate";
    private static String JSON_SERIAL_NUMBER = "serial_number";
    private static String JSON_LAST_REQUESTED_CERTIFICATE = "last_requested_certificate";
    public static String JSON_TYPE = "type";
    private static String JSON_GRAPHIC_SIGNATURE = "graphic_signature";
    private static String WEB_UNLOCK = "web_unlock";
    private static String PIN_LOCKED = "pin_locked";

    //Profile name
    protected String name;

    //Flag enabled
    protected Boolean enabled = true;

    //List of CryptokiCertificate essociate to the profile
    List<CryptokiCertificate> certificates;

    //Profile smart card PIN
    protected String pin;

    protected String authMethod;
    protected String oldAuthMethod;
    /**
     * null means never set. org.json's put drops a key whose value is null, and the constructor's
     * has() checks then leave the field null again.
     */
    protected Boolean webUnlock = null;
    protected Boolean pinLocked = null;
    @Nullable
    protected String serialNumber = null;
    protected String currentOtp = null;
    private GraphicSignatureModel graphicSignatureConfig;
    private CryptokiCertificate selectedCertificate;
    private CryptokiCertificate lastRequestedCertificate;
    private Boolean current = false;

    /**
     * Constructor
     * @param name String profile name
     */
    Profile(String name) {
        this.name = name;
        // Starts with an empty list and a default graphic signature config, so serialize can
        // iterate and call serialize on them directly.
        this.certificates = new ArrayList<>();
        this.graphicSignatureConfig = new GraphicSignatureModel();
    }

    /**
     * Constructor
     * @param jpro JSONObject source of creazion of Profile
     * @throws IOException
     * @throws ClassNotFoundException
     * @throws JSONException
     */
    Profile(JSONObject jpro) throws IOException, ClassNotFoundException, JSONException {
        // Only "name" and "certificates" are required; getString and getJSONArray throw
        // JSONException when they are absent. Every other field is optional.
        this.name = jpro.getString(JSON_NAME);
        if (jpro.has(JSON_PIN)) this.pin = jpro.getString(JSON_PIN);
        if (jpro.has(JSON_AUTH_METHOD)) this.authMethod = jpro.getString(JSON_AUTH_METHOD);
        if (jpro.has(PROFILE_OLD_AUTH_METHOD)) this.oldAuthMethod = jpro.getString(PROFILE_OLD_AUTH_METHOD);
        if (jpro.has(WEB_UNLOCK)) this.webUnlock = jpro.getBoolean(WEB_UNLOCK);
        if (jpro.has(PIN_LOCKED)) this.pinLocked = jpro.getBoolean(PIN_LOCKED);
        if (jpro.has(JSON_SERIAL_NUMBER)) this.serialNumber = jpro.getString(JSON_SERIAL_NUMBER);
        if (jpro.has(JSON_CURRENT)) this.current = jpro.getBoolean(JSON_CURRENT);
        JSONArray certsArray = jpro.getJSONArray(JSON_CERTIFICATES);
        this.certificates = new ArrayList<>();
        for (int i = 0; i < certsArray.length(); i++) {
            // Each entry must be a string produced by Serializer.serializeObject; a non-string
            // entry fails the cast with ClassCastException.
            this.certificates.add((CryptokiCertificate) Serializer.deserializeObject((String) certsArray.get(i)));
        }
        this.selectedCertificate = null;
        if(jpro.has(JSON_SELECTED_CERTIFICATE)) {
             this.selectedCertificate =
                    (CryptokiCertificate) Serializer.deserializeObject(jpro.getString(JSON_SELECTED_CERTIFICATE));
        }
        this.lastRequestedCertificate = null;
        if(jpro.has(JSON_LAST_REQUESTED_CERTIFICATE)) {
            this.lastRequestedCertificate =
                    (CryptokiCertificate) Serializer.deserializeObject(jpro.getString(JSON_LAST_REQUESTED_CERTIFICATE));
        }
        this.graphicSignatureConfig = new GraphicSignatureModel();
        if(jpro.has(JSON_GRAPHIC_SIGNATURE)){
            this.graphicSignatureConfig=GraphicSignatureModel.fromJson(jpro.getJSONObject(JSON_GRAPHIC_SIGNATURE));
        }

        if (jpro.has(JSON_CURRENT_OTP)) this.currentOtp = jpro.getString(JSON_CURRENT_OTP);
    }

    /**
     * Create a JSONObject of Profile
     */
    public JSONObject serialize() throws IOException, JSONException {
        JSONArray jarr = new JSONArray();
        for (CryptokiCertificate cert : this.certificates) {
            jarr.put(Serializer.serializeObject(cert));
        }

        JSONObject jpro = new JSONObject();
        jpro.put(JSON_NAME, this.name);
        // Records the concrete subclass, e.g. "com.belvovio.ddna.model.MinilectorBlueProfile", so
        // moving or renaming a subclass changes what is written.
        jpro.put(JSON_TYPE, this.getClass().getName());
        jpro.put(JSON_CERTIFICATES, jarr);
        jpro.put(JSON_SELECTED_CERTIFICATE, Serializer.serializeObject(this.selectedCertificate));
        jpro.put(JSON_LAST_REQUESTED_CERTIFICATE, Serializer.serializeObject(this.lastRequestedCertificate));
        jpro.put(JSON_PIN, this.pin);
        jpro.put(JSON_CURRENT_OTP, this.currentOtp);
        jpro.put(WEB_UNLOCK, this.webUnlock);
        jpro.put(PIN_LOCKED, this.pinLocked);
        jpro.put(JSON_SERIAL_NUMBER, this.serialNumber);
        jpro.put(JSON_CURRENT, this.current);
        jpro.put(JSON_AUTH_METHOD, this.authMethod);
        jpro.put(PROFILE_OLD_AUTH_METHOD, this.oldAuthMethod);
        // The graphic signature config is nested as its own JSON object.
        jpro.put(JSON_GRAPHIC_SIGNATURE, this.graphicSignatureConfig.serialize());

        return jpro;
    }

    public GraphicSignatureModel getGraphicSignatureConfig(){
        return this.graphicSignatureConfig;
    }

    /**
     * @return first certificate usable for digital signature, or null
     */
    public CryptokiCertificate getSignCertificate() throws CryptokiException{
        // The first match in list order wins and becomes lastRequestedCertificate. With no match,
        // null is returned and lastRequestedCertificate keeps its earlier value.
        CryptokiCertificate result = null;
        for(CryptokiCertificate c : certificates) {
            if(c.isForDigitalSignature()){
                result = c;
                lastRequestedCertificate = result;
                break;
            }
        }
        return result;
    }

    /**
     * @return first certificate usable for client authentication, or null
     */
    public CryptokiCertificate getAuthCertificate() throws CryptokiException{
        // Same rule as getSignCertificate, matching client authentication instead.
        CryptokiCertificate result = null;
        for(CryptokiCertificate c : certificates) {
            if(c.isForClientAuthentication()){
                result = c;
                lastRequestedCertificate = result;
                break;
            }
        }
        return result;
    }

    public CryptokiCertificate getLastRequestedCertificate() {
        return lastRequestedCertificate;
    }

    /**
     * Get Boolean enabled
     * @return Boolean enabled
     */
    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * Set Boolean enabled
     * @param enabled Boolean enabled
     */
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Get profile name
     * @return String profile name
     */
    public String getName() {
        return name;
    }

    /**
     * Get OTP device current code
     * @return String
     */
    public String getCurrentOtp() {
        return currentOtp;
    }

    /**
     * Set OTP device current code
     * @param currentOtp String
     */
    public void setCurrentOtp(String currentOtp) {
        this.currentOtp = currentOtp;
    }

    /**
     * Get the list of certificates present in device of Profile
     * @return List
     */
    public List<CryptokiCertificate> getCertificates() {
        // Returns the live list, not a copy, so changes by callers alter the profile and what
        // serialize writes.
        return certificates;
    }

    /**
     * Get the Selected CryptokiCertificate of Profile
     * @return CryptokiCertificate selected
     */
    public CryptokiCertificate getSelectedCertificate() {
        // Only a non-null selection updates lastRequestedCertificate.
        CryptokiCertificate selCert = this.selectedCertificate;
        if (null != selCert) {
            lastRequestedCertificate = selCert;
        }
        return selCert;
    }

    /**
     * @param selectedCertificate set selected certificate
     */
    public void setSelectedCertificate(CryptokiCertificate selectedCertificate) {
        this.selectedCertificate = selectedCertificate;
    }

    /**
     * Get profile PIN
     * @return String PIN
     */
    public String getPin() {
        return pin;
    }

    /**
     * Set profile PIN
     * @param pin String
     */
    public void setPin(String pin) {
        this.pin = pin;
    }

    /**
     * @return String authentication method
     */
    public String getAuthMethod() {

        // Profiles saved without "auth_method" behave as PIN-authenticated.
        if(this.authMethod==null){
            return AUTHENTICATION_METHOD_PIN;
        }
        return this.authMethod;
    }

    /**
     * Set profile authentication method
     * @param authMethod String
     */
    public void setAuthMethod(String authMethod) {
        this.authMethod = authMethod;
    }

    /**
     * @return String old authentication method
     */
    public String getOldAuthMethod() {

        // Likewise, an unset old method reads as "pin", which is what a failed sign in
        // DeviceProfile restores.
        if (this.oldAuthMethod == null) {
            return AUTHENTICATION_METHOD_PIN;
        }
        return this.oldAuthMethod;
    }

    /**
     * Set profile old authentication method
     * @param oldAuthMethod String
     */
    public void setOldAuthMethod(String oldAuthMethod) {
        this.oldAuthMethod = oldAuthMethod;
    }

    public void setWebUnlock(Boolean webUnlock)
    {
        this.webUnlock = webUnlock;
    }

    public Boolean getWebUnlock()
    {
        return this.webUnlock;
    }

    public void setPinLocked(Boolean pinLocked)
    {
        this.pinLocked = pinLocked;
    }

    public Boolean getPinLocked()
    {
        return this.pinLocked;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public Boolean isCurrent() {
        return current;
    }

    public void setCurrent(Boolean current) {
        this.current = current;
    }


    //Abstract methods

    /**
     * Get Profile icon
     * @return Drawable profile icon
     */
    public abstract Drawable getIcon();

    /**
     * Get PIN constraints description
     * @return String description
     */
    public abstract String pinConstraintsDescription();

    /**
     * Unlock the PIN by PUK
     * @param puk String
     * @param newPin String
     * @return boolean result
     * @throws Exception
     */
    public abstract boolean unlockPin(String puk, String newPin) throws Exception;

    /**
     * Validate the PIN
     * @param pin String
     * @return boolean result
     */
    public abstract boolean validatePin(String pin);

    public abstract boolean changePin(String oldPin, String newPin) throws Exception;

    /**
     * Sign a buffer with the RAW algorithm
     * @param buffer Body to sign
     * @return Utils.SignCallbackResult sign result
     */
    public Utils.SignCallbackResult signBuffer(byte[] buffer, byte[] ckaId) {
        // The two-argument form always signs with SignatureAlgorithms.RAW.
        return signBuffer(buffer, ckaId, SignatureAlgorithms.RAW);
    }

    /**
     * Sign a buffer
     * @param buffer byte[]
     * @param ckaId byte[] CKA_ID of the certificate whose key signs
     * @param algo SignatureAlgorithms
     * @return Utils.SignCallbackResult sign result
     */
    public abstract Utils.SignCallbackResult signBuffer(byte[] buffer, byte[] ckaId, SignatureAlgorithms algo);

    /**
     * Reload certificates
     */
    public abstract void reloadCertificates() throws Exception;

    /**
     * Subclasses must supply this. DeviceProfile returns the name, which is also the key its
     * stored PIN is saved under.
     */
    abstract public String toString();

}
