// Stand-in for the maker's location library (bms), core.tasks: a piece of work that runs on execute()
// and hands its result to the success listener, or what it threw to the failure listener.
package com.belvovio.bms.core.tasks;

import java.util.concurrent.Callable;

public class Task<T> {

    private final Callable<T> work;
    private OnSuccessListener<T> onSuccessListener;
    private OnFailureListener onFailureListener;

    public Task(Callable<T> work) {
        this.work = work;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        onSuccessListener = listener;
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        onFailureListener = listener;
        return this;
    }

    public void execute() {
        T result;
        try {
            result = work.call();
        } catch (Exception e) {
            if (onFailureListener != null) onFailureListener.onFailure(e);
            return;
        }
        if (onSuccessListener != null) onSuccessListener.onSuccess(result);
    }
}
