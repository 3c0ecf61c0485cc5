/*
 * Wraps the native verify calls around one context, made from the asset manager when the object is
 * built and passed to the superclass. Options are set on that context, doAction runs the
 * verification, and deinit hands it to the cleanup call.
 */
package com.belvovio.qdigitsign;

import android.content.res.AssetManager;

/**
 * Verification action: checks the signatures of the input file and writes its report to the output file.
 */
public class Verifier extends DigitSignAction {
    Verifier(AssetManager boss_assets) {
        super(QDigitSignWrapper.qdigitsign_verify_init(boss_assets));
    }

    public long setOption(int opt, int value) {
        return QDigitSignWrapper.qdigitsign_verify_set_int(getContext(), opt, value);
    }

    public long setOption(int opt, String value) {
        return QDigitSignWrapper.qdigitsign_verify_set_string(getContext(), opt, value);
    }

    public long setOption(int opt, boolean value) {
        // A boolean travels through the int setter as 1 or 0, so setOption(opt, true) equals
        // setOption(opt, 1).
        return QDigitSignWrapper.qdigitsign_verify_set_int(getContext(), opt, value ? 0x01 : 0x00);
    }

    public long doAction() {
        // Returns the native call's result unchanged.
        return QDigitSignWrapper.qdigitsign_verify_verify(getContext());
    }

    public void deinit() {
        QDigitSignWrapper.qdigitsign_verify_cleanup(getContext());
    }
}
