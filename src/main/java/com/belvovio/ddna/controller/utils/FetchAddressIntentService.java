/*
 * Runs as an IntentService, handling one request at a time on its worker thread and answering
 * through the ResultReceiver carried in the intent. onCreate builds the Geocoder once and Hilt
 * supplies the formatter. onHandleIntent then reads the extras, geocodes, and calls deliver
 * whenever a receiver is present.
 */
package com.belvovio.ddna.controller.utils;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.core.Logger;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import dagger.hilt.android.AndroidEntryPoint;

/**
 * Turns the location it is given into the place name written in a graphic signature: it asks the
 * Geocoder for the address, formats it with the injected AddressFormatter and sends the text back
 * to the caller's ResultReceiver (SUCCESS_RESULT with the text, FAILURE_RESULT with an empty one).
 */
@AndroidEntryPoint(IntentService.class)
public class FetchAddressIntentService extends Hilt_FetchAddressIntentService {

    private static final String LOG_TAG = "FetchAddressIntentService";

    @Inject
    AddressFormatter addressFormatter;

    private Geocoder geocoder;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Addresses come in the default locale current when the service is created; this Geocoder
        // keeps that locale for its lifetime.
        geocoder = new Geocoder(this, Locale.getDefault());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        ResultReceiver receiver = intent.getParcelableExtra(Constants.RECEIVER);
        Location location = intent.getParcelableExtra(Constants.LOCATION_DATA_EXTRA);
        // Without a receiver there is no one to answer, so the request ends silently even when the
        // location is valid.
        if (receiver == null) return;
        if (location == null) {
            deliver(receiver, Constants.FAILURE_RESULT, "");
            return;
        }

        List<Address> addresses = null;
        try {
            // Only the best match is requested. An IOException (network or backend failure) or an
            // IllegalArgumentException (out-of-range coordinates) leaves addresses null, which
            // ends in FAILURE_RESULT.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException | IllegalArgumentException e) {
            Logger.error(LOG_TAG, String.valueOf(e.getMessage()));
        }

        if (addresses == null || addresses.isEmpty()) {
            deliver(receiver, Constants.FAILURE_RESULT, "");
        } else {
            deliver(receiver, Constants.SUCCESS_RESULT, TextUtils.join(", ", addressFormatter.format(addresses.get(0))));
        }
    }

    /**
     * The bundle always carries RESULT_DATA_KEY, so the receiver can read the text without
     * checking the result code first.
     */
    private void deliver(ResultReceiver receiver, int resultCode, String text) {
        Bundle bundle = new Bundle();
        bundle.putString(Constants.RESULT_DATA_KEY, text);
        receiver.send(resultCode, bundle);
    }
}
