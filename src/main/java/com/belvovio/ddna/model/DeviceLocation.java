package com.belvovio.ddna.model;

import java.io.Serializable;

/**
 * Where and when the phone last saw the DigitalDNA key.
 */
public class DeviceLocation implements Serializable {
    private final double latitude;
    private final double longitude;
    private final long time;

    public DeviceLocation(double latitude, double longitude, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Milliseconds since the epoch. */
    public long getTime() {
        return time;
    }
}
