package com.belvovio.android.mwlibrary;

/**
 * Stand-in for the maker's PKCS#11 middleware (com.belvovio.android.mwlibrary), which can't be had:
 * the error of a failed PKCS#11 call, carrying its CKR return code.
 */
public class Pkcs11Exception extends RuntimeException {

    /** PKCS#11 return codes used by this stand-in. */
    static final int CKR_OK = 0x00;
    static final int CKR_FUNCTION_FAILED = 0x06;
    static final int CKR_DATA_LEN_RANGE = 0x21;
    static final int CKR_DEVICE_ERROR = 0x30;
    static final int CKR_KEY_HANDLE_INVALID = 0x60;
    static final int CKR_MECHANISM_INVALID = 0x70;
    static final int CKR_OBJECT_HANDLE_INVALID = 0x82;
    static final int CKR_OPERATION_NOT_INITIALIZED = 0x91;
    static final int CKR_PIN_INCORRECT = 0xA0;
    static final int CKR_PIN_LEN_RANGE = 0xA2;
    static final int CKR_PIN_LOCKED = 0xA4;
    static final int CKR_SESSION_HANDLE_INVALID = 0xB3;
    static final int CKR_TOKEN_NOT_PRESENT = 0xE0;
    static final int CKR_USER_ALREADY_LOGGED_IN = 0x100;
    static final int CKR_USER_NOT_LOGGED_IN = 0x101;
    static final int CKR_USER_TYPE_INVALID = 0x103;
    static final int CKR_CRYPTOKI_NOT_INITIALIZED = 0x190;
    static final int CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x191;

    private final long ckr;

    public Pkcs11Exception(long ckr) {
        super(String.format("PKCS#11 error 0x%08X", ckr));
        this.ckr = ckr;
    }

    public long getCKR() {
        return ckr;
    }
}
