/*
 * Shows a two-digit numeric input dialog, waits for the customer's answer and returns the clamped,
 * halved age.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.MsgConstants;

import jwebsocket.ParmVal;

/**
 * Asks the customer for the age.
 * The age is limited to 18..70 and returned as (age + 1) / 2.
 *
 */
public class AskAge implements MsgConstants{
	
	int execute(Sam_2 ws)
	{
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
				new ParmVal("Title",ws.lh.getMsg(50263,0)),
				new ParmVal("Image","price.png"),
				new ParmVal("Label",ws.lh.getMsg(50264,0)),
				new ParmVal("Type","NUMERIC"),
				new ParmVal("Mask","0"),
				new ParmVal("Minlen","2"),
				new ParmVal("Maxlen","2"),
				new ParmVal("Default",""));
				
		ws.jsonFactory.sendJson("GUI","GET_INPUT",parm,null,null,0,ws);
		
		double age = Integer.parseInt(ws.waitSync.execute("GENERIC_INPUT",true));
		
		ws.jsonFactory.sendJson("GUI","GET_INPUT_CLOSE",null,null,null,0,ws);
		
		if(age < 18)
			age = 18;
		if(age > 70)
			age = 70;
		
		// For example 40 gives 20 after the cast, 15 is raised to 18 and gives 9, and 70 gives 35;
		// a non-numeric answer makes parseInt throw.
		age = (age + 1) / 2;
		
		SamMain.logger.info("Age is "+(int)age);
		return (int)age;

	}
	

}
