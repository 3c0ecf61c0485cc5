/*
 * Base class for task screens that adds lifecycle hooks, session-expiry handling, the tab bar,
 * keyboard helpers, messaging and a bound Bluetooth scanner service. onStart runs the root check
 * when security tasks are enabled and re-registers a local broadcast receiver that opens
 * ProfileAuthenticationActivity; onDestroy unregisters that receiver. startScanner binds
 * BluetoothScanner through mConnection, whose callback stores the service, starts it and then sets
 * scannerServiceBound. The query methods block in waitForService until that flag is set or the
 * timeout passes, and only then touch scannerService. Request code 0 belongs to the message screen
 * and 1 to the Bluetooth prompt.
 */
package com.belvovio.ddna.view;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belvovio.android.librootchecker.RootChecker;
import com.belvovio.ddna.HomeActivity;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.BluetoothScanner;
import com.belvovio.ddna.controller.manager.BluetoothServiceManager;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.core.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class TaskActivity extends BaseActivity {

    /**
     * This timeout is in milliseconds, because waitForService compares it with differences between
     * Date millisecond values.
     */
    private final int SERVICE_TIMEOUT = 2000;
    /**
     * isActive reads this flag and enableActivity sets it; TaskPinActivity also writes it
     * directly.
     */
    protected boolean active = true;
    protected CustomBottomNavigationBar navigationBar;
    private BluetoothScanner scannerService = null;
    /**
     * The connection callbacks write this flag and waitForService polls it. It only becomes true
     * after scannerService has been assigned.
     */
    private Boolean scannerServiceBound = false;

    // Sends the user back to authentication when the session expires
    private BroadcastReceiver customBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is matched ignoring case. The login screen is started for request code
            // 1002, which onActivityResult here does not handle, and finish removes this screen.
            if ("com.belvovio. uanataca.actions.widgets_update".equalsIgnoreCase(intent.getAction())) {
                Logger.debug("### auth session expired");
                goToLoginActivity(1002);
                finish();
            }
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            BluetoothScanner.LocalBinder binder = (BluetoothScanner.LocalBinder) service;
            scannerService = binder.getService();
            // The flag is set only after the service is stored and started, so any caller that
            // sees it true can use scannerService.
            scannerService.startService();
            scannerServiceBound = true;

            // This is a hook for subclasses; by default it re-enables the screen through
            // enableActivity(true).
            onScannerServiceConnected();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here, so later waits time out and return false.
            scannerServiceBound = false;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // This check runs on every start, so the rooted-device dialog appears again each time the
        // screen returns to the foreground.
        if (ConfigurationManager.areSecurityTasksEnabled(this)) {
            checkRootedDevice();
        }
        registerIntentFilters();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideNavigationBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug("onDestroyTaskActivity","onDestroyTaskActivity");
        unregisterIntentFilters();
    }

    private void checkRootedDevice() {
        if (RootChecker.isDeviceRooted(this))
            showRootedDeviceDialog();
    }

    private void showRootedDeviceDialog() {
        // The dialog cannot be cancelled, so OK is the only way out. Pressing it finishes the
        // screen and ends the process with System.exit(0).
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.rooted_device_error_title)
                .setMessage(R.string.rooted_device_error_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                        System.exit(0);
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onBackPressed(View v) {
        onBackPressed();
    }

    protected void registerIntentFilters() {
        // Unregistering first keeps a single registration, even though onStart can run many times
        // between creation and onDestroy.
        unregisterIntentFilters();
        LocalBroadcastManager.getInstance(this).registerReceiver(customBroadcastReceiver, new IntentFilter("com.belvovio. uanataca.actions.widgets_update"));
    }

    protected void unregisterIntentFilters() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(customBroadcastReceiver);
    }

    protected boolean isActive() {
        return active;
    }

    protected void enableActivity(boolean enable) {
        // Disabling the screen also hides the soft keyboard; enabling it leaves the keyboard as it
        // is.
        if (!enable)
            hideKeyboard();
        active = enable;
    }

    public void injectTabBar(int containerId, boolean shouldInject) {

        // A bar is only created when the container is empty and shouldInject is true. In every
        // other case, navigationBar keeps its previous value.
        if (getFragmentManager().findFragmentById(containerId) == null) {

            if (shouldInject) {
                navigationBar = new CustomBottomNavigationBar();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.add(containerId, navigationBar);
                fragmentTransaction.setCustomAnimations(0, 0);
                fragmentTransaction.commit();
            }
        }
    }

    public void highlightNavBarButton(int btnId){
        if(navigationBar!=null)
            navigationBar.highlightButton(btnId, this);
    }

    public void showKeyboard() {
        InputMethodManager keyboard = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        keyboard.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    public void hideKeyboard() {

        // this works for most containers
        View view = findViewById(android.R.id.content);
        // The window token is taken from the content view. If that view or the input service is
        // missing, nothing happens.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // hideNavigationBar runs on every window focus change as well as in onResume.
        hideNavigationBar();
    }

    @Override
    public void showMessage(String message, boolean error) {
        showMessage(message, error, false);
    }

    /**
     * With backToHome set, the message screen starts and this screen finishes, so no result comes
     * back. Otherwise it starts for request code 0, which onActivityResult ignores. ERROR, MESSAGE
     * and backtohome are the extra keys it passes.
     */
    public void showMessage(String message, boolean error, boolean backToHome) {
        Intent intent = new Intent(this, ShowMessageActivity.class);
        intent.putExtra("ERROR", error);
        intent.putExtra("MESSAGE", message);
        intent.putExtra("backtohome", backToHome);

        if (backToHome) {
            startActivity(intent);
            finish();
        } else
            startActivityForResult(intent, 0);
    }

    @Override
    public boolean navigateToActivity() {
        startActivity(new Intent(this, HomeActivity.class));
        return true;
    }

    @Override
    public void goToHome(View view) {
        super.goToHome(view);
        // The inherited goToHome always runs first. The start that clears the task and leaves
        // HomeActivity as its only activity happens only when the application context's class name
        // equals HomeActivity's.
        if(!getApplicationContext().getClass().getName().equals(HomeActivity.class.getName()))
            return;

        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void goToHomeFromButton(View view) {
        goToHome(view);
    }

    /**
     * Returns false when there is no ConnectivityManager or no active network. It reports only the
     * connected state of the active network.
     */
    public boolean isInternetAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = null;
        if (cm != null) {
            netInfo = cm.getActiveNetworkInfo();
        }
        return netInfo != null && netInfo.isConnected();
    }

    public boolean isProfileConfigured(){
         // Returns true when at least one saved profile exists.
         return !PrefUtils.loadProfiles().isEmpty();
    }

    public void onScannerServiceConnected() {
        enableActivity(true);
    }

    public void enableBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                final Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // On API 31 and above without BLUETOOTH_SCAN, or without BLUETOOTH_CONNECT that the
                // request needs, it returns without asking the user.
                // The answer to the prompt returns under request code 1.
                if ((ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) && Build.VERSION.SDK_INT >= 31) {
                    return;
                }
                startActivityForResult(enableBTIntent, 1);
            }
        }
    }

    public boolean isDeviceAvailable() {
        // This short-circuits: if the service is not bound within the timeout, it returns false
        // without touching scannerService. The calling thread can be blocked for up to 2000 ms.
        return waitForService(SERVICE_TIMEOUT) && scannerService.isDeviceAvailable();
    }

    public boolean isDiscovering() {
        return waitForService(SERVICE_TIMEOUT) && scannerService.isDiscovering();
    }

    public void unbindCurrentService() {
        if (scannerServiceBound)
            unbindService(mConnection);
    }

    public void startScanner() {
        // Binding and scanning only happen when Bluetooth support is configured. enableBluetooth
        // may show a prompt, and the binding and the manager's scan go ahead without waiting for
        // the user's answer.
        if (ConfigurationManager.getBluetoothSupport(this)) {
            enableBluetooth();
            bindService(new Intent(this, BluetoothScanner.class), mConnection, BIND_AUTO_CREATE);
            BluetoothServiceManager.getInstance().startService(getApplicationContext());
            BluetoothServiceManager.getInstance().startScan(getApplicationContext());
        }
    }

    public void stopScanner() {
        // The scan is stopped through the manager singleton, but only if the bound service appears
        // within the timeout; otherwise the call does nothing.
        if(waitForService(SERVICE_TIMEOUT)) {
            BluetoothServiceManager.getInstance().stopScan(getApplicationContext());
        }
    }

    public boolean isBluetoothEnabled() {
        if (waitForService(SERVICE_TIMEOUT))
            return scannerService.isBluetoothEnabled();
        else
            return false;
    }

    public List<BluetoothScanner.BluetoothDeviceInfo> getDiscoveredDevices() {
        // Returns a new empty list on timeout, so callers never get null from this branch.
        if (waitForService(SERVICE_TIMEOUT))
            return scannerService.getDiscoveredDevices();
        else
            return new ArrayList<BluetoothScanner.BluetoothDeviceInfo>();
    }

    /**
     * Polls every 100 ms, so a 2000 ms timeout gives at most about 20 sleeps before the current
     * flag is returned. An interrupt is printed and the loop keeps waiting.
     */
    private boolean waitForService(long timeout) {
        long startTime = new Date().getTime();
        while (scannerServiceBound == false && new Date().getTime() - startTime < timeout) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return scannerServiceBound;
    }

    /**
     * Walks all running services, logging each class name, and returns true on the first exact
     * match.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            Logger.debug(MainActivity.class.getName(), "RUNNING SERVICE: " + service.service.getClassName());
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0://dismiss message
                break;
            case 1://enable bluetooth
                // The service is asked to enable Bluetooth only when the user accepted the prompt
                // and the service binds within the timeout.
                if (RESULT_OK == resultCode && waitForService(SERVICE_TIMEOUT))
                    scannerService.enableBluetooth();
                break;
        }
    }

    protected void goToLoginActivity(int requestCode) {
    	// The result comes back to onActivityResult under the given requestCode.
    	startActivityForResult(new Intent(this, ProfileAuthenticationActivity.class) , requestCode);
    }
    
    /**
     * Callback that receives the dialog together with three status flags.
     */
    public interface AlertDialogButtonListener {
        void onButtonClick(DialogInterface dialog, boolean isCertificateOnline, boolean isCredentialsExpired, boolean isAlias);
    }
}
