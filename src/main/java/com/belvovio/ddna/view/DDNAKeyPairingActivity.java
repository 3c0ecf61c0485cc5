package com.belvovio.ddna.view;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.belvovio.android.scardlibrary.manager.PreferencesManager;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.CertificateTask;
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.model.DeviceProfile;
import com.belvovio.ddna.view.auth.AuthActivity;

/**
 * Pairs a DigitalDNA Key found by the scanner (the DeviceProfile under "DigitalDNA-"): makes it the
 * configured device and reads its certificates (public objects: no PIN), then asks its PIN through
 * AuthActivity, which lists the key's certificates, and saves the profile. The result is RESULT_OK
 * when the key is paired, RESULT_CANCELED otherwise.
 */
public class DDNAKeyPairingActivity extends TaskActivity {

    private static final String TAG = DDNAKeyPairingActivity.class.getName();
    public static final String EXTRA_DEVICE_PROFILE = "DigitalDNA-";

    private DeviceProfile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ddna_key_pairing);
        injectTabBar(R.id.bottom_navigation, true);
        setupHeader(true);

        profile = (DeviceProfile) getIntent().getSerializableExtra(EXTRA_DEVICE_PROFILE);
        ((TextView) findViewById(R.id.pairingMessage)).setText(getString(R.string.pairing_device, profile.getName()));

        if (savedInstanceState == null)
            readCertificates();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != Constants.AUTHENTICATION_REQUEST_CODE)
            return;
        // AuthActivity answers 666 with the profile that now holds the PIN.
        if (resultCode != Constants.PIN_SUBMITTED || data == null || !data.hasExtra(AuthActivity.PROFILE)) {
            cancel(null);
            return;
        }
        PrefUtils.saveProfile((DeviceProfile) data.getSerializableExtra(AuthActivity.PROFILE));
        sendBroadcast(new Intent("update_regions_action").setPackage(getPackageName()));
        setResult(RESULT_OK);
        finish();
    }

    private void readCertificates() {
        CertificateTask task = new CertificateTask(this, getString(R.string.waiting));
        task.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener() {
            @Override
            public void taskCompleted(AsyncTaskResult result) {
                Exception e = result.getException();
                if (e == null && Boolean.TRUE.equals(result.getValue())) {
                    // AuthActivity offers only this profile and skips the certificate check for it.
                    Intent pinIntent = new Intent(DDNAKeyPairingActivity.this, AuthActivity.class);
                    pinIntent.putExtra(EXTRA_DEVICE_PROFILE, profile);
                    startActivityForResult(pinIntent, Constants.AUTHENTICATION_REQUEST_CODE);
                    return;
                }
                if (e != null)
                    Logger.error(TAG, "pairing failed: " + e.getMessage());
                cancel(e != null ? e.getMessage() : getString(R.string.profile_add_error));
            }
        });
        task.execute(profile);
    }

    /**
     * Neither the profile the certificate reading saved nor the configuration stays, so the scanner
     * can offer the key again.
     */
    private void cancel(String message) {
        PrefUtils.removeProfile(profile);
        PreferencesManager.resetConfiguration(this);
        setResult(RESULT_CANCELED);
        if (message != null)
            showMessage(message, true);
        finish();
    }
}
