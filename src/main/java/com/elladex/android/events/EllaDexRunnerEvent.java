package com.elladex.android.events;

public class EllaDexRunnerEvent {

    /**
     * Static, so getResult() reports the latest constructed event, not this one.
     */
    public static boolean result = false;

    public EllaDexRunnerEvent(boolean result){
        EllaDexRunnerEvent.result = result;
    }

    public boolean getResult(){
        return result;
    }
}
