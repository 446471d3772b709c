/*
 * Keeps tutorials by ID and a flag for whether one is on screen: displayTutorial shows one and
 * sets the flag, and closeTutorial closes the overlay only while that flag is set.
 */
package Sam.trainer;

import Sam.Sam_2;
import Sam.trainer.tutorials.QuantityModeTutorial;

import java.util.HashMap;

public class Trainer {
    Sam_2 sam;

    HashMap<String, BaseTutorial> tutorialStates = new HashMap<String,  BaseTutorial>();
    
    Boolean tutorialOpen = false;
     
    public Trainer(Sam_2 ws) {
    	this.sam = ws;

        // add all tutorials to status map
        tutorialStates.putIfAbsent("quantityMode", new QuantityModeTutorial("quantityMode", ws));
	}
    
   
    /**
     * An unknown ID makes get return null, and the resulting exception is caught and reported as
     * false.
     */
    public Boolean shouldDisplayTutorial(String tutorialId) {
    	try {
			return (!tutorialStates.get(tutorialId).seen);
		}catch(Exception e) {
			return false;
		}
    }
    
    public void displayTutorial(String tutorialId) {
    	tutorialStates.get(tutorialId).display(sam);
    	tutorialOpen = true;
    }
    
    public void closeTutorial(Boolean enableScanner) {
    	if(tutorialOpen) {
			sam.guiHandler.overlayDialog.close(enableScanner);
			tutorialOpen = false;
    	}
    }
    
    /**
     * With alwaysDisplay set, seen stays false, so quantityMode is offered every time.
     */
    public void setTutorialSeen(String id) {
    	if(!tutorialStates.get(id).alwaysDisplay)
    		tutorialStates.get(id).seen = true;
    }
    
    public void resetTutorial(String id) {
    	tutorialStates.get(id).seen = false;
    }
}
