/*
 * Reports whether one permission was granted, which permission it was and the request type code,
 * so a handler can match the reply to its request.
 */
package com.elladex.android.events;

/**
 * Per-instance fields, as in AuthenticationStateEvent, so each event keeps its own result.
 */
public class InAppPermissionsEvent {

    private boolean granted = false;
    private String permission = "";
    /**
     * Stays 0 only until the constructor sets it; every instance gets its value from the caller.
     */
    private int permRequestType = 0;

    public InAppPermissionsEvent(boolean granted, String permission, int permRequestType){
        this.granted = granted;
        this.permission = permission;
        this.permRequestType = permRequestType;
    }

    public boolean getGranted(){
        return granted;
    }

    public String getPermission(){
        return permission;
    }

    public int getPermRequestType() {
        return permRequestType;
    }
}
