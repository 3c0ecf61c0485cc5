/*
 * Creates or edits one power-on scheduling interval and writes the resulting schedule set to the
 * device. onCreate builds a DeviceAlarm, either new or taken from the intent in edit mode, and
 * binds it to the weekday toggles and to a list adapter whose rows open time pickers. The toggle
 * handlers and the time picker callbacks change that single DeviceAlarm in place. onAddButton
 * checks it against the other alarms in the DeviceConfiguration, adds it, and runs
 * AlarmConfigurationTask with the full alarm list. On success it returns the updated configuration
 * as the activity result.
 */
package com.belvovio.ddna.view;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.adapter.PowerOnSchedulingAdapter;
import com.belvovio.ddna.controller.task.AlarmConfigurationTask;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.model.DeviceAlarm;
import com.belvovio.ddna.model.DeviceAlarmTime;
import com.belvovio.ddna.model.DeviceConfiguration;

import java.util.Calendar;

public class AlarmEditActivity extends TaskActivity {
    /**
     * One toggle per weekday, from index 0 for Monday to 6 for Sunday; this is the same index
     * passed to DeviceAlarm's day mask methods.
     */
    private ToggleButton[] weekDayButton = new ToggleButton[7];
    private TextView tvWeekDays;

    private DeviceAlarm deviceAlarm;
    private DeviceConfiguration deviceConfiguration;
    private PowerOnSchedulingAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_alarm_edit);

        injectTabBar(R.id.bottom_navigation,true);
        setupHeader(true);

        Intent iin = getIntent();
        String action = iin.getAction();
        deviceConfiguration = (DeviceConfiguration) iin.getSerializableExtra("device_configuration");
        // Edit mode needs both the 'edit' action and a 'scheduling' extra, and anything else
        // starts from a fresh DeviceAlarm.
        if (action == null || !action.equals("edit") || !iin.hasExtra("scheduling")) {
            deviceAlarm = new DeviceAlarm();
        } else {
            deviceAlarm = (DeviceAlarm) iin.getSerializableExtra("scheduling");
            // The edited alarm is taken out of the configuration first, so the overlap check in
            // onAddButton does not compare it with itself and adding it back does not leave the
            // old copy beside it.
            deviceConfiguration.removeAlarm(deviceAlarm);

            Button addButton = (Button) findViewById(R.id.addButton);
            addButton.setText(R.string.modify);
        }

        weekDayButton[0] = (ToggleButton) findViewById(R.id.mondayButton);
        weekDayButton[1] = (ToggleButton) findViewById(R.id.tuesdayButton);
        weekDayButton[2] = (ToggleButton) findViewById(R.id.wednesdayButton);
        weekDayButton[3] = (ToggleButton) findViewById(R.id.thursdayButton);
        weekDayButton[4] = (ToggleButton) findViewById(R.id.fridayButton);
        weekDayButton[5] = (ToggleButton) findViewById(R.id.saturdayButton);
        weekDayButton[6] = (ToggleButton) findViewById(R.id.sundayButton);

        tvWeekDays = (TextView) findViewById(R.id.textWeekDays);
        tvWeekDays.setText(deviceAlarm.weekDayMaskToString());

        // Toggle states start from the alarm's mask, so an edited alarm shows its saved days.
        for (int i = 0; i < weekDayButton.length; i++) {
            weekDayButton[i].setChecked(deviceAlarm.isDayEnabled(i));
        }

        ListView listPowerOnScheduling = (ListView) findViewById(R.id.listView);

        adapter = new PowerOnSchedulingAdapter(deviceAlarm);
        adapter.setOnPowerOnIntervalSelectListener(new PowerOnSchedulingAdapter.OnPowerOnIntervalSelectListener() {
            @Override
            public void onStartTimeSelected() {
                showTimePicker(deviceAlarm.getStartTime(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        deviceAlarm.setStartTime(new DeviceAlarmTime(hourOfDay, minute));
                        // The picked time replaces the start time, and the adapter is handed the
                        // alarm again so its row shows the new value.
                        adapter.setDeviceAlarm(deviceAlarm);
                    }
                });
            }

            @Override
            public void onEndTimeSelected() {
                showTimePicker(deviceAlarm.getEndTime(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        deviceAlarm.setEndTime(new DeviceAlarmTime(hourOfDay, minute));
                        adapter.setDeviceAlarm(deviceAlarm);
                    }
                });
            }
        });
        listPowerOnScheduling.setAdapter(adapter);
    }

    public void onAddButton(View view) {
        // A zero mask means no weekday toggle is on.
        if (deviceAlarm.getWeekDayMask() == 0) {
            Toast.makeText(this, R.string.select_one_weekday_at_least, Toast.LENGTH_LONG).show();
            return;
        }

        // A result of zero or less is rejected, so equal times fail too, e.g. 08:00 to 08:00 gives
        // zero.
        int compareResult = deviceAlarm.getEndTime().compareTo(deviceAlarm.getStartTime());
        if (compareResult <= 0) {
            Toast.makeText(this, R.string.endtime_after_starttime, Toast.LENGTH_LONG).show();
        } else if (deviceAlarm.isOverlapped(deviceConfiguration.getDeviceAlarms())) {
            Toast.makeText(this, R.string.overlapped_scheduling_interval, Toast.LENGTH_LONG).show();
        } else {
            // Added before the task runs so the array passed to execute includes it.
            deviceConfiguration.addAlarm(deviceAlarm);

            AlarmConfigurationTask alarmConfigurationTask = new AlarmConfigurationTask(this, getString(R.string.device_alarm_editing));
            alarmConfigurationTask.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener() {
                @Override
                public void taskCompleted(AsyncTaskResult result) {
                    if (result.getException() != null) {
                        // Roll back the alarm that could not be written to the device
                        deviceConfiguration.removeAlarm(deviceAlarm);

                        showMessage(result.getException().getMessage(), true);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent returnIntent = new Intent();
                                // The returned configuration carries the newly added alarm, so the
                                // caller can replace its own copy.
                                returnIntent.putExtra("device_configuration", deviceConfiguration);
                                setResult(RESULT_OK, returnIntent);
                                AlarmEditActivity.this.finish();
                            }
                        });
                    }
                }
            });
            // The whole alarm list, not just the edited interval, is sent to the device.
            alarmConfigurationTask.execute(deviceConfiguration.getDeviceAlarms().toArray(new DeviceAlarm[deviceConfiguration.getDeviceAlarms().size()]));
        }
    }

    /**
     * Each weekday handler forwards the fixed index of its button.
     */
    public void onMondayButton(View view) {
        updateWeekDayTextView(0);
    }

    public void onTuesdayButton(View view) {
        updateWeekDayTextView(1);
    }

    public void onWednesdayButton(View view) {
        updateWeekDayTextView(2);
    }

    public void onThursdayButton(View view) {
        updateWeekDayTextView(3);
    }

    public void onFridayButton(View view) {
        updateWeekDayTextView(4);
    }

    public void onSaturdayButton(View view) {
        updateWeekDayTextView(5);
    }

    public void onSundayButton(View view) {
        updateWeekDayTextView(6);
    }

    private void updateWeekDayTextView(int index) {
        // The toggle's new checked state sets or clears that day in the mask, and the summary text
        // is then rebuilt from the mask.
        deviceAlarm.setWeekDayMask(index, weekDayButton[index].isChecked());
        tvWeekDays.setText(deviceAlarm.weekDayMaskToString());
    }

    private void showTimePicker(DeviceAlarmTime deviceAlarmTime, TimePickerDialog.OnTimeSetListener onTimeSetListener) {
        DialogFragment timePickerFragment = new TimePickerFragment();
        Bundle args = new Bundle();

        // The alarm's current hour and minute seed the picker through the fragment arguments.
        args.putInt("hour", deviceAlarmTime.getHour());
        args.putInt("minute", deviceAlarmTime.getMinute());
        timePickerFragment.setArguments(args);

        ((TimePickerFragment) timePickerFragment).setOnTimeSetListener(onTimeSetListener);

        timePickerFragment.show(getSupportFragmentManager(), "timePicker");
    }

    /**
     * Dialog fragment around a 24-hour TimePickerDialog. The listener is kept in a field rather
     * than in the arguments, so the owner sets it with setOnTimeSetListener before show.
     */
    public static class TimePickerFragment extends DialogFragment {
        private TimePickerDialog.OnTimeSetListener listener;

        public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener listener) {
            this.listener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            Calendar c = Calendar.getInstance();
            int hour, minute;
            // A missing hour or minute argument falls back to the current time of day.
            if (args.containsKey("hour")) {
                hour = args.getInt("hour");
            } else {
                hour = c.get(Calendar.HOUR_OF_DAY);
            }

            if (args.containsKey("minute")) {
                minute = args.getInt("minute");
            } else {
                minute = c.get(Calendar.MINUTE);
            }

            // The final true argument selects 24-hour mode.
            return new TimePickerDialog(getActivity(), listener, hour, minute, true);
        }

    }
}
