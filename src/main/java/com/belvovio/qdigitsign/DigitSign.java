/*
 * Static entry point to the native signing library. It defines the option identifiers, enumerated
 * values and error codes used with the native calls, sets string options that carry no context,
 * and hands out action objects. Each factory method builds a new action whose constructor runs a
 * native init, so the returned object carries the context that init produced. The caller
 * configures it through setOption, runs doAction and releases it with deinit. The static setOption
 * and cleanup pass no context, unlike the per-action calls.
 */
package com.belvovio.qdigitsign;

import android.content.res.AssetManager;

public class DigitSign {
    
    /**
     * Private constructor, because the class only holds constants and static methods.
     */
    private DigitSign() {}
    // options
    public final static int DIGITSIGN_OPT_PKCS11 = 0x01;
    /**
     * Option identifiers are passed unchanged to the native setters, so each value must match what
     * the native side expects. The numbers are neither contiguous nor in name order
     * (THIRD_LINE_VALUE is 0x19 while FIRST_LINE_VALUE is 0x1a), and a reused value would make two
     * options indistinguishable.
     */
    public final static int DIGITSIGN_OPT_SLOT = 0x02;
    public final static int DIGITSIGN_OPT_PIN = 0x03;
    public final static int DIGITSIGN_OPT_ALIAS = 0x04;
    public final static int DIGITSIGN_OPT_CADES = 0x05;
    public final static int DIGITSIGN_OPT_DETACHED = 0x06;
    public final static int DIGITSIGN_OPT_INPUTFILE = 0x07;
    public final static int DIGITSIGN_OPT_OUTPUTFILE = 0x08;
    public final static int DIGITSIGN_OPT_INPUTFILE_TYPE = 0x09; 
    public final static int DIGITSIGN_OPT_TSA_URL = 0x0a;
    public final static int DIGITSIGN_OPT_TSA_USERNAME = 0x0b;
    public final static int DIGITSIGN_OPT_TSA_PASSWORD = 0x0c;
    public final static int DIGITSIGN_OPT_VERIFY_REVOCATION = 0x0d;
    public final static int DIGITSIGN_OPT_LOG_LEVEL = 0x0e;
    public final static int DIGITSIGN_OPT_LOG_FILE = 0x0f;
    public final static int DIGITSIGN_OPT_INPUTFILE_PLAINTEXT = 0x10;
    public final static int DIGITSIGN_OPT_LTV = 0x11;
    public final static int DIGITSIGN_OPT_PDF_SUBFILTER = 0x12;
    public final static int DIGITSIGN_OPT_CONFIG_FILE = 0x13;
    public final static int DIGITSIGN_OPT_PROXY = 0x14;
    public final static int DIGITSIGN_OPT_PROXY_PORT = 0x15;
    public final static int DIGITSIGN_OPT_PROXY_USRPASS = 0x16;
    public final static int DIGITSIGN_OPT_OID_MAP_FILE = 0x17;
    public final static int DIGITSIGN_OPT_TCP_TIMEOUT = 0x18;

    /**
     * The PDF line options are spread over several ranges. Line values sit at 0x19 to 0x1b plus
     * 0x46 and 0x48, and line labels sit at 0x33 to 0x35 plus 0x45 and 0x47.
     */
    public final static int DIGITSIGN_OPT_PDF_FIRST_LINE_VALUE = 0x1a;
    public final static int DIGITSIGN_OPT_PDF_THIRD_LINE_VALUE = 0x19;
    public final static int DIGITSIGN_OPT_PDF_FOURTH_LINE_VALUE = 0x1b; 
    public final static int DIGITSIGN_OPT_PDF_PAGE = 0x1c; 
    public final static int DIGITSIGN_OPT_PDF_LEFT = 0x1d; 
    public final static int DIGITSIGN_OPT_PDF_BOTTOM = 0x1e; 
    public final static int DIGITSIGN_OPT_PDF_WIDTH = 0x1f; 
    public final static int DIGITSIGN_OPT_PDF_HEIGHT = 0x20; 
    public final static int DIGITSIGN_OPT_PDF_IMAGEPATH = 0x21; 
    public final static int DIGITSIGN_OPT_PDF_LINESPACE = 0x29; 
    public final static int DIGITSIGN_OPT_PDF_IMAGEPOSITION = 0x28; 
    public final static int DIGITSIGN_OPT_PDF_FONTSIZE = 0x2a; 
    public final static int DIGITSIGN_OPT_PDF_DESCRIPTION = 0x26;

    public final static int DIGITSIGN_OPT_X509 = 0x40;

    public final static int DIGITSIGN_OPT_PDF_FIRST_LINE_LABEL = 0x33;
    public final static int DIGITSIGN_OPT_PDF_SECOND_LINE_LABEL = 0x45;
    public final static int DIGITSIGN_OPT_PDF_SECOND_LINE_VALUE = 0x46;

    public final static int DIGITSIGN_OPT_PDF_THIRD_LINE_LABEL = 0x34;
    public final static int DIGITSIGN_OPT_PDF_FOURTH_LINE_LABEL = 0x35;
    public final static int DIGITSIGN_OPT_PDF_FONT_NAME = 0x43;
    public final static int DIGITSIGN_OPT_PDF_FONT_PATH = 0x44;
    
    public final static int DIGITSIGN_OPT_PDF_FIFTH_LINE_LABEL = 0x47;
    public final static int DIGITSIGN_OPT_PDF_FIFTH_LINE_VALUE = 0x48;
    
    public final static int DIGITSIGN_OPT_TSA_OID = 0x49;

    public final static int DIGITSIGN_OPT_VOL_URL = 0x4a;
    public final static int DIGITSIGN_OPT_VOL_USERNAME = 0x4b;
    public final static int DIGITSIGN_OPT_VOL_PASSWORD = 0x4c;

    public final static int DIGITSIGN_OPT_CIPHER_ALGO = 0x4d;

    public final static int DIGITSIGN_OPT_PDF_LOCATION = 0x50;
    /**
     * Reason that will be shown in pdf signature properties.
     */
    public final static int DIGITSIGN_OPT_PDF_REASON = 0x4f;
    /**
     * Absolute path to pdf signature image.
     */
    public final static int DIGITSIGN_OPT_PDF_FULL_IMAGEPATH = 0x4e;
    /**
     * Serial number to be used to match the certificate to be used in signature.
     */
    public final static int DIGITSIGN_OPT_SERIAL_NUMBER = 0x51;
    /**
     * Name of the PDF *Creator* key of the *Info* dictionary.
     */
    public final static int DIGITSIGN_OPT_PDF_CREATOR = 0x52;
    

    // LOG LEVELS
    public final static int LOG_TYPE_ERROR = 0x01;
    /**
     * Log levels run from 1 for errors up to 4 for debug output.
     */
    public final static int LOG_TYPE_WARNING = 0x02;
    public final static int LOG_TYPE_MESSAGE = 0x03;
    public final static int LOG_TYPE_DEBUG = 0x04;

    // TYPE
    public final static int TYPE_OCSP = 0x01;
    public final static int TYPE_CRL = 0x02;

    /**
     * Digest identifiers 1 to 4 overlap the log-level and type values, so only the option they are
     * passed with tells them apart.
     */
    public final static int DIGITSIGN_ALGO_SHA1 = 0x01;
    public final static int DIGITSIGN_ALGO_SHA256 = 0x02;
    public final static int DIGITSIGN_ALGO_SHA512 = 0x03;
    public final static int DIGITSIGN_ALGO_MD5 = 0x04;
    
    /**
     * File types start at 0 with plain text and end at 8 with AUTO.
     */
    public final static int DIGITSIGN_FILETYPE_PLAINTEXT = 0x00;
    public final static int DIGITSIGN_FILETYPE_P7M = 0x01;
    public final static int DIGITSIGN_FILETYPE_PDF = 0x02;    
    public final static int DIGITSIGN_FILETYPE_M7M = 0x03;
    public final static int DIGITSIGN_FILETYPE_TSR = 0x04;
    public final static int DIGITSIGN_FILETYPE_TST = 0x05;
    public final static int DIGITSIGN_FILETYPE_TSD = 0x06;
    public final static int DIGITSIGN_FILETYPE_XML = 0x07;
    public final static int DIGITSIGN_FILETYPE_AUTO = 0x08;

    /**
     * Standard PDF signature SubFilter names, kept as strings for the string option setters.
     */
    public final static String DIGITSIGN_PDF_SUBFILTER_PKCS_DETACHED = "adbe.pkcs7.detached";
    public final static String DIGITSIGN_PDF_SUBFILTER_ETSI_CADES = "ETSI.CAdES.detached";

    /**
     * Error codes are this base plus an offset. The sums exceed Integer.MAX_VALUE, which is why
     * they are long: UNEXPECTED is 0x84000001, which is 2214592513. The base is private, so
     * callers compare results against the named codes. Offsets do not follow declaration order,
     * since CERT_NOTFOUND with offset 0x0C is declared last.
     */
    private final static long DIGITSIGN_ERROR_BASE = 0x84000000L;
    public final static long DIGITSIGN_ERROR_UNEXPECTED = DIGITSIGN_ERROR_BASE + 0x01; 
    public final static long DIGITSIGN_ERROR_FILE_NOT_FOUND = DIGITSIGN_ERROR_BASE + 0x02;
    public final static long DIGITSIGN_ERROR_DETACHED_PKCS7 = DIGITSIGN_ERROR_BASE + 0x03;
    public final static long DIGITSIGN_ERROR_CERT_REVOKED = DIGITSIGN_ERROR_BASE + 0x04;
    public final static long DIGITSIGN_ERROR_INVALID_FILE = DIGITSIGN_ERROR_BASE + 0x05;
    public final static long DIGITSIGN_ERROR_INVALID_ALIAS = DIGITSIGN_ERROR_BASE + 0x07;
    public final static long DIGITSIGN_ERROR_CERT_INVALID = DIGITSIGN_ERROR_BASE + 0x09;
    public final static long DIGITSIGN_ERROR_CERT_EXPIRED = DIGITSIGN_ERROR_BASE + 0x0A;
    public final static long DIGITSIGN_ERROR_NETWORK = DIGITSIGN_ERROR_BASE + 0x0D;
    public final static long DIGITSIGN_ERROR_SERVER_ERROR = DIGITSIGN_ERROR_BASE + 0x0E;

    public final static long DIGITSIGN_ERROR_INVALID_OTP = DIGITSIGN_ERROR_BASE + 0x0F;

    public final static long DIGITSIGN_ERROR_INVALID_X509 = DIGITSIGN_ERROR_BASE + 0x10;
    public final static long DIGITSIGN_ERROR_ENCRYPTED_FILE = DIGITSIGN_ERROR_BASE + 0x11;
    public final static long DIGITSIGN_ERROR_INVALID_TSOPT = DIGITSIGN_ERROR_BASE + 0x12; 
    public final static long DIGITSIGN_ERROR_INVALID_TS_RESPONSE = DIGITSIGN_ERROR_BASE + 0x13;
    public final static long DIGITSIGN_ERROR_INVALID_TS_TOKEN = DIGITSIGN_ERROR_BASE + 0x14;
    public final static long DIGITSIGN_ERROR_TS_ENVELOPING = DIGITSIGN_ERROR_BASE + 0x15;

    public final static long DIGITSIGN_ERROR_INVALID_VERIFY_SERVER_RESPONSE = DIGITSIGN_ERROR_BASE + 0x16;
    public final static long DIGITSIGN_ERROR_INVALID_FILE_TYPE = DIGITSIGN_ERROR_BASE + 0x17;
    public final static long DIGITSIGN_ERROR_NO_DETACHED_FILE = DIGITSIGN_ERROR_BASE + 0x18;

    public final static long DIGITSIGN_ERROR_INVALID_LTV_RESPONSE = DIGITSIGN_ERROR_BASE + 0x1a;

    public final static long DIGITSIGN_ERROR_MALFORMED_FILE = DIGITSIGN_ERROR_BASE + 0x1b;

    public final static long DIGITSIGN_ERROR_CERT_NOTFOUND = DIGITSIGN_ERROR_BASE + 0x0C;

    /**
     * Accepts only string values, passes no action context, and returns the native status code
     * directly.
     */
    public static long setOption(int opt, String value){
        return QDigitSignWrapper.qdigitsign_set_string(opt, value);
    }

    /**
     * Passes no context; each action object's own context is released separately through its
     * deinit.
     */
    public static void cleanup(){
        QDigitSignWrapper.qdigitsign_cleanup();
    }    

    /**
     * The mode is forwarded to Signer, which sends its ordinal to the native init.
     */
    public static DigitSignAction getSigner(SignerMode mode, AssetManager boss_assets){
        return new Signer(mode, boss_assets);
    }

    /**
     * Same as calling getSigner with SignerMode.DEFAULT_PROVIDER.
     */
    public static DigitSignAction getSigner(AssetManager boss_assets){
        return new Signer(SignerMode.DEFAULT_PROVIDER, boss_assets);
    }

    /**
     * This factory and the ones below return a new object on every call, and nothing is cached
     * between calls.
     */
    public static DigitSignAction getVerifier(AssetManager boss_assets){
        return new Verifier(boss_assets);
    }
    
    public static DigitSignAction getTimeStamper(AssetManager boss_assets){
        return new TimeStamper(boss_assets);
    }

    public static DigitSignAction getUnWrapper(AssetManager boss_assets){
        return new UnWrapper(boss_assets);
    }

    /**
     * Decipher and Cipher are built from the same native init call and differ only in which
     * operation doAction runs and which option types they accept.
     */
    public static DigitSignAction getDecipher(AssetManager boss_assets){
        return new Decipher(boss_assets);
    }

    public static DigitSignAction getCipher(AssetManager boss_assets){
        return new Cipher(boss_assets);
    }
}
