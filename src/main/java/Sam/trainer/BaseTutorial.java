/*
 * Holds the text, icon, image and flags of one tutorial dialog, and display sends them to the
 * overlay dialog along with the CMD_SET_TUTORIAL_SEEN callback and this tutorial's ID; subclasses
 * overwrite the public defaults in their constructors.
 */
package Sam.trainer;

import Sam.Sam_2;

import argo.jdom.JsonObjectNodeBuilder;

import jwebsocket.ParmVal;

public class BaseTutorial {
	public String title = "TUTORIAL TITLE";
	public String message = "TUTORIAL MESSAGE";
	public String icon = "school";
	public String image = "";
	public String speech = "";
	public Boolean alwaysDisplay = false;
	public Boolean enableScanner = false;
	public String ID = "testTutorial";

	/**
	 * Set to true by Trainer.setTutorialSeen unless alwaysDisplay is set, and back to false by
	 * resetTutorial.
	 */
	public Boolean seen = false;
 
	
	public BaseTutorial(String tutorialId) {
		this.ID = tutorialId;
	}
	
	public void display(Sam_2 sam) {
		JsonObjectNodeBuilder jsonMessage = sam.jsonFactory.BuildParms(
				new ParmVal("Title",title ),
				new ParmVal("Message", message),
				new ParmVal("Icon", icon),
				new ParmVal("Image", image),
				new ParmVal("Speech", speech),
				new ParmVal("Callback", "CMD_SET_TUTORIAL_SEEN"),
				new ParmVal("CallbackData", this.ID),
				new ParmVal("CallbackText", "Avanti"),
				new ParmVal("CallbackIcon", "checkmark-circle")
				);
		 
		sam.guiHandler.overlayDialog.update(jsonMessage, this.enableScanner,false,"SAM");
	}

}
