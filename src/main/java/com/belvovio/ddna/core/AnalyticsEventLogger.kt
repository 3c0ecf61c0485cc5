/*
 * Forwards app events to a Google Analytics tracker by sending each event's params map unchanged.
 */
package com.belvovio.ddna.core

import android.content.Context
import com.belvovio.ddna.model.GAnalyticsEvent
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker

class AnalyticsEventLogger(context: Context, trackerId: Int) {
    private val analytics = GoogleAnalytics.getInstance(context)
    /**
     * The tracker is created on the first log call, not when the logger is constructed.
     */
    private val tracker: Tracker by lazy { analytics.newTracker(trackerId) }

    fun log(event: GAnalyticsEvent) {
        tracker.send(event.params)
    }
}
