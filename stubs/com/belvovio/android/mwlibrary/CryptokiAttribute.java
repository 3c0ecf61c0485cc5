package com.belvovio.android.mwlibrary;

/**
 * Stand-in for the maker's PKCS#11 middleware (com.belvovio.android.mwlibrary), which can't be had:
 * one CKA_* attribute of a search template.
 */
public class CryptokiAttribute {

    final int type;
    final Object value;

    public CryptokiAttribute(int type, int value) {
        this.type = type;
        this.value = value;
    }

    public CryptokiAttribute(int type, byte[] value) {
        this.type = type;
        this.value = value;
    }
}
