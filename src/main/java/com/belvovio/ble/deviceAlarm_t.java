/*
 * Holds one alarm-clock setting for a device and converts it to and from a fixed 5-byte record.
 * getBytes writes the enabled flag, power-on flag, hour, minute and a weekday bitmask in that
 * order, and fromBytes reads the same layout back into a new instance.
 */
package com.belvovio.ble;

public class deviceAlarm_t {

    /**
     * Weekdays use bits 1 to 7, with Sunday at 0x02, then Monday at 0x04 and so on up to Saturday
     * at 0x80; bit 0 is never set. Saturday is written as -128 because 0x80 does not fit a signed
     * byte literal.
     */
    private static final byte MONDAY_MASK =         0x04;
    private static final byte TUESDAY_MASK =        0x08;
    private static final byte WEDNESDAY_MASK =      0x10;
    private static final byte THURSDAY_MASK =       0x20;
    private static final byte FRIDAY_MASK =         0x40;
    private static final byte SATURDAY_MASK =       -128;
    private static final byte SUNDAY_MASK =         0x02;


    /**
     * Length of the record produced by getBytes and expected by fromBytes.
     */
    protected static final int SIZEOF = 5;

    public boolean alarmEnabled = false;
    public boolean powerOnAlarm = false;
    public byte hours = 0;
    public byte minutes = 0;

    // giorni attivi per l'alarmClock.
    public boolean enMonday;
    public boolean enTuesday;
    public boolean enWednesday;
    public boolean enThursday;
    public boolean enFriday;
    public boolean enSaturday;
    public boolean enSunday;

    public deviceAlarm_t() {

    }

    /**
     * All weekday flags stay false with this constructor.
     */
    public deviceAlarm_t(boolean alarmEnabled, boolean powerOnAlarm, byte hours, byte minutes){
        this.alarmEnabled = alarmEnabled;
        this.powerOnAlarm = powerOnAlarm;
        this.hours = hours;
        this.minutes = minutes;
    }

    public deviceAlarm_t(boolean alarmEnabled, boolean powerOnAlarm, byte hours, byte minutes, boolean enMonday,
                         boolean enTuesday, boolean enWednesday, boolean enThursday, boolean enFriday,
                         boolean enSaturday, boolean enSunday){
        this.alarmEnabled = alarmEnabled;
        this.powerOnAlarm = powerOnAlarm;
        this.hours = hours;
        this.minutes = minutes;
        this.enMonday = enMonday;
        this.enTuesday = enTuesday;
        this.enWednesday = enWednesday;
        this.enThursday = enThursday;
        this.enFriday = enFriday;
        this.enSaturday = enSaturday;
        this.enSunday = enSunday;
    }

    @Override
    public String toString() {
        return "{" +
                "alarmEnabled=" + alarmEnabled +
                ", powerOnAlarm=" + powerOnAlarm +
                ", hours=" + hours +
                ", minutes=" + minutes +
                ", enMonday=" + enMonday +
                ", enTuesday=" + enTuesday +
                ", enWednesday=" + enWednesday +
                ", enThursday=" + enThursday +
                ", enFriday=" + enFriday +
                ", enSaturday=" + enSaturday +
                ", enSunday=" + enSunday +
                '}';
    }

    public byte[] getBytes() {
        byte[] ret = new byte[SIZEOF];

        ret[0] = alarmEnabled? (byte) 1 : 0;
        ret[1] = powerOnAlarm? (byte) 1 : 0;
        // Only the low five bits of the hour are kept, so 37 (0x25) becomes 5; minutes are written
        // unmasked.
        ret[2] = (byte) (hours & 0x1f);
        ret[3] = minutes;

        // Example: Monday and Friday give 0x04 | 0x40 = 0x44, and adding Saturday sets the sign
        // bit, giving 0xC4.
        byte activeDays = 0;
        activeDays |= enMonday? MONDAY_MASK : 0;
        activeDays |= enTuesday? TUESDAY_MASK : 0;
        activeDays |= enWednesday? WEDNESDAY_MASK : 0;
        activeDays |= enThursday? THURSDAY_MASK : 0;
        activeDays |= enFriday? FRIDAY_MASK : 0;
        activeDays |= enSaturday? SATURDAY_MASK : 0;
        activeDays |= enSunday? SUNDAY_MASK : 0;

        ret[4] = activeDays;


        return ret;
    }

    /**
     * Needs at least SIZEOF bytes. A flag byte decodes as true only when it is exactly 1, so 2 or
     * 0xFF read as false.
     */
    public static deviceAlarm_t fromBytes(byte[] buf) {
        deviceAlarm_t ret = new deviceAlarm_t();

        ret.alarmEnabled = buf[0] == 1;
        ret.powerOnAlarm = buf[1] == 1;
        ret.hours = (byte) (buf[2] & 0x1f) ;
        ret.minutes = buf[3];

        byte activeDays = buf[4];
        ret.enMonday = (activeDays & MONDAY_MASK) == MONDAY_MASK;
        ret.enTuesday = (activeDays & TUESDAY_MASK) == TUESDAY_MASK;
        ret.enWednesday = (activeDays & WEDNESDAY_MASK) == WEDNESDAY_MASK;
        ret.enThursday = (activeDays & THURSDAY_MASK) == THURSDAY_MASK;
        ret.enFriday = (activeDays & FRIDAY_MASK) == FRIDAY_MASK;
        // Both operands are widened to int with sign extension, so 0x80 & -128 gives -128 and the
        // comparison still holds for Saturday.
        ret.enSaturday = (activeDays & SATURDAY_MASK) == SATURDAY_MASK;
        ret.enSunday = (activeDays & SUNDAY_MASK) == SUNDAY_MASK;

        return ret;
    }


}
