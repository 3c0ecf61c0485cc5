package com.belvovio.ddna.controller.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over a list of items of one type, which can tell where an item stands.
 */
public abstract class CustomBaseAdapter<T> extends BaseAdapter {

    protected final Context context;
    protected List<T> items = new ArrayList<>();

    public CustomBaseAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Position of the item (by equals), -1 when it is not in the list.
     */
    public int getItemPosition(T item) {
        return items.indexOf(item);
    }
}
