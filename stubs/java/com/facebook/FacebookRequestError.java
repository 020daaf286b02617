package com.facebook;

// Stand-in for the Facebook Android SDK 3.x FacebookRequestError: an error code and message,
// never one the user is asked to act on.
public class FacebookRequestError {
    private final int errorCode;
    private final String errorMessage;

    public FacebookRequestError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean shouldNotifyUser() {
        return false;
    }

    public int getUserActionMessageId() {
        return 0;
    }

    @Override
    public String toString() {
        return "Facebook stand-in error " + errorCode + ": " + errorMessage;
    }
}
