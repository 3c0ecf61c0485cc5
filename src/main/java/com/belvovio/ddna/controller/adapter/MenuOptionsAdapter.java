/*
 * Turns an array of string resource ids into tappable menu rows, each with an optional start icon
 * from a parallel array. getItem and getItemId both return the resource id. Because getView
 * attaches the click handler, a tap reports the option's id rather than the row position.
 */
package com.belvovio.ddna.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvovio.ddna.R;

/**
 * The rows of a bottom sheet menu: one string resource each. A tap hands the row's string id to
 * the listener.
 */
public class MenuOptionsAdapter extends BaseAdapter {

    public interface OnOptionClickedListener {
        void onOptionClicked(View view, int option);
    }

    private final Context context;
    private final int[] options;
    /**
     * May be null; otherwise it is read at the same position as options, so it needs at least as
     * many entries.
     */
    private final int[] icons;
    private final OnOptionClickedListener listener;

    public MenuOptionsAdapter(Context context, int[] options, int[] icons, OnOptionClickedListener listener) {
        this.context = context;
        this.options = options;
        this.icons = icons;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return options.length;
    }

    @Override
    public Integer getItem(int position) {
        return options[position];
    }

    @Override
    public long getItemId(int position) {
        // The string resource id is the item id, so an option keeps its id whatever its position.
        return options[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.menu_option_item, parent, false));
        // Copied into a final local for the click handler; a new handler is set on each bind, so a
        // recycled row reports its current option.
        final int option = options[position];
        row.setText(option);
        if (icons != null) {
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(icons[position], 0, 0, 0);
        }
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be null; taps are then ignored.
                if (listener != null) {
                    listener.onOptionClicked(v, option);
                }
            }
        });
        return row;
    }
}
