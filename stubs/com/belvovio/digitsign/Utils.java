package com.belvovio.digitsign;

/**
 * Stand-in for the maker's signing library class com.belvovio.digitsign.Utils, which can't be had:
 * the result of signing a buffer that the profiles hand back, and the callback through which the
 * signing engine has the app sign a buffer with the current profile's key.
 */
public class Utils {

    /** Signs the bytes given (a DER DigestInfo, for PKCS#1 v1.5 padding) with the signer's key. */
    public interface SignCallback {
        SignCallbackResult sign(byte[] buffer);
    }

    public static class SignCallbackResult {

        /** The error text, empty on success. */
        public String response;
        /** 0 on success, else the error code. */
        public int errorCode;
        public byte[] signedBuffer;

        public SignCallbackResult(String response, int errorCode) {
            this(response, errorCode, null, 0);
        }

        /** Keeps the first length bytes of signedBuffer. */
        public SignCallbackResult(String response, int errorCode, byte[] signedBuffer, int length) {
            this.response = response;
            this.errorCode = errorCode;
            this.signedBuffer = signedBuffer == null ? null : java.util.Arrays.copyOf(signedBuffer, length);
        }
    }
}
