package com.belvovio.ddna.controller.task;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import com.belvovio.ble.deviceAlarm_t;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.exception.DeviceException;
import com.belvovio.ddna.controller.manager.BluetoothServiceManager;
import com.belvovio.ddna.controller.security.BTReaderWrapper;
import com.belvovio.ddna.model.DeviceAlarm;
import com.belvovio.ddna.model.DeviceAlarmTime;

/**
 * Writes every power-on interval of the key's configuration to the paired DigitalDNA key: each
 * interval becomes a power-on record at its start and a power-off record at its end, on its days.
 * The records replace those the key held, so the whole list is always passed.
 */
public class AlarmConfigurationTask extends CryptokiAsyncTask<DeviceAlarm, Boolean> {

  public AlarmConfigurationTask(Activity activity, String description) {
    super(activity, description);
  }

  @Override
  protected AsyncTaskResult<Boolean> doInBackground(DeviceAlarm... alarms) {
    BluetoothDevice device = BluetoothServiceManager.getInstance().getBondedDevice();
    if (device == null) {
      return new AsyncTaskResult<Boolean>(new DeviceException(getContext().getString(R.string.device_not_available)));
    }
    deviceAlarm_t[] records = new deviceAlarm_t[alarms.length * 2];
    for (int i = 0; i < alarms.length; i++) {
      records[2 * i] = toRecord(alarms[i], alarms[i].getStartTime(), true);
      records[2 * i + 1] = toRecord(alarms[i], alarms[i].getEndTime(), false);
    }
    try {
      BTReaderWrapper wrapper = new BTReaderWrapper(device);
      wrapper.connect();
      wrapper.setAlarms(records);
    } catch (DeviceException e) {
      e.printStackTrace();
      return new AsyncTaskResult<Boolean>(e);
    }
    return new AsyncTaskResult<Boolean>(true);
  }

  private static deviceAlarm_t toRecord(DeviceAlarm alarm, DeviceAlarmTime time, boolean powerOn) {
    // Day index 0 is Monday, 6 is Sunday.
    return new deviceAlarm_t(true, powerOn, (byte) time.getHour(), (byte) time.getMinute(),
            alarm.isDayEnabled(0), alarm.isDayEnabled(1), alarm.isDayEnabled(2), alarm.isDayEnabled(3),
            alarm.isDayEnabled(4), alarm.isDayEnabled(5), alarm.isDayEnabled(6));
  }
}
