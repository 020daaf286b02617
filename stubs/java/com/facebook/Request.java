/*
 * Unlike the SDK, which sends the call over HTTP and works on a background thread, the whole
 * answer here is built on the main thread, the read of the data file included.
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

// Stand-in for the Facebook Android SDK 3.x Request: a Graph API call answered by StubGraph.
public class Request {
    final Session session;
    final String graphPath;
    final HttpMethod httpMethod;
    Bundle parameters;
    private final Callback callback;

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, new Callback() {
            public void onCompleted(Response response) {
                if (callback != null) {
                    GraphUser user = null;
                    if (response.getGraphObject() instanceof GraphUser) {
                        user = (GraphUser) response.getGraphObject();
                    }
                    callback.onCompleted(user, response);
                }
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    public RequestAsyncTask executeAsync() {
        return new RequestAsyncTask(this).execute();
    }

    void complete(Response response) {
        if (callback != null) {
            callback.onCompleted(response);
        }
    }
}
