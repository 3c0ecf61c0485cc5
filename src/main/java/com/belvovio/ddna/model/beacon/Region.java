package com.belvovio.ddna.model.beacon;

import java.util.Locale;
import java.util.Objects;

/**
 * A set of iBeacons to watch for: a null UUID, major or minor matches any value. The UUID is kept
 * in lower case, as IBeacon reads it.
 */
public class Region {
    private final String uniqueId;
    private final String proximityUuid;
    private final Integer major;
    private final Integer minor;

    public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
        this.uniqueId = uniqueId;
        this.proximityUuid = proximityUuid == null ? null : proximityUuid.toLowerCase(Locale.ROOT);
        this.major = major;
        this.minor = minor;
    }

    public boolean matchesIBeacon(IBeacon beacon) {
        return (proximityUuid == null || proximityUuid.equals(beacon.getProximityUuid()))
                && (major == null || major == beacon.getMajor())
                && (minor == null || minor == beacon.getMinor());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Region)) return false;
        Region other = (Region) o;
        return Objects.equals(uniqueId, other.uniqueId) && Objects.equals(proximityUuid, other.proximityUuid)
                && Objects.equals(major, other.major) && Objects.equals(minor, other.minor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uniqueId, proximityUuid, major, minor);
    }
}
