/*
 * Keeps an ordered in-memory list of scanned Bluetooth device entries and shows each as a card.
 * The scanner side calls addDevice and removeDevice. These find entries through the entry type's
 * equality and send per-row change notices, so only the affected card is rebound; clear empties
 * the list and redraws it all. Binding reads each entry's disabled flag to set the card's enabled
 * state, opacity and click handler together. A click hands the entry to the listener with a null
 * first argument.
 */
package com.belvovio.ddna.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.BluetoothScanner;
import com.belvovio.ddna.view.ProfileTypeSelection;

import java.util.ArrayList;
import java.util.List;

/**
 * The Bluetooth devices found by the scanner, one card each. A tap hands the device to the
 * listener; a device marked disabled (already paired as a profile) is shown faded and can't be
 * picked.
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.DeviceViewHolder> {

    private final Context context;
    private final ProfileTypeSelection.OnDeviceClickedCompleteListener listener;
    /**
     * List order is display order: a list index is the adapter position.
     */
    private final List<BluetoothScanner.BluetoothDeviceInfo> devices = new ArrayList<>();

    public RecyclerViewAdapter(Context context, ProfileTypeSelection.OnDeviceClickedCompleteListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void clear() {
        devices.clear();
        notifyDataSetChanged();
    }

    /**
     * A device seen again (same name) replaces its earlier entry, which keeps its place.
     */
    public void addDevice(BluetoothScanner.BluetoothDeviceInfo info) {
        // Worked case: with [A, B], A seen again gives index 0, so it is replaced in place and row
        // 0 rebinds. A new C is appended at index 2 and notifyItemInserted(2) is sent.
        int index = devices.indexOf(info);
        if (index >= 0) {
            devices.set(index, info);
            notifyItemChanged(index);
        } else {
            devices.add(info);
            notifyItemInserted(devices.size() - 1);
        }
    }

    public void removeDevice(BluetoothScanner.BluetoothDeviceInfo info) {
        int index = devices.indexOf(info);
        if (index >= 0) {
            // Removal goes by index, and the matching notice lets later rows shift up by one.
            devices.remove(index);
            notifyItemRemoved(index);
        }
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.device_list_item, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        final BluetoothScanner.BluetoothDeviceInfo info = devices.get(position);
        holder.name.setText(info.getName());
        holder.address.setText(info.getAddress());
        // Holders are recycled, so enabled state, opacity and click handler are each set on every
        // bind. Otherwise a faded, unclickable card could carry over to an enabled device.
        holder.itemView.setEnabled(!info.isDisabled());
        holder.itemView.setAlpha(info.isDisabled() ? 0.4f : 1f);
        holder.itemView.setOnClickListener(info.isDisabled() ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // info is the final entry captured at bind time, so the click reports the entry
                // this card shows.
                listener.onComplete(null, info);
            }
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * Looks up the two text views once per inflated card, so binds only set text.
     */
    static class DeviceViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView address;

        DeviceViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.deviceName);
            address = itemView.findViewById(R.id.deviceAddress);
        }
    }
}
