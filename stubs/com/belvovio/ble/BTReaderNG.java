package com.belvovio.ble;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's Bluetooth reader and DigitalDNA key driver (com.belvovio.ble.BTReaderNG),
 * which can't be had. A device is not rebuilt: each device connected to is a record in memory that
 * keeps what is written to it (the power-on alarm records, in their 5-byte form) and logs what it
 * is asked to do (play a melody, show a good signature). A DigitalDNA key (named "DigitalDNA...")
 * advertises an iBeacon whose major and minor are the last four bytes of its address.
 */
public class BTReaderNG {

    private static final String TAG = "BTReaderNG";
    private static byte[] apiKey;
    /** The open connections, by device name. */
    private static final Map<String, BTReaderNG> connections = new HashMap<>();
    /** The device connected last, which hears of good signatures. */
    private static BTReaderNG current;

    private final String name;
    private final String address;
    private byte[] alarmRecords = new byte[0];

    private BTReaderNG(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public static synchronized void init(byte[] key) {
        apiKey = key.clone();
    }

    /**
     * The open connection to the named device, which a new PKCS#11 session takes over, or null.
     */
    public static synchronized Object getPendingConnection(String deviceName) {
        return connections.get(deviceName);
    }

    public static synchronized BTReaderNG connect(String name, String address) throws IOException {
        if (apiKey == null) throw new IOException("BTReaderNG.init has not been called");
        if (name == null || address == null) throw new IOException("no device to connect to");
        BTReaderNG connection = connections.get(name);
        if (connection == null || !connection.address.equals(address)) {
            connection = new BTReaderNG(name, address);
            connections.put(name, connection);
        }
        current = connection;
        return connection;
    }

    /** The major and minor of the key's iBeacon; null for a reader, which advertises none. */
    public synchronized int[] getBeaconInfo() {
        if (!name.startsWith("DigitalDNA")) return null;
        String[] bytes = address.split(":");
        return new int[] {Integer.parseInt(bytes[2] + bytes[3], 16), Integer.parseInt(bytes[4] + bytes[5], 16)};
    }

    public synchronized void setMelody(int melody, boolean sound, boolean light, boolean vibration) {
        Log.i(TAG, name + " plays melody " + melody + " (sound " + sound + ", light " + light + ", vibration " + vibration + ")");
    }

    public synchronized void writeAlarms(deviceAlarm_t[] alarms) {
        byte[] records = new byte[alarms.length * deviceAlarm_t.SIZEOF];
        for (int i = 0; i < alarms.length; i++) {
            System.arraycopy(alarms[i].getBytes(), 0, records, i * deviceAlarm_t.SIZEOF, deviceAlarm_t.SIZEOF);
        }
        alarmRecords = records;
    }

    public synchronized deviceAlarm_t[] readAlarms() {
        deviceAlarm_t[] alarms = new deviceAlarm_t[alarmRecords.length / deviceAlarm_t.SIZEOF];
        for (int i = 0; i < alarms.length; i++) {
            byte[] record = new byte[deviceAlarm_t.SIZEOF];
            System.arraycopy(alarmRecords, i * deviceAlarm_t.SIZEOF, record, 0, deviceAlarm_t.SIZEOF);
            alarms[i] = deviceAlarm_t.fromBytes(record);
        }
        return alarms;
    }

    public static synchronized void notifySignatureOk() throws IOException {
        if (current == null) throw new IOException("no reader connected");
        Log.i(TAG, current.name + " shows a good signature");
    }
}
