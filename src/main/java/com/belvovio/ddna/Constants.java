/*
 * Holds app-wide keys, request codes, intent action names, file extensions, MIME types and size
 * and time units, plus native accessors backed by a library loaded when the class initializes.
 * BuildConfig's password, URL and username fields call those accessors, so initializing
 * BuildConfig initializes this class and loads the library first. Final primitives and strings set
 * from literals are compile-time constants inlined by javac, so reading them does not run the
 * static block. Reading a non-final field such as OPERATION_SUCCESS or BACK_PRESSED_TIME, or
 * calling a method, does run it. Those non-final fields are mutable state shared by the whole
 * process.
 */
package com.belvovio.ddna;

import java.util.Arrays;
import java.util.List;

/**
 * This class contains all the global constants required in the app
 */

public class Constants {

    static {
        // Runs once, on first initialization, before any native method here can be called. If the
        // library cannot be loaded, class initialization fails with an UnsatisfiedLinkError, and
        // later uses of the class throw NoClassDefFoundError.
        System.loadLibrary("nativelib");
    }

    private static native char[] nativeGnr();

    /**
     * Wraps the native char array in a String; new String(char[]) copies the characters, so later
     * changes to the array do not reach the result.
     */
    public static String gnr() {
        return new String(nativeGnr());
    }

    /**
     * Both of these methods return their String straight from native code, with no Java-side
     * caching, so each call goes into the library again.
     */
    public static native String nativeVolUrl();

    public static native String nativeVolUsername();

    public static final boolean TEST_MODE = false;

    public static final String DEVICE_CONFIGURATION_PARAM = "device_configuration";
    public static final String CUSTOM_LOGO = "custom_logo";
    public static final String SIGNATURE_CONFIGURATION = "signature_configuration";
    public static final String ACR_TOKEN = "ACR3901U-S1-";
    public static final String BIT4ID_LECTOR = "BIT4IDBT-S1-";

    public static final int MILLISECONDS_IN_SECOND = 1000;

    public static final String GRAPH_SIGN_DELETED = "com.belvovio.digitaldnang.GRAPH_SIGN_DELETED";
    public static final String GRAPH_INITIALS_DELETED = "com.belvovio.digitaldnang.GRAPH_INITIALS_DELETED";
    /**
     * Computed in int arithmetic as 200 * 1024 * 1024 = 209,715,200 bytes, then widened to long;
     * this fits because it is below Integer.MAX_VALUE.
     */
    public static final long MINIMUM_FREE_SPACE = 200 * 1024 * 1024;

    public static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    public static final long DOUBLE_BACK_PRESS_PERIOD = 2000; // ms
    public static final int ACCESS_ALL_FILE_PERMISSION_REQUEST = 2296;
    public static final int LOCATION_UPDATE_INTERVAL = 5000;

    public static final String SIGNED_FILE_PATH = "signed_file_path";
    public static final String FILENAME = "filename";
    public static final String MIMETYPE = "mime_type";

    public static final int REQUEST_TAKE_PHOTO = 9999;
    public static final int OPEN_GALLERY = 759;
    /**
     * Derived as 9999 - 9333 = 666. PIN_SUBMITTED has that same value and BLUETOOTH_CONFIRMATION
     * is 667, so a result handler sees the same number for SIGN_GETPIN and PIN_SUBMITTED.
     */
    public static final int SIGN_GETPIN = REQUEST_TAKE_PHOTO - 9333;
    public static final int PIN_SUBMITTED = SIGN_GETPIN;
    public static final int BLUETOOTH_CONFIRMATION = PIN_SUBMITTED + 1;
    public static final int CUSTOMIZE_GRAPHIC_SIGN = 1234;

    /**
     * The codes below are offsets from 130: 129, 131, 132, 133, 135, 136 and 139, each one
     * distinct. Changing the base shifts all of them together.
     */
    public static final int AUTHENTICATION_REQUEST_CODE = 130;
    public static final int BLUETOOTH_PERMISSION_REQUEST_CODE = AUTHENTICATION_REQUEST_CODE - 1;
    public static final int POWERON_SCHEDULING_CONFIG_REQUEST = AUTHENTICATION_REQUEST_CODE + 1;
    public static final int ENERGY_PROFILE_CONFIG_REQUEST = AUTHENTICATION_REQUEST_CODE + 2;
    public static final int DEVICE_AUDIO_CONFIG_REQUEST = AUTHENTICATION_REQUEST_CODE + 3;
    public static final int POWERON_SCHEDULING_ADD_REQUEST = AUTHENTICATION_REQUEST_CODE + 5;
    public static final int SHOW_MESSAGE_REQUEST_CODE = AUTHENTICATION_REQUEST_CODE + 9;
    public static final int POWERON_SCHEDULING_EDIT_REQUEST = AUTHENTICATION_REQUEST_CODE + 6;

    public static final String EDIT_ACTION = "edit";

    public static final String RECEIVER = "com.belvovio.ddna.RECEIVER";
    public static final String RESULT_DATA_KEY = "com.belvovio.ddna.RESULT_DATA_KEY";
    public static final String LOCATION_DATA_EXTRA = "com.belvovio.ddna.LOCATION_DATA_EXTRA";

    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;
    public static final String PACKAGE_NAME = "com.belvovio.ddna";

    /**
     * GBValue is 1,073,741,824, which still fits in an int, but multiplying it by 2 or more in int
     * arithmetic overflows, so widen it to long before scaling.
     */
    public static final int GBValue = 1024 * 1024 * 1024;
    public static final int MBValue = 1024 * 1024;
    public static final int KBValue = 1024;

    public static final String MB = "MB";
    public static final String KB = "KB";
    public static final String B = "B";

    public static final String XML = ".xml";
    public static final String PDF = ".pdf";
    public static final String P7M = ".p7m";
    public static final String M7M = ".m7m";
    public static final String TSR = ".tsr";
    public static final String TSD = ".tsd";
    public static final String TST = ".tst";

    public enum Type {
        CHANGEPIN, UNLOCKPIN, CHANGE_PROFILE, PDF, P7M, XML, SSLAUTH, TSR, TSD, M7M, TST;

        /**
         * Returns true only for TSR, TSD, M7M and TST, and false for the PIN, profile, document
         * and SSL types.
         */
        public boolean isTimestampType() {
            return this.equals(TSR) || this.equals(TSD) || this.equals(M7M) || this.equals(TST);
        }
    }

    // Timestamp definitions
    public static final String TIMESTAMP_FORMAT_TSR = "TSR";
    public static final String TIMESTAMP_FORMAT_TSD = "TSD";
    public static final String TIMESTAMP_FORMAT_M7M = "M7M";
    public static final String TIMESTAMP_FORMAT_TST = "TST";
    /**
     * Built from enum names, so it holds "TSR" and "TST", matching the TSR and TST format strings
     * above. Arrays.asList returns a fixed-size list: add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<String> TIMESTAMPS_DETACHED = Arrays.asList(Type.TSR.name(), Type.TST.name());

    public static final String BEACON_UUID = "B1741D00-D191-7A10-D9A0-000000000001";
    public static final String BLUETOOTH_START_SCAN_ACTION = "start_scan_action";
    public static final String BLUETOOTH_STOP_SCAN_ACTION = "stop_scan_action";
    public static final String BLUETOOTH_START_SCAN_NOTIFICATION_ACTION = "start_scan_notification_action";
    public static final String BLUETOOTH_STOP_SCAN_NOTIFICATION_ACTION = "stop_scan_notification_action";
    public static final String BLUETOOTH_STOP_PLAYER_ACTION = "stop_player_action";
    public static final String BLUETOOTH_DEVICE_LOST_ACTION = "device_lost_act";
    public static final String BLUETOOTH_REGION_MATCHED_ACTION = "region_matched_action";
    public static final String BLUETOOTH_UPDATE_REGIONS_ACTION = "update_regions_action";
    public static final String BLUETOOTH_NOTIFY_PHONE_FOUND_ACTION = "notify_phone_found_action";
    public static final String BLUETOOTH_DEVICE_DISCOVERED_ACTION = "device_discovered_act";
    public static final String BLUETOOTH_DEVICE_PARAM = "device_param";

    public static final String INTENT_ACTION_AUTH_SESSION_EXPIRED = "com.belvovio. uanataca.actions.widgets_update";
    public static final String INTENT_ACTION_UPDATE_WIDGETS = "com.belvovio.actions.widgets_update";

    /**
     * These fields are boxed and not final. SIGN_REQUEST_CODE takes the value 0 once, at
     * initialization, and does not follow later reassignments of OPERATION_SUCCESS. Comparing such
     * Integer fields with == works only while values stay within the autobox cache range of -128
     * to 127.
     */
    public static Integer OPERATION_SUCCESS = 0;
    public static Integer SIGN_REQUEST_CODE = OPERATION_SUCCESS;

    public enum Command {SIGN, VERIFY}

    public static final String GRAPHSIGN_INTENT_ID = "graphometric_signature";
    public static final String GRAPHSIGN_GETINITIALSSIGNATURE = "DrawInitialsSignature";
    public static final String GRAPHSIGN_GETFULLSIGNATURE = "DrawFullSignature";
    public static final int GET_SIGNATURE_DRAWER_GRAPH = 123;

    public static final String CADES_FILE_FORMAT = "CADES";
    public static final String XADES_FILE_FORMAT = "XADES";
    public static final String PADES_FILE_FORMAT = "PADES";

    public static final String CADES_FILE_FORMAT_LABEL = "CAdES";
    public static final String XADES_FILE_FORMAT_LABEL = "XAdES";
    public static final String PADES_FILE_FORMAT_LABEL = "PAdES";

    public static final String PDF_MIMETYPE = "application/pdf";
    public static final String XML_MIMETYPE = "text/xml";
    public static final String P7M_MIMETYPE = "application/pkcs7-mime";
    public static final String XP7M_MIMETYPE = "application/x-pkcs7-mime";
    public static final String PNG = ".png";

    /**
     * The constant names are the lowercase extensions themselves, so valueOf with a dotless
     * lowercase extension finds a member, while an uppercase or unknown one throws
     * IllegalArgumentException.
     */
    public enum MS_OFFICE_EXTENSIONS {
        doc,
        dot,
        docx,
        dotx,
        docm,
        dotm,
        xls,
        xlt,
        xla,
        xlsx,
        xltx,
        xlsm,
        xltm,
        xlam,
        xlsb,
        ppt,
        pot,
        pps,
        ppa,
        pptx,
        potx,
        ppsx,
        ppam,
        pptm,
        potm,
        ppsm
    }

    public static final int MAX_POWER_ON_INTERVALS = 2;
    public static final int TURNOFF_TIMEOUT_IN_HOUR_MAX = 12;
    public static final int MINUTES_IN_HOUR = 60;
    public static final int SECONDS_IN_MINUTE = 60;
    /**
     * 60 minutes times 12 hours gives 720, the upper bound; TURNOFF_TIMEOUT_MIN gives the lower
     * bound of 1.
     */
    public static final int TURNOFF_TIMEOUT_MAX = MINUTES_IN_HOUR * TURNOFF_TIMEOUT_IN_HOUR_MAX;
    public static final int TURNOFF_TIMEOUT_MIN = 1;
    public static final int WEB_TIMEOUT = 12000;

    // Constants for energy profiles definitions
    public static final String SELECTED_PROFILE = "SELECTED_PROFILE";
    public static final int FREQUENT_ENERGY_PROFILE = 0;
    /**
     * The three profile values are 0, 480 (8 * 60) and 5. They do not rise in declaration order,
     * so numeric order does not rank them.
     */
    public static final int USUAL_ENERGY_PROFILE = 8 * MINUTES_IN_HOUR;
    public static final int OCCASIONAL_ENERGY_PROFILE = 5;
    /**
     * The two ddnang schemes and FILE_SCHEME include "://", but CONTENT_SCHEME is the bare scheme
     * name, so it fits a comparison with a parsed scheme rather than a string prefix test.
     */
    public static final String DDNA_HTTP_SCHEME = "ddnang+http://";
    public static final String DDNA_HTTPS_SCHEME = "ddnang+https://";
    public static final String FILE_SCHEME = "file://";
    public static final String CONTENT_SCHEME = "content";

    // Constants for schedule intervals definitions
    public static final String POWERON_SCHEDULING_PARAM = "scheduling";
    public static final String HOUR_PARAM = "hour";
    public static final String MINUTE_PARAM = "minute";

    public static final int FINDME_TIMEOUT = 5000;

    public static final String EXTERNAL_APP = "external_app";
    /**
     * 123 + 887 = 1010.
     */
    public static final int SIGN_FROM_OTHER_APP_NOT_LOGGED = GET_SIGNATURE_DRAWER_GRAPH + 887;

    public final static String HOMEPATH = "file:///android_asset/homepage/home.html";

    /**
     * 123 + 677 = 800.
     */
    public final static int GO_BACK_WEBVIEW = GET_SIGNATURE_DRAWER_GRAPH + 677;

    public static final String POSTFIX_USER_AGENT = " - DigitalDNA-App";

    public static final String BACK_TO_HOME = "backtohome";

    public static final String DDNA_KEY2 = "DigitalDNA Key";


    public final static String DDNA_KEY = "DigitalDNA-";
    public static final int GET_GEOLOCALIZATION_PERMISSION = 451;

    public static final String AFIRMA_INTENT_SCHEME = "intent://sign?";
    public static final String AFIRMA_SIGN_SCHEME = "afirma://sign?";
    public static final String DDNA_SIGN_SCHEME = "ddnasign";

    public static final int REQUEST_CODE_LOCATION_SETTING = 2017;

    public final static String DDNA_PREFERENCES = "bit4idddna";

    public static final String EXTERNAL_ACTIVITY_CALLED = "external_activity_called";


    public static final String SERVICE_START_FOREGROUND = "service_start_foreground";
    public static final String SERVICE_STOP_FOREGROUND = "service_stop_foreground";

    public static final String DOWNLOAD_LINKS_STARTED = "DOWNLOAD_LINKS_STARTED";
    public static final String DOWNLOAD_LINKS_FINISHED = "DOWNLOAD_LINKS_FINISHED";
    public static final String DOWNLOAD_LINKS_TAG_STATUS = "DOWNLOAD_LINKS_TAG_STATUS";
    public static final String BROADCAST_ACTION_DOWNLOAD_LINKS = "BROADCAST_ACTION_DOWNLOAD_LINKS";

    public final static int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 10;

    public static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "notification_Channel";

    public static final int SPLASH_LONG_TIMEOUT = 1000;
    public static final int SPLASH_SHORT_TIMEOUT = 1000;

    /**
     * These error codes run from -1 to -6, apart from OPERATION_SUCCESS (0), as long as no field
     * is reassigned.
     */
    public static Integer LOW_SPACE_ERROR = -4;

    public static Integer FILE_READ_ERROR = -2;
    public static Integer UNKNOWN_ERROR = -5;
    public static Integer OPERATION_CANCELED = -1;
    public static Integer SIGN_ERROR = -3;
    public static Integer NO_PROFILE_ERROR = -6;

    //NOTIFICATIONS
    public static final String NOTIFICATION_DATE_FORMAT = "dd/MM/yyyy - HH:mm";

    public static final int DAYS_TO_AUTO_UPDATE_CERTIFICATES = 90;

    /**
     * Starts at 0 and is shared by the whole process. Writes to a non-volatile long are not
     * guaranteed to be atomic across threads.
     */
    public static long BACK_PRESSED_TIME = 0;

    private final static String SCHEME_MIDDLE = "://";

    public static final String CACHE_FILE_PREFIX = "ddna-";

    public static final String CERTIFICATE = "certificate";

    public static final String TIMESTAMPS_FOLDER_NAME = "Timestamps";
}
