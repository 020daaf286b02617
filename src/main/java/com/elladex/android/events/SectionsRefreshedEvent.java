/*
 * Wraps a single boolean outcome. result is public and readable without the getter.
 */
package com.elladex.android.events;

public class SectionsRefreshedEvent {

    /**
     * This event's own result.
     */
    public boolean result = false;

    public SectionsRefreshedEvent(boolean result){
        this.result = result;
    }

    public boolean getResult(){
        return result;
    }
}
