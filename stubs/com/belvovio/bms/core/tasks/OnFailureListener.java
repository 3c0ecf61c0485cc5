// Stand-in for the maker's location library (bms), core.tasks.OnFailureListener.
package com.belvovio.bms.core.tasks;

public interface OnFailureListener {
    void onFailure(Throwable error);
}
