package com.belvovio.android.scardlibrary.manager;

import android.nfc.Tag;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the maker's smart-card reader library (com.belvovio.android.scardlibrary), which
 * can't be had: holds the NFC card found last, for every middleware instance, until tearDown().
 */
public class NfcDeviceManager {

    /** TagTechnology.ISO_DEP: the card speaks ISO 7816-4 over ISO 14443-4. */
    private static final int ISO_DEP = 3;
    private static Tag tag;

    public static synchronized void tearDown() {
        tag = null;
    }

    public static synchronized Tag getTag() {
        return tag;
    }

    /** The card with this identifier has come to the phone. */
    public static synchronized Tag discover(String cardId) {
        tag = Tag.createMockTag(cardId.getBytes(StandardCharsets.US_ASCII), new int[] {ISO_DEP}, new Bundle[] {new Bundle()}, 0L);
        return tag;
    }
}
