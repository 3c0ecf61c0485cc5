/*
 * Chooses the certificate the signing library should use for a profile: the profile's sign
 * certificate when file signing is requested and one is set, else the profile's first certificate,
 * or null when it has none.
 */
package com.belvovio.ddna.controller.security

import com.belvovio.bit4signtool.models.CryptokiCertificate
import com.belvovio.bit4signtool.selectors.CertificateSelector
import com.belvovio.ddna.controller.exception.CryptokiException
import com.belvovio.ddna.model.Profile

class CustomProfileCertificateSelector(private val profile: Profile) : CertificateSelector {

    override fun getCertificate(usage: CertificateSelector.CertificateUsage): CryptokiCertificate? {
        try {
            if (usage == CertificateSelector.CertificateUsage.FILESIGN && profile.signCertificate != null) {
                return profile.signCertificate
            }
        } catch (e: CryptokiException) {
            // A CryptokiException raised in the check only prints its trace, and selection falls
            // back to the first certificate.
            e.printStackTrace()
        }

        // if we are here no certificate was returned, so return the first available
        return profile.certificates.firstOrNull()
    }

}
