/*
 * Fills the tutorial with title, message and speech from ws.lh.getMsg; it stays displayable after
 * being seen and passes enableScanner true to the overlay.
 */
package Sam.trainer.tutorials;

import Sam.Sam_2;
import Sam.trainer.BaseTutorial;

import zenvifen.MsgConstants;

public class QuantityModeTutorial extends BaseTutorial implements MsgConstants {

	public QuantityModeTutorial(String id, Sam_2 ws) {
		super(id);
		this.title = ws.lh.getMsg(51453,0);
		this.message = ws.lh.getMsg(51454,0);
		this.speech = ws.lh.getMsg(51455,0);
		this.icon = "pricetags";
		this.image = "balloons";
		this.alwaysDisplay = true;
		this.enableScanner = true;
	}
	
	

}
