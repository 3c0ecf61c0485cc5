/*
 * Runs a repeating Bluetooth LE scan cycle and reports nearby devices to registered observers.
 * scanLeDevice opens a scan window for SCAN_DURATION, closes it, pauses for SCAN_PERIOD, and
 * re-arms itself through a Timer each time. Each advert that passes the name-prefix filter is
 * stored in devices, with a pairing flag decoded from its raw bytes, and sent to every observer;
 * at the end of a window, devices seen in the previous window but not in this one are reported as
 * lost. Adverts from the device whose name is saved in preferences also update signal,
 * availability and last location, and can hand off to ScanProcessor, which matches iBeacon frames
 * against monitoredRegions and raises the find-me melody and notification. Control arrives through
 * onStartCommand and the broadcast actions registered in onCreate; observers, filters, bRunning,
 * bondedDevice and player are static and so shared by every instance.
 */
package com.belvovio.ddna.controller;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.belvovio.android.scardlibrary.manager.PreferencesManager;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.CrashHandler;
import com.belvovio.ddna.HomeActivity;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.MelodyPlayer;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.model.DeviceLocation;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.beacon.IBeacon;
import com.belvovio.ddna.model.beacon.Region;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * BluetoothScanner
 * This Service has to be bind to the Activity
 */
public class BluetoothScanner extends Service {

    /**
     * Constants
     */
    private static final String NOTIFICATION_CHANNEL_ID = "beacon_notification_channel";

    /**
     * Constants
     */
    private static final Integer SCAN_PERIOD = 100;    // in milliseconds

    /**
     * SCAN_DURATION is how long each scan window stays open and SCAN_PERIOD is the pause between
     * windows; scanLeDevice picks one or the other from bScanning when it arms the next toggle, so
     * one full cycle takes about 10000 + 100 = 10100 ms.
     */
    private static final Integer SCAN_DURATION = 10000;    // in milliseconds

    /**
     * onStartDiscover and onStopDiscover fire each time a window opens or closes, so they can run
     * on the Timer thread; onDeviceDiscovered gets true for every accepted advert, repeats
     * included, and false when a device is missing from a finished window or the LE scanner is
     * unavailable.
     */
    public interface BluetoothScannerObserver extends Comparable {
        public void onStartDiscover();
        public void onStopDiscover();
        public void onDeviceDiscovered(Boolean bIsNew, BluetoothDeviceInfo deviceFound);
    }

    /**
     * Snapshot of one accepted advert; the scan callback creates a new one per advert rather than
     * updating an existing entry.
     */
    public class BluetoothDeviceInfo {
        private String deviceName;
        private int rssi;
        private String address;
        private Boolean bPairing;
        private String uuid;
        private boolean disabled;

        BluetoothDeviceInfo(String name, int rssi, String address, Boolean pairing, List<ParcelUuid> uuids) {
            deviceName = name; this.rssi = rssi; this.address=address; bPairing = pairing;
            // uuid holds the string form of the advertised service UUID list, or an empty string
            // when the scan record carried none.
            uuid = uuids != null ? uuids.toString() : "";
        }

        /**
         * Equality is by device name only, so devices.contains and remove in the scan callback and
         * the loss check in scanLeDevice treat two devices that share a name as one entry;
         * deviceName is never null because unnamed results are dropped before construction.
         */
        public boolean equals(Object other) {
            if (other == null || !other.getClass().equals(BluetoothDeviceInfo.class))
                return false;
            return deviceName.equals(((BluetoothDeviceInfo)other).deviceName);
        }

        public String getAddress() {
            return address;
        }
        public String getName() { return deviceName; }
        public int getRssi() { return rssi; }
        public boolean isPairing() { return bPairing; }
        public String getUuid() { return uuid; }
        public boolean isDisabled() { return disabled; }
        public void setDisabled(boolean disabled) {
            this.disabled = disabled;
        }

    }


    /**
     * Observers list
     */
    private static List<BluetoothScannerObserver> observers=new ArrayList<>();

    /**
     * Just to avoid multiple instances of this service
     */
    private static boolean bRunning = false;

    /**
     * Adapter
     */
    private BluetoothAdapter btAdapter;


    /**
     * Callbacks
     */
    private BroadcastReceiver broadcastReceiver;


    /**
     * Parameters
     */
    private static ArrayList<String> devicePrefixes = new ArrayList<>();


    /**
     * Regions to monitor
     */
    private List<Region> monitoredRegions;
    /**
     * Set only when an advert from the paired device is seen, so it stays null until the first
     * such advert.
     */
    private Date lastDiscoveredDate;

    /**
     * Detected regions
     */
    private final List<Region> detectedRegions = new ArrayList<>();

    /**
     * Binder
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Returned from onBind so a bound client can reach the running service instance and call its
     * public methods directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothScanner getService() {
            return BluetoothScanner.this;
        }
    }

    /**
     * BoundedDevice info
     */
    private static BluetoothDevice bondedDevice;

    /**
     * Players
     */
    private static MelodyPlayer player;


    /**
     * Class fields
     */
    private boolean bDeviceAvailable = false;
    /**
     * RSSI in dBm of the latest advert from the paired device; it keeps its last value, 0 at
     * first, while the device is absent.
     */
    private int iSignalStrength = 0;
    /**
     * devices collects the adverts of the current window, and oldDevices holds the list from the
     * previous window; both are swapped in scanLeDevice and compared when a window closes.
     */
    private List<BluetoothDeviceInfo> devices = new ArrayList<>();
    private List<BluetoothDeviceInfo> oldDevices = new ArrayList<>();
    /**
     * Replaced with a fresh Timer on each toggle, because a Timer can't schedule new tasks once it
     * has been cancelled.
     */
    private Timer scanTimer = new Timer();
    /**
     * True while a scan window is open; scanLeDevice reads it to choose the next delay and the
     * Timer task flips the cycle with !bScanning.
     */
    private boolean bScanning =false;

    /**
     * Starts at creation time, so the first location fetch waits one full LOCATION_UPDATE_INTERVAL
     * after the service is created.
     */
    private Date lastLocationUpdateTime = new Date();

    /**
     * Device scan callback.
     */
    private ScanCallback mLeScanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            ScanRecord scanRecord = result.getScanRecord();
            BluetoothDevice device = result.getDevice();

            // BLUETOOTH_SCAN is a runtime permission only from Android 12; on older releases a
            // denied check is ignored and processing continues.
            if (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    return;
                }
            }

            String deviceName = device.getName();
            Integer iRSSI = result.getRssi();
            List<ParcelUuid> uuids = scanRecord != null ? scanRecord.getServiceUuids() : null;

            // Unnamed devices are dropped because both filtering and equality depend on the name.
            if (deviceName==null)
                return;

            // Check if the name is a valid! If not so we can go to the next one
            if (!getFilters().isEmpty()) {
                // An empty prefix list accepts every name; otherwise one matching prefix is
                // enough, e.g. with prefixes ["AB"] the name "AB-12" passes and "XAB" is rejected.
                boolean bValid = false;

                for(String prefix : getFilters())
                    if (deviceName.startsWith(prefix)) {
                        bValid = true;
                        break;
                    }

                if (!bValid) {
                    return;
                }
            }


            boolean bPairModeEnabled = false;
            try {
                // The flag is only read from payloads of at least 30 bytes, because the fallback
                // reads index 29; shorter records leave the flag false.
                if ( scanRecord != null && scanRecord.getBytes().length>=30){
                    if (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            return;
                        }
                    }

                    // Names with this prefix get their flag from the entry walk in
                    // parsePairingAdvertisementData; any other name uses the low nibble of byte
                    // 29, so 0x21 gives 1 and true, while 0x12 gives 2 and false.
                    if (device.getName().startsWith("DigitalDNA Key")) {
                        bPairModeEnabled = parsePairingAdvertisementData(scanRecord.getBytes());
                    } else {
                        bPairModeEnabled = (1 == (scanRecord.getBytes()[29] & 0x0F));
                    }
                }

            } catch (NullPointerException npe) {
                // A null from either name or byte lookup only leaves the flag false; the advert is
                // still stored and reported below.
                CrashHandler.logException(npe);
                npe.printStackTrace();
            }

            /* add devices found so that can be read from outside */
            BluetoothDeviceInfo deviceInfo = new BluetoothDeviceInfo(deviceName, iRSSI, device.getAddress(), bPairModeEnabled,uuids);
            // replace any previous entry with the same device name
            if (devices.contains(deviceInfo))
                devices.remove(deviceInfo);
            // Adding after the removal keeps only the latest advert per name, placed at the end of
            // the list.
            devices.add(deviceInfo);

            // The paired device is recognised by its saved name, not by its address.
            String deviceNameOfDevicePaired = PreferencesManager.getDeviceName(getBaseContext());
            if (deviceNameOfDevicePaired!= null && deviceNameOfDevicePaired.equals(deviceName)) {
                bondedDevice = device;
                iSignalStrength = iRSSI;
                bDeviceAvailable = true;
                lastDiscoveredDate=new Date();

                // Throttles location fetches: if the interval were 60000 ms and the last update at
                // time t, an advert at t + 30 s is skipped and one at t + 60 s triggers a fetch.
                if (new Date().getTime() >= lastLocationUpdateTime.getTime() + Constants.LOCATION_UPDATE_INTERVAL) {
                    try {
                            FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
                            // getLastLocation answers asynchronously, so the listener runs later;
                            // a missing location permission surfaces as the SecurityException
                            // caught below.
                            fusedLocationProviderClient.getLastLocation()
                                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                                        @Override
                                        public void onSuccess(Location location) {
                                            // store the last known location

                                            if (location != null) {
                                                DeviceLocation deviceLocation = new DeviceLocation(location.getLatitude(), location.getLongitude(), new Date().getTime());
                                                PrefUtils.setLastLocation(deviceLocation);
                                                // The timestamp moves only when a location actually
                                                // arrives, so a null result lets the next matching
                                                // advert try again.
                                                lastLocationUpdateTime.setTime(new Date().getTime());
                                            }
                                        }
                                    });
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }

                // Each qualifying advert starts a new background task; repeated alarms are held
                // back inside ScanProcessor by detectedRegions, not here.
                if (PrefUtils.getToggleStatusFindMeYourSmartphone() && PrefUtils.getDDNAKeyProfile()!= null)
                    new ScanProcessor().execute(result);
            }

            for (BluetoothScanner.BluetoothScannerObserver observer : observers) {
                observer.onDeviceDiscovered(true, deviceInfo);
            }

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        // Treats the advertising bytes as length-prefixed entries, where each length byte counts
        // the bytes after it, skips two entries and returns bit 0 of the third entry's last byte.
        // Example: data[0]=2 puts the second entry at 3; data[3]=3 puts the third at 3+4=7;
        // data[7]=5 puts the flag at 12; data[12]=0x41 gives true.
        private boolean parsePairingAdvertisementData(byte[] data) {

            // Positions are computed as byte, so a sum above 127 wraps negative (127+1 becomes
            // -128) and is caught by the < 0 check, as is any position past the end.
            byte secondEntryPos = (byte) (data[0] + 1);
            if (secondEntryPos < 0 || secondEntryPos >= data.length)
                return false;
            byte thirdEntryPos = (byte) (secondEntryPos + (data[secondEntryPos] + 1));
            if (thirdEntryPos < 0 || thirdEntryPos >= data.length)
                return false;

            // the pairing flag is in the last byte of the third entry
            byte flagPos = (byte) (thirdEntryPos + data[thirdEntryPos]);
            if (flagPos < 0 || flagPos >= data.length)
                return false;
            return (data[flagPos] & 0x01) == 0x01;

        }
    };

    /**
     * Get Bluetooth Device bonded.
     *
     */
    public static BluetoothDevice getBondedDevice() {
            // Holds the last BluetoothDevice whose advert matched the saved name; null until one
            // is seen, and static so every instance sees the same value.
            return bondedDevice;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        // Sets up the adapter and the receiver that lets the rest of the app drive scanning, alarm
        // and foreground state through seven plain action strings.
        super.onCreate();
        // Init the bluetooth adapter
        this.btAdapter = BluetoothAdapter.getDefaultAdapter();

        monitoredRegions = new ArrayList<>();

        // register receiver
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if(action != null) {
                    switch (action){
                        case "start_scan_action":
                            // startScan clears detections first, then starts a window only if none
                            // is open.
                            startScan();
                            break;
                        case "stop_scan_action":
                            stopScan();
                            break;
                        case "notify_phone_found_action":
                            // Silences the melody, then clears detected regions so a later
                            // matching beacon can alarm again.
                            stopPlayer();
                            notifyPhoneFound();
                            break;
                        case "update_regions_action":
                            updateMonitoredRegions();
                            break;
                        case "stop_player_action":
                            stopPlayer();
                            break;
                        case "service_start_foreground":
                            // Uses a fixed notification id here, while onStartCommand uses its
                            // startId.
                            startForeground(1001);
                            break;
                        case "service_stop_foreground":
                            stopForeground(true);
                            break;
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("start_scan_action");
        filter.addAction("stop_scan_action");
        filter.addAction("notify_phone_found_action");
        filter.addAction("update_regions_action");
        filter.addAction("stop_player_action");
        filter.addAction("service_start_foreground");
        filter.addAction("service_stop_foreground");
        this.registerReceiver(broadcastReceiver,filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /*
         * Start Service
         */
        this.startService();

        // startService does nothing on a repeat call while bRunning is set; the service is made
        // foreground and sticky only when the find-me toggle and profile are both present, using
        // startId (never 0) as the notification id.
        if(PrefUtils.getToggleStatusFindMeYourSmartphone() && PrefUtils.getDDNAKeyProfile()!= null){
            // start in foreground
            this.startForeground(startId);
            return START_STICKY;
        } else {
            return START_NOT_STICKY;
        }

    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver, then ends the scan cycle through stopService.
        super.onDestroy();
        if(broadcastReceiver != null) {
            this.unregisterReceiver(broadcastReceiver);
        }
        /* stop service */
        this.stopService();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Stops the cycle when the app task is swiped away; the receiver stays registered until
        // onDestroy.
        super.onTaskRemoved(rootIntent);

        /* stop service */
        this.stopService();
    }

    /**
     * Start Beacon Scanner Service
     */
    public void startService() {
        // bRunning is static, so a second start in the same process returns here without reloading
        // regions or starting another cycle.
        if (!bRunning) {
            bRunning = true;
            Logger.debug(BluetoothScanner.class.getName(),"startService");
        } else
            return;

        // Regions are loaded before the first window so ScanProcessor has something to match
        // against.
        updateMonitoredRegions();
        // start scanning

        scanLeDevice(true);
    }

    /**
     * Stop Beacon Scanner Service
     */
    public void stopService() {
        if (bRunning)
            bRunning = false;
        else
            return;

        Logger.debug(BluetoothScanner.class.getName(),"stopService");

        // bStop true stops the scan, skips the loss report and arms no new timer, so the cycle
        // ends here.
        scanLeDevice(false,true);

    }

    /**
     * Start Scanning
     */
    private void startScan() {
        synchronized (detectedRegions) {
            // Clearing happens even when a window is already open, so the current window can raise
            // the alarm again.
            detectedRegions.clear();
        }

        if (bScanning)
            return;

        updateMonitoredRegions();
        scanLeDevice(true);
    }

    /**
     * Stop Scanning
     */
    private void stopScan() {
        if (!bScanning)
            return;
        // bStop is false here, so scanLeDevice arms a timer with SCAN_PERIOD and its task calls
        // scanLeDevice(!bScanning), which opens a new window.
        scanLeDevice(false);
        bScanning =false;
    }

    /**
     * Check if a BluetoothDevice is bounded.
     *
     */
    public static boolean isDeviceBounded(Context context) {

        /**
         * Because our devices is bluetooth
         * Get bounded devices
         * Compare name of paired device with bounded ones
         */
        String deviceName = PreferencesManager.getDeviceName(context);
        // Returns true when a system-bonded device has the saved name; returns false when no name
        // is saved, none matches, or BLUETOOTH_SCAN is denied on Android 12 or later.
        if(deviceName != null) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    return false;
                }
            }
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> bondedDevices = btAdapter.getBondedDevices();

            for (BluetoothDevice bondedDevice : bondedDevices) {
                if (bondedDevice.getName().equals(deviceName)) {
                    return true;
                }
            }


        }

        return false;
    }

    /**
     * Get the remote device with the given address.
     *
     */
    public static BluetoothDevice getDeviceByAddress(String address) {
        // getRemoteDevice throws IllegalArgumentException for an address that isn't a valid
        // Bluetooth address.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /**
     * Check if bluetooth is enabled
     *
     */
    public boolean isBluetoothEnabled(){
        return btAdapter.isEnabled();
    }

    /**
     * Check if device is available
     *
     */
    public boolean isDeviceAvailable(){
        // bDeviceAvailable is set by each advert from the paired device and cleared only when a
        // window closes without one, so this stays true for up to a full window after the device
        // goes away.
        return btAdapter.isEnabled() && bDeviceAvailable;
    }

    /**
     * Enable bluetooth device
     *
     */
    public void enableBluetooth(){
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return;
            }
        }
        btAdapter.enable();
    }

    public boolean isDiscovering() { return bScanning; }

    public int getSignalStrength() {
        return iSignalStrength;
    }
    public Date getLastDiscoveredDate() { return lastDiscoveredDate; }
    /**
     * Returns the field itself, which the scan callback keeps changing and scanLeDevice clears at
     * each window start.
     */
    public List<BluetoothDeviceInfo> getDiscoveredDevices() { return devices; }

    /**
     * The list is static and shared by all instances; adding the same observer twice makes it
     * receive every event twice.
     */
    public static void addObserver(BluetoothScannerObserver observer) { observers.add(observer); }
    public static void removeObserver(BluetoothScannerObserver observer) { observers.remove(observer); }

    /**
     * Set a filter that should be applied while looking for near device
     *
     */
    public static void setFilters(ArrayList<String> list) {
        // null empties the current list; a non-null list is kept by reference, so later changes to
        // it by the caller change filtering.
        if (list == null)
            devicePrefixes.clear();
        else
            devicePrefixes = list;
    }

    private static ArrayList<String> getFilters() { return devicePrefixes; }

    /**
     * Stop Player Service
     */
    private void stopPlayer() {
        // Stops and drops the static player so a later alarm starts a fresh one.
        if (player != null) {
            player.stop();
            player = null;
        }
    }

    //////////////////////////////////////////////////////////////////////////
    //
    // Functions
    //
    //////////////////////////////////////////////////////////////////////////

    private void notifyPhoneFound() {
        // Only resets detections, so the next matching beacon advert raises the alarm again.
        synchronized (detectedRegions) {
            detectedRegions.clear();
        }
    }

    /**
     * Rebuilds the monitored set as zero or one region built from the stored major and minor, and
     * clears detections so the new region can alarm at once.
     */
    private void updateMonitoredRegions() {

        monitoredRegions.clear();

        synchronized (detectedRegions) {
            detectedRegions.clear();
        }

        if (PrefUtils.hasBeaconInfo()) {
            Integer iMajor = Integer.valueOf(PrefUtils.getDeviceMajor());
            Integer iMinor = Integer.valueOf(PrefUtils.getDeviceMinor());
            // Fixed region name and UUID, combined with the stored major and minor values.
            Region regionToMonitor = new Region("digitaldna", "B1741D00-D191-7A10-D9A0-000000000001", iMajor, iMinor);

            monitoredRegions.add(regionToMonitor);
        }
    }

    private void sendBroadcastMessage(String message) {
        sendBroadcastMessage(message, null );
    }

    /**
     * Sends a broadcast that carries only the action string.
     */
    private void sendBroadcastMessage(String message, BluetoothDeviceInfo deviceInfo) {
        Intent intent = new Intent();
        intent.setAction(message);
        sendBroadcast(intent);
    }

    private void scanLeDevice(final boolean enable) {
        scanLeDevice(enable,false);
    }

    /**
     * Toggles the scan cycle. With enable true and the adapter on, it moves devices into
     * oldDevices, clears devices and starts an unfiltered balanced-mode scan; otherwise it stops
     * the scan and, unless bStop, reports names of the previous window that are missing now as
     * lost. Example: window one sees A and B, window two sees only A, so B is reported with false.
     * Unless bStop, it then arms the next toggle.
     */
    private void scanLeDevice(final boolean enable,boolean bStop) {

        // Cancel the timer
        if (scanTimer!=null)
            try {
                // Cancelling first means only one timer ever drives the cycle, even when startScan
                // or stopScan calls in between toggles.
                scanTimer.cancel();
            } catch (IllegalStateException is) {
                CrashHandler.logException(is);
                is.printStackTrace();
            }

        // getBluetoothLeScanner returns null while Bluetooth is off; then devices of the last
        // window are reported lost, bScanning keeps its value, and the timer below still re-arms,
        // so the cycle keeps polling until the adapter returns.
        BluetoothLeScanner btLeScanner = btAdapter.getBluetoothLeScanner();

        // Check if the bluetooth device is still alive
        if (btLeScanner == null) {
            // notify device is not available
            if (oldDevices.size() > 0) {
                for (BluetoothDeviceInfo device : oldDevices) {
                    for (BluetoothScannerObserver observer : observers)
                        observer.onDeviceDiscovered(false, device);
                }
                oldDevices.clear();
            }
        } else {
            // bScanning follows the request even if the adapter is off, in which case the else
            // branch runs a stop and the next delay is SCAN_DURATION.
            bScanning =enable;
            if (enable && btAdapter.isEnabled()) {
                // Copy made before clearing, so the loss check at the end of this window compares
                // against what the previous window saw.
                oldDevices = new ArrayList<>(devices);
                devices.clear();

                List<ScanFilter> filters = new ArrayList<>();
                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                        .build();

                // On Android 12 or later without BLUETOOTH_SCAN, this returns before the timer is
                // re-armed, so the cycle stops with bScanning already true.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        return;
                    }
                }

                btLeScanner.startScan(filters, settings, mLeScanCallback);
                for (BluetoothScannerObserver observer : observers)
                    observer.onStartDiscover();
            } else {
                btLeScanner.stopScan(mLeScanCallback);
                for (BluetoothScannerObserver observer : observers)
                    observer.onStopDiscover();

                // compare with last map and check items removed
                if (!bStop) {
                    String deviceNameOfDevicePaired = PreferencesManager.getDeviceName(getBaseContext());
                    // check removed or disabled
                    for (BluetoothDeviceInfo device : oldDevices) {
                        if (!devices.contains(device)) {
                            // Losing the paired device from a window is what clears availability.
                            if (deviceNameOfDevicePaired != null && deviceNameOfDevicePaired.equals(device.deviceName))
                                bDeviceAvailable = false;

                            for (BluetoothScannerObserver observer : observers)
                                observer.onDeviceDiscovered(false, device);
                        }
                    }
                }
                // Becomes the baseline that the next window start copies again.
                oldDevices = new ArrayList<>(devices);
            }
        }

        // The next delay follows the new state: an open window lasts SCAN_DURATION, a closed one
        // waits SCAN_PERIOD.
        if (!bStop) {
            scanTimer = new Timer();
            scanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread, so the scanner calls and the start, stop and loss
                    // callbacks to observers all happen off the main thread.
                    scanLeDevice(!bScanning);
                }
            }, bScanning ? SCAN_DURATION : SCAN_PERIOD);

        }
    }

    /**
     * Builds the ongoing notification needed to run in the foreground; on Android 8 and later it
     * first creates a channel, and on older releases the builder gets an empty channel id with no
     * channel created.
     */
    private void startForeground(int startId) {
        String channelID = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelID = createNotificationChannel("bluetooth_scanner_service", "Bluetooth Scanner Service");
        }

        // Minimum priority and empty text keep the notification as unobtrusive as the platform
        // allows.
        Notification notification = new NotificationCompat.Builder(this, channelID)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentText("")
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();

        startForeground(startId, notification);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName) {
        // IMPORTANCE_NONE hides this channel's notifications; it is created fresh each time the
        // service goes foreground.
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        return channelId;
    }

    //////////////////////////////////////////////////////////////////////////
    //
    // Classes
    //
    //////////////////////////////////////////////////////////////////////////

    private class ScanProcessor extends AsyncTask<ScanResult,Void,Void> {
        @Override
        protected Void doInBackground(ScanResult... results) {

            // Parse the iBeacon frame
            ScanResult result = results[0];

            ScanRecord scanRecord = result.getScanRecord();
            if (scanRecord == null)
                return null;

            IBeacon iBeaconScanResult = IBeacon.fromScanData(scanRecord.getBytes(), result.getRssi());
            if (iBeaconScanResult != null) {
                // Compare with the monitored regions
                List<Region> matchedRegions = matchingRegions(iBeaconScanResult, monitoredRegions);

                synchronized (detectedRegions) {
                    // Example: with detections empty and matches [R], the alarm fires; the next
                    // advert matches [R] again, containsAll is true and nothing happens.
                    if (matchedRegions.size() > 0 && !detectedRegions.containsAll(matchedRegions)) {
                        // Removing before adding keeps each region listed once.
                        detectedRegions.removeAll(matchedRegions);
                        detectedRegions.addAll(matchedRegions);

                        // A player still ringing from an earlier match is stopped, not lost.
                        stopPlayer();
                        player = new MelodyPlayer();
                        player.setMelody(PrefUtils.getFindMeMelody());
                        player.play(BluetoothScanner.this,true);

                        // Notify the user, opening the Home Activity on tap.
                        NotificationManager notificationManager = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));
                        if (notificationManager != null) {

                            // Falls back to a fixed label when no profile is stored.
                            Profile profile = PrefUtils.getDDNAKeyProfile();

                            // Set the info for the views that show in the notification panel.
                                    String notificationTitle = getString(R.string.findME);
                                    String notificationMessage =String.format(
                                    Locale.getDefault(),
                                    getString(R.string.findMe_message),
                                            profile != null ? profile.getName() : "DigitalDNA Key"
                                    );

                            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                            intent.setAction("region_matched_action");
                            // CLEAR_TOP with SINGLE_TOP brings an existing HomeActivity forward
                            // and delivers the intent to it instead of stacking a new copy.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            PendingIntent pendingIntent;
                            // FLAG_IMMUTABLE exists from Android 6, and Android 12 requires a
                            // mutability flag on a PendingIntent; older releases get no flags.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                pendingIntent = PendingIntent.getActivity(
                                        getApplicationContext(),
                                        0,
                                        intent,
                                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            } else {
                                pendingIntent = PendingIntent.getActivity(
                                        getApplicationContext(),
                                        0,
                                        intent,
                                        0);
                            }

                            // A fixed id means each new alarm replaces the previous find-me
                            // notification instead of adding another.
                            int notificationId = -100;
                            Notification notification = new NotificationCompat.Builder(BluetoothScanner.this)
                                    .setContentTitle(notificationTitle)
                                    .setContentText(notificationMessage)
                                    .setSmallIcon(R.drawable.ic_stat_notify)
                                    .setAutoCancel(true)
                                    .setContentIntent(pendingIntent)
                                    .setChannelId(NOTIFICATION_CHANNEL_ID).build();

                            notification.defaults |= Notification.DEFAULT_SOUND;

                            notification.defaults |= Notification.DEFAULT_VIBRATE;

                            notification.flags |= Notification.FLAG_AUTO_CANCEL;

                            // On Android 8 and later the channel must exist before notify;
                            // creating one that already exists keeps its current importance.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                android.app.NotificationChannel androidNotificationChannel = new android.app.NotificationChannel(
                                        NOTIFICATION_CHANNEL_ID, "Notification channel", android.app.NotificationManager.IMPORTANCE_DEFAULT);
                                notificationManager.createNotificationChannel(androidNotificationChannel);
                            }
                            notificationManager.notify(notificationId, notification);

                        }

                        // Sent whenever a new match is recorded, even when no NotificationManager
                        // was available.
                        sendBroadcastMessage("region_matched_action");
                    }
                }

            }
            return null;
        }

        /**
         * Iterates over all given {@link com.belvovio.ddna.model.beacon.Region}
         * objects and considers whether they match a given IBeacon identifier set.
         *
         * @param iBeaconScanResult the iBeacon identifier set
         * @param regionsToMatch    the list to check for matches
         * @return the list of regions that match the given iBeacon identifier set
         */
        private synchronized List<Region> matchingRegions(IBeacon iBeaconScanResult,
                                                             Collection<Region> regionsToMatch) {
            // Returns a new list with every region that matches, which is empty when the
            // collection is null or nothing matches.
            List<Region> result = new ArrayList<>();
            if (regionsToMatch != null) {
                for (Region region : regionsToMatch) {
                    if (region.matchesIBeacon(iBeaconScanResult)) {
                        result.add(region);
                    }
                }
            }
            return result;
        }
    }
}
