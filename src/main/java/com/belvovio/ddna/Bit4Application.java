/*
 * Application object that runs app-wide setup and session handling; Hilt generates
 * Hilt_Bit4Application on top of BaseBit4idApplication. onCreate initializes the card and reader
 * libraries, registers a widget-update receiver and the activity callbacks, starts services when a
 * DDNA key profile exists, migrates the stored country value and schedules periodic jobs. Process
 * start and stop events from ProcessLifecycleOwner record the last-seen time, and when it has
 * expired they wipe profiles and cookies. The activity callbacks count activities that are created
 * and not yet destroyed, and unregister the receiver once that count drops to zero.
 */
package com.belvovio.ddna;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belvovio.android.librootchecker.RootChecker;
import com.belvovio.android.scardlibrary.Configuration;
import com.belvovio.ble.BTReaderNG;
import com.belvovio.ddna.controller.PreferencesManager;
import com.belvovio.ddna.controller.broadcasts.UpdatesBroadcastReceiver;
import com.belvovio.ddna.controller.manager.BluetoothServiceManager;
import com.belvovio.ddna.controller.service.AppKilledService;
import com.belvovio.ddna.controller.service.SitesListService;
import com.belvovio.ddna.controller.service.UpdateCertificatesService;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.CookiesUtils;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.core.BaseBit4idApplication;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.model.Profile;

import dagger.hilt.android.HiltAndroidApp;

import java.util.Arrays;

import org.apache.commons.lang3.EnumUtils;

@HiltAndroidApp(BaseBit4idApplication.class)
public class Bit4Application extends Hilt_Bit4Application implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    /**
     * Process-wide holder reached through the static accessors; it changes only through
     * setSignActivity.
     */
    private static Activity signActivity;

    /**
     * Raised in onActivityCreated and lowered in onActivityDestroyed, so it counts activities that
     * are created and not yet destroyed.
     */
    private int activityStartedCount = 0;

    private UpdatesBroadcastReceiver updatesBroadcastReceiver;


    @Override
    public void onCreate() {
        super.onCreate();

        // inizializza librerie

        Configuration.initialize(this, BuildConfig.ADAPTERS);
        // Without this registration, the ON_START and ON_STOP handlers below would never run.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        Logger.debug("################### checking is device rooted");
        // The root check result is only logged; startup continues either way.
        Logger.debug("############################## isRooted: " + RootChecker.isDeviceRooted(this));

        // inizializzazioni varie
        PreferencesManager.setContext(mContext);
        PrefUtils.clearCurrentProfileOldPreferences();
        activityStartedCount = 0;
        updatesBroadcastReceiver = new UpdatesBroadcastReceiver();
        // Unregistered in onActivityDestroyed once the activity count falls to zero.
        registerReceiver(updatesBroadcastReceiver, new IntentFilter(Constants.INTENT_ACTION_UPDATE_WIDGETS));
        registerActivityLifecycleCallbacks(this);
        BTReaderNG.init(BuildConfig.API_KEY);

        // invocazioni

        if (ConfigurationManager.isLocalDeviceSupported(this) && PrefUtils.hasDDNAKeyProfileAlreadySetup()) {
            BluetoothServiceManager.getInstance().startService(this);
        }

        if (PrefUtils.hasDDNAKeyProfileAlreadySetup()) {
            // From Android 8.0 (API 26), a service started while the app may be in the background
            // goes through startForegroundService; older versions use startService.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, AppKilledService.class));
            } else {
                startService(new Intent(this, AppKilledService.class));
            }
        }

        // The first launch only clears the first-time flag, and the updated flag is set on a later
        // launch, only once.
        if (PrefUtils.isFirstTime()) {
            PrefUtils.setFirstTime(false);
        } else if (!PrefUtils.isUpdated()) {
            PrefUtils.setUpdated(true);
        }

        // An empty string is the default when no country is stored, and the migration check skips
        // empty values.
        String country = PrefUtils.getLanguage("");
        if(needToMigrateCurrentCountry(country)) migrateCurrentCountry(country);
        if(!ConfigurationManager.getDownloadSitesUrl(this).isEmpty()) SitesListService.schedule(this);

        if(ConfigurationManager.isAutoUpdateCertificatesEnabled(this)
                && !PrefUtils.loadProfiles().isEmpty()) UpdateCertificatesService.Scheduler.schedule(this);

    }

    /**
     * True only when country selection is supported and the stored value is non-empty and not
     * already a COUNTRY constant name. For example, "Italia" needs migration but "IT" does not.
     */
    private boolean needToMigrateCurrentCountry(String country) {
        return ConfigurationManager.isCountrySelectionSupported(this) && !country.isEmpty() && !EnumUtils.isValidEnum(ConfigurationManager.COUNTRY.class, country);
    }

    /**
     * Maps country names written in Italian, English, Portuguese or Spanish to COUNTRY constant
     * names; an unlisted name keeps its old value. Example: "Itália" is stored as "IT".
     */
    private void migrateCurrentCountry(String country) {
        String countryToMigrate;
        switch (country) {
            case "Spagna":
            case "Spain":
            case "Espanha":
            case "España":
                countryToMigrate = ConfigurationManager.COUNTRY.ES.name();
                PrefUtils.putLanguage(countryToMigrate);
                break;
            case "Italia":
            case "Italy":
            case "Itália":
                countryToMigrate = ConfigurationManager.COUNTRY.IT.name();
                PrefUtils.putLanguage(countryToMigrate);
                break;
            case "Isole Cayman":
            case "Cayman Islands":
            case "Ilhas Caimão":
                countryToMigrate = ConfigurationManager.COUNTRY.EN_KY.name();
                PrefUtils.putLanguage(countryToMigrate);
                break;
            case "República Dominicana":
            case "Dominican Republic":
            case "Repubblica Domenicana":
                countryToMigrate = ConfigurationManager.COUNTRY.ES_DO.name();
                PrefUtils.putLanguage(countryToMigrate);
                break;
            case "Ecuador":
                countryToMigrate = ConfigurationManager.COUNTRY.ES_EC.name();
                PrefUtils.putLanguage(countryToMigrate);
                break;
            case "Peru":
            case "Perú":
                countryToMigrate = ConfigurationManager.COUNTRY.ES_PE.name();
                PrefUtils.putLanguage(countryToMigrate);
                break;
            case "Paraguai":
            case "Paraguay":
                countryToMigrate = ConfigurationManager.COUNTRY.ES_PY.name();
                PrefUtils.putLanguage(countryToMigrate);
                break;
            case "Guatemala":
                countryToMigrate = ConfigurationManager.COUNTRY.ES_GT.name();
                PrefUtils.putLanguage(countryToMigrate);
                break;
        }

        // Runs for both migrated and unmatched values: any stored country not among the cached
        // dynamic-links country names is cleared to an empty string.
        if(!Arrays.asList(PrefUtils.getCachedDynamicLinksCountriesNames()).contains(PrefUtils.getLanguage(""))){
            PrefUtils.putLanguage("");
        }
    }

    public static Activity getSignActivity() {
        return signActivity;
    }

    public static void setSignActivity(Activity activity) {
        signActivity = activity;
    }

    /**
     * Fires when the whole app leaves the foreground, not for each activity; the stored value is
     * what lastSeenIsExpired checks on the next start.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        PrefUtils.updateLastSeen();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        Logger.debug("#### onMoveToForeground()");
        if (ConfigurationManager.isLastSeenLimitEnabled(this)
                && PrefUtils.lastSeenIsExpired(this)) {
            // Must run before removeAllProfiles, because it reads the first stored profile; when
            // multiple profiles are supported, nothing is kept.
            if (!ConfigurationManager.isMultipleProfilesSupported(this)) {
                storeAuthenticationMethod();
            }
            CookiesUtils.removeAllCookies(this);
            PrefUtils.removeAllProfiles();
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.belvovio. uanataca.actions.widgets_update"));
            Logger.debug("#### authSessionExpired");
        }
    }

    /**
     * Keeps the first profile's auth method, name and PIN encrypted only when its method is
     * "touch" or "touch_pin", ignoring case; otherwise nothing is stored.
     */
    private void storeAuthenticationMethod() {
        if (PrefUtils.hasProfiles()) {
            Profile currentProfile = PrefUtils.loadProfiles().get(0);
            if (currentProfile.getAuthMethod().equalsIgnoreCase("touch") || currentProfile.getAuthMethod().equalsIgnoreCase("touch_pin")) {
                PrefUtils.storeEncrypted("LAST_AUTH_METHOD", currentProfile.getAuthMethod(), this);
                PrefUtils.storeEncrypted("LAST_USERNAME", currentProfile.getName(), this);
                PrefUtils.storeEncrypted("LAST_PIN", currentProfile.getPin(), this);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activityStartedCount++;
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    /**
     * Runs for every destroyed activity. With the find-me toggle on and a DDNA key profile
     * present, it broadcasts the stop-player and phone-found actions; otherwise it stops the
     * Bluetooth service.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        if (PrefUtils.getToggleStatusFindMeYourSmartphone() && PrefUtils.getDDNAKeyProfile() != null) {
            Intent findMeIntent = new Intent();
            findMeIntent.setAction(Constants.BLUETOOTH_STOP_PLAYER_ACTION);
            activity.sendBroadcast(findMeIntent);
            Intent findMeIntentPhoneFound = new Intent();
            findMeIntentPhoneFound.setAction(Constants.BLUETOOTH_NOTIFY_PHONE_FOUND_ACTION);
            activity.sendBroadcast(findMeIntentPhoneFound);
        } else {
            BluetoothServiceManager.getInstance().stopService(this);
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. This happens when the count reaches zero a second time after a new activity
        // is created, and the catch absorbs it.
        if (--activityStartedCount <= 0) {
            try {
                unregisterReceiver(updatesBroadcastReceiver);
            } catch (Exception ignore) {
                // ignored
            }
        }
    }
}
