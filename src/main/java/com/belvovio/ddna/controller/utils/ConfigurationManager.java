/*
 * Reads the app's feature flags and strings from resources through two private helpers, one for
 * booleans and one for strings. It also derives two values from them: how many device types are
 * enabled and which countries to offer. Nothing is cached, so every call goes back to the
 * Context's resources and follows whatever resource qualifiers that Context resolves. The methods
 * are static and hold no state, so their call order does not matter.
 */
package com.belvovio.ddna.controller.utils;

import android.content.Context;

import com.belvovio.ddna.R;

import org.apache.commons.lang3.EnumUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The flavour's static configuration. Every value is a setting shipped in res/values
 * (config.xml).
 */
public class ConfigurationManager {

    /**
     * Countries the sites list can be downloaded for; the name is what PrefUtils stores.
     */
    public enum COUNTRY {IT, ES, ES_GT, ES_PE, ES_DO, EN_KY, ES_EC, ES_PY}

    /**
     * Resources.getBoolean throws Resources.NotFoundException when no value resolves for the id; a
     * missing flag fails here rather than counting as false.
     */
    private static boolean bool(Context context, int resId) {
        return context.getResources().getBoolean(resId);
    }

    /**
     * Same lookup for text: Context.getString resolves the string for the context's current locale
     * and configuration.
     */
    private static String string(Context context, int resId) {
        return context.getString(resId);
    }

    /**
     * Each getter down to the string section is a one-line read of its own R.bool flag. A new
     * feature flag takes a new resource entry plus a getter in the same form.
     */
    public static boolean areAnalyticsLogEnabled(Context context) { return bool(context, R.bool.config_analytics_log_enabled); }
    public static boolean areLargeNamesSupportedForGraphicSign(Context context) { return bool(context, R.bool.config_large_names_for_graphic_sign); }
    public static boolean areSecurityTasksEnabled(Context context) { return bool(context, R.bool.config_security_tasks_enabled); }
    /**
     * This flag is not one of the four that getSupportedDeviceTypesCount counts.
     */
    public static boolean getBluetoothSupport(Context context) { return bool(context, R.bool.config_bluetooth_support); }
    public static boolean getDigitalDNAKeySupport(Context context) { return bool(context, R.bool.config_digital_dna_key_support); }
    public static boolean getMiniLectorBlueSupport(Context context) { return bool(context, R.bool.config_mini_lector_blue_support); }
    public static boolean getNFCProfileSupport(Context context) { return bool(context, R.bool.config_nfc_profile_support); }
    public static boolean getRemoteAccountSupport(Context context) { return bool(context, R.bool.config_remote_account_support); }
    public static boolean getShouldShowFAQInSupport(Context context) { return bool(context, R.bool.config_show_faq_in_support); }
    public static boolean getShouldShowSendEmailInSupport(Context context) { return bool(context, R.bool.config_show_send_email_in_support); }
    public static boolean getShouldShowSupportNumber(Context context) { return bool(context, R.bool.config_show_support_number); }
    public static boolean getShouldShowSupportServiceInSupport(Context context) { return bool(context, R.bool.config_show_support_service_in_support); }
    public static boolean getShouldShowVirtualTour(Context context) { return bool(context, R.bool.config_show_virtual_tour); }
    /**
     * This class reads the flag next to the alternative server URLs below but never switches
     * between them itself.
     */
    public static boolean isAlternativeServerEnabled(Context context) { return bool(context, R.bool.config_alternative_server_enabled); }
    public static boolean isAutoUpdateCertificatesEnabled(Context context) { return bool(context, R.bool.config_auto_update_certificates_enabled); }
    /**
     * This flag and isSelectCountryForcedEnabled are separate from getCountries, which filters
     * only on the names it is given.
     */
    public static boolean isCountrySelectionSupported(Context context) { return bool(context, R.bool.config_country_selection_supported); }
    public static boolean isECCSignSupported(Context context) { return bool(context, R.bool.config_ecc_sign_supported); }
    public static boolean isGoogleAuthenticatorSupportedForOtp(Context context) { return bool(context, R.bool.config_google_authenticator_for_otp); }
    public static boolean isGraphicSignatureWithLogo(Context context) { return bool(context, R.bool.config_graphic_signature_with_logo); }
    public static boolean isLTVEnabled(Context context) { return bool(context, R.bool.config_ltv_enabled); }
    public static boolean isLastSeenLimitEnabled(Context context) { return bool(context, R.bool.config_last_seen_limit_enabled); }
    public static boolean isLocalDeviceSupported(Context context) { return bool(context, R.bool.config_local_device_supported); }
    public static boolean isMultipleCertsSupported(Context context) { return bool(context, R.bool.config_multiple_certs_supported); }
    public static boolean isMultipleProfilesSupported(Context context) { return bool(context, R.bool.config_multiple_profiles_supported); }
    public static boolean isOtpEnabled(Context context) { return bool(context, R.bool.config_otp_enabled); }
    public static boolean isPdfGraphicSignEditableEnabled(Context context) { return bool(context, R.bool.config_pdf_graphic_sign_editable); }
    public static boolean isResetPinWithOTPEnabled(Context context) { return bool(context, R.bool.config_reset_pin_with_otp_enabled); }
    public static boolean isSelectCountryForcedEnabled(Context context) { return bool(context, R.bool.config_select_country_forced); }
    public static boolean isTimestampButtonVisibleInHome(Context context) { return bool(context, R.bool.config_timestamp_button_visible_in_home); }
    public static boolean isTimestampSupported(Context context) { return bool(context, R.bool.config_timestamp_supported); }
    public static boolean loadTermsTextFromResources(Context context) { return bool(context, R.bool.config_load_terms_text_from_resources); }
    public static boolean mustShowUnlockPin(Context context) { return bool(context, R.bool.config_must_show_unlock_pin); }
    public static boolean showFirstAccess(Context context) { return bool(context, R.bool.config_show_first_access); }
    public static boolean showPinConstraintsAboveTextViews(Context context) { return bool(context, R.bool.config_show_pin_constraints_above_text_views); }
    public static boolean showPlaceholderLinesInSignPreview(Context context) { return bool(context, R.bool.config_show_placeholder_lines_in_sign_preview); }

    /** "" when the sites list is not downloaded. */
    public static String getDownloadSitesUrl(Context context) { return string(context, R.string.config_download_sites_url); }
    /** "" when the user chooses the timestamp provider. */
    public static String getStaticTimestamp(Context context) { return string(context, R.string.config_static_timestamp); }
    /**
     * Each string getter returns the raw resource text, with no trimming or URL checks.
     */
    public static String getDocumentFolderName(Context context) { return string(context, R.string.config_document_folder_name); }
    public static String getCustomUrl(Context context) { return string(context, R.string.config_custom_url); }
    public static String getFacebookUrl(Context context) { return string(context, R.string.config_facebook_url); }
    public static String getTwitterUrl(Context context) { return string(context, R.string.config_twitter_url); }
    public static String getLinkedInUrl(Context context) { return string(context, R.string.config_linkedin_url); }
    /**
     * The server URLs come in three groups (plain, alternative, Isam), each with a prod, dev and
     * loc entry. Choosing among them is left to the caller.
     */
    public static String getProdServer(Context context) { return string(context, R.string.config_prod_server); }
    public static String getDevServer(Context context) { return string(context, R.string.config_dev_server); }
    public static String getLocServer(Context context) { return string(context, R.string.config_loc_server); }
    public static String getAlternativeUanatacaProdServer(Context context) { return string(context, R.string.config_alternative_prod_server); }
    public static String getAlternativeUanatacaDevServer(Context context) { return string(context, R.string.config_alternative_dev_server); }
    public static String getAlternativeUanatacaLocServer(Context context) { return string(context, R.string.config_alternative_loc_server); }
    public static String getIsamProdServer(Context context) { return string(context, R.string.config_isam_prod_server); }
    public static String getIsamDevServer(Context context) { return string(context, R.string.config_isam_dev_server); }
    public static String getIsamLocServer(Context context) { return string(context, R.string.config_isam_loc_server); }

    /**
     * Number of device types a profile can be made with.
     */
    public static int getSupportedDeviceTypesCount(Context context) {
        // Counts how many of the four flags in the array are true, so the result lies between 0
        // and 4. With only the NFC profile and remote account flags on, it is 2.
        int count = 0;
        for (boolean supported : new boolean[]{getMiniLectorBlueSupport(context), getDigitalDNAKeySupport(context),
                getNFCProfileSupport(context), getRemoteAccountSupport(context)}) {
            if (supported) count++;
        }
        return count;
    }

    /**
     * The countries among the cached names, in their order; every country when none is known, so
     * the list is never empty.
     */
    public static List<COUNTRY> getCountries(Context context, String[] cachedNames) {
        // A fresh ArrayList, so the caller may modify it.
        List<COUNTRY> countries = new ArrayList<>();
        // A null array is treated like an empty one and ends in the full list.
        if (cachedNames != null) {
            for (String name : cachedNames) {
                // EnumUtils.isValidEnum returns false for null and for names that don't match a
                // constant exactly, case included, so "es" and "FR" are skipped. Duplicates are
                // kept, so {"ES", "FR", "IT", "ES"} gives [ES, IT, ES].
                if (EnumUtils.isValidEnum(COUNTRY.class, name)) countries.add(COUNTRY.valueOf(name));
            }
        }
        // The fallback follows declaration order, IT first and ES_PY last, giving eight entries.
        if (countries.isEmpty()) countries.addAll(Arrays.asList(COUNTRY.values()));
        return countries;
    }
}
