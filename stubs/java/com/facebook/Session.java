/*
 * No token cache is read or written, so a new session never starts in CREATED_TOKEN_LOADED as an
 * SDK session with a saved token would.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

// Stand-in for the Facebook Android SDK 3.x Session: opens at once without any login UI, with a
// token made up locally, and grants every permission asked for. Callbacks run on the main looper.
public class Session {
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;
    private String accessToken;
    private Date expirationDate;
    private final List<String> permissions = new ArrayList<String>();
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();   // told of later changes, as the SDK does

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private StatusCallback callback;
        private List<String> permissions = new ArrayList<String>();

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        private final List<String> permissions;
        private StatusCallback callback;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }

        public NewPermissionsRequest(Fragment fragment, List<String> permissions) {
            this.permissions = permissions;
        }

        public NewPermissionsRequest setRequestCode(int requestCode) {
            return this;
        }

        public NewPermissionsRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * The SDK throws when a session that is already open is opened again; here it just reopens
     * with a fresh token and keeps the callback a second time.
     */
    public void openForRead(OpenRequest request) {
        state = SessionState.OPENED;
        accessToken = "EAAstub" + UUID.randomUUID().toString().replace("-", "");
        expirationDate = new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS);
        grant(request.permissions);
        if (request.callback != null) {
            callbacks.add(request.callback);
        }
        postStatus(request.callback);
    }

    /**
     * The SDK throws unless the session is open, and moves it to OPENED_TOKEN_UPDATED; here any
     * state, even CLOSED, becomes OPENED.
     */
    public void requestNewReadPermissions(NewPermissionsRequest request) {
        grant(request.permissions);
        state = SessionState.OPENED;
        postStatus(request.callback);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        requestNewReadPermissions(request);
    }

    /**
     * Always true, with every argument ignored; the SDK returns false when none of its own logins
     * is pending under that request code.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return true;
    }

    public void closeAndClearTokenInformation() {
        boolean wasClosed = isClosed();
        state = SessionState.CLOSED;
        accessToken = null;
        expirationDate = null;
        permissions.clear();
        if (activeSession == this) {
            activeSession = null;
        }
        for (int i = 0; !wasClosed && i < callbacks.size(); i++) {
            postStatus(callbacks.get(i));
        }
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED;
    }

    public SessionState getState() {
        return state;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    // Nothing is ever declined here.
    public List<String> getDeclinedPermissions() {
        return new ArrayList<String>();
    }

    private void grant(List<String> requested) {
        if (requested == null) {
            return;
        }
        for (String permission : requested) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
    }

    private void postStatus(final StatusCallback callback) {
        if (callback == null) {
            return;
        }
        final SessionState current = state;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.call(Session.this, current, null);
            }
        });
    }
}
