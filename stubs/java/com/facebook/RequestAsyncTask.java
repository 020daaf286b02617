package com.facebook;

import android.os.Handler;
import android.os.Looper;

// Stand-in for the Facebook Android SDK 3.x RequestAsyncTask: runs the request against the
// in-memory graph on the main looper and hands the response to the request's callback.
public class RequestAsyncTask {
    private final Request request;

    public RequestAsyncTask(Request request) {
        this.request = request;
    }

    public RequestAsyncTask execute() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                request.complete(StubGraph.answer(request));
            }
        });
        return this;
    }
}
