package com.belvovio.android.mwlibrary;

/**
 * Stand-in for the maker's PKCS#11 middleware (com.belvovio.android.mwlibrary), which can't be had:
 * the token in the slot.
 */
public class Token {

    private final JPkcs11 pkcs11;

    Token(JPkcs11 pkcs11) {
        this.pkcs11 = pkcs11;
    }

    /**
     * C_OpenSession. Returns null when the token has gone from the slot.
     */
    public Session openSession(int flags) {
        if (!pkcs11.isTokenPresent()) return null;
        return pkcs11.register(new Session(SoftToken.load()));
    }

    public TokenInfo getInfo() {
        return new TokenInfo(SoftToken.load().serialNumber);
    }
}
