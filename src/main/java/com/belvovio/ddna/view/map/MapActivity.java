/*
 * Shows the last stored device location as coordinates and a time, and offers to open that point
 * in an app that handles geo: URIs. onCreate reads the location once into a field, and
 * onOpenInMaps later builds its URI from that field. When nothing is stored, a message takes the
 * place of the coordinates and the openInMaps view is hidden.
 */
package com.belvovio.ddna.view.map;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.FontUtils;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.DeviceLocation;
import com.belvovio.ddna.view.TaskActivity;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where and when the paired key was last seen (PrefUtils.getLastLocation()). No map library can
 * be had, so the place is shown as coordinates, with a button that opens it in a maps app.
 */
public class MapActivity extends TaskActivity {

    /**
     * Read once in onCreate; null when PrefUtils holds no location.
     */
    private DeviceLocation location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        injectTabBar(R.id.bottom_navigation, true);
        setupHeader(true);

        location = PrefUtils.getLastLocation();
        // Latitude, longitude and time fill resource format strings; the time uses the default
        // locale's date-time format.
        if (location != null) {
            ((TextView) findViewById(R.id.locationCoordinates)).setText(
                    getString(R.string.location_coordinates, location.getLatitude(), location.getLongitude()));
            ((TextView) findViewById(R.id.locationTime)).setText(getString(R.string.location_time,
                    DateFormat.getDateTimeInstance().format(new Date(location.getTime()))));
        } else {
            ((TextView) findViewById(R.id.locationCoordinates)).setText(R.string.no_last_position_available_message);
            findViewById(R.id.openInMaps).setVisibility(View.GONE);
        }

        FontUtils.setAllTextView(findViewById(R.id.fullscreen_content_controls), getApplicationContext());
    }

    public void onOpenInMaps(View view) {
        // Locale.ROOT keeps a dot as the decimal mark in every locale. For example, 45.4642 and
        // 9.19 give geo:45.464200,9.190000?q=45.464200,9.190000, where q repeats the point as the
        // query.
        Uri uri = Uri.parse(String.format(Locale.ROOT, "geo:%1$f,%2$f?q=%1$f,%2$f",
                location.getLatitude(), location.getLongitude()));
        try {
            // With no app able to handle the URI, startActivity throws ActivityNotFoundException,
            // and its message is shown to the user instead.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            showMessage(e.getMessage(), true);
        }
    }
}
