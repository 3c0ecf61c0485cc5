// Stand-in for Google Analytics (play-services-analytics), class Tracker: logs each hit.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final int configResId;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void send(Map<String, String> params) {
        Log.i("Analytics", "tracker 0x" + Integer.toHexString(configResId) + " hit " + params);
    }
}
