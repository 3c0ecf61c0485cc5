/*
 * Concrete device profile for a Minilector Blue reader: it supplies the reader's icon and rebuilds
 * the certificate list from the CryptokiProvider, then persists the profile. Its
 * reloadCertificatesIfNeeded does nothing, so the inherited certificate getters use the list
 * loaded by the last reloadCertificates.
 */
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
 * Profile for Minilector Blue
 */
public class MinilectorBlueProfile extends DeviceProfile {

    public MinilectorBlueProfile(String name, String macAddress) {
        super(name, macAddress);
    }

    public MinilectorBlueProfile(JSONObject jpro) throws JSONException, IOException, ClassNotFoundException {
        super(jpro);
    }

    /**
     * Get the icon of Minilector Blue profile
     * @return Drawable icon
     */
    @Override
    public Drawable getIcon() {
        return Bit4Application.getAppContext().getDrawable(R.drawable.minilectorblue);
    }

    @Override
    public void reloadCertificates() throws Exception {
        // Anyone holding the list returned by getCertificates sees it emptied, and if
        // getCertificates then throws, the list stays cleared and nothing is saved.
        if (certificates != null)
            certificates.clear();

        // The provider's array is copied into a new mutable list that replaces the old one, and
        // saveProfile then stores it.
        certificates = new LinkedList<>(
                Arrays.asList(CryptokiProvider.getInstance().getCertificates(Bit4Application.getAppContext())));
            PrefUtils.saveProfile(this);
    }
    @Override
    public void reloadCertificatesIfNeeded() throws CryptokiException{

    }
}
