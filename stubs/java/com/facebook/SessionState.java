package com.facebook;

// Stand-in for the Facebook Android SDK 3.x SessionState. The stand-in goes CREATED, OPENED, CLOSED;
// the app tests for the other two.
public enum SessionState {
    CREATED,
    CREATED_TOKEN_LOADED,
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED
}
