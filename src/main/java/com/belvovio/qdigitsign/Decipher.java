/*
 * Wraps a native context created by the same init call that Cipher uses, but doAction runs the
 * decipher operation on it. Only string options are forwarded, and deinit passes the context to
 * the cipher cleanup.
 */
package com.belvovio.qdigitsign;

import android.content.res.AssetManager;

class Decipher extends DigitSignAction {
    Decipher(AssetManager boss_assets) {
        super(QDigitSignWrapper.qdigitsign_cipher_init(boss_assets));
    }

    public void deinit() {
        QDigitSignWrapper.qdigitsign_cipher_cleanup(getContext());
    }

    /**
     * Int options are refused with DIGITSIGN_ERROR_UNEXPECTED, whereas Cipher forwards them.
     */
    public long setOption(int opt, int value){
        return DigitSign.DIGITSIGN_ERROR_UNEXPECTED;
    }

    public long setOption(int opt, String value){
        return QDigitSignWrapper.qdigitsign_cipher_set_string(getContext(), opt, value);
    }

    public long setOption(int opt, boolean value){
        return DigitSign.DIGITSIGN_ERROR_UNEXPECTED;
    }

    public long doAction() {
        return QDigitSignWrapper.qdigitsign_cipher_decipher(getContext());
    }
}
