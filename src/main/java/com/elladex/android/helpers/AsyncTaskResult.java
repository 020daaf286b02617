/*
 * Carries the outcome of background work: a result, or an exception with an optional string
 * resource id for a user-facing message.
 */
package com.elladex.android.helpers;

public class AsyncTaskResult<T> {
    private T result;
    private Exception error;
    /**
     * 0 means no message id was given, which is what hasExceptionMessage tests.
     */
    private int exceptionMessageResourceId;

    public T getResult() {
        return result;
    }

    public Exception getError() {
        return error;
    }

    public int getExceptionMessageResourceId() {
        return exceptionMessageResourceId;
    }
    public boolean hasExceptionMessage(){
        return exceptionMessageResourceId != 0;
    }

    public AsyncTaskResult(T result) {
        this.result = result;
    }

    public AsyncTaskResult(Exception error) {
        this.error = error;
    }

    public AsyncTaskResult(Exception error, int exceptionMessageResourceId) {
        this.error = error;
        this.exceptionMessageResourceId = exceptionMessageResourceId;
    }
}
