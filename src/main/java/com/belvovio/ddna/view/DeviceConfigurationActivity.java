package com.belvovio.ddna.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.FontUtils;
import com.belvovio.ddna.model.DeviceConfiguration;

/**
 * Configuration of the paired DigitalDNA Key; leads to its power-on scheduling
 * (AlarmListActivity), which hands the edited configuration back.
 */
public class DeviceConfigurationActivity extends TaskActivity {

    private static final String EXTRA_DEVICE_CONFIGURATION = "device_configuration";

    private DeviceConfiguration deviceConfiguration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_configuration);
        injectTabBar(R.id.bottom_navigation, true);
        setupHeader(true);

        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_DEVICE_CONFIGURATION))
            deviceConfiguration = (DeviceConfiguration) savedInstanceState.getSerializable(EXTRA_DEVICE_CONFIGURATION);
        else
            deviceConfiguration = new DeviceConfiguration();

        FontUtils.setAllTextView(findViewById(R.id.fullscreen_content_controls), getApplicationContext());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_DEVICE_CONFIGURATION, deviceConfiguration);
    }

    public void onPowerOnScheduling(View view) {
        Intent intent = new Intent(this, AlarmListActivity.class);
        intent.putExtra(EXTRA_DEVICE_CONFIGURATION, deviceConfiguration);
        startActivityForResult(intent, Constants.POWERON_SCHEDULING_CONFIG_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // AlarmListActivity always returns the configuration, also with RESULT_CANCELED (back).
        if (requestCode == Constants.POWERON_SCHEDULING_CONFIG_REQUEST && data != null
                && data.hasExtra(EXTRA_DEVICE_CONFIGURATION)) {
            deviceConfiguration = (DeviceConfiguration) data.getSerializableExtra(EXTRA_DEVICE_CONFIGURATION);
        }
    }
}
