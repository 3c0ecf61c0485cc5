package com.belvovio.ddna.model.beacon;

import java.util.Locale;

/**
 * An iBeacon advertisement: proximity UUID (lower case, with dashes), major, minor, the calibrated
 * power at one metre and the received signal strength.
 */
public class IBeacon {
    private final String proximityUuid;
    private final int major;
    private final int minor;
    private final int txPower;
    private final int rssi;

    private IBeacon(String proximityUuid, int major, int minor, int txPower, int rssi) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.rssi = rssi;
    }

    /**
     * Finds the iBeacon frame (manufacturer data 0x004C, type 0x02, length 0x15) in a scan record;
     * null when the record holds none.
     */
    public static IBeacon fromScanData(byte[] scanData, int rssi) {
        if (scanData == null) return null;
        for (int i = 0; i + 25 <= scanData.length; i++) {
            if (scanData[i] == 0x4c && scanData[i + 1] == 0x00 && scanData[i + 2] == 0x02 && scanData[i + 3] == 0x15) {
                StringBuilder hex = new StringBuilder();
                for (int j = 0; j < 16; j++) {
                    if (j == 4 || j == 6 || j == 8 || j == 10) hex.append('-');
                    hex.append(String.format(Locale.ROOT, "%02x", scanData[i + 4 + j] & 0xff));
                }
                int major = ((scanData[i + 20] & 0xff) << 8) | (scanData[i + 21] & 0xff);
                int minor = ((scanData[i + 22] & 0xff) << 8) | (scanData[i + 23] & 0xff);
                return new IBeacon(hex.toString(), major, minor, scanData[i + 24], rssi);
            }
        }
        return null;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getTxPower() {
        return txPower;
    }

    public int getRssi() {
        return rssi;
    }
}
