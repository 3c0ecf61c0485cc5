/*
 * Shows one DeviceAlarm as exactly two rows, its start and its end time, formatted by
 * PowerOnSchedulingListAdapter.format. setDeviceAlarm swaps the alarm and redraws both rows. A
 * click is routed by position to the listener's start or end callback. The listener may be set
 * after the rows are drawn or not at all; without one, clicks are ignored.
 */
package com.belvovio.ddna.controller.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvovio.ddna.R;
import com.belvovio.ddna.model.DeviceAlarm;

/**
 * The two times of one power-on interval: row 0 the start time, row 1 the end time. A tap asks
 * the listener to pick that time.
 */
public class PowerOnSchedulingAdapter extends BaseAdapter {

    public interface OnPowerOnIntervalSelectListener {
        void onStartTimeSelected();

        void onEndTimeSelected();
    }

    /**
     * Read by every getView and getItem, so it must be set before the list is drawn.
     */
    private DeviceAlarm deviceAlarm;
    private OnPowerOnIntervalSelectListener listener;

    public PowerOnSchedulingAdapter(DeviceAlarm deviceAlarm) {
        this.deviceAlarm = deviceAlarm;
    }

    public void setOnPowerOnIntervalSelectListener(OnPowerOnIntervalSelectListener listener) {
        this.listener = listener;
    }

    public void setDeviceAlarm(DeviceAlarm deviceAlarm) {
        this.deviceAlarm = deviceAlarm;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Always two rows: position 0 is the start time, position 1 the end time.
        return 2;
    }

    @Override
    public Object getItem(int position) {
        // Returns the DeviceAlarmTime itself, not the formatted text.
        return position == 0 ? deviceAlarm.getStartTime() : deviceAlarm.getEndTime();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflated with the parent's context because the adapter keeps no Context of its own.
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.two_line_list_item, parent, false);
        ((TextView) view.findViewById(R.id.lineTitle)).setText(position == 0 ? R.string.start_time : R.string.end_time);
        ((TextView) view.findViewById(R.id.lineSubtitle)).setText(PowerOnSchedulingListAdapter.format(
                position == 0 ? deviceAlarm.getStartTime() : deviceAlarm.getEndTime()));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read when the click happens, so one set after binding still gets
                // the tap.
                if (listener == null)
                    return;
                if (position == 0)
                    listener.onStartTimeSelected();
                else
                    listener.onEndTimeSelected();
            }
        });
        return view;
    }
}
