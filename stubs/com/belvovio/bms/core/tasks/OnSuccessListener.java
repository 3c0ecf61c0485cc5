// Stand-in for the maker's location library (bms), core.tasks.OnSuccessListener.
package com.belvovio.bms.core.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
