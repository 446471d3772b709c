/*
 * Writes text to a display through JHIM "Display" commands, each send guarded by Lock: if the lock
 * can't be taken nothing is sent, otherwise it is released right after. Device type 22 skips
 * display output entirely.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import json.JsonMessage;

import jwebsocket.ParmVal;

public class Display2x20{
	/**
	 * Overwritten by each Out call.
	 */
	JsonObjectNodeBuilder   parm;
	
	public Display2x20(){
		
	}
	
	public void Out(String text, Sam_2 ws){
		
	      if(ws.getDeviceType() == 22)return;
	      if(Lock.GetLock(false, ws)== false)
	      {
	    	  return;
	      }
	      SamMain.logger.info(" Request for Display "+ text);
	                                        
	      parm = ws.jsonFactory.BuildParms(new ParmVal("Row",  1),
	                                            new ParmVal("Col",  1),
	                                            new ParmVal("Text", text)
	                                            );

	      ws.jsonFactory.sendJson("JHIM", " ", parm, "Display", "DisplayAt", 0, ws);
	      Lock.release(this.getClass().getCanonicalName(), ws);
	}
	
	/**
	 * Note the argument order: col comes before row, while the message lists Row first.
	 */
	public void Out(String text, int col, int row, Sam_2 ws){
		
	      if(ws.getDeviceType() == 22)return;
	      if(Lock.GetLock(false, ws)== false)
	      {
	    	  return;
	      }
	      SamMain.logger.info(" Request for Display "+ text);
	                                        
	      parm = ws.jsonFactory.BuildParms(new ParmVal("Row",  row),
	                                            new ParmVal("Col",  col),
	                                            new ParmVal("Text", text)
	                                            );

	      ws.jsonFactory.sendJson("JHIM", " ", parm, "Display", "DisplayAt", 0, ws);
	      Lock.release(this.getClass().getCanonicalName(), ws);
	}
	
	/**
	 * Releases the lock under a fixed name, not the class name used by Out.
	 */
	public static void setExclusiveUse(Sam_2 ws){
		    
		   if(Lock.GetLock(false, ws)== false)
		   {
		   	   return;
		   } 
		   
		   new JsonMessage("JHIM", null, null, null, "Display", "SetExclusiveUse", 1, null,ws);
		   
	       Lock.release("Display.setExclusiveUse()", ws);
	}
}
