package com.belvovio.ddna.controller.security;

import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ddna.controller.exception.CryptokiException;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.Profile;

/**
 * Picks the current profile's certificate for an operation: the one the user selected, else the
 * profile's first certificate fit for that use. Null without a current profile.
 */
public class CertificateSelector {

    public enum CertificateUsage { AUTHENTICATION, FILESIGN }

    public static CryptokiCertificate select(CertificateUsage usage) throws CryptokiException {
        Profile profile = PrefUtils.getCurrentProfile();
        if (profile == null) return null;
        CryptokiCertificate selected = profile.getSelectedCertificate();
        if (selected != null) return selected;
        return usage == CertificateUsage.AUTHENTICATION ? profile.getAuthCertificate() : profile.getSignCertificate();
    }
}
