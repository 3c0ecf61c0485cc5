/*
 * Reads and writes the app's settings as static calls on one private SharedPreferences file,
 * reached through the application context unless the caller passes a Context. Lists (countries,
 * bookmarks, profiles, history) are read whole, changed in memory and written back whole, so each
 * save rereads the stored list first. Profiles are matched by class and name, and at most one is
 * kept flagged current by setCurrentProfile. Secret values go through
 * storeEncrypted/getStoredAndDecrypted with the key from secretKey(). Every write uses apply(),
 * which updates memory at once and reaches disk asynchronously.
 */
package com.belvovio.ddna.controller.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.belvovio.bit4signtool.sign.models.SignatureImageType;
import com.belvovio.ddna.BuildConfig;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.controller.PreferencesManager;
import com.belvovio.ddna.controller.ProfileFactory;
import com.belvovio.ddna.core.BaseBit4idApplication;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.model.Bookmark;
import com.belvovio.ddna.model.BookmarkCountry;
import com.belvovio.ddna.model.DDNAKeyBit4idProfile;
import com.belvovio.ddna.model.DDNAKeyProfile;
import com.belvovio.ddna.model.DeviceLocation;
import com.belvovio.ddna.model.DeviceProfile;
import com.belvovio.ddna.model.FindMeMelody;
import com.belvovio.ddna.model.GraphicSignatureModel;
import com.belvovio.ddna.model.HistoryElement;
import com.belvovio.ddna.model.ImageFileModel;
import com.belvovio.ddna.model.LocalizedLabels;
import com.belvovio.ddna.model.Profile;
import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The app's persistence, all static, in the SharedPreferences file Constants.DDNA_PREFERENCES.
 * Profiles are kept as a JSON array of Profile.serialize(); the current one carries its "current"
 * flag. Find-me and device values live in controller/PreferencesManager. PINs and other secrets
 * are encrypted with AES-GCM under a key the app generates on first use and keeps in its private
 * no-backup storage.
 */
public class PrefUtils {

    /**
     * Holds a JSON array string; loadProfiles reads "[]" when the key is absent.
     */
    private static final String PROFILES = "profiles";
    /** Where versions before the "current" flag of Profile kept the current profile's name. */
    private static final String OLD_CURRENT_PROFILE = "current_profile";
    /**
     * Read with default true, so a fresh install counts as a first start until
     * setFirstTime(false).
     */
    private static final String FIRST_TIME = "first_time";
    private static final String UPDATED = "updated";
    private static final String APP_VERSION_CODE = "app_version_code";
    private static final String LAST_SEEN = "last_seen";
    /**
     * Also defaults to true when never written, like TUTORIAL_TO_BE_SHOWN.
     */
    private static final String SHOULD_CONFIGURE = "should_configure";
    private static final String TUTORIAL_TO_BE_SHOWN = "tutorial_to_be_shown";
    private static final String LANGUAGE = "language";
    private static final String LANGUAGE_FLAG_URL = "language_flag_url";
    private static final String CACHED_DYNAMIC_LINKS = "cached_dynamic_links";
    private static final String PRIVACY_URL = "privacy_url";
    private static final String LAST_MODIFIED = "last_modified";
    private static final String LAST_VERSION_CODE = "last_version_code";
    private static final String BOOKMARKS = "bookmarks";
    private static final String HISTORY = "history";
    private static final String GRAPHIC_SIGNATURE_REQUESTED = "graphic_signature_requested";
    private static final String AUTOMATIC_GEOCODING_REQUESTED = "automatic_geocoding_requested";
    /**
     * Keeps PINs under their own keys: storePin("x", ...) writes "stored_pin_x", and that full key
     * is also what the ciphertext is bound to.
     */
    private static final String STORED_PIN_PREFIX = "stored_pin_";

    /** Ten minutes in the background end the session when the last-seen limit is on. */
    private static final long LAST_SEEN_LIMIT_MS = 10 * 60 * 1000L;

    /**
     * File name inside the no-backup directory; secretKey only reuses it when it holds exactly 32
     * bytes.
     */
    private static final String KEY_FILE = "prefs_secret.key";
    /**
     * GCM's standard 96-bit nonce; encrypt writes it first and decrypt reads it back from the same
     * offset.
     */
    private static final int GCM_IV_LENGTH = 12;
    /**
     * doFinal appends a 16-byte tag, so a 4-byte PIN is stored as 12 + 4 + 16 = 32 bytes, 44
     * Base64 characters.
     */
    private static final int GCM_TAG_BITS = 128;

    /**
     * Lets callers without a Context reach the same file the Context overload opens.
     */
    private static SharedPreferences prefs() {
        return prefs(BaseBit4idApplication.getAppContext());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(Constants.DDNA_PREFERENCES, Context.MODE_PRIVATE);
    }

    // ---------------------------------------------------------------- app start and flags

    public static void clearCurrentProfileOldPreferences() {
        // Removing an absent key is a no-op, so this can run on every start.
        prefs().edit().remove(OLD_CURRENT_PROFILE).apply();
    }

    public static boolean isFirstTime() {
        return prefs().getBoolean(FIRST_TIME, true);
    }

    public static void setFirstTime(boolean firstTime) {
        prefs().edit().putBoolean(FIRST_TIME, firstTime).apply();
    }

    public static boolean isUpdated() {
        return prefs().getBoolean(UPDATED, false);
    }

    public static void setUpdated(boolean updated) {
        prefs().edit().putBoolean(UPDATED, updated).apply();
    }

    /**
     * When another version of the app wrote the preferences, the updated flag is cleared so that
     * the next start runs the update step again.
     */
    public static void resetIfNeeded() {
        // The -1 default makes an install that never stored a code count as another version too.
        // Example: stored 41, build 42, so 42 is written and updated becomes false.
        if (prefs().getInt(APP_VERSION_CODE, -1) != BuildConfig.VERSION_CODE) {
            // One edit changes both, so the version is never recorded without the flag being
            // cleared.
            prefs().edit().putInt(APP_VERSION_CODE, BuildConfig.VERSION_CODE).putBoolean(UPDATED, false).apply();
        }
    }

    public static void updateLastSeen() {
        prefs().edit().putLong(LAST_SEEN, System.currentTimeMillis()).apply();
    }

    /**
     * True once the app has stayed unseen longer than the limit. A session never seen is not
     * expired.
     */
    public static boolean lastSeenIsExpired(Context context) {
        // 0 stands for never written, which the next line treats as not expired.
        long lastSeen = prefs(context).getLong(LAST_SEEN, 0L);
        // Example: last seen 11 minutes ago gives 660000 > 600000, so expired; exactly 600000 ms
        // is not, because the test is strict.
        return lastSeen != 0L && System.currentTimeMillis() - lastSeen > LAST_SEEN_LIMIT_MS;
    }

    public static boolean getShouldConfigure() {
        return prefs().getBoolean(SHOULD_CONFIGURE, true);
    }

    public static void setShouldConfigure(boolean shouldConfigure) {
        prefs().edit().putBoolean(SHOULD_CONFIGURE, shouldConfigure).apply();
    }

    public static boolean tutorialIsToBeShown() {
        return prefs().getBoolean(TUTORIAL_TO_BE_SHOWN, true);
    }

    public static void setTutorialIsToBeShown(boolean toBeShown) {
        prefs().edit().putBoolean(TUTORIAL_TO_BE_SHOWN, toBeShown).apply();
    }

    // ---------------------------------------------------------------- country and sites list

    public static String getLanguage(String defaultValue) {
        return prefs().getString(LANGUAGE, defaultValue);
    }

    public static void putLanguage(String language) {
        prefs().edit().putString(LANGUAGE, language).apply();
    }

    public static String getSelectedLanguageFlagUrl(String defaultValue) {
        return prefs().getString(LANGUAGE_FLAG_URL, defaultValue);
    }

    public static void setSelectedLanguageFlagUrl(String flagUrl) {
        prefs().edit().putString(LANGUAGE_FLAG_URL, flagUrl).apply();
    }

    /**
     * The downloaded countries and their links; before the first download, the list shipped in the
     * assets. Empty when neither can be read.
     */
    public static List<BookmarkCountry> getCachedDynamicLinks() {
        String json = prefs().getString(CACHED_DYNAMIC_LINKS, null);
        // Null means no download has been cached yet, so the bundled list is parsed instead.
        if (json == null) json = AssetsUtils.readDefaultSitesJsonFromAssets();
        try {
            // The TypeToken carries the generic list type Gson needs; Gson returns null for null
            // or empty input, handled next.
            List<BookmarkCountry> countries = new Gson().fromJson(json, new TypeToken<List<BookmarkCountry>>() {}.getType());
            if (countries != null) return countries;
        } catch (RuntimeException e) {
            Logger.error(e);
        }
        return new ArrayList<>();
    }

    public static void saveCachedDynamicLinks(List<BookmarkCountry> countries) {
        prefs().edit().putString(CACHED_DYNAMIC_LINKS, new Gson().toJson(countries)).apply();
    }

    public static String[] getCachedDynamicLinksCountriesNames() {
        // Parses the cache once; names keep the stored order, so index i matches
        // getCachedDynamicLinks().get(i) while the cache is unchanged.
        List<BookmarkCountry> countries = getCachedDynamicLinks();
        String[] names = new String[countries.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = countries.get(i).getName();
        }
        return names;
    }

    /**
     * The labels of the cached country with this name (a COUNTRY name), or null.
     */
    public static LocalizedLabels getRemoteLocalizedLabelsForCountry(String countryCode) {
        // Reparses the cache on each call; the match is exact and case-sensitive, and the first
        // country with that name wins.
        for (BookmarkCountry country : getCachedDynamicLinks()) {
            if (country.getName().equals(countryCode)) return country.getLabels();
        }
        return null;
    }

    public static String getPrivacyUrl(String defaultValue) {
        return prefs().getString(PRIVACY_URL, defaultValue);
    }

    public static void setPrivacyUrl(String privacyUrl) {
        prefs().edit().putString(PRIVACY_URL, privacyUrl).apply();
    }

    public static String getLastModified() {
        return prefs().getString(LAST_MODIFIED, null);
    }

    public static void setLastModified(String lastModified) {
        prefs().edit().putString(LAST_MODIFIED, lastModified).apply();
    }

    public static int getLastVersionCode() {
        return prefs().getInt(LAST_VERSION_CODE, 0);
    }

    public static void setLastVersionCode(int versionCode) {
        prefs().edit().putInt(LAST_VERSION_CODE, versionCode).apply();
    }

    // ---------------------------------------------------------------- bookmarks

    public static ArrayList<Bookmark> loadBookmarks() {
        String json = prefs().getString(BOOKMARKS, null);
        ArrayList<Bookmark> bookmarks = null;
        if (json != null) {
            bookmarks = new Gson().fromJson(json, new TypeToken<ArrayList<Bookmark>>() {}.getType());
        }
        // An absent key, or JSON that parses to null, gives an empty, modifiable list.
        return bookmarks != null ? bookmarks : new ArrayList<Bookmark>();
    }

    /**
     * Adds a favourite chosen by the user.
     */
    public static void saveBookmark(String label, String url, String icon) {
        ArrayList<Bookmark> bookmarks = loadBookmarks();
        // No duplicate check: saving the same label and URL twice stores two entries.
        bookmarks.add(new Bookmark(label, url, icon, true));
        saveBookmarks(bookmarks);
    }

    public static void saveBookmarks(List<Bookmark> bookmarks) {
        // Replaces the whole stored list, so callers pass the full list, not only new items.
        prefs().edit().putString(BOOKMARKS, new Gson().toJson(bookmarks)).apply();
    }

    // ---------------------------------------------------------------- profiles

    /**
     * Every stored profile, in the order they were added. A profile that can't be read back is
     * left out.
     */
    public static List<Profile> loadProfiles() {
        ArrayList<Profile> profiles = new ArrayList<>();
        try {
            // If the stored text is not a JSON array, the outer catch logs it and the method
            // returns an empty list.
            JSONArray array = new JSONArray(prefs().getString(PROFILES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                // The inner catch skips only the unreadable entry. Since stores write back only
                // what loaded, the next save drops that entry.
                try {
                    profiles.add(ProfileFactory.loadProfile(array.getJSONObject(i)));
                } catch (ProfileFactory.ProfileFactoryException e) {
                    Logger.error(e);
                }
            }
        } catch (JSONException e) {
            Logger.error(e);
        }
        return profiles;
    }

    private static void storeProfiles(List<Profile> profiles) {
        JSONArray array = new JSONArray();
        try {
            for (Profile profile : profiles) {
                // serialize() can throw; the catch below then leaves the stored array as it was.
                array.put(profile.serialize());
            }
        } catch (IOException | JSONException e) {
            Logger.error(e);
            // Returns before the edit, so a failed profile never causes a partial list to be
            // written.
            return;
        }
        prefs().edit().putString(PROFILES, array.toString()).apply();
    }

    private static boolean sameProfile(Profile a, Profile b) {
        // Two profiles with the same name but different classes are separate entries.
        return a.getClass() == b.getClass() && a.getName().equals(b.getName());
    }

    /**
     * Replaces the stored profile of the same type and name, or adds it at the end.
     */
    public static void saveProfile(Profile profile) {
        List<Profile> profiles = loadProfiles();
        // Replacing in place keeps the profile's position; only a new profile goes to the end.
        boolean replaced = false;
        for (int i = 0; i < profiles.size(); i++) {
            if (sameProfile(profiles.get(i), profile)) {
                profiles.set(i, profile);
                replaced = true;
                // Only the first matching entry is replaced.
                break;
            }
        }
        if (!replaced) profiles.add(profile);
        storeProfiles(profiles);
    }

    /**
     * Returns false and writes nothing when no stored profile matches by class and name.
     */
    public static boolean removeProfile(Profile profile) {
        List<Profile> profiles = loadProfiles();
        for (int i = 0; i < profiles.size(); i++) {
            if (sameProfile(profiles.get(i), profile)) {
                profiles.remove(i);
                storeProfiles(profiles);
                return true;
            }
        }
        return false;
    }

    public static void removeAllProfiles() {
        // After removal, loadProfiles falls back to "[]" and returns an empty list.
        prefs().edit().remove(PROFILES).apply();
    }

    public static boolean hasProfiles() {
        // Parses every stored profile only to test for emptiness.
        return !loadProfiles().isEmpty();
    }

    public static Profile getProfile(String name) {
        // Unlike sameProfile, this matches on name alone, so it returns the first profile of any
        // class with that name.
        for (Profile profile : loadProfiles()) {
            if (profile.getName().equals(name)) return profile;
        }
        return null;
    }

    /**
     * The profile last used, or null when none is marked current.
     */
    public static Profile getCurrentProfile() {
        for (Profile profile : loadProfiles()) {
            // Boolean.TRUE.equals counts a null flag as not current.
            if (Boolean.TRUE.equals(profile.isCurrent())) return profile;
        }
        return null;
    }

    /**
     * Marks this profile, and no other, as current, and stores it as it is now.
     */
    public static void setCurrentProfile(Profile profile) {
        List<Profile> profiles = loadProfiles();
        // Set before the loop, so the stored instance carries the flag even when it is appended.
        profile.setCurrent(true);
        boolean found = false;
        // No break: every entry must be visited to clear the flag on the others. Example: [A
        // current, B] with B given leaves A false and B stored with true.
        for (int i = 0; i < profiles.size(); i++) {
            if (sameProfile(profiles.get(i), profile)) {
                profiles.set(i, profile);
                found = true;
            } else {
                // Only the flag changes; the other profiles are written back as they were loaded.
                profiles.get(i).setCurrent(false);
            }
        }
        if (!found) profiles.add(profile);
        storeProfiles(profiles);
    }

    public static Profile getDDNAKeyProfile() {
        for (Profile profile : loadProfiles()) {
            // Returns the first profile of either key class in stored order.
            if (profile instanceof DDNAKeyProfile || profile instanceof DDNAKeyBit4idProfile) return profile;
        }
        return null;
    }

    public static boolean hasDDNAKeyProfileAlreadySetup() {
        return getDDNAKeyProfile() != null;
    }

    /**
     * One Bluetooth device (reader or key) at a time can be paired with the app.
     */
    public static boolean hasLocalDeviceAlreadySetup() {
        for (Profile profile : loadProfiles()) {
            if (profile instanceof DeviceProfile) return true;
        }
        return false;
    }

    /**
     * Reads the stored certificate lists only: no device or server is asked.
     */
    public static boolean hasProfilesWithAuthCertificate() {
        for (Profile profile : loadProfiles()) {
            // The first certificate marked for client authentication ends both loops.
            for (CryptokiCertificate certificate : profile.getCertificates()) {
                if (certificate.isForClientAuthentication()) return true;
            }
        }
        return false;
    }

    public static boolean hasProfilesWithSignCertificate() {
        for (Profile profile : loadProfiles()) {
            for (CryptokiCertificate certificate : profile.getCertificates()) {
                if (certificate.isForDigitalSignature()) return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- encrypted values

    public static void storePin(String key, String pin, Context context) {
        // The prefixed key is used both as the preference key and as the associated data.
        storeEncrypted(STORED_PIN_PREFIX + key, pin, context);
    }

    public static String getStoredPin(String key, String defaultValue, Context context) {
        return getStoredAndDecrypted(STORED_PIN_PREFIX + key, defaultValue, context);
    }

    public static void removeStoredPin(String key, Context context) {
        remove(STORED_PIN_PREFIX + key, context);
    }

    /**
     * Stores Base64(iv | AES-GCM ciphertext and tag); the preference key is bound in as associated
     * data, so a value can't be read back under another key. A null value removes the key.
     */
    public static void storeEncrypted(String key, String value, Context context) {
        // Null clears the entry instead of encrypting, so reading it later gives the default.
        if (value == null) {
            remove(key, context);
            return;
        }
        try {
            byte[] iv = new byte[GCM_IV_LENGTH];
            // A fresh random IV for each encryption, since GCM must not reuse an IV under the same
            // key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(context), new GCMParameterSpec(GCM_TAG_BITS, iv));
            // Binds the preference key into the tag; a value copied under another key fails the
            // tag check when decrypted.
            cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Layout: 12 IV bytes, then ciphertext with the tag appended, as the decrypt side
            // expects.
            byte[] stored = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, stored, 0, iv.length);
            System.arraycopy(sealed, 0, stored, iv.length, sealed.length);
            prefs(context).edit().putString(key, Base64.encodeToString(stored, Base64.NO_WRAP)).apply();
        } catch (GeneralSecurityException | IOException e) {
            Logger.error(e);
        }
    }

    /**
     * The decrypted value, or defaultValue when nothing is stored or it can't be decrypted.
     */
    public static String getStoredAndDecrypted(String key, String defaultValue, Context context) {
        String stored = prefs(context).getString(key, null);
        if (stored == null) return defaultValue;
        try {
            // Bad Base64 throws IllegalArgumentException, which the catch below turns into
            // defaultValue.
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Takes the IV from the first GCM_IV_LENGTH bytes of the decoded data.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(context), new GCMParameterSpec(GCM_TAG_BITS, data, 0, GCM_IV_LENGTH));
            cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
            // The tag is checked here. A wrong key, a different preference key or altered bytes
            // throw a GeneralSecurityException, and the method returns defaultValue.
            byte[] plain = cipher.doFinal(data, GCM_IV_LENGTH, data.length - GCM_IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            Logger.error(e);
            return defaultValue;
        }
    }

    public static void remove(String key, Context context) {
        prefs(context).edit().remove(key).apply();
    }

    /**
     * The app's AES-256 key, made on first use and kept in a private file outside backups.
     */
    private static synchronized SecretKey secretKey(Context context) throws IOException, GeneralSecurityException {
        // The no-backup directory is left out of backups, so on a restored device the key is
        // missing and earlier values decrypt to their defaults.
        File keyFile = new File(context.getNoBackupFilesDir(), KEY_FILE);
        // length() is 0 for a missing file, and any size other than 32 also leads to a new key.
        if (keyFile.length() == 32) {
            byte[] encoded = new byte[32];
            try (InputStream in = new FileInputStream(keyFile)) {
                // A short read falls through to generating and writing a new key.
                if (in.read(encoded) == 32) return new SecretKeySpec(encoded, "AES");
            }
        }
        // synchronized keeps two first calls from each generating and writing a different key.
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        // Overwrites any earlier file; values sealed under the old key then fail the tag check and
        // read back as defaults.
        try (FileOutputStream out = new FileOutputStream(keyFile)) {
            out.write(key.getEncoded());
        }
        return key;
    }

    // ---------------------------------------------------------------- find-me, device, location

    public static boolean getToggleStatusFindMeYourSmartphone() {
        // These find-me and device accessors only pass through to PreferencesManager.
        return PreferencesManager.getToggleStatusFindMeYourSmartphone();
    }

    public static void setToggleStatusFindMeYourSmartphone(boolean status) {
        PreferencesManager.setToggleStatusFindMeYourSmartphone(status);
    }

    public static boolean hasBeaconInfo() {
        return PreferencesManager.hasBeaconInfo();
    }

    public static int getDeviceMajor() {
        return PreferencesManager.getDeviceMajor();
    }

    public static int getDeviceMinor() {
        return PreferencesManager.getDeviceMinor();
    }

    public static FindMeMelody getFindMeMelody() {
        return PreferencesManager.getFindMeMelody();
    }

    public static DeviceLocation getLastLocation() {
        return PreferencesManager.getLastLocation();
    }

    public static void setLastLocation(DeviceLocation location) {
        PreferencesManager.setLastLocation(location);
    }

    // ---------------------------------------------------------------- signing

    /**
     * Hands the profile's graphic signature settings to the signing toolkit's preferences.
     */
    public static void configureGraphicSignature(Profile profile, Context context) {
        // Each setting is copied one by one into PreferencesManager.
        GraphicSignatureModel config = profile.getGraphicSignatureConfig();
        PreferencesManager.setGraphicSignatureReason(config.getSignatureReason());
        PreferencesManager.setGraphicSignatureShowReason(config.getShowSignatureReason());
        PreferencesManager.setGraphicSignatureShowDate(config.getGraphicSignatureShowDate());
        PreferencesManager.setGraphicSignatureShowLocation(config.getShowLocation());
        ImageFileModel logo = config.getCustomLogoBitmap();
        // Only a present bitmap overwrites the stored logo; the flag on the next line is written
        // either way.
        if (config.isCustomLogoBitmapSetted() && logo != null && logo.getBitmap() != null) {
            PreferencesManager.setCustomLogoBitmap(logo.getBitmap());
        }
        PreferencesManager.setIsCustomLogoBitmapSetted(config.isCustomLogoBitmapSetted());
        ImageFileModel initials = config.getInitialsGraphometricalSignatureImageFile();
        // A path is copied only when its file exists; otherwise the path stored earlier in
        // PreferencesManager stays.
        if (initials != null && initials.getFileExists()) {
            PreferencesManager.setInitialsGraphometricalSignatureImagePath(initials.getFilePath());
        }
        ImageFileModel full = config.getFullGraphometricalSignatureImageFile();
        if (full != null && full.getFileExists()) {
            PreferencesManager.setFullGraphometricalSignatureImagePath(full.getFilePath());
        }
        setSignatureImageTypeForGraphicSign(config.getSignatureImageType(), context);
    }

    public static void setSignatureImageTypeForGraphicSign(SignatureImageType type, Context context) {
        // Context is not used; the type goes straight to PreferencesManager.
        PreferencesManager.setGraphicSignatureImageType(type);
    }

    public static Bitmap getBitmapFromAssetsFile(Context context, String fileName) {
        // try-with-resources closes the asset stream. A missing asset gives IOException and
        // returns null, and undecodable data makes decodeStream return null.
        try (InputStream in = context.getAssets().open(fileName)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Logger.error(e);
            return null;
        }
    }

    public static boolean isGraphicSignatureRequested() {
        return prefs().getBoolean(GRAPHIC_SIGNATURE_REQUESTED, false);
    }

    public static void setGraphicSignatureRequested(boolean requested) {
        prefs().edit().putBoolean(GRAPHIC_SIGNATURE_REQUESTED, requested).apply();
    }

    public static boolean isAutomaticGeocodingRequested() {
        return prefs().getBoolean(AUTOMATIC_GEOCODING_REQUESTED, false);
    }

    public static void setAutomaticGeocodingRequested(boolean requested) {
        prefs().edit().putBoolean(AUTOMATIC_GEOCODING_REQUESTED, requested).apply();
    }

    // ---------------------------------------------------------------- history

    /**
     * Appends an operation (a client authentication, a signature ...) to the stored history.
     */
    @SuppressWarnings("unchecked")
    public static void saveHistoryElement(HistoryElement element) {
        ArrayList<HistoryElement> history = new ArrayList<>();
        try {
            // An absent key reads as null, which Serializer passes through, so the first save
            // starts a new list.
            Object stored = Serializer.deserializeObject(prefs().getString(HISTORY, null));
            if (stored != null) history = (ArrayList<HistoryElement>) stored;
            history.add(element);
            // The whole history is reserialized on each append. If the read or write fails,
            // nothing is stored and this element is dropped.
            prefs().edit().putString(HISTORY, Serializer.serializeObject(history)).apply();
        } catch (IOException | ClassNotFoundException e) {
            Logger.error(e);
        }
    }
}
