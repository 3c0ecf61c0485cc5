package com.belvovio.bit4signtool.models;

import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;

import java.io.Serializable;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * A certificate read from a token: its PKCS#11 label and CKA_ID, the X.509 certificate, and
 * whether the token holds the matching private key.
 */
public class CryptokiCertificate implements Serializable {
    private static final int KEY_USAGE_DIGITAL_SIGNATURE = 0;
    private static final int KEY_USAGE_NON_REPUDIATION = 1;
    private static final String EXTENDED_KEY_USAGE_CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";

    private final String label;
    private final byte[] ckaId;
    private final X509Certificate x509Certificate;
    private final boolean hasKey;

    public CryptokiCertificate(String label, byte[] ckaId, X509Certificate x509Certificate, boolean hasKey) {
        this.label = label;
        this.ckaId = ckaId;
        this.x509Certificate = x509Certificate;
        this.hasKey = hasKey;
    }

    public byte[] getCkaId() {
        return ckaId;
    }

    public X509Certificate getX509Certificate() {
        return x509Certificate;
    }

    /** The subject's common name, or the whole subject when it has none. */
    public String getSubjectName() throws CertificateEncodingException {
        return commonName(new JcaX509CertificateHolder(x509Certificate).getSubject());
    }

    /** The issuer's common name, or the whole issuer when it has none. */
    public String getIssuerName() throws CertificateEncodingException {
        return commonName(new JcaX509CertificateHolder(x509Certificate).getIssuer());
    }

    /** Key usage nonRepudiation (qualified signature) or digitalSignature. */
    public boolean isForDigitalSignature() {
        boolean[] keyUsage = x509Certificate.getKeyUsage();
        return keyUsage != null && (keyUsage[KEY_USAGE_NON_REPUDIATION] || keyUsage[KEY_USAGE_DIGITAL_SIGNATURE]);
    }

    /** Extended key usage clientAuth, or digitalSignature without an extended key usage. */
    public boolean isForClientAuthentication() {
        try {
            java.util.List<String> extendedKeyUsage = x509Certificate.getExtendedKeyUsage();
            if (extendedKeyUsage != null) return extendedKeyUsage.contains(EXTENDED_KEY_USAGE_CLIENT_AUTH);
        } catch (java.security.cert.CertificateParsingException e) {
            return false;
        }
        boolean[] keyUsage = x509Certificate.getKeyUsage();
        return keyUsage != null && keyUsage[KEY_USAGE_DIGITAL_SIGNATURE];
    }

    private static String commonName(X500Name name) {
        RDN[] cn = name.getRDNs(BCStyle.CN);
        return cn.length > 0 ? IETFUtils.valueToString(cn[0].getFirst().getValue()) : name.toString();
    }
}
