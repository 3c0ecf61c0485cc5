/*
 * Wraps a native cipher context created at construction from the given assets. Int and string
 * options and the cipher run are forwarded with that context, and deinit passes it to the cipher
 * cleanup.
 */
package com.belvovio.qdigitsign;

import android.content.res.AssetManager;

class Cipher extends DigitSignAction {
    Cipher(AssetManager boss_assets) {
        super(QDigitSignWrapper.qdigitsign_cipher_init(boss_assets));
    }

    public void deinit() {
        QDigitSignWrapper.qdigitsign_cipher_cleanup(getContext());
    }

    public long setOption(int opt, int value) {
        return QDigitSignWrapper.qdigitsign_cipher_set_int(getContext(), opt, value);
    }

    public long setOption(int opt, String value) {
        return QDigitSignWrapper.qdigitsign_cipher_set_string(getContext(), opt, value);
    }

    /**
     * Boolean options are not forwarded; this overload always returns DIGITSIGN_ERROR_UNEXPECTED.
     */
    public long setOption(int opt, boolean value) {
        return DigitSign.DIGITSIGN_ERROR_UNEXPECTED;
    }

    public long doAction() {
        return QDigitSignWrapper.qdigitsign_cipher_cipher(getContext());
    }
}
