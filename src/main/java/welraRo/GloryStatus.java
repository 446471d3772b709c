package welraRo;

import Sam.Glory;

public class GloryStatus {
    
    // free|busy
    public String state;
    
    /**
     * Any value other than "busy" clears Glory.isBusy. newState must not be null.
     */
    public void setState(String newState) {
        state = newState;
        
        // Ensure that the global variable reflects the same status
        Glory.isBusy = newState.equals("busy");
    }
}
