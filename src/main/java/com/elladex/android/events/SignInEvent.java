/*
 * Describes a sign-in outcome: either success with a username, or a skipped login.
 */
package com.elladex.android.events;

public class SignInEvent {

    private boolean result = false;
    private String username = "";
    private boolean loginskipped = false;

    /**
     * This constructor leaves result false and username empty, so a skipped login reads as no
     * successful sign-in.
     */
    public SignInEvent(boolean loginskipped){
        this.loginskipped = loginskipped;
    }

    public SignInEvent(boolean result, String username){
        this.result = result;
        this.username = username;
    }

    public boolean getResult(){
        return result;
    }

    public String getUsername(){
        return username;
    }

    public boolean getLoginSkipped(){
        return loginskipped;
    }
}
