/*
 * Wraps a numeric error code from the token and signing layer in a checked exception and turns it
 * into an Android string resource ID for display. The codes come in two groups, one with prefix
 * 0x82 and one with prefix 0x84, and each is a public static long. A static map links each listed
 * code to a resource ID. Callers build the exception from a code, then read getErrorCode for logic
 * or getMessageId for the text to show.
 */
package com.belvovio.bit4signtool.exceptions;

import com.belvovio.bit4signtool.R;

import java.util.HashMap;
import java.util.Map;

public class CryptokiException extends Exception {

    /**
     * The trailing comment on each constant gives its decimal value; the codes 0x82000001 through
     * 0x8200000F run in sequence, and each one has an entry in messageMap.
     */
    public static long UNKNOWN_ERROR = 0x82000001L; //2181038081 DEC
    public static long INITIALIZE_FAILED = 0x82000002L; //2181038082 DEC
    public static long SLOTS_UNAVAILABLE = 0x82000003L; //2181038083 DEC
    public static long TOKEN_NOT_INSERTED = 0x82000004L; //2181038084 DEC
    public static long OPEN_SESSION_FAILED = 0x82000005L; //2181038085 DEC
    public static long PIN_WRONG = 0x82000006L; //2181038086 DEC
    public static long PIN_LOCKED = 0x82000007L; //2181038087 DEC
    public static long PIN_ALERT = 0x82000008L; //2181038088 DEC
    public static long OBJECT_NOT_FOUND = 0x82000009L; //2181038089 DEC
    public static long CERTIFICATE_READ_ERROR = 0x8200000AL; //2181038090 DEC
    public static long PUK_LOCKED = 0x8200000BL; //2181038091 DEC
    public static long CERTIFICATE_NOT_FOUND = 0x8200000CL; //2181038092 DEC
    public static long AUTHENTICATION_FAILED = 0x8200000DL; //2181038093 DEC
    public static long KEY_NOT_FOUND = 0x8200000EL; //2181038094 DEC
    public static long PUK_WRONG = 0x8200000FL; //2181038095 DEC
    /**
     * This value sits apart from the other 0x84 codes rather than continuing the 0x84000001
     * sequence; lookup matches exact values only, so no other code near it shares its message.
     */
    public static long QDIGITSIGN_ERROR_ARRS_BASE = 0x84100000L; //2215641088 DEC
    public static long QDIGITSIGN_ERROR_UNEXPECTED = 0x84000001L; //2214592513 DEC
    public static long QDIGITSIGN_ERROR_FILE_NOT_FOUND = 0x84000002L; //2214592514 DEC
    public static long QDIGITSIGN_ERROR_DETACHED_PKCS7 = 0x84000003L; //2214592515 DEC
    public static long QDIGITSIGN_ERROR_CERT_REVOKED = 0x84000004L; //2214592516 DEC
    public static long QDIGITSIGN_ERROR_INVALID_FILE = 0x84000005L; //2214592517 DEC
    public static long QDIGITSIGN_ERROR_INVALID_P11 = 0x84000006L; //2214592518 DEC
    public static long QDIGITSIGN_ERROR_INVALID_ALIAS = 0x84000007L; //2214592519 DEC
    public static long QDIGITSIGN_ERROR_INVALID_SIGOPT = 0x84000008L; //2214592520 DEC
    public static long QDIGITSIGN_ERROR_CERT_INVALID = 0x84000009L; //2214592521 DEC
    public static long QDIGITSIGN_ERROR_CERT_EXPIRED = 0x8400000aL; //2214592522 DEC
    public static long QDIGITSIGN_ERROR_CACERT_NOTFOUND = 0x8400000bL; //2214592523 DEC
    public static long QDIGITSIGN_ERROR_CERT_NOTFOUND = 0x8400000cL; //2214592524 DEC
    public static long QDIGITSIGN_ERROR_NETWORK = 0x8400000DL; //2214592525 DEC
    public static long QDIGITSIGN_ERROR_SERVER_ERROR = 0x8400000EL; //2214592526 DEC
    public static long QDIGITSIGN_ERROR_INVALID_OTP = 0x8400000fL; //2214592527 DEC
    public static long QDIGITSIGN_ERROR_INVALID_X509 = 0x84000010L; //2214592528 DEC
    public static long QDIGITSIGN_ERROR_ENCRYPTED_FILE = 0x84000011L; //2214592529 DEC
    public static long QDIGITSIGN_ERROR_INVALID_TSOPT = 0x84000012L; //2214592530 DEC
    public static long QDIGITSIGN_ERROR_INVALID_TS_RESPONSE = 0x84000013L; //2214592531 DEC
    public static long QDIGITSIGN_ERROR_INVALID_TS_TOKEN = 0x84000014L; //2214592532 DEC
    public static long QDIGITSIGN_ERROR_TS_ENVELOPING = 0x84000015L; //2214592533 DEC
    public static long QDIGITSIGN_ERROR_INVALID_VERIFY_SERVER_RESPONSE = 0x84000016L; //2214592534 DEC
    public static long QDIGITSIGN_ERROR_INVALID_FILE_TYPE = 0x84000017L; //2214592535 DEC
    /**
     * Holds the raw code as passed in; any long is accepted, including codes with no map entry.
     */
    private long error;

    public CryptokiException(long error) {
        this.error = error;
    }

    @Override
    public String getMessage() {
        // The brackets hold the integer resource ID, not resolved text, so readable text needs a
        // Context and getString(getMessageId()).
        return "Cryptoki exception occurred [" + getMessageId() + "]";
    }

    public long getErrorCode() {
        return this.error;
    }

    /**
     * The long is boxed to Long, so it matches the Long keys by value. Example: PIN_WRONG
     * (0x82000006) yields R.string.cryptoki_pin_wrong, while 0 or any unlisted code yields
     * R.string.qdigitsign_error_unexpected, the same ID mapped for QDIGITSIGN_ERROR_UNEXPECTED.
     */
    public int getMessageId() {
        if (messageMap.containsKey(error)) {
            return messageMap.get(error);
        }
        return R.string.qdigitsign_error_unexpected;
    }

    /**
     * Built once at class initialization by an anonymous HashMap subclass whose instance
     * initializer runs the puts. Static fields initialize in textual order, so this must stay
     * below the constants; placed above them, every key would read as 0 and collapse into a single
     * entry.
     */
    private static Map<Long, Integer> messageMap = new HashMap<Long, Integer>() {{
        put(UNKNOWN_ERROR, R.string.cryptoki_unknown_error);
        put(INITIALIZE_FAILED, R.string.cryptoki_pkcs11init_error);
        put(SLOTS_UNAVAILABLE, R.string.cryptoki_noslot_error);
        put(TOKEN_NOT_INSERTED, R.string.cryptoki_notoken_error);
        put(OPEN_SESSION_FAILED, R.string.cryptoki_session_error);
        put(PIN_WRONG, R.string.cryptoki_pin_wrong);
        put(PIN_LOCKED, R.string.cryptoki_pin_locked);
        put(PIN_ALERT, R.string.cryptoki_pin_invalid);
        put(OBJECT_NOT_FOUND, R.string.cryptoki_noobject_error);
        put(CERTIFICATE_READ_ERROR, R.string.cryptoki_certificate_error);
        put(PUK_WRONG, R.string.cryptoki_puk_wrong);
        put(PUK_LOCKED, R.string.cryptoki_puk_locked);
        put(CERTIFICATE_NOT_FOUND, R.string.cryptoki_certificate_not_found);
        put(AUTHENTICATION_FAILED, R.string.cryptoki_authentication_failed);
        put(KEY_NOT_FOUND, R.string.cryptoki_key_not_found);
        put(QDIGITSIGN_ERROR_UNEXPECTED, R.string.qdigitsign_error_unexpected);
        put(QDIGITSIGN_ERROR_FILE_NOT_FOUND, R.string.qdigitsign_error_file_not_found);
        put(QDIGITSIGN_ERROR_DETACHED_PKCS7, R.string.qdigitsign_error_detached_pkcs7);
        put(QDIGITSIGN_ERROR_CERT_REVOKED, R.string.qdigitsign_error_cert_revoked);
        put(QDIGITSIGN_ERROR_INVALID_FILE, R.string.qdigitsign_error_invalid_file);
        put(QDIGITSIGN_ERROR_INVALID_P11, R.string.qdigitsign_error_invalid_p11);
        put(QDIGITSIGN_ERROR_INVALID_ALIAS, R.string.qdigitsign_error_invalid_alias);
        put(QDIGITSIGN_ERROR_INVALID_SIGOPT, R.string.qdigitsign_error_invalid_sigopt);
        put(QDIGITSIGN_ERROR_ARRS_BASE, R.string.qdigitsign_error_arrs_base);
        put(QDIGITSIGN_ERROR_CERT_INVALID, R.string.qdigitsign_error_cert_invalid);
        put(QDIGITSIGN_ERROR_CERT_EXPIRED, R.string.qdigitsign_error_cert_expired);
        put(QDIGITSIGN_ERROR_CACERT_NOTFOUND, R.string.qdigitsign_error_cacert_notfound);
        put(QDIGITSIGN_ERROR_CERT_NOTFOUND, R.string.qdigitsign_error_cert_notfound);
        put(QDIGITSIGN_ERROR_NETWORK, R.string.qdigitsign_error_network);
        put(QDIGITSIGN_ERROR_SERVER_ERROR, R.string.qdigitsign_error_server_error);
        put(QDIGITSIGN_ERROR_INVALID_OTP, R.string.qdigitsign_error_invalid_otp);
        put(QDIGITSIGN_ERROR_INVALID_X509, R.string.qdigitsign_error_invalid_x509);
        put(QDIGITSIGN_ERROR_ENCRYPTED_FILE, R.string.qdigitsign_error_encrypted_file);
        // INVALID_TS_RESPONSE and INVALID_VERIFY_SERVER_RESPONSE share one message, so
        // getMessageId cannot tell them apart; use getErrorCode for that.
        put(QDIGITSIGN_ERROR_INVALID_TSOPT, R.string.timestamp_error_incorrect_parameters);
        put(QDIGITSIGN_ERROR_INVALID_TS_RESPONSE, R.string.timestamp_error_server_response_invalid);
        put(QDIGITSIGN_ERROR_INVALID_TS_TOKEN, R.string.timestamp_error_timestamp_token_invalid);
        put(QDIGITSIGN_ERROR_TS_ENVELOPING, R.string.timestamp_error_on_writing_timestamp_file);
        put(QDIGITSIGN_ERROR_INVALID_VERIFY_SERVER_RESPONSE, R.string.timestamp_error_server_response_invalid);
        put(QDIGITSIGN_ERROR_INVALID_FILE_TYPE, R.string.timestamp_error_filetype_invalid);
    }};
}
