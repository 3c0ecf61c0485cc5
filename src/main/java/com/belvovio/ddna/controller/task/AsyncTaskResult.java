package com.belvovio.ddna.controller.task;

/**
 * Outcome of a CryptokiAsyncTask: either a value or the exception that stopped the task. A result
 * made with the no-argument constructor carries neither, which callers read as success.
 */
public class AsyncTaskResult<T> {

    private T value;
    private Exception exception;

    public AsyncTaskResult() {
    }

    public AsyncTaskResult(T value) {
        this.value = value;
    }

    public AsyncTaskResult(Exception exception) {
        this.exception = exception;
    }

    public T getValue() {
        return value;
    }

    public Exception getException() {
        return exception;
    }
}
