package com.belvovio.ddna.controller.manager;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.controller.BluetoothScanner;
import com.belvovio.ddna.controller.utils.PrefUtils;

/**
 * Starts, binds and stops the BluetoothScanner service and sends it its commands (start or stop
 * scanning, phone found) as broadcasts limited to this app.
 */
public class BluetoothServiceManager {

    private static BluetoothServiceManager instance;

    private BluetoothScanner scanner;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            scanner = ((BluetoothScanner.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            scanner = null;
        }
    };
    private boolean bound;

    public static synchronized BluetoothServiceManager getInstance() {
        if (instance == null) instance = new BluetoothServiceManager();
        return instance;
    }

    /**
     * The scanner goes to the foreground only when find-me is on for a DigitalDNA key, so only
     * then is it started as a foreground service.
     */
    public synchronized void startService(Context context) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, BluetoothScanner.class);
        if (PrefUtils.getToggleStatusFindMeYourSmartphone() && PrefUtils.getDDNAKeyProfile() != null) {
            ContextCompat.startForegroundService(appContext, intent);
        } else {
            appContext.startService(intent);
        }
        if (!bound) {
            bound = appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    public synchronized void stopService(Context context) {
        Context appContext = context.getApplicationContext();
        if (bound) {
            appContext.unbindService(connection);
            bound = false;
            scanner = null;
        }
        appContext.stopService(new Intent(appContext, BluetoothScanner.class));
    }

    public void startScan(Context context) {
        send(context, Constants.BLUETOOTH_START_SCAN_ACTION);
    }

    public void stopScan(Context context) {
        send(context, Constants.BLUETOOTH_STOP_SCAN_ACTION);
    }

    public void notifyPhoneFound(Context context) {
        send(context, Constants.BLUETOOTH_NOTIFY_PHONE_FOUND_ACTION);
    }

    /**
     * The paired device the scanner has seen last, or null.
     */
    public BluetoothDevice getBondedDevice() {
        return BluetoothScanner.getBondedDevice();
    }

    private void send(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
