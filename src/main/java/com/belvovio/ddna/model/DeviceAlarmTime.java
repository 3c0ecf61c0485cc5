/*
 * Holds an immutable hour and minute and orders, equates and hashes them all by one value, the
 * minutes since midnight, so two times are equal exactly when they compare as zero.
 */
package com.belvovio.ddna.model;

import com.belvovio.ddna.Constants;

import java.io.Serializable;
import java.util.Locale;

/**
 * An hour and minute of the day at which the key switches on or off.
 */
public class DeviceAlarmTime implements Serializable, Comparable<DeviceAlarmTime> {
    private final int hour;
    private final int minute;

    public DeviceAlarmTime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    /**
     * Neither field is range-checked, so the value is only as ordered as the hours and minutes
     * passed in.
     */
    private int minutesOfDay() {
        return hour * Constants.MINUTES_IN_HOUR + minute;
    }

    @Override
    public int compareTo(DeviceAlarmTime other) {
        return Integer.compare(minutesOfDay(), other.minutesOfDay());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceAlarmTime && compareTo((DeviceAlarmTime) o) == 0;
    }

    @Override
    public int hashCode() {
        return minutesOfDay();
    }

    @Override
    public String toString() {
        // Each part is zero-padded to two digits, e.g. hour 8 and minute 5 give "08:05".
        return String.format(Locale.getDefault(), "%02d:%02d", hour, minute);
    }
}
