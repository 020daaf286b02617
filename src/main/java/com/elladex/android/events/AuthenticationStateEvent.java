package com.elladex.android.events;

public class AuthenticationStateEvent {

    /**
     * All state is static, so each new event overwrites what every earlier instance reports;
     * getters return the latest construction's values.
     */
    private static boolean result = false;
    private static boolean authenticated = false;
    private static int exceptionMessageResourceId = 0;
    private static String exceptionMessage = "";

    public AuthenticationStateEvent(boolean result, boolean authenticated, int exceptionMessageResourceId){
        AuthenticationStateEvent.result = result;
        AuthenticationStateEvent.authenticated = authenticated;
        AuthenticationStateEvent.exceptionMessageResourceId = exceptionMessageResourceId;
    }

    /**
     * Leaves exceptionMessageResourceId as an earlier event set it; the other constructor likewise
     * keeps the previous exceptionMessage.
     */
    public AuthenticationStateEvent(boolean result, boolean authenticated, String exceptionMessage){
        AuthenticationStateEvent.result = result;
        AuthenticationStateEvent.authenticated = authenticated;
        AuthenticationStateEvent.exceptionMessage = exceptionMessage;
    }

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
