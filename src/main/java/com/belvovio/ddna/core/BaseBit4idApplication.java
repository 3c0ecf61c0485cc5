/*
 * Keeps the application context, resources and an analytics event logger in static fields, all set
 * in onCreate, so code without its own Context can reach them through the static methods once the
 * application has been created.
 */
package com.belvovio.ddna.core;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.model.GAnalyticsEvent;

public class BaseBit4idApplication extends Application {
    protected static Context mContext;
    private static Resources res;
    private static AnalyticsEventLogger eventLogger;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        res = getResources();
        eventLogger = new AnalyticsEventLogger(this, R.xml.global_tracker);
    }

    public static Context getAppContext() {
        return mContext;
    }

    /**
     * Forwards the event only when ConfigurationManager reports analytics logging enabled for the
     * stored context; otherwise it is dropped.
     */
    public static void log(GAnalyticsEvent event) {
        if (ConfigurationManager.areAnalyticsLogEnabled(mContext)) {
            eventLogger.log(event);
        }
    }

    public static Resources getAppResources() {
        return res;
    }
}
