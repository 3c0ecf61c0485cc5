/*
 * Extends the profile model with a reader's device address, written to and read back from JSON
 * next to the base fields and handed to the reader library's saved configuration by
 * setDeviceConfiguration. PIN change, PIN unlock and signing go through the CryptokiProvider
 * singleton, and signing first hands it this profile's PIN. The certificate getters call the
 * subclass hook reloadCertificatesIfNeeded before the base lookup, and treat the "smart card not
 * changed" error as success. Device profiles start disabled whichever constructor builds them.
 */
package com.belvovio.ddna.model;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.belvovio.android.scardlibrary.manager.PreferencesManager;
import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.exception.CryptokiException;
import com.belvovio.ddna.controller.exception.ErrorMessageManager;
import com.belvovio.ddna.controller.security.CryptokiProvider;
import com.belvovio.ddna.controller.security.SignatureAlgorithms;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.core.Logger;
import com.belvovio.digitsign.Utils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceProfile extends Profile {

    //Attribute device_address JSON format
    private static String JSON_DEVICE_ADDRESS = "device_address";

    //Attribute device_address
    private String macAddress;

    /**
     * Constructor
     * @param name String
     * @param macAddress String
     */
    public DeviceProfile(String name, String macAddress) {
        super(name);
        this.macAddress = macAddress;
        // Overrides Profile's default of true, so a new device profile starts disabled.
        this.enabled = false;
    }

    /**
     * Constructor
     * @param jpro JSONObject
     * @throws JSONException
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public DeviceProfile(JSONObject jpro) throws JSONException, IOException, ClassNotFoundException {
        super(jpro);
        // getString throws JSONException when the key is absent, so JSON without device_address
        // cannot be loaded as a device profile.
        macAddress = jpro.getString(JSON_DEVICE_ADDRESS);
        // Also forced to false here, so a profile loaded from JSON comes back disabled.
        this.enabled = false;
    }

    /**
     * Get MAC address
     * @return String MAC address
     */
    public String getAddress() {
        return macAddress;
    }

    /**
     * Redefinition of equals(Object object) method
     * @param object Object
     * @return boolean
     */
    @Override
    public boolean equals(Object object) {
        // Both name and address must match; isInstance accepts any subclass and returns false for
        // null.
        if (DeviceProfile.class.isInstance(object)
                && ((DeviceProfile)object).name.equals(name)
                && ((DeviceProfile)object).macAddress.equals(macAddress)
                ) {
                return true;
        }
        else {
            return false;
        }
    }

    /**
     * Redefinition of hashCode() method
     * @return int hash
     */
    @Override
    public int hashCode() {
        // Both fields that equals compares feed the hash, so equal profiles get equal hashes.
        return name.hashCode() + macAddress.hashCode();
    }

    /**
     * Create JSONObject of current DeviceProfile
     * @return JSONObject
     * @throws IOException
     * @throws JSONException
     */
    @Override
    public JSONObject serialize() throws IOException, JSONException {
        JSONObject jpro = super.serialize();

        // Added on top of the base fields so the JSON constructor can read the address back.
        jpro.put(JSON_DEVICE_ADDRESS, macAddress);

        return jpro;
    }

    /**
     * Redefinition of toString()
     * @return String DeviceProfile name
     */
    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public boolean validatePin(String pin) { return pin.length()>=4;}

    @Override
    public String pinConstraintsDescription() { return Bit4Application.getAppContext().getString(R.string.bluetooth_pin_constraints); }

    @Override
    public boolean changePin(String oldPin, String newPin) throws Exception {
        // Any provider failure propagates as an exception, so true means the call returned
        // normally.
        CryptokiProvider.getInstance().changePin(Bit4Application.getAppContext(), oldPin, newPin);
        return true;
    }

    /**
     * Unlock the PIN of smart-card by PUK
     * @param puk PUK
     * @param newPin new PIN
     * @return boolean result (true - success)
     */
    @Override
    public boolean unlockPin(String puk, String newPin) throws Exception {
            CryptokiProvider.getInstance().unlockPin(Bit4Application.getAppContext(), puk, newPin);
            return true;
    }

    @Override
    public Utils.SignCallbackResult signBuffer(byte[] buffer, byte[] ckaId, SignatureAlgorithms algo) {
        byte[] signature;
        try {
            Logger.debug(":::::::::::: DeviceProfile.signBuffer");
            Logger.debug(":::::::::::: buffer len: " + buffer.length);
            Logger.debug(":::::::::::: buffer: " + buffer);
            // The provider keeps the PIN as shared state, so it must be set before sign is called.
            CryptokiProvider.getInstance().setPin(pin);
            signature = CryptokiProvider.getInstance().sign(buffer, ckaId, algo);

            // With touch authentication the PIN that just signed successfully is stored under this
            // profile's name, as returned by toString.
            if(this.getAuthMethod().equals(AUTHENTICATION_METHOD_TOUCH))
                PrefUtils.storePin(this.toString(), pin, Bit4Application.getAppContext());

        } catch (CryptokiException e) {
            // On failure the authentication method reverts to the previous one and the profile is
            // saved, and the error message and code are returned in place of a signature.
            this.setAuthMethod(this.getOldAuthMethod());
            PrefUtils.saveProfile(this);
            return new Utils.SignCallbackResult(e.getMessage(), (int)e.getErrorCode());
        }
        // Success carries an empty message, code 0, the signature and its length.
        return new Utils.SignCallbackResult("", 0, signature, signature.length);
    }
    @Override
    public abstract Drawable getIcon();
    @Override
    public abstract void reloadCertificates() throws Exception;
    /**
     * Each subclass decides when to refresh; getAuthCertificate and getSignCertificate call it
     * first.
     */
    public abstract void reloadCertificatesIfNeeded() throws CryptokiException;

    public void setDeviceConfiguration() {

        Intent intentConfiguration = new Intent();
        // The configuration reaches the reader library as intent extras: device type 1 with this
        // profile's name and address.
        intentConfiguration.putExtra("device_type", 1);
        intentConfiguration.putExtra("device_name", this.name);
        intentConfiguration.putExtra("device_address", this.macAddress);
        PreferencesManager.saveConfiguration(Bit4Application.getAppContext(), intentConfiguration);
    }

    @Override
    public CryptokiCertificate getAuthCertificate() throws CryptokiException {
        try{
            this.reloadCertificatesIfNeeded();
        } catch(CryptokiException e){
            // Only ERROR_SMARTCARD_NOT_CHANGED is swallowed, so the cached certificates are used;
            // any other error reaches the caller.
            if(e.getErrorCode() != ErrorMessageManager.ERROR_SMARTCARD_NOT_CHANGED)
                throw e;
        }

        return super.getAuthCertificate();
    }

    @Override
    public CryptokiCertificate getSignCertificate() throws CryptokiException {
        try{
            this.reloadCertificatesIfNeeded();

        } catch(CryptokiException e){
            // Same rule as getAuthCertificate: only the "not changed" error is ignored.
            if(e.getErrorCode() != ErrorMessageManager.ERROR_SMARTCARD_NOT_CHANGED)
                throw e;

        }

        return super.getSignCertificate();
    }
}
