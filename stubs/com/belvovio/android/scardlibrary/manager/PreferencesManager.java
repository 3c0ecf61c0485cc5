package com.belvovio.android.scardlibrary.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.belvovio.ble.BTReaderNG;

import java.io.IOException;

/**
 * Stand-in for the maker's smart-card reader library (com.belvovio.android.scardlibrary), which
 * can't be had: the reader the middleware uses, kept in the "deviceconfig" preferences that the
 * app's own controller.PreferencesManager also reads. Configuring a DigitalDNA key also keeps the
 * major and minor of its beacon, which the key is asked for, until another key is configured.
 */
public class PreferencesManager {

    public static final int DEVICE_TYPE_BLUETOOTH = 1;
    public static final int DEVICE_TYPE_NFC = 2;
    private static final String PREFERENCES_NAME = "deviceconfig";
    private static final String DEVICE_TYPE = "device_type";
    private static final String DEVICE_NAME = "device_name";
    private static final String DEVICE_ADDRESS = "device_address";
    private static final String DEVICE_MAJOR = "device_major";
    private static final String DEVICE_MINOR = "device_minor";

    /**
     * Takes the extras device_type, device_name and device_address; one that is missing (the
     * address of an NFC reader) is removed.
     */
    public static void saveConfiguration(Context context, Intent configuration) {
        int type = configuration.getIntExtra(DEVICE_TYPE, 0);
        String name = configuration.getStringExtra(DEVICE_NAME);
        String address = configuration.getStringExtra(DEVICE_ADDRESS);
        SharedPreferences.Editor editor = preferences(context).edit()
                .putInt(DEVICE_TYPE, type).putString(DEVICE_NAME, name).putString(DEVICE_ADDRESS, address);
        if (type == DEVICE_TYPE_BLUETOOTH) {
            try {
                int[] beacon = BTReaderNG.connect(name, address).getBeaconInfo();
                if (beacon != null) editor.putInt(DEVICE_MAJOR, beacon[0]).putInt(DEVICE_MINOR, beacon[1]);
            } catch (IOException e) {
                // The device can't be reached: its beacon stays unknown.
            }
        }
        editor.apply();
    }

    public static void resetConfiguration(Context context) {
        preferences(context).edit().remove(DEVICE_TYPE).remove(DEVICE_NAME).remove(DEVICE_ADDRESS).apply();
    }

    public static int getDeviceType(Context context) {
        return preferences(context).getInt(DEVICE_TYPE, 0);
    }

    public static String getDeviceName(Context context) {
        return preferences(context).getString(DEVICE_NAME, null);
    }

    public static String getDeviceAddress(Context context) {
        return preferences(context).getString(DEVICE_ADDRESS, null);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
