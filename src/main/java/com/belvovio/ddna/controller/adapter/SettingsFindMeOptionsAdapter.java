/*
 * Backs a settings list with one row, the find-your-smartphone option, which shows a title, a
 * battery-consumption subtitle and a switch. Each bind reads the switch state from PrefUtils and
 * installs a click handler. That handler passes the new checked state to the single
 * OnOptionChangedListener given to setOnOptionChangedListener; the adapter never stores the state
 * itself.
 */
package com.belvovio.ddna.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.PrefUtils;

public class SettingsFindMeOptionsAdapter extends BaseAdapter {
    /**
     * Resolved once, when the class is first loaded, through the application context. Its length
     * is the row count, so each string added here adds a row.
     */
    private static String[] options = {
            Bit4Application.getAppContext().getString(R.string.find_your_smartphone)
    };

    @Override
    public int getCount() {
        return options.length;
    }

    @Override
    public Object getItem(int position) {
        return options[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Context ctx = parent.getContext();

        // Only a missing convertView is inflated; a recycled row is rebound below. attachToRoot is
        // false because the list attaches the row itself.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.table_cell_title_subtitle_switch, parent, false);
        }

        TextView title = (TextView) convertView.findViewById(com.belvovio.uanataca.R.id.cellTitle);
        title.setText(options[position]);

        if (position <= 1) {
            if (position == 0) {
                TextView subtitle = (TextView) convertView.findViewById(com.belvovio.uanataca.R.id.cellSubTitle);
                subtitle.setText(R.string.device_battery_consumption);
            }

            final SwitchCompat switchOption = convertView.findViewById(com.belvovio.uanataca.R.id.cellSwitch);
            // Set on every bind, since a recycled row may still show another row's checked state.
            switchOption.setChecked(isOptionEnabled(position));
            // CompoundButton toggles itself before calling its click listener, so isChecked
            // already reports the new state here.
            switchOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (position) {
                        case 0:
                            listener.onFindSmartphoneOnOptionChanged(switchOption.isChecked());
                        default:
                            break;
                    }
                }
            });

        }

        return convertView;
    }

    /**
     * Any position other than 0 reads as off.
     */
    private boolean isOptionEnabled(int position) {
        switch (position) {
            case 0:
                return PrefUtils.getToggleStatusFindMeYourSmartphone();
            default:
                return false;
        }
    }

    //Listener
    public void setOnOptionChangedListener(OnOptionChangedListener listener) {
        this.listener = listener;
    }

    private OnOptionChangedListener listener;

    /**
     * Receives the switch's new value. isOptionEnabled only reads the preference, so a later bind
     * shows the change only if the receiver stores it.
     */
    public interface OnOptionChangedListener {
        void onFindSmartphoneOnOptionChanged(boolean enable);
    }
}
