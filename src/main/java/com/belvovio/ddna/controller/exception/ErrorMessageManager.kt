/*
 * Turns numeric error codes from the signing, token and cloud layers into localized user messages,
 * and shows them. A single static table maps each known code to a string resource, and many codes
 * share one resource. The companion's initializer fills that table once. getErrorMessage resolves
 * a code with the application context and returns the text. showError resolves a code with a given
 * activity and passes the text to showErrorMessage, which opens ShowMessageActivity on the UI
 * thread. A code missing from the table falls back to a generic message with the code appended in
 * hexadecimal.
 */
package com.belvovio.ddna.controller.exception

import android.app.Activity
import android.content.Intent
import com.belvovio.ddna.core.BaseBit4idApplication
import com.belvovio.ddna.core.R
import com.belvovio.ddna.view.ShowMessageActivity
import kotlin.jvm.JvmStatic

/**
 * All behaviour lives in the companion object, and the class has no instance members, so callers
 * use the functions through the class name.
 */
class ErrorMessageManager {

    companion object {

        /**
         * Keys are Long? so showError can look up a nullable code directly; a null key has no
         * entry and is treated like an unknown code. Only the init block writes to this map, and
         * after class initialization it is only read.
         */
        private val errorMap = HashMap<Long?, Int>()

        //Common errors
        const val ERROR_GENERIC = 0x82000000L
        /**
         * The L suffix keeps 0x82000000 a positive Long (2181038080) rather than a negative Int,
         * so each code below is ERROR_GENERIC plus a small offset; for example, ERROR_UNEXPECTED
         * is 0x82000001.
         */
        const val ERROR_UNEXPECTED = ERROR_GENERIC + 1
        const val ERROR_FILE_NOT_FOUND = ERROR_GENERIC + 2
        const val ERROR_DETACHED_PKCS7 = ERROR_GENERIC + 3
        const val ERROR_CERT_REVOKED = ERROR_GENERIC + 4
        const val ERROR_INVALID_FILE = ERROR_GENERIC + 5
        const val ERROR_INVALID_P11 = ERROR_GENERIC + 6
        const val ERROR_INVALID_ALIAS = ERROR_GENERIC + 7
        const val ERROR_INVALID_SIGOPT = ERROR_GENERIC + 8
        /**
         * 1 shl 20 is 0x100000, so this code is 0x82100000, well above the small offsets 1 to 24
         * used by the other common errors, so it cannot collide with them.
         */
        const val ERROR_ARRS_BASE = ERROR_GENERIC + (1 shl 20)

        //New common errors
        const val ERROR_CERT_INVALID = ERROR_GENERIC + 9
        const val ERROR_CERT_EXPIRED = ERROR_GENERIC + 10
        const val ERROR_CACERT_NOT_FOUND = ERROR_GENERIC + 11
        const val ERROR_CERT_NOT_FOUND = ERROR_GENERIC + 12
        const val ERROR_NETWORK = ERROR_GENERIC + 13
        const val ERROR_SERVER_ERROR = ERROR_GENERIC + 14
        const val ERROR_INVALID_OTP = ERROR_GENERIC + 15
        const val ERROR_INVALID_X509 = ERROR_GENERIC + 16
        const val ERROR_ENCRYPTED_FILE = ERROR_GENERIC + 17
        const val ERROR_KEY_NOT_FOUND = ERROR_GENERIC + 18
        const val ERROR_OBJECT_NOT_FOUND = ERROR_GENERIC + 19
        const val ERROR_SMARTCARD_NOT_CHANGED = ERROR_GENERIC + 20
        const val ERROR_TOKEN_NOT_INSERTED = ERROR_GENERIC + 21
        const val ERROR_AUTHENTICATION_FAILED = ERROR_GENERIC + 22
        const val ERROR_SLOT_UNAVAILABLE = ERROR_GENERIC + 23
        const val ERROR_SESSION_OPEN_FAILED = ERROR_GENERIC + 24

        //Cloud errors
        const val CLOUD_GENERIC_ERROR = -1342177279L
        /**
         * These codes are plain negative literals rather than offsets from ERROR_GENERIC, and like
         * every other key they are matched by exact value only.
         */
        const val CLOUD_INVALID_CREDENTIALS = -1342176878L
        const val CLOUD_PIN_INVALID = -1342176874L
        const val CLOUD_TOKEN_NOT_FOUND = -1342176875L
        const val CLOUD_TOKEN_LOCKED = -1342176873L
        const val CLOUD_OTP_INVALID = -1342176870L
        const val CLOUD_OTP_MAX_ATTEMPTS = -1342176869L
        const val CLOUD_AUTHENTICATION_REFUSED = -1342176855L
        const val CLOUD_MISSING_PARAMETER = -1342176862L
        const val CLOUD_INTERNAL_SERVER_ERROR = -1342176524L
        const val CLOUD_SERVICE_UNAVAILABLE = -1342176521L
        const val CLOUD_JSON_REQUEST_ERROR = -1342176256L
        const val CLOUD_JSON_RESPONSE_ERROR = -1342176255L
        const val CLOUD_SERVER_CONNECTION_SETUP_FAILED = -1342176254L

        //Add known common errors
        init {
            // Several codes share one resource; for example, ERROR_INVALID_ALIAS,
            // ERROR_CERT_INVALID, ERROR_CERT_EXPIRED and ERROR_INVALID_X509 all show
            // ckr_certificate_not_valid, so the text alone cannot tell them apart. Setting a key a
            // second time would silently replace its earlier resource, because HashMap assignment
            // overwrites.
            errorMap[ERROR_CERT_NOT_FOUND] = (R.string.ckr_certificate_not_found)
            errorMap[ERROR_FILE_NOT_FOUND] = (R.string.ckr_file_not_found)
            errorMap[ERROR_DETACHED_PKCS7] = (R.string.ckr_verification_detached_not_supported)
            errorMap[ERROR_CERT_REVOKED] = (R.string.ckr_certificate_revoked)
            errorMap[ERROR_INVALID_FILE] = (R.string.ckr_sign_error_file_malformed)
            errorMap[ERROR_INVALID_P11] = (R.string.invalid_p11)
            errorMap[ERROR_INVALID_ALIAS] = (R.string.ckr_certificate_not_valid)
            errorMap[ERROR_INVALID_SIGOPT] = (R.string.invalid_sigopt)
            errorMap[ERROR_CERT_INVALID] = (R.string.ckr_certificate_not_valid)
            errorMap[ERROR_CERT_EXPIRED] = (R.string.ckr_certificate_not_valid)
            errorMap[ERROR_CACERT_NOT_FOUND] = (R.string.cacert_not_found)
            errorMap[ERROR_NETWORK] = (R.string.ckr_network_error)
            errorMap[ERROR_SERVER_ERROR] = (R.string.invalid_server_response)
            errorMap[ERROR_INVALID_OTP] = (R.string.ckr_otp_invalid)
            errorMap[ERROR_INVALID_X509] = (R.string.ckr_certificate_not_valid)

            //add new common error
            errorMap[ERROR_UNEXPECTED] = (R.string.DigitalSignatureUnexpected)
            errorMap[ERROR_ARRS_BASE] = (R.string.DigitalSignatureUnexpected)
            errorMap[ERROR_ENCRYPTED_FILE] = (R.string.ckr_sign_error_file_malformed)
            errorMap[ERROR_KEY_NOT_FOUND] = (R.string.cryptoki_smartcard_keynotfound)
            errorMap[ERROR_OBJECT_NOT_FOUND] = (R.string.cryptoki_noobject_error)
            errorMap[ERROR_AUTHENTICATION_FAILED] = (R.string.cryptoki_authentication_failed)
            errorMap[ERROR_SMARTCARD_NOT_CHANGED] = (R.string.cryptoki_smartcard_notchanged)
            errorMap[ERROR_TOKEN_NOT_INSERTED] = (R.string.cryptoki_notoken_error)
            errorMap[ERROR_SLOT_UNAVAILABLE] = (R.string.cryptoki_noslot_error)
            errorMap[ERROR_SESSION_OPEN_FAILED] = (R.string.cryptoki_session_error)

            // These raw codes lie in the low range, far below the 0x82000000 and 0x84000000
            // ranges, so they never collide with the named constants; the Int literals are widened
            // to Long keys with the same value.
            errorMap[0x00000005] = (R.string.ckr_unexpected_error)
            errorMap[0x00000001] = (R.string.ckr_unexpected_error)
            errorMap[0x00000002] = (R.string.ckr_unexpected_error)

            errorMap[0x00000003] = (R.string.ckr_error_comunication)

            errorMap[0x00000006] = (R.string.ckr_unexpected_error)
            errorMap[0x00000007] = (R.string.ckr_unexpected_error)
            errorMap[0x00000008] = (R.string.ckr_unexpected_error)
            errorMap[0x00000009] = (R.string.ckr_unexpected_error)
            errorMap[0x0000000a] = (R.string.ckr_unexpected_error)
            errorMap[0x00000010] = (R.string.ckr_unexpected_error)
            errorMap[0x00000011] = (R.string.ckr_unexpected_error)
            errorMap[0x00000012] = (R.string.ckr_unexpected_error)
            errorMap[0x00000013] = (R.string.ckr_unexpected_error)

            errorMap[0x00000020] = (R.string.ckr_unexpected_error)
            errorMap[0x00000021] = (R.string.ckr_unexpected_error)

            errorMap[0x00000030] = (R.string.ckr_error_comunication)
            errorMap[0x00000031] = (R.string.ckr_error_comunication)
            errorMap[0x00000032] = (R.string.ckr_error_comunication)

            errorMap[0x00000040] = (R.string.ckr_unexpected_error)
            errorMap[0x00000041] = (R.string.ckr_unexpected_error)

            errorMap[0x00000050] = (R.string.ckr_unexpected_error)
            errorMap[0x00000051] = (R.string.ckr_unexpected_error)

            errorMap[0x00000054] = (R.string.ckr_unexpected_error)

            errorMap[0x00000060] = (R.string.ckr_unexpected_error)
            errorMap[0x00000062] = (R.string.ckr_unexpected_error)
            errorMap[0x00000063] = (R.string.ckr_unexpected_error)
            // The order of insertion has no effect on lookup, so this entry, placed among the 0x6x
            // codes, behaves exactly as if it were listed with 0xa0 to 0xa3.
            errorMap[0x000000a4] = (R.string.ckr_pin_locked)

            errorMap[0x00000064] = (R.string.ckr_unexpected_error)
            errorMap[0x00000065] = (R.string.ckr_unexpected_error)
            errorMap[0x00000066] = (R.string.ckr_unexpected_error)
            errorMap[0x00000067] = (R.string.ckr_unexpected_error)
            errorMap[0x00000068] = (R.string.ckr_unexpected_error)
            errorMap[0x00000069] = (R.string.ckr_unexpected_error)
            errorMap[0x0000006A] = (R.string.ckr_unexpected_error)

            errorMap[0x00000070] = (R.string.ckr_unexpected_error)
            errorMap[0x00000071] = (R.string.ckr_unexpected_error)

            errorMap[0x00000082] = (R.string.cryptoki_object_handle_invalid)
            errorMap[0x00000090] = (R.string.ckr_unexpected_error)
            errorMap[0x00000091] = (R.string.cryptoki_operation_not_initialized)

            errorMap[0x000000a0] = (R.string.ckr_pin_not_valid)
            errorMap[0x000000a1] = (R.string.ckr_pin_not_valid)
            errorMap[0x000000a2] = (R.string.ckr_pin_short_or_long)
            errorMap[0x000000a3] = (R.string.ckr_pin_expired)

            errorMap[0x000000b0] = (R.string.ckr_error_in_new_session)
            errorMap[0x000000b1] = (R.string.ckr_error_in_new_session)
            errorMap[0x000000b3] = (R.string.ckr_error_in_new_session)
            errorMap[0x000000b4] = (R.string.ckr_error_in_new_session)
            errorMap[0x000000b5] = (R.string.ckr_error_in_new_session)
            errorMap[0x000000b6] = (R.string.ckr_error_in_new_session)
            errorMap[0x000000b7] = (R.string.ckr_error_in_new_session)
            errorMap[0x000000b8] = (R.string.ckr_error_in_new_session)

            errorMap[0x000000c0] = (R.string.ckr_unexpected_error)
            errorMap[0x000000c1] = (R.string.ckr_unexpected_error)

            errorMap[0x000000d0] = (R.string.ckr_unexpected_error)
            errorMap[0x000000d1] = (R.string.ckr_unexpected_error)

            errorMap[0x000000e0] = (R.string.ckr_error_comunication)
            errorMap[0x000000e1] = (R.string.ckr_error_comunication)
            errorMap[0x000000e2] = (R.string.ckr_error_comunication)

            errorMap[0x000000f0] = (R.string.ckr_unexpected_error)
            errorMap[0x000000f1] = (R.string.ckr_unexpected_error)
            errorMap[0x000000f2] = (R.string.ckr_unexpected_error)

            errorMap[0x00000100] = (R.string.ckr_unexpected_error)
            errorMap[0x00000101] = (R.string.ckr_unexpected_error)
            errorMap[0x00000102] = (R.string.ckr_pin_not_initialized)
            errorMap[0x00000103] = (R.string.ckr_unexpected_error)

            errorMap[0x00000104] = (R.string.ckr_error_in_new_session)
            errorMap[0x00000105] = (R.string.ckr_error_in_new_session)

            errorMap[0x00000110] = (R.string.ckr_unexpected_error)

            errorMap[0x00000112] = (R.string.ckr_unexpected_error)
            errorMap[0x00000113] = (R.string.ckr_unexpected_error)
            errorMap[0x00000114] = (R.string.ckr_unexpected_error)
            errorMap[0x00000115] = (R.string.ckr_unexpected_error)

            errorMap[0x00000120] = (R.string.ckr_error_comunication)
            errorMap[0x00000121] = (R.string.ckr_error_comunication)

            errorMap[0x00000130] = (R.string.ckr_unexpected_error)

            errorMap[0x00000150] = (R.string.ckr_unexpected_error)

            errorMap[0x00000160] = (R.string.ckr_error_in_new_session)

            errorMap[0x00000170] = (R.string.ckr_error_comunication)

            errorMap[0x00000180] = (R.string.ckr_error_in_new_session)

            errorMap[0x00000190] = (R.string.ckr_unexpected_error)
            errorMap[0x00000191] = (R.string.ckr_unexpected_error)

            errorMap[0x000001a0] = (R.string.ckr_unexpected_error)
            errorMap[0x000001a1] = (R.string.ckr_unexpected_error)

            // Widened to Long, this key is -2147483648, so it matches only that negative value;
            // the unsigned reading of the same 32 bits, 0x80000000L, would not match it.
            errorMap[Integer.MIN_VALUE.toLong()] = (R.string.ckr_unexpected_error)
            errorMap[CLOUD_GENERIC_ERROR] = (R.string.ckr_unexpected_error)

            errorMap[CLOUD_SERVICE_UNAVAILABLE] = (R.string.cryptoki_general_error)

            errorMap[CLOUD_INVALID_CREDENTIALS] = (R.string.ckr_username_password)
            errorMap[CLOUD_PIN_INVALID] = (R.string.ckr_cloud_pin_invalid)
            errorMap[CLOUD_TOKEN_LOCKED] = (R.string.ckr_account_locked)
            errorMap[CLOUD_TOKEN_NOT_FOUND] = (R.string.ckr_activate_account)
            errorMap[CLOUD_OTP_INVALID] = (R.string.ckr_otp_invalid)
            errorMap[CLOUD_OTP_MAX_ATTEMPTS] = (R.string.ckr_max_attempts)
            errorMap[CLOUD_AUTHENTICATION_REFUSED] = (R.string.ckr_auth_rejected)
            errorMap[CLOUD_MISSING_PARAMETER] = (R.string.ckr_server_error)
            errorMap[CLOUD_INTERNAL_SERVER_ERROR] = (R.string.ckr_server_error)
            errorMap[CLOUD_JSON_REQUEST_ERROR] = (R.string.ckr_unexpected_error)
            errorMap[CLOUD_JSON_RESPONSE_ERROR] = (R.string.ckr_server_error)
            errorMap[CLOUD_SERVER_CONNECTION_SETUP_FAILED] =
                (R.string.server_connection_setup_failed)

            //QuickDigitSign error
            errorMap[0x84000001L] = (R.string.ckr_sign_error_file_malformed)
            // This range repeats many messages of the 0x82000000 range under its own keys. Some
            // offsets, such as 0x84000006, 0x84000008 and 0x8400000B, have no entry and reach the
            // unknown-error fallback.
            errorMap[0x84000002L] = (R.string.ckr_file_not_found)
            errorMap[0x84000003L] = (R.string.ckr_verification_detached_not_supported)
            errorMap[0x84000004L] = (R.string.ckr_certificate_revoked)
            errorMap[0x84000005L] = (R.string.ckr_sign_error_file_malformed)
            errorMap[0x84000007L] = (R.string.ckr_certificate_not_valid)
            errorMap[0x84000009L] = (R.string.ckr_certificate_not_valid)
            errorMap[0x8400000AL] = (R.string.ckr_certificate_not_valid)
            errorMap[0x8400000CL] = (R.string.qdigitsign_error_cert_notfound)
            errorMap[0x8400000DL] = (R.string.ckr_network_error)
            errorMap[0x8400000EL] = (R.string.qdigitsign_error_server_error)
            errorMap[0x8400000FL] = (R.string.ckr_otp_invalid)
            errorMap[0x84000010L] = (R.string.ckr_certificate_not_valid)
            errorMap[0x84000011L] = (R.string.ckr_sign_error_file_malformed)
            errorMap[0x8400001AL] = (R.string.ckr_error_during_ltv)
            errorMap[0x84000012L] =
                (R.string.timestamp_error_incorrect_parameters)
            errorMap[0x84000013L] = (R.string.ckr_timestamp_error)
            errorMap[0x84000014L] = (R.string.ckr_timestamp_error)
            errorMap[0x84000015L] = (R.string.ckr_timestamp_error)
            errorMap[0x84000016L] = (R.string.timestamp_error_server_response_invalid)
            errorMap[0x84000017L] = (R.string.ckr_file_not_verificable)
        }

        //Convert a long to hex string
        private fun convertLongToHexString(value: Long): String {
            // %02X uppercases the digits and pads to at least two, so 5 gives "0x05" and 0x1a0
            // gives "0x1A0". A negative Long such as CLOUD_GENERIC_ERROR prints as sixteen hex
            // digits of its two's-complement form, beginning with FFFFFFFF.
            return java.lang.String.format("0x%02X", value)
        }

        /**
         * This resolves the text with the application context, so it needs no activity. An
         * unmapped code such as 0x84000006 yields the cryptoki_unknown_error string followed by "
         * [0x84000006]", while a mapped code returns only its own text, without the code. The !!
         * below cannot fail, because containsKey has just checked the same key and no stored value
         * is null.
         */
        @JvmStatic
        fun getErrorMessage(code: Long): String{
            if (!errorMap.containsKey(code)){
                return BaseBit4idApplication.getAppContext().getString(R.string.cryptoki_unknown_error) + " [" + convertLongToHexString(code) + "]"
            } else{
                return BaseBit4idApplication.getAppContext().getString(errorMap[code]!!)
            }
        }

        //Show an error message
        @JvmStatic
        fun showError(context: Activity, error: Long?) {
            // Lookup order is the code's own resource first, then the entry for key -1, where the
            // literal becomes -1L to match the key type. The init block never adds -1L, so for an
            // unmapped or null code the !! throws a NullPointerException and control moves to the
            // catch block. That block builds the ckr_unexpected_error text, taken through
            // CLOUD_GENERIC_ERROR's entry, with a hex suffix. A failure inside getString also ends
            // up there.
            try {
                showErrorMessage(context, context.getString(errorMap[error] ?: errorMap[-1]!!))
            } catch (e: Exception) {
                // The hex suffix is the code that was passed in, or CLOUD_GENERIC_ERROR's code
                // when it is null.
                showErrorMessage(
                    context,
                    errorMap[CLOUD_GENERIC_ERROR]?.let { context.getString(it).toString()
                        .plus(" [" + convertLongToHexString(
                            error ?: CLOUD_GENERIC_ERROR
                        ) + "]") })
            }
        }

        /**
         * This is public, so callers can show free text directly without a code; a null message is
         * still put into the intent as given.
         */
        @JvmStatic
        fun showErrorMessage(context: Activity, message: String?) {
            // runOnUiThread runs the block at once when called on the UI thread and otherwise
            // posts it, so worker threads can report errors through this method. The extra keys
            // "ERROR" and "MESSAGE" are passed as literals, so any change to them must be matched
            // wherever those extras are read.
            context.runOnUiThread {
                val intent = Intent(context, ShowMessageActivity::class.java)
                intent.putExtra("ERROR", true)
                intent.putExtra("MESSAGE", message)
                context.startActivity(intent)
            }
        }

    }
}
