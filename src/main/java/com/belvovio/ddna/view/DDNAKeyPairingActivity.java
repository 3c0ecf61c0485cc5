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
 * Pairs a DigitalDNA Key found by the scanner (the DeviceProfile under "DigitalDNA-"): asks its
 * PIN through AuthActivity, makes it the configured device, reads its certificates and saves the
 * profile. The result is RESULT_OK when the key is paired, RESULT_CANCELED otherwise.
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

        if (savedInstanceState == null) {
            // AuthActivity offers only this profile and skips the certificate check for it.
            Intent pinIntent = new Intent(this, AuthActivity.class);
            pinIntent.putExtra(EXTRA_DEVICE_PROFILE, profile);
            startActivityForResult(pinIntent, Constants.AUTHENTICATION_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != Constants.AUTHENTICATION_REQUEST_CODE)
            return;
        // AuthActivity answers 666 with the profile that now holds the PIN.
        if (resultCode != 666 || data == null || !data.hasExtra(AuthActivity.PROFILE)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        profile = (DeviceProfile) data.getSerializableExtra(AuthActivity.PROFILE);
        pair();
    }

    private void pair() {
        profile.setDeviceConfiguration();
        CertificateTask task = new CertificateTask(this, getString(R.string.waiting));
        task.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener() {
            @Override
            public void taskCompleted(AsyncTaskResult result) {
                Exception e = result.getException();
                if (e == null && Boolean.TRUE.equals(result.getValue())) {
                    PrefUtils.saveProfile(profile);
                    sendBroadcast(new Intent("update_regions_action").setPackage(getPackageName()));
                    setResult(RESULT_OK);
                    finish();
                    return;
                }
                // The device stays unconfigured, so the scanner can offer it again.
                PreferencesManager.resetConfiguration(DDNAKeyPairingActivity.this);
                if (e != null)
                    Logger.error(TAG, "pairing failed: " + e.getMessage());
                setResult(RESULT_CANCELED);
                showMessage(e != null ? e.getMessage() : getString(R.string.profile_add_error), true);
                finish();
            }
        });
        task.execute(profile);
    }
}
