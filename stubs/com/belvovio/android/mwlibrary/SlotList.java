package com.belvovio.android.mwlibrary;

import java.util.List;

/**
 * Stand-in for the maker's PKCS#11 middleware (com.belvovio.android.mwlibrary), which can't be had:
 * the reader slots of a middleware instance.
 */
public class SlotList {

    private final List<Slot> slots;

    SlotList(List<Slot> slots) {
        this.slots = slots;
    }

    public int size() {
        return slots.size();
    }

    public Slot get(int index) {
        return slots.get(index);
    }
}
