/*
 * The user can never cancel, unlike in the SDK dialog; the context is ignored, no Graph API call
 * is made, and request ids are a local count starting at 1000001.
 */
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

// Stand-in for the Facebook Android SDK 3.x WebDialog (requests dialog only): show() sends the
// request at once, without UI, and reports the request id and the "to" recipients on the main looper.
public class WebDialog {
    private static int lastRequestId = 0;

    private final Session session;
    private final Bundle parameters;
    private final OnCompleteListener listener;

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class RequestsDialogBuilder {
        private final Session session;
        private final Bundle parameters;
        private OnCompleteListener listener;

        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            this.session = session;
            this.parameters = parameters != null ? parameters : new Bundle();
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(session, parameters, listener);
        }
    }

    private WebDialog(Session session, Bundle parameters, OnCompleteListener listener) {
        this.session = session;
        this.parameters = parameters;
        this.listener = listener;
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener == null) {
                    return;
                }
                if (session == null || !session.isOpened()) {
                    listener.onComplete(null, new FacebookException("The stand-in's session is not open."));
                    return;
                }
                Bundle values = new Bundle();
                values.putString("request", String.valueOf(1000000 + (++lastRequestId)));
                String to = parameters.getString("to");
                if (to != null && to.trim().length() > 0) {
                    String[] ids = to.split(",");
                    for (int i = 0; i < ids.length; i++) {
                        values.putString("to[" + i + "]", ids[i].trim());
                    }
                }
                listener.onComplete(values, null);
            }
        });
    }
}
