package com.belvovio.android.mwlibrary;

/**
 * Stand-in for the maker's PKCS#11 middleware (com.belvovio.android.mwlibrary), which can't be had:
 * the one reader slot, which holds the software token while its content is there (and, for the
 * NFC reader, while a card tag is held).
 */
public class Slot {

    private final JPkcs11 pkcs11;

    Slot(JPkcs11 pkcs11) {
        this.pkcs11 = pkcs11;
    }

    public boolean isTokenPresent() {
        return pkcs11.isTokenPresent();
    }

    public Token getToken() {
        return isTokenPresent() ? new Token(pkcs11) : null;
    }
}
