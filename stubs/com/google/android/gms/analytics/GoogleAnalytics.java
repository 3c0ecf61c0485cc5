// Stand-in for Google Analytics (play-services-analytics), class GoogleAnalytics: its trackers write
// each hit to the log instead of sending it.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /** configResId: the tracker's XML configuration. */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
