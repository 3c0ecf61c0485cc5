package com.belvovio.bit4signtool.selectors;

import com.belvovio.bit4signtool.models.CryptokiCertificate;

/**
 * Chooses the certificate the signer uses for an operation.
 */
public interface CertificateSelector {

    enum CertificateUsage {FILESIGN, AUTHENTICATION}

    CryptokiCertificate getCertificate(CertificateUsage usage);
}
