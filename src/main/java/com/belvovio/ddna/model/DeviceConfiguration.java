package com.belvovio.ddna.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The key's configuration as the alarm screens edit it: its power-on alarms.
 */
public class DeviceConfiguration implements Serializable {
    private final List<DeviceAlarm> deviceAlarms = new ArrayList<>();

    public List<DeviceAlarm> getDeviceAlarms() {
        return deviceAlarms;
    }

    public void addAlarm(DeviceAlarm alarm) {
        deviceAlarms.add(alarm);
    }

    public void removeAlarm(DeviceAlarm alarm) {
        deviceAlarms.remove(alarm);
    }
}
