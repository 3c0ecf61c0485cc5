/*
 * Shows a device's configured alarms in a list and lets the user add, modify or delete them. The
 * configuration arrives as a serialized intent extra and is handed to the list adapter. It is also
 * sent to AlarmEditActivity for adding or editing, and a configuration that comes back with
 * RESULT_OK replaces the local one. Deleting removes the alarm locally first, then runs
 * AlarmConfigurationTask with the remaining alarms and re-adds the alarm if the task reports an
 * exception. On back, the current configuration is returned to the caller.
 */
package com.belvovio.ddna.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.adapter.MenuOptionsAdapter;
import com.belvovio.ddna.controller.adapter.PowerOnSchedulingListAdapter;
import com.belvovio.ddna.controller.task.AlarmConfigurationTask;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.model.DeviceAlarm;
import com.belvovio.ddna.model.DeviceConfiguration;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class AlarmListActivity extends TaskActivity {

    private PowerOnSchedulingListAdapter adapter;
    private DeviceConfiguration deviceConfiguration;
    private BottomSheetDialog actionMenu;
    private Button addButton;
    /**
     * Row index of the alarm last tapped. Both the modify and the delete paths read it after the
     * action menu closes, so it must be set before the menu opens.
     */
    private int lastSelectedIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_alarm_list);
        injectTabBar(R.id.bottom_navigation, true);
        setupHeader(true);

        Intent intent = getIntent();
        // The caller must supply this extra, since updateUI at the end of onCreate dereferences
        // the configuration.
        deviceConfiguration = (DeviceConfiguration) intent.getSerializableExtra("device_configuration");

        ListView listView = findViewById(R.id.poweron_list_view);
        adapter = new PowerOnSchedulingListAdapter(deviceConfiguration);
        adapter.setOnPowerOnSchedulingSelectListener(new PowerOnSchedulingListAdapter.OnPowerOnSchedulingSelectListener(){
            @Override
            public void onPowerOnSchedulingSelected(int index){
                lastSelectedIndex = index;
                int[] actions = {R.string.modify, R.string.delete};
                // The options are string resource ids, and the listener switches on those same ids
                // to tell modify from delete. The dialog is kept in a field so the listener can
                // dismiss it after either option.
                actionMenu = showModalDialog(getString(R.string.choose_action), actions, null, new MenuOptionsAdapter.OnOptionClickedListener(){
                    @Override
                    public void onOptionClicked(View caller, int option) {
                        switch (option){
                            case R.string.modify:
                                showPowerOnSchedulingActivity(true);
                                break;
                            case R.string.delete:
                                // Held in a local so the failure callback can add the same alarm
                                // object back to the configuration.
                                DeviceAlarm alarm = deviceConfiguration.getDeviceAlarms().get(lastSelectedIndex);
                                deviceConfiguration.removeAlarm(alarm);
                                AlarmConfigurationTask task = new AlarmConfigurationTask(AlarmListActivity.this, getString(R.string.device_alarm_editing));
                                task.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener() {
                                    @Override
                                    public void taskCompleted(AsyncTaskResult result) {
                                        if(result.getException() != null){
                                            // Restore the alarm if the device update failed
                                            deviceConfiguration.addAlarm(alarm);
                                            showMessage(result.getException().getMessage(), true);
                                        } else {
                                            // Passing the configuration to the adapter again
                                            // refreshes the list, and updateUI can show the add
                                            // button again once the count drops below two.
                                            adapter.setDeviceConfiguration(deviceConfiguration);
                                            updateUI();
                                        }
                                    }
                                });
                                // The whole remaining list is sent, not just the deleted alarm.
                                // For example, with alarms A and B, deleting A executes the task
                                // with [B], and deleting the only alarm passes an empty array.
                                task.execute(deviceConfiguration.getDeviceAlarms().toArray(new DeviceAlarm[deviceConfiguration.getDeviceAlarms().size()]));
                                break;
                        }
                        actionMenu.dismiss();
                    }
                });
                actionMenu.show();
            }
        });
        listView.setAdapter(adapter);
        listView.setEmptyView(findViewById(R.id.empty_text_view));

        addButton = findViewById(R.id.addButton);

        // addButton must already be looked up here, because updateUI sets its visibility.
        updateUI();
    }

    @Override
    public void setupHeader(boolean appearsInTabBar) {
        super.setupHeader(appearsInTabBar);
    }

    public void onAddButton(View caller){
        showPowerOnSchedulingActivity(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is not checked, so results from add (135) and edit (136) are handled
        // alike. Without RESULT_OK or the extra, the current configuration is kept.
        if(data != null && data.hasExtra("device_configuration") && RESULT_OK == resultCode){
            deviceConfiguration = (DeviceConfiguration) data.getSerializableExtra("device_configuration");
            adapter.setDeviceConfiguration(deviceConfiguration);
            updateUI();
        }
    }

    /**
     * Both modes send the full configuration. Edit also sends the alarm at lastSelectedIndex as
     * "scheduling" with action "edit" and request code 136, while add uses request code 135.
     */
    private void showPowerOnSchedulingActivity(boolean edit){
        Intent powerOnIntent = new Intent(this, AlarmEditActivity.class);
        powerOnIntent.putExtra("device_configuration", deviceConfiguration);

        int requestCode;
        if(edit){
            DeviceAlarm deviceAlarm = deviceConfiguration.getDeviceAlarms().get(lastSelectedIndex);
            powerOnIntent.setAction("edit");
            powerOnIntent.putExtra("scheduling", deviceAlarm);
            requestCode = 136;
        } else {
            requestCode = 135;
        }
        startActivityForResult(powerOnIntent, requestCode);
    }

    // At most two alarms can be configured
    private void updateUI(){
        // For example, a size of 1 gives VISIBLE and a size of 2 gives INVISIBLE. INVISIBLE keeps
        // the button's layout space.
        addButton.setVisibility(deviceConfiguration.getDeviceAlarms().size() >= 2 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onBackPressed(View v) {
        Intent result = new Intent();
        result.putExtra("device_configuration", deviceConfiguration);
        // The result code is RESULT_CANCELED, but the extra still carries the configuration with
        // any deletions or edits made here.
        setResult(RESULT_CANCELED, result);

        finish();
    }
}
