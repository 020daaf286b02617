package com.facebook;

// Stand-in for the Facebook Android SDK 3.x FacebookOperationCanceledException. The stand-in's
// dialogs are never cancelled, so none is ever made; the app only tests for this type.
public class FacebookOperationCanceledException extends FacebookException {
    private FacebookOperationCanceledException() {
        super(null);
    }
}
