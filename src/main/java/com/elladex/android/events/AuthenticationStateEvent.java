/*
 * Carries the outcome of an authentication step as read-only data. It holds whether the step
 * succeeded, whether the user ends up authenticated, and an error given either as a resource id or
 * as text. Each constructor fills one error form and leaves the other at its default, 0 or "", so
 * a reader can test those defaults to see which form applies.
 */
package com.elladex.android.events;

public class AuthenticationStateEvent {

    /**
     * Each event keeps its own values.
     */
    private boolean result = false;
    private boolean authenticated = false;
    private int exceptionMessageResourceId = 0;
    private String exceptionMessage = "";

    /**
     * Used when the error comes from a resource id rather than from text.
     */
    public AuthenticationStateEvent(boolean result, boolean authenticated, int exceptionMessageResourceId){
        this.result = result;
        this.authenticated = authenticated;
        this.exceptionMessageResourceId = exceptionMessageResourceId;
    }

    /**
     * Leaves exceptionMessageResourceId at 0; the other constructor likewise leaves
     * exceptionMessage empty.
     */
    public AuthenticationStateEvent(boolean result, boolean authenticated, String exceptionMessage){
        this.result = result;
        this.authenticated = authenticated;
        this.exceptionMessage = exceptionMessage;
    }

    /**
     * result and authenticated are passed separately, so any combination is possible, for example
     * result true with authenticated false.
     */
    public boolean getResult(){
        return result;
    }

    public boolean getAuthenticated(){
        return authenticated;
    }

    public int getExceptionMessageResourceId(){
        return exceptionMessageResourceId;
    }

    public String getExceptionMessage(){
        return exceptionMessage;
    }
}
