package com.belvovio.android.mwlibrary;

import static com.belvovio.android.mwlibrary.Pkcs11Exception.*;

import android.content.Context;
import android.nfc.Tag;
import android.os.Handler;
import android.os.Looper;

import com.belvovio.android.scardlibrary.NfcDiscoverListener;
import com.belvovio.android.scardlibrary.manager.NfcDeviceManager;
import com.belvovio.android.scardlibrary.manager.PreferencesManager;
import com.belvovio.ble.BTReaderNG;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the maker's PKCS#11 middleware (com.belvovio.android.mwlibrary), which can't be had:
 * one middleware instance (C_Initialize .. C_Finalize). Its one slot is the reader of the
 * scardlibrary device configuration: for the Bluetooth reader (device_type 1) the link goes through
 * BTReaderNG; for NFC (device_type 2) the card counts as present while a tag is held, and an
 * instance made with an NfcDiscoverListener (the waiting activity) hands that listener the tag of
 * the software token when the token is there, on the UI thread, after what the caller has queued
 * there (its "put the card" prompt).
 */
public class JPkcs11 {

    private final Context context;
    private final List<Session> sessions = new ArrayList<>();
    private boolean initialized;
    private int deviceType;
    private Handler tagHandler;

    JPkcs11(Context context) {
        this.context = context;
    }

    public void initialize() {
        if (initialized) throw new Pkcs11Exception(CKR_CRYPTOKI_ALREADY_INITIALIZED);
        initialized = true;
        deviceType = PreferencesManager.getDeviceType(context);
        if (deviceType == PreferencesManager.DEVICE_TYPE_BLUETOOTH) {
            try {
                BTReaderNG.connect(PreferencesManager.getDeviceName(context), PreferencesManager.getDeviceAddress(context));
            } catch (IOException e) {
                Pkcs11Exception failure = new Pkcs11Exception(CKR_DEVICE_ERROR);
                failure.initCause(e);
                throw failure;
            }
        }
        if (deviceType == PreferencesManager.DEVICE_TYPE_NFC && context instanceof NfcDiscoverListener && SoftToken.isPresent()) {
            final NfcDiscoverListener listener = (NfcDiscoverListener) context;
            final Handler handler = new Handler(Looper.getMainLooper());
            tagHandler = handler;
            handler.post(() -> handler.post(() -> {
                Tag tag = NfcDeviceManager.discover(SoftToken.load().serialNumber);
                listener.onTagDiscovered(tag);
            }));
        }
    }

    public SlotList getSlots() {
        checkInitialized();
        return new SlotList(Collections.singletonList(new Slot(this)));
    }

    /** The stand-in is plain Java: there is no native thread to attach. */
    public void AttachToCurrentThread() {
    }

    /** C_Finalize: closes every session of this instance. */
    public void finalize(Object reserved) {
        for (Session session : sessions) session.close();
        sessions.clear();
        initialized = false;
        tearDown();
    }

    /** Stops listening for the NFC card. */
    public void tearDown() {
        if (tagHandler != null) tagHandler.removeCallbacksAndMessages(null);
        tagHandler = null;
    }

    boolean isTokenPresent() {
        return SoftToken.isPresent() && (deviceType != PreferencesManager.DEVICE_TYPE_NFC || NfcDeviceManager.getTag() != null);
    }

    Session register(Session session) {
        checkInitialized();
        sessions.add(session);
        return session;
    }

    private void checkInitialized() {
        if (!initialized) throw new Pkcs11Exception(CKR_CRYPTOKI_NOT_INITIALIZED);
    }
}
