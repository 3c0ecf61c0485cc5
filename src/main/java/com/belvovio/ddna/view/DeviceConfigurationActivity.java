/*
 * Holds one DeviceConfiguration for the paired key. It is read over Bluetooth on first creation,
 * kept in the saved state across recreation, and handed to AlarmListActivity for editing. The copy
 * that comes back replaces the held one; this screen itself never writes it to the key. The
 * Bluetooth read happens on the calling thread inside onCreate.
 */
package com.belvovio.ddna.view;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belvovio.ddna.Constants;
import com.belvovio.ble.deviceAlarm_t;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.exception.DeviceException;
import com.belvovio.ddna.controller.manager.BluetoothServiceManager;
import com.belvovio.ddna.controller.security.BTReaderWrapper;
import com.belvovio.ddna.controller.utils.FontUtils;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.model.DeviceAlarm;
import com.belvovio.ddna.model.DeviceAlarmTime;
import com.belvovio.ddna.model.DeviceConfiguration;

/**
 * Configuration of the paired DigitalDNA Key; leads to its power-on scheduling
 * (AlarmListActivity), which hands the edited configuration back.
 */
public class DeviceConfigurationActivity extends TaskActivity {

    private static final String TAG = DeviceConfigurationActivity.class.getName();

    private static final String EXTRA_DEVICE_CONFIGURATION = "device_configuration";

    private DeviceConfiguration deviceConfiguration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_configuration);
        injectTabBar(R.id.bottom_navigation, true);
        setupHeader(true);

        // Restoring from the saved state avoids reconnecting to the key on recreation and keeps
        // the edits returned by AlarmListActivity.
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_DEVICE_CONFIGURATION))
            deviceConfiguration = (DeviceConfiguration) savedInstanceState.getSerializable(EXTRA_DEVICE_CONFIGURATION);
        else
            deviceConfiguration = readKeyConfiguration();

        FontUtils.setAllTextView(findViewById(R.id.fullscreen_content_controls), getApplicationContext());
    }

    /**
     * The schedule the paired key holds, as AlarmConfigurationTask writes it: each interval is its
     * power-on record followed by its power-off record. Empty when the key can't be reached.
     */
    private DeviceConfiguration readKeyConfiguration() {
        DeviceConfiguration configuration = new DeviceConfiguration();
        BluetoothDevice key = BluetoothServiceManager.getInstance().getBondedDevice();
        // With no bonded key the screen starts from an empty configuration.
        if (key == null)
            return configuration;
        try {
            BTReaderWrapper wrapper = new BTReaderWrapper(key);
            wrapper.connect();
            deviceAlarm_t[] records = wrapper.getAlarms();
            // Records are taken in pairs: 0 and 1 form the first interval, 2 and 3 the second.
            // With five records, two intervals are built and record 4 is skipped.
            for (int i = 0; i + 1 < records.length; i += 2) {
                DeviceAlarm alarm = new DeviceAlarm();
                alarm.setStartTime(new DeviceAlarmTime(records[i].hours, records[i].minutes));
                alarm.setEndTime(new DeviceAlarmTime(records[i + 1].hours, records[i + 1].minutes));
                // Day indices run from Monday at 0 to Sunday at 6, and this order is what
                // setWeekDayMask receives.
                boolean[] days = {records[i].enMonday, records[i].enTuesday, records[i].enWednesday,
                        records[i].enThursday, records[i].enFriday, records[i].enSaturday, records[i].enSunday};
                for (int day = 0; day < days.length; day++)
                    alarm.setWeekDayMask(day, days[day]);
                configuration.addAlarm(alarm);
            }
        } catch (DeviceException e) {
            // A failure to connect or read is only logged, so the screen still opens with whatever
            // configuration was built, here empty.
            Logger.error(TAG, e.getMessage());
        }
        return configuration;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key used for the intent extra, so both paths read it back alike.
        outState.putSerializable(EXTRA_DEVICE_CONFIGURATION, deviceConfiguration);
    }

    public void onPowerOnScheduling(View view) {
        Intent intent = new Intent(this, AlarmListActivity.class);
        // AlarmListActivity edits this copy and returns it through onActivityResult below.
        intent.putExtra(EXTRA_DEVICE_CONFIGURATION, deviceConfiguration);
        startActivityForResult(intent, Constants.POWERON_SCHEDULING_CONFIG_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // AlarmListActivity always returns the configuration, also with RESULT_CANCELED (back).
        if (requestCode == Constants.POWERON_SCHEDULING_CONFIG_REQUEST && data != null
                && data.hasExtra(EXTRA_DEVICE_CONFIGURATION)) {
            // The returned object replaces the held one entirely and is what the next
            // onSaveInstanceState stores.
            deviceConfiguration = (DeviceConfiguration) data.getSerializableExtra(EXTRA_DEVICE_CONFIGURATION);
        }
    }
}
