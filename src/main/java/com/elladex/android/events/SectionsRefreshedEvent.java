package com.elladex.android.events;

public class SectionsRefreshedEvent {

    /**
     * Static and public: every new event replaces the value all instances report.
     */
    public static boolean result = false;

    public SectionsRefreshedEvent(boolean result){
        SectionsRefreshedEvent.result = result;
    }

    public boolean getResult(){
        return result;
    }
}
