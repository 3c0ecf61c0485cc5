/*
 * Forwards each DigitSignAction call to the unwrap functions of QDigitSignWrapper, all on the one
 * native context that construction creates. Callers set options, call doAction, then deinit.
 */
package com.belvovio.qdigitsign;

import android.content.res.AssetManager;

/**
 * Unwrap action: extracts the signed or timestamped content of an envelope (p7m, tsd, m7m) to the output file.
 */
public class UnWrapper extends DigitSignAction {
    UnWrapper(AssetManager boss_assets) {
        super(QDigitSignWrapper.qdigitsign_unwrap_init(boss_assets));
    }

    public long setOption(int opt, int value) {
        return QDigitSignWrapper.qdigitsign_unwrap_set_int(getContext(), opt, value);
    }

    public long setOption(int opt, String value) {
        return QDigitSignWrapper.qdigitsign_unwrap_set_string(getContext(), opt, value);
    }

    public long setOption(int opt, boolean value) {
        // Booleans go through the int setter as 1 or 0, since the unwrap layer has no boolean
        // setter.
        return QDigitSignWrapper.qdigitsign_unwrap_set_int(getContext(), opt, value ? 0x01 : 0x00);
    }

    public long doAction() {
        return QDigitSignWrapper.qdigitsign_unwrap_unwrap(getContext());
    }

    /**
     * Cleans up the native context that all the other calls use.
     */
    public void deinit() {
        QDigitSignWrapper.qdigitsign_unwrap_cleanup(getContext());
    }
}
