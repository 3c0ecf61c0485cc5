package com.belvovio.ddna.model;

import android.graphics.drawable.Drawable;

import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.exception.CryptokiException;
import com.belvovio.ddna.controller.security.CryptokiProvider;
import com.belvovio.ddna.controller.utils.PrefUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile for a DigitalDNA key (devices named "DigitalDNA-..."). The key's token serial number is
 * kept with the certificates, so they are read again only when another token answers.
 */
public class DDNAKeyProfile extends DeviceProfile {

    public DDNAKeyProfile(String name, String macAddress) {
        super(name, macAddress);
    }

    public DDNAKeyProfile(JSONObject jpro) throws JSONException, IOException, ClassNotFoundException {
        super(jpro);
    }

    @Override
    public Drawable getIcon() {
        return Bit4Application.getAppContext().getDrawable(R.drawable.ddna_key);
    }

    @Override
    public void reloadCertificates() throws Exception {
        // A null serial never matches, so the certificates are always read.
        load(null);
    }

    /**
     * Throws ERROR_SMARTCARD_NOT_CHANGED when the key still holds the same token, which the
     * certificate getters of DeviceProfile take as "keep the cached list".
     */
    @Override
    public void reloadCertificatesIfNeeded() throws CryptokiException {
        load(serialNumber);
    }

    private void load(String knownSerialNumber) throws CryptokiException {
        CryptokiProvider.CertificateResult result =
                CryptokiProvider.getInstance().getCertificatesIfNeeded(Bit4Application.getAppContext(), knownSerialNumber);
        if (certificates != null)
            certificates.clear();
        certificates = new LinkedList<>(Arrays.asList(result.certificates));
        serialNumber = result.serialNumber;
        PrefUtils.saveProfile(this);
    }
}
