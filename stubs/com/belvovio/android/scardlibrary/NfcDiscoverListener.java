package com.belvovio.android.scardlibrary;

import android.nfc.Tag;

/**
 * Stand-in for the maker's smart-card reader library (com.belvovio.android.scardlibrary), which
 * can't be had: told when an NFC card comes to the phone and when it goes.
 */
public interface NfcDiscoverListener {

    void onTagDiscovered(Tag tag);

    void onTagRemoved(Tag tag);
}
