/*
 * Signing action over a native signing context that is created at construction with a signer mode.
 * Int, string and boolean options and an app-supplied signing callback are forwarded with that
 * context. doAction runs the signature, and deinit passes the context to the signing cleanup.
 */
package com.belvovio.qdigitsign;

import android.content.res.AssetManager;

public class Signer extends DigitSignAction {

    Signer(SignerMode mode, AssetManager boss_assets) {
        // The mode reaches native code as its ordinal, so reordering the SignerMode constants
        // changes which mode the native side receives.
        super(QDigitSignWrapper.qdigitsign_sign_init(mode.ordinal(), boss_assets));
    }

    Signer(AssetManager boss_assets) {
        super(QDigitSignWrapper.qdigitsign_sign_init(SignerMode.DEFAULT_PROVIDER.ordinal(), boss_assets));
    }

    public long setOption(int opt, int value) {
        return QDigitSignWrapper.qdigitsign_sign_set_int(getContext(), opt, value);
    }

    public long setOption(int opt, String value) {
        return QDigitSignWrapper.qdigitsign_sign_set_string(getContext(), opt, value);
    }

    public long setOption(int opt, boolean value) {
        // Booleans go through the int setter as 1 for true and 0 for false.
        return QDigitSignWrapper.qdigitsign_sign_set_int(getContext(), opt, value ? 0x01 : 0x00);
    }

    /**
     * The app's signing of a buffer with the signer's key, which the engine calls for the
     * private-key operation.
     */
    public long setSignCallback(com.belvovio.digitsign.Utils.SignCallback callback) {
        return QDigitSignWrapper.qdigitsign_sign_set_callback(getContext(), callback);
    }

    public long doAction() {
        return QDigitSignWrapper.qdigitsign_sign_sign(getContext());
    }

    public void deinit() {
        QDigitSignWrapper.qdigitsign_sign_cleanup(getContext());
    }
}
