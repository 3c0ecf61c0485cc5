package com.belvovio.android.mwlibrary;

import java.io.File;

/**
 * Stand-in for the maker's PKCS#11 middleware (com.belvovio.android.mwlibrary), which can't be had:
 * a private key object (CKO_PRIVATE_KEY, CKA_PRIVATE true), backed by a java.security key.
 */
public class PrivateKey extends Key {

    static final int CKO_PRIVATE_KEY = 0x03;

    final java.security.PrivateKey key;

    PrivateKey(byte[] id, String label, java.security.PrivateKey key, File file) {
        super(CKO_PRIVATE_KEY, id, label, file, true);
        this.key = key;
    }
}
