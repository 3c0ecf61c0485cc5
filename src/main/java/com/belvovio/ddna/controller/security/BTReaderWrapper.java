package com.belvovio.ddna.controller.security;

import android.bluetooth.BluetoothDevice;

import com.belvovio.ble.BTReaderNG;
import com.belvovio.ble.deviceAlarm_t;
import com.belvovio.ddna.controller.exception.DeviceException;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Talks to a paired Bluetooth reader or DigitalDNA key through the BTReaderNG driver.
 */
public class BTReaderWrapper {

    private final BluetoothDevice device;
    private BTReaderNG reader;

    public BTReaderWrapper(BluetoothDevice device) {
        this.device = device;
    }

    public void connect() throws DeviceException {
        try {
            reader = BTReaderNG.connect(device.getName(), device.getAddress());
        } catch (IOException e) {
            throw new DeviceException(e.getMessage());
        }
    }

    /**
     * Makes the key play the melody (find-me).
     */
    public void setMelody(int melody, boolean sound, boolean light, boolean vibration) throws DeviceException {
        connected().setMelody(melody, sound, light, vibration);
    }

    /**
     * Writes the key's power-on alarm records, replacing those it holds.
     */
    public void setAlarms(deviceAlarm_t[] alarms) throws DeviceException {
        connected().writeAlarms(alarms);
    }

    public deviceAlarm_t[] getAlarms() throws DeviceException {
        return connected().readAlarms();
    }

    /**
     * Tells the reader connected last that a signature has been made.
     */
    public static void notifySignatureOk() throws IOException, TimeoutException, InterruptedException {
        BTReaderNG.notifySignatureOk();
    }

    private BTReaderNG connected() throws DeviceException {
        if (reader == null) throw new DeviceException(device.getName() + " is not connected");
        return reader;
    }
}
