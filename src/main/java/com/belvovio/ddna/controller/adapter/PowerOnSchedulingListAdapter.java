/*
 * Shows the power-on intervals of a DeviceConfiguration, one row per DeviceAlarm, with its time
 * range and its weekdays. setDeviceConfiguration replaces the source and refreshes the list, and a
 * null configuration gives an empty list. format is package-visible, so PowerOnSchedulingAdapter
 * shows times the same way. A tap reports the row position, which is the alarm's index in
 * getDeviceAlarms().
 */
package com.belvovio.ddna.controller.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvovio.ddna.R;
import com.belvovio.ddna.model.DeviceAlarm;
import com.belvovio.ddna.model.DeviceAlarmTime;
import com.belvovio.ddna.model.DeviceConfiguration;

import java.util.Locale;

/**
 * The key's power-on intervals, one row each (start–end time and weekdays). A tap reports the
 * row's index.
 */
public class PowerOnSchedulingListAdapter extends BaseAdapter {

    public interface OnPowerOnSchedulingSelectListener {
        void onPowerOnSchedulingSelected(int index);
    }

    private DeviceConfiguration deviceConfiguration;
    private OnPowerOnSchedulingSelectListener listener;

    public PowerOnSchedulingListAdapter(DeviceConfiguration deviceConfiguration) {
        this.deviceConfiguration = deviceConfiguration;
    }

    public void setOnPowerOnSchedulingSelectListener(OnPowerOnSchedulingSelectListener listener) {
        this.listener = listener;
    }

    public void setDeviceConfiguration(DeviceConfiguration deviceConfiguration) {
        this.deviceConfiguration = deviceConfiguration;
        notifyDataSetChanged();
    }

    /**
     * Locale.ROOT keeps ASCII digits whatever the device locale, and %02d pads, e.g. hour 7 and
     * minute 5 give "07:05".
     */
    static String format(DeviceAlarmTime time) {
        return String.format(Locale.ROOT, "%02d:%02d", time.getHour(), time.getMinute());
    }

    @Override
    public int getCount() {
        // A null configuration gives 0 rows, so getItem is never called for it.
        return deviceConfiguration == null ? 0 : deviceConfiguration.getDeviceAlarms().size();
    }

    @Override
    public DeviceAlarm getItem(int position) {
        return deviceConfiguration.getDeviceAlarms().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, matching the index passed to the listener.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.two_line_list_item, parent, false);
        // The title is the range, e.g. "08:00 - 17:30"; the subtitle is the alarm's weekday text.
        DeviceAlarm alarm = getItem(position);
        ((TextView) view.findViewById(R.id.lineTitle)).setText(format(alarm.getStartTime()) + " - " + format(alarm.getEndTime()));
        ((TextView) view.findViewById(R.id.lineSubtitle)).setText(alarm.weekDayMaskToString());
        // A new handler on each bind captures this row's position, so a recycled view reports the
        // right index.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time and may be null, in which case the tap is
                // ignored.
                if (listener != null)
                    listener.onPowerOnSchedulingSelected(position);
            }
        });
        return view;
    }
}
