package com.belvovio.ddna.model;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

/**
 * A power-on interval of the key: start and end time on the days of a week mask (bit 0 = Monday
 * ... bit 6 = Sunday). Compared by value, since copies travel through intent extras.
 */
public class DeviceAlarm implements Serializable {
    private static final int[] CALENDAR_DAYS = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
            Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

    private DeviceAlarmTime startTime = new DeviceAlarmTime(8, 0);
    private DeviceAlarmTime endTime = new DeviceAlarmTime(18, 0);
    private int weekDayMask = 0;

    public DeviceAlarmTime getStartTime() {
        return startTime;
    }

    public void setStartTime(DeviceAlarmTime startTime) {
        this.startTime = startTime;
    }

    public DeviceAlarmTime getEndTime() {
        return endTime;
    }

    public void setEndTime(DeviceAlarmTime endTime) {
        this.endTime = endTime;
    }

    public int getWeekDayMask() {
        return weekDayMask;
    }

    /** dayIndex: 0 = Monday ... 6 = Sunday. */
    public void setWeekDayMask(int dayIndex, boolean enabled) {
        if (enabled) weekDayMask |= 1 << dayIndex;
        else weekDayMask &= ~(1 << dayIndex);
    }

    public boolean isDayEnabled(int dayIndex) {
        return (weekDayMask & (1 << dayIndex)) != 0;
    }

    /** The enabled days' short names, e.g. "Mon, Wed". */
    public String weekDayMaskToString() {
        String[] names = new DateFormatSymbols().getShortWeekdays();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < CALENDAR_DAYS.length; i++) {
            if (isDayEnabled(i)) {
                if (text.length() > 0) text.append(", ");
                text.append(names[CALENDAR_DAYS[i]]);
            }
        }
        return text.toString();
    }

    /** True when another alarm shares a day and its interval overlaps this one. */
    public boolean isOverlapped(List<DeviceAlarm> alarms) {
        for (DeviceAlarm other : alarms) {
            if (other != this && (weekDayMask & other.weekDayMask) != 0
                    && startTime.compareTo(other.endTime) < 0 && other.startTime.compareTo(endTime) < 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DeviceAlarm)) return false;
        DeviceAlarm other = (DeviceAlarm) o;
        return weekDayMask == other.weekDayMask && startTime.equals(other.startTime) && endTime.equals(other.endTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(startTime, endTime, weekDayMask);
    }
}
