/*
 * Wraps a single boolean outcome. result is public, so it can be read directly as well as through
 * getResult.
 */
package com.elladex.android.events;

public class EllaDexRunnerEvent {

    /**
     * This event's own result.
     */
    public boolean result = false;

    public EllaDexRunnerEvent(boolean result){
        this.result = result;
    }

    public boolean getResult(){
        return result;
    }
}
