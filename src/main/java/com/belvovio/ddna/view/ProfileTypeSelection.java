/*
 * Lets the user add a profile from one of four sources: a Bluetooth card reader, a DigitalDNA Key,
 * a remote account or an NFC smartcard. Each source's row is shown only when its
 * ConfigurationManager flag is on. For Bluetooth, a name filter is set on the static
 * BluetoothScanner, and this activity, registered as its observer in onStart, fills a bottom-sheet
 * device list. Tapping a device builds a DeviceProfile, which either goes to
 * DDNAKeyPairingActivity or is configured through a CertificateTask. For NFC, a background task
 * blocks on a lock and condition until a name/PIN dialog answers, then waits for a card and runs a
 * CertificateTask.
 */
package com.belvovio.ddna.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvovio.android.scardlibrary.manager.NfcDeviceManager;
import com.belvovio.android.scardlibrary.manager.PreferencesManager;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.BluetoothScanner;
import com.belvovio.ddna.controller.ProfileFactory;
import com.belvovio.ddna.controller.adapter.RecyclerViewAdapter;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.CertificateTask;
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.controller.task.WaitForNFCTask;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.LocationSettingHelper;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.model.DDNAKeyBit4idProfile;
import com.belvovio.ddna.model.DDNAKeyProfile;
import com.belvovio.ddna.model.DeviceProfile;
import com.belvovio.ddna.model.NFCProfile;
import com.belvovio.ddna.model.Profile;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements the scanner observer so discovery start, stop, found and lost events reach this
 * activity, which mirrors found and lost devices into deviceAdapter.
 */
public class ProfileTypeSelection extends NFCActivity implements
        BluetoothScanner.BluetoothScannerObserver {

    private static final String TAG = ProfileTypeSelection.class.getName();

    /**
     * Intent extra key set by newIntentForFirstConfiguration; when true, onCreate opens a
     * Bluetooth scanner dialog straight away instead of waiting for a row tap.
     */
    private static final String INTENT_EXTRA_MUST_SHOW_CONFIGURATION = "__show_configuration__";
    /**
     * Request code for DDNAKeyPairingActivity; its result is routed in onActivityResult to reopen
     * the DDNA Key scanner or to finish.
     */
    private static final int REQUEST_CODE_PIN_REQUESTED = 1004;

    /*
     * Ritorna l'intent da usare per avviare la activity SOLO durante il setup iniziale
     */
    public static Intent newIntentForFirstConfiguration(Activity parent, boolean showConfiguration) {
        // The boolean is stored under the extra key that onCreate reads back into
        // mustShowConfiguration.
        Intent i = new Intent(parent, ProfileTypeSelection.class);
        i.putExtra(INTENT_EXTRA_MUST_SHOW_CONFIGURATION, showConfiguration);
        return i;
    }

    /*
     * Ritorna l'intent da usare per aggiungere un account remoto
     */
    public static Intent newIntentAddRemoteAccount(Activity parent) {
        // Targets ProfileAuthenticationActivity rather than this class, passing the in-app layout
        // resource id under the "layout" extra.
        Intent i = new Intent(parent, ProfileAuthenticationActivity.class);
        i.putExtra("layout", R.layout.activity_add_profile_from_inapp);
        return i;
    }

    /**
     * Consumed once: the first supported scanner started from onCreate resets it to false, so if
     * both MiniLector and DDNA Key support are on, only the MiniLector scanner opens
     * automatically.
     */
    private boolean mustShowConfiguration = false;

    private BottomSheetDialog deviceAlertDialog;
    private RecyclerViewAdapter deviceAdapter;
    private RecyclerView deviceList;

    @Override
    public int compareTo(Object object) {
        // Returns 0 for any instance of this class and 1 for anything else, including null, since
        // isInstance(null) is false.
        if (!(ProfileTypeSelection.class.isInstance(object))) {
            return 1;
        }
        return 0;
    }

    private final Intent bleScanner = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_profile_from_inapp_selector);
        setupHeader(true);
        injectTabBar(R.id.bottom_navigation, true);

        // in base alla configurazione scelgo quali box mostrare
        View localIdentityRow = findViewById(R.id.localIdentity);
        View digitalDNAIdentityRow = findViewById(R.id.ddnaIdentity);
        View remoteBox = findViewById(R.id.remote_layout_box);
        // Looked up by resource name instead of a generated id, so the view may not be found; the
        // null checks below cover that case.
        View nfcIdentityRow = findViewById(
                getResources().getIdentifier("nfcIdentity", "id", getPackageName()));

        // Every row starts hidden and is made visible again further down only if the matching
        // configuration flag is set.
        localIdentityRow.setVisibility(View.GONE);
        digitalDNAIdentityRow.setVisibility(View.GONE);
        remoteBox.setVisibility(View.GONE);
        if (nfcIdentityRow != null)
            nfcIdentityRow.setVisibility(View.GONE);

        Intent intent = getIntent();
        mustShowConfiguration = intent.getBooleanExtra(INTENT_EXTRA_MUST_SHOW_CONFIGURATION, false);

        /*
         * Creo la lista da usare per mostrare i device Bluetooth trovati
         */
        deviceAlertDialog = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);
        // Dismissing the device sheet, whether by tapping a device or by cancelling, hides the
        // navigation bar again.
        deviceAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // hide the navigation bar again
                hideNavigationBar();
            }
        });

        deviceAlertDialog.setContentView(R.layout.bottomdevicelistview);

        // The RecyclerView lives inside the bottom sheet, so it is found through the dialog after
        // setContentView, not through the activity.
        deviceList = deviceAlertDialog.findViewById(R.id.device_discovered);
        deviceList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Discovered devices scroll sideways in the sheet.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // Runs when a device in the list is tapped; it clears the scan filter, closes the sheet
        // and then chooses the pairing path or the local-device path from the profile type.
        deviceAdapter = new RecyclerViewAdapter(this, new OnDeviceClickedCompleteListener(){
            @Override
            public void onComplete(String name, BluetoothScanner.BluetoothDeviceInfo info) {
                if (name != null){
                    showMessage(name, true);
                }
                // The filter is static on BluetoothScanner, so it is cleared here to keep it from
                // restricting later scans.
                BluetoothScanner.setFilters(null);
                ProfileTypeSelection.this.deviceAlertDialog.dismiss();
                // ProfileFactory chooses the DeviceProfile subtype from the device's name and
                // address; the branch below depends on that choice.
                DeviceProfile deviceProfile = ProfileFactory.buildDeviceProfile(info.getName(),info.getAddress());

                // The non-short-circuit | evaluates both instanceof tests, which gives the same
                // result as || here because neither test has side effects.
                if (deviceProfile instanceof DDNAKeyProfile | deviceProfile instanceof DDNAKeyBit4idProfile){
                    /*
                    * Per i profili DDNA Key/DDNA Key Bit4id si passa alla activity di pairing
                    * */
                    Intent pairingIntent = new Intent(ProfileTypeSelection.this,DDNAKeyPairingActivity.class);
                    // The profile goes to the pairing activity under the "DigitalDNA-" extra key;
                    // its result comes back as REQUEST_CODE_PIN_REQUESTED.
                    pairingIntent.putExtra("DigitalDNA-", deviceProfile);
                    startActivityForResult(pairingIntent,REQUEST_CODE_PIN_REQUESTED);
                } else {
                    /*
                    * Caso di profilo di device locale
                    * */
                    deviceProfile.setDeviceConfiguration();
                    String message = ProfileTypeSelection.this.getString(R.string.waiting);
                    final CertificateTask task = new CertificateTask(ProfileTypeSelection.this, message);
                    task.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener() {
                        @Override
                        public void taskCompleted(AsyncTaskResult result) {
                            // An exception, or a false result, leads to
                            // PreferencesManager.resetConfiguration and an error message; only a
                            // true result closes the activity.
                            Exception e = result.getException();
                            if (e != null) {
                                showMessage(e.getMessage(), true);
                                PreferencesManager.resetConfiguration(ProfileTypeSelection.this);
                                Logger.error(TAG, "!!!: errore: " + e.getMessage());
                            } else {
                                // Unboxing the result value would throw NullPointerException if
                                // the task returned a null value without an exception.
                                boolean b = (Boolean) result.getValue();
                                if (b) {
                                    // finish is posted through runOnUiThread, so it runs on the UI
                                    // thread whatever thread delivers this callback.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ProfileTypeSelection.this.finish();
                                        }
                                    });
                                } else {
                                    PreferencesManager.resetConfiguration(ProfileTypeSelection.this);
                                    showMessage(ProfileTypeSelection.this.getString(R.string.profile_add_error), true);
                                }
                            }
                        }
                    });
                    task.execute(deviceProfile);
                }
            }
        });

        deviceList.setAdapter(deviceAdapter);
        deviceList.setLayoutManager(layoutManager);

        deviceAlertDialog.setCancelable(true);

        // Restricts this Intent to the app's own package.
        bleScanner.setPackage(getPackageName());

        // Bluetooth is enabled before either scanner below can be opened automatically.
        enableBluetooth();

        // The MiniLector check runs before the DDNA Key check, which is why, on first
        // configuration, the MiniLector scanner wins when both are supported.
        if (ConfigurationManager.getMiniLectorBlueSupport(this)) {
            localIdentityRow.setVisibility(View.VISIBLE);
            if (mustShowConfiguration) {
                mustShowConfiguration = false;
                startScannerForMinilector();
            }
        }

        if (ConfigurationManager.getDigitalDNAKeySupport(this)) {
            digitalDNAIdentityRow.setVisibility(View.VISIBLE);
            if (mustShowConfiguration) {
                mustShowConfiguration = false;
                startScannerForDDNAKey();
            }
        }

        if (ConfigurationManager.getRemoteAccountSupport(this))
            remoteBox.setVisibility(View.VISIBLE);

        if (ConfigurationManager.getNFCProfileSupport(this) && nfcIdentityRow != null)
            nfcIdentityRow.setVisibility(View.VISIBLE);

        // Marks the second navigation bar button as active.
        highlightNavBarButton(1);
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void setupHeader(boolean addFakeFAB) {
        super.setupHeader(addFakeFAB);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void enableActivity(boolean b) {
        super.enableActivity(b);
    }

    /**
     * View-taking handlers like this one are the shape Android uses for layout onClick attributes;
     * each row tap maps to one add-profile path.
     */
    public void addRemoteAccountListener(View view) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivity(newIntentAddRemoteAccount(ProfileTypeSelection.this));
            }
        });
    }

    public void addMiniLectorListener(View view) {
        startScannerForMinilector();
    }

    public void addDigitalDNAKeyListener(View view) {
        startScannerForDDNAKey();
    }

    public void addNfcCardListener(View view){
        requestNameAndPinForSmartcard();
    }

    /**
     * Opens the reader scanner only if no local device is set up yet; otherwise it shows the
     * already-configured alert.
     */
    private void startScannerForMinilector() {

        // controllo se è già stato configurato un profilo sul dispositivo
        if (!PrefUtils.hasLocalDeviceAlreadySetup()) {

            /*
             * Se è abilitato il supporto NFC allora lo distruggo prima di proseguire
             * La funzione serve a rendere esclusivo l'uso del modulo NFC
             */
            if(ConfigurationManager.getNFCProfileSupport(this)){
                // When NFC profiles are supported, the NFC manager is torn down first so the NFC
                // module is not in use during Bluetooth reader setup.
                NfcDeviceManager.tearDown();
            }


            // Only devices whose names match these two entries are listed in the sheet.
            ArrayList<String> filter = new ArrayList<>();
            filter.add("ACR3901U-S1-");
            filter.add("BIT4IDBT-S1-");
            startBluetoothScannerDialog(filter);
        } else {
            // Viene lanciato un metodo di supporto per la visualizzazione dell'alert
            showAlertForDeviceAlreadyConfigured();
        }
    }

    /**
     * Same guard as the MiniLector path, but filtering on the two DigitalDNA Key name forms and
     * without tearing down NFC.
     */
    private void startScannerForDDNAKey() {

        // controllo se è già stato configurato un profilo sul dispositivo
        if (!PrefUtils.hasLocalDeviceAlreadySetup()) {
            ArrayList<String> filter = new ArrayList<>();
            // filtri sul nome dei dispositivi DigitalDNA Key
            filter.add("DigitalDNA-");
            filter.add("DigitalDNA Key");
            startBluetoothScannerDialog(filter);
        } else {
            // Viene lanciato un metodo di supporto per la visualizzazione dell'alert
            showAlertForDeviceAlreadyConfigured();
        }
    }

    /**
     * The filter is set before the sheet is shown, so the list only fills with matching devices.
     */
    private void startBluetoothScannerDialog(ArrayList<String> filter) {
        BluetoothScanner.setFilters(filter);
        showDiscoverableDevicesDialog();
    }

    /**
     * The positive button closes both the dialog and this activity; the negative button closes
     * only the dialog.
     */
    private void showAlertForDeviceAlreadyConfigured() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(R.string.warning);
        alertDialog.setMessage(R.string.message_ddna_already_set);

        alertDialog.setPositiveButton(R.string.return_to_device_list, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        // se si clicca sull'annulla allora si chiude soltanto il dialog
        alertDialog.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Old entries are cleared before the sheet reappears, so devices from an earlier scan are not
     * shown twice.
     */
    private void showDiscoverableDevicesDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceAdapter.clear();
                deviceAlertDialog.show();
            }
        });
    }

    // -----------------

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 667 is the request code onStart passes when asking for permissions; scanning starts only
        // if the first permission was granted.
        if (requestCode == 667) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                startScanner();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 finishes on cancel; the location-settings result rechecks permissions
        // before scanning; the pairing result reopens the DDNA Key scanner on success and finishes
        // on cancel.
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_CANCELED) {
                    finish();
                }
                break;
            case Constants.REQUEST_CODE_LOCATION_SETTING:
                if (checkLocationAndBluetoothPermissions()) {
                    startScanner();
                }
                break;
            /*
             * Gestione del pairing con il device
             */
            case REQUEST_CODE_PIN_REQUESTED:
                if (resultCode != RESULT_CANCELED) {
                    // Reopening the scanner after pairing runs the already-configured check again,
                    // so a successful pairing can lead to the alert instead of the list.
                    startScannerForDDNAKey();
                }else{
                    finish();
                }
                break;
            default:
                break;
        }
    }

    // -----------------

    @Override
    public void onStartDiscover() {
        Logger.debug(TAG, "START DISCOVER");
    }

    @Override
    public void onStopDiscover() {
        Logger.debug(TAG, "STOP DISCOVER");
    }

    @Override
    public void onDeviceDiscovered(Boolean discovered, final BluetoothScanner.BluetoothDeviceInfo deviceInfo) {
        // Unboxing the Boolean parameter here would throw if the scanner passed null.
        if (discovered) {
            boolean found = false;
            // A device is disabled in the list when a saved DeviceProfile has both the same name
            // and the same address; a match on name alone is not enough.
            for (Profile pf : PrefUtils.loadProfiles()){
                if (pf instanceof DeviceProfile) {
                    DeviceProfile dp = (DeviceProfile) pf;
                    if (dp.getName().equals(deviceInfo.getName())) {
                        if (dp.getAddress().equals(deviceInfo.getAddress())) {
                            found = true;
                            break;
                        }
                    }
                }
            }
            // The disabled flag is set before the add is posted, so the adapter gets the device
            // already marked.
            deviceInfo.setDisabled(found);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (discovered) {
                        deviceAdapter.addDevice(deviceInfo);
                    }
                }
            });
        } else {
            // A lost device is removed from the list on the UI thread, the same way found devices
            // are added.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    deviceAdapter.removeDevice(deviceInfo);
                }
            });
        }
    }

    //region NFCActivity Lifecycle
    @Override
    protected void onStart() {
        // The observer is added on every start; it is removed only in onPause, and only when the
        // activity is finishing.
        super.onStart();
        BluetoothScanner.addObserver(this);
        // From Android S the combined location and Bluetooth permissions decide whether to scan;
        // on older versions the system location setting is checked first and the location
        // permission is requested separately.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            if(checkLocationAndBluetoothPermissions()){
                startScanner();
            } else {
                // The permission result arrives in onRequestPermissionsResult with code 667, which
                // starts the scanner if it was granted.
                requestLocationAndBluetoothPermissions(667);
                enableActivity(true);
            }
        } else {
            if (LocationSettingHelper.isLocationEnabled(this)) {
                startScanner();
            } else {
                LocationSettingHelper.showLocationSettingDialog(this, Constants.REQUEST_CODE_LOCATION_SETTING);
            }
            // The activity is re-enabled when requestLocationPermissions returns false.
            if(!requestLocationPermissions(667)){
                enableActivity(true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Observer removal, scanner stop and service unbinding happen only when finishing, so an
        // ordinary pause keeps the scan running.
        if (this.isFinishing()) {
            BluetoothScanner.removeObserver(this);
            stopScanner();
            unbindCurrentService();
        }
    }
    //endregion

    /*
     * Viene avviato un AsyncTask che attende dall'utente il nome della smartcard e il PIN
     * e, se inseriti, avvia la configurazione del profilo NFC
     */

    private void requestNameAndPinForSmartcard() {

        // Runs the name/PIN prompt through a background thread that blocks until the dialog
        // answers; onPostExecute then starts the NFC certificate flow only if a profile was built.
        new AsyncTask<String, String, Void>() {

            CustomProgressDialog pd = null;
            // The lock and condition are shared between the background thread, which waits, and
            // the dialog callbacks on the UI thread, which signal.
            Lock lock  = new java.util.concurrent.locks.ReentrantLock();
            Condition ready = lock.newCondition();
            String pinString = null;
            String cardName = null;
            NFCProfile profile = null;


            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // onPreExecute already runs on the UI thread, so runOnUiThread executes this block
                // at once and shows a non-cancelable progress dialog.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pd = new CustomProgressDialog(ProfileTypeSelection.this);
                        pd.setCanceledOnTouchOutside(false);
                        pd.setMessage(getString(R.string.wait));
                        pd.setCancelable(false);
                        pd.show();
                    }
                });

            }

            @Override
            protected Void doInBackground(String... params) {

                try {
                    // The lock is taken before the dialog is requested, so a callback's lock()
                    // blocks until await releases it, and the signal cannot be lost by arriving
                    // before the wait.
                    lock.lock();
                    ProfileTypeSelection.this.waitForCardNameAndPin(new PinListener(){
                        @Override
                        public void OnPinEntered(String name, String pin) {
                            lock.lock();
                            pinString = pin;
                            cardName=name;
                            // Wakes the waiting background thread after the name and PIN are
                            // stored under the lock.
                            ready.signal();
                            lock.unlock();
                        }

                        @Override
                        public void OnCancel() {
                            lock.lock();
                            // Cancel clears both values, so no profile is built.
                            cardName = null;
                            pinString = null;
                            ready.signal();
                            lock.unlock();
                        }
                    });

                    try {
                        // await releases the lock while waiting and takes it back before
                        // returning; finally then releases it.
                        ready.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }finally {
                        lock.unlock();
                    }

                    // A profile is created only when both values are set; after a cancel, profile
                    // stays null and onPostExecute does nothing more.
                    if (cardName != null && pinString != null) {
                        profile = new NFCProfile(cardName, pinString);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception while prompting shows the generic add-profile error on the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showMessage(ProfileTypeSelection.this.getString(R.string.profile_add_error), true);
                        }
                    });
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // The progress dialog is closed before the NFC wait begins.
                if (pd != null && pd.isShowing())
                    pd.dismiss();
                if (profile != null){
                    startGetCertificateTaskNFC(profile);
                }
            }
            // -----------------------------------------------------------------
        }.execute();
    }

    /**
     * Waits for a smartcard with WaitForNFCTask, then reads the card with CertificateTask; the
     * profile is saved only after a true result.
     */
    private void startGetCertificateTaskNFC(NFCProfile profile){
        WaitForNFCTask wait = new WaitForNFCTask(this);
        wait.setSmartcardDetectedListener(new WaitForNFCTask.OnSmartcardDetectedListener() {
            @Override
            public void onSmartcardDetected(boolean detected) {
                // If no card was detected, the flow ends silently.
                if (!detected) return;
                final CertificateTask task = new CertificateTask(ProfileTypeSelection.this, getString(R.string.nfc_operation_loading));
                task.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener() {
                    @Override
                    public void taskCompleted(AsyncTaskResult result) {
                        // NFC teardown runs first in every outcome: exception, false or true.
                        tearDown();
                        Exception e = result.getException();
                        if (e != null) {
                            showMessage(e.getMessage(), true);
                            PreferencesManager.resetConfiguration(ProfileTypeSelection.this);
                            Logger.error(TAG, "!!!: errore: " + e.getMessage());
                        } else {
                            boolean b = (Boolean) result.getValue();
                            if (b) {
                                // The NFC profile is persisted only here, after the certificate
                                // task succeeds, so a failed or cancelled attempt leaves no saved
                                // profile.
                                PrefUtils.saveProfile(profile);
                                showMessage(getString(R.string.profile_configured_successfully), false);
                                finish();
                            } else {
                                PreferencesManager.resetConfiguration(ProfileTypeSelection.this);
                                showMessage(ProfileTypeSelection.this.getString(R.string.profile_add_error), true);
                            }
                        }
                    }
                });
                task.execute(profile);
            }
        });
        wait.execute();
    }


    /*
     * Mostra un dialog che richiede all'utente il nome della smartcard e il PIN
     */
    public void waitForCardNameAndPin(PinListener listener) {
        // Builds and shows the dialog on the UI thread, because it is called from the background
        // thread of requestNameAndPinForSmartcard.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ProfileTypeSelection.this);
                LayoutInflater inflater = ProfileTypeSelection.this.getLayoutInflater();
                View view = inflater.inflate(R.layout.pin_nfc_input, null);
                builder.setView(view);

                // Add action buttons
                builder.setMessage(getString(R.string.nfc_insert_name_pin))
                        .setPositiveButton(getString(R.string.confirm), null)
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.OnCancel();
                    }
                });
                // The positive button gets a null listener in the builder and a real one in
                // onShow, because a builder listener would close the dialog on every tap, even
                // when validation fails.
                final AlertDialog pinDialog = builder.create();

                pinDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button okButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    String name = ((EditText)pinDialog.findViewById(R.id.cardName)).getText().toString();
                                    String pin = ((EditText)pinDialog.findViewById(R.id.pin)).getText().toString();
                                    TextView errorMsg = pinDialog.findViewById(R.id.errorMsg);
                                    // An empty name or PIN shows an inline error and keeps the
                                    // dialog open without calling the listener.
                                    if (name.isEmpty() || pin.isEmpty()){
                                        errorMsg.setText(getString(R.string.nfc_fill_fields));
                                        errorMsg.setVisibility(View.VISIBLE);
                                    } else {
                                        // A name already used by a saved NFCProfile is rejected;
                                        // other profile types with the same name do not block it.
                                        boolean nameAlreadyExist = false;
                                        for (Profile profile : PrefUtils.loadProfiles()) {
                                            if (profile instanceof NFCProfile && profile.getName().equals(name)) {
                                                nameAlreadyExist = true;
                                            }
                                        }
                                        if(nameAlreadyExist){
                                            errorMsg.setText(getString(R.string.nfc_card_already_added));
                                            errorMsg.setVisibility(View.VISIBLE);
                                        } else {
                                            // Only a valid, new name reaches the listener, and the
                                            // dialog is dismissed after the background thread has
                                            // been signalled.
                                            errorMsg.setVisibility(View.INVISIBLE);
                                            listener.OnPinEntered(name, pin);
                                            dialog.dismiss();
                                        }
                                    }
                                }
                            }
                        });
                    }
                });

                // Back and outside taps are disabled, so the dialog closes only through its
                // buttons, each of which calls the listener that wakes the waiting task.
                pinDialog.setCanceledOnTouchOutside(false);
                pinDialog.setCancelable(false);
                pinDialog.show();
            }
        });

    }

    /**
     * Both callbacks are called from the dialog buttons on the UI thread;
     * requestNameAndPinForSmartcard implements them to store the result and signal its waiting
     * thread.
     */
    interface PinListener {
        void OnPinEntered(String name, String pin);
        void OnCancel();
    }

    /**
     * Passed to RecyclerViewAdapter; onComplete receives an optional name, shown as a message when
     * non-null, and the tapped device's info.
     */
    public abstract class OnDeviceClickedCompleteListener {
        public abstract void onComplete(String name, BluetoothScanner.BluetoothDeviceInfo info);
    }
}
