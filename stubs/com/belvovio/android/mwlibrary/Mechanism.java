package com.belvovio.android.mwlibrary;

/**
 * Stand-in for the maker's PKCS#11 middleware (com.belvovio.android.mwlibrary), which can't be had:
 * a CKM_* mechanism with its parameter bytes (null for the defaults).
 */
public class Mechanism {

    final int type;
    final byte[] parameter;

    public Mechanism(int type, byte[] parameter) {
        this.type = type;
        this.parameter = parameter;
    }
}
