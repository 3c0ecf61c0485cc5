package com.belvovio.ddna.controller.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.location.LocationManagerCompat;

import com.belvovio.ddna.R;

/**
 * Whether the device's location is on, and the way to the system setting that turns it on.
 */
public class LocationSettingHelper {

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager);
    }

    /**
     * Asks the user to turn location on; OK opens the system setting, whose return comes to the
     * activity under requestCode.
     */
    public static void showLocationSettingDialog(final Activity activity, final int requestCode) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.location_setting_title)
                .setMessage(R.string.location_setting_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
