package com.facebook;

// Stand-in for the Facebook Android SDK 3.x FacebookException.
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
