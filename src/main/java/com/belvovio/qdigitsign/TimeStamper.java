package com.belvovio.qdigitsign;

import android.content.res.AssetManager;

/**
 * Timestamp action: asks the TSA for a timestamp of the input file and writes it in the chosen format.
 */
public class TimeStamper extends DigitSignAction {
    TimeStamper(AssetManager boss_assets) {
        super(QDigitSignWrapper.qdigitsign_timestamp_init(boss_assets));
    }

    public long setOption(int opt, int value) {
        return QDigitSignWrapper.qdigitsign_timestamp_set_int(getContext(), opt, value);
    }

    public long setOption(int opt, String value) {
        return QDigitSignWrapper.qdigitsign_timestamp_set_string(getContext(), opt, value);
    }

    public long setOption(int opt, boolean value) {
        // Boolean options go through the int setter, with 1 for true and 0 for false.
        return QDigitSignWrapper.qdigitsign_timestamp_set_int(getContext(), opt, value ? 0x01 : 0x00);
    }

    public long doAction() {
        return QDigitSignWrapper.qdigitsign_timestamp_timestamp(getContext());
    }

    public void deinit() {
        QDigitSignWrapper.qdigitsign_timestamp_cleanup(getContext());
    }
}
