/*
 * Builds analytics event hits through four static factories, each fixing the category and packing
 * its context into action and label. The private constructor fills one parameter map that callers
 * read through getParams.
 */
package com.belvovio.ddna.model;

import java.util.HashMap;
import java.util.Map;

/**
 * An analytics event hit: category, action (the app), label and value (1 = succeeded, 0 = failed),
 * under the measurement protocol's parameter names.
 */
public class GAnalyticsEvent {
    /**
     * The map is returned directly by getParams, so a caller can add or change entries before
     * sending.
     */
    private final Map<String, String> params = new HashMap<>();

    private GAnalyticsEvent(String category, String action, String label, boolean success) {
        params.put("&t", "event");
        params.put("&ec", category);
        params.put("&ea", action);
        params.put("&el", label);
        params.put("&ev", success ? "1" : "0");
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * The label joins three values with " | ", e.g. provider "A", issuer "B" and host "h" give "A
     * | B | h". Any null part appears as the text "null" through string concatenation.
     */
    public static GAnalyticsEvent authentication(String appId, String provider, String issuer, String host, boolean success) {
        return new GAnalyticsEvent("authentication", appId, provider + " | " + issuer + " | " + host, success);
    }

    public static GAnalyticsEvent changePIN(String appId, String provider, boolean success) {
        return new GAnalyticsEvent("change_pin", appId, provider, success);
    }

    public static GAnalyticsEvent unlockPIN(String appId, String provider, boolean success) {
        return new GAnalyticsEvent("unlock_pin", appId, provider, success);
    }

    /**
     * The action records the conversion as "source -> target", e.g. "application/pdf ->
     * application/pdf".
     */
    public static GAnalyticsEvent timestamp(String sourceMimeType, String mimeType, String providerUrl, boolean success) {
        return new GAnalyticsEvent("timestamp", sourceMimeType + " -> " + mimeType, providerUrl, success);
    }
}
