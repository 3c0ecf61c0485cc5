package com.belvovio.android.mwlibrary;

import java.io.File;

/**
 * Stand-in for the maker's PKCS#11 middleware (com.belvovio.android.mwlibrary), which can't be had:
 * a certificate object (CKO_CERTIFICATE) with its DER value.
 */
public class X509Certificate extends CryptokiObject {

    static final int CKO_CERTIFICATE = 0x01;

    X509Certificate(byte[] id, String label, byte[] der, File file) {
        super(CKO_CERTIFICATE, id, label, file, false);
        setAttribute(CKA_VALUE, der);
    }

    public byte[] getValue() {
        return getBytes(CKA_VALUE);
    }
}
