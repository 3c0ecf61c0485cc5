// Stand-in for the maker's location library (bms), bit4locationmanager.google.Bit4LocationManagerGoogle:
// answers from android.location.LocationManager (Google's fused provider needs Play services).
package com.belvovio.bms.bit4locationmanager.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

public class Bit4LocationManagerGoogle {

    /** Needs a location permission; without it LocationManager throws SecurityException. */
    public Location getLastLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
        }
        return newest;
    }

    public void showEnableGeolocationPopup(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
    }
}
