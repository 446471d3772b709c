/*
 * Drives the scale maintenance screens on the GUI through ws.jsonFactory: a keypad offering
 * zeroing, factory reset, calibration and a weight test, plus the dialog each of these opens. Each
 * set method raises a matching in-progress flag in Scale before showing an info dialog. The
 * dialog's Callback string names the action the GUI sends back when its button is pressed. The
 * close methods send INFO_DIALOG_CLOSE and lower that flag again. bVkIsOpened lets selectCommand
 * show only one keypad at a time, until closeVirtualKeyboard clears it together with all three
 * Scale flags.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.MsgConstants;

import json.JsonMessage;

import jwebsocket.ParmVal;

import peldeTra.KeybDef;
import peldeTra.KeybPosition;
import peldeTra.VirtualKeyboard;

public class ScaleConfiguration implements MsgConstants{
	Sam_2 ws;
	/**
	 * Set by selectCommand and cleared only by closeVirtualKeyboard; while it is true, further
	 * selectCommand calls just log a warning.
	 */
	public boolean bVkIsOpened=false;

	public ScaleConfiguration(Sam_2 _ws) {
		super();
		this.ws = _ws;
	}

	public void setZeroWeight(){
		// The flag is raised before any message goes out, so the scale side is already in the
		// zeroing state when the dialog appears.
		Scale.setZeroScaleInProgress();
    	JsonObjectNodeBuilder parm=ws.jsonFactory.BuildParms(
        		new ParmVal("Title",ws.lh.getMsg(51549,0)),
    			new ParmVal("Image","scale.png"),
    			new ParmVal("Info1",ws.lh.getMsg(51550,0)),
    			new ParmVal("Button", ws.lh.getMsg(51332,0)),
    			new ParmVal("Callback", "FLINTEC_ZERO_SCALE")
    			);
    	// The dialog is opened and then updated with the same parameters, so its content is filled
    	// in right after it opens.
    	ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, "Dialog", "InfoDialogOpen", 0, ws);
    	ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", parm, "Dialog", "InfoDialogUpdate", 0, ws);
	}
	
	public void closeZeroWeight(){
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
		Scale.resetZeroScaleInProgress();
	}
	
	public void setFactorySettings(){
        JsonObjectNodeBuilder parm=ws.jsonFactory.BuildParms(
        		new ParmVal("Title",ws.lh.getMsg(51551,0)),
        		new ParmVal("Question",ws.lh.getMsg(51552,0)+ws.lh.getMsg(51553,0)),
        		new ParmVal("YesLabel",ws.lh.getMsg(299,0)),
        		new ParmVal("NoLabel",ws.lh.getMsg(298,0))
        		);
        ws.jsonFactory.sendJson("GUI", "YES_OR_NO", parm , null,null, 0, ws);
    	// Blocks until a GENERIC_INPUT reply arrives and returns its text; the yes/no dialog is
    	// closed afterwards whatever the answer was.
    	String answer=ws.waitSync.execute("GENERIC_INPUT", true);
    	SamMain.logger.info("Answer is: "+answer);
        ws.jsonFactory.sendJson("GUI", "CLOSE_YN_DIALOG", null , null,null, 0, ws);
        // Only a case-insensitive "YES" sends the factory settings and shows the confirmation
        // message; any other answer just returns.
        if (answer.equalsIgnoreCase("YES")){
        	Scale.sendFactorySettings(ws);
        	ws.dialogMsg(ws.lh.getMsg(51554,0),ws.lh.getMsg(51555,0),null);
        }
	}
	
	public void setCalibrationAndSettings(){
		Scale.setCalibrationScaleInProgress();
    	JsonObjectNodeBuilder parm=ws.jsonFactory.BuildParms(
        		new ParmVal("Title",ws.lh.getMsg(51556,0)),
    			new ParmVal("Image","scale.png"),
    			new ParmVal("Info1",ws.lh.getMsg(51557,0)),
    			new ParmVal("Button", ws.lh.getMsg(51332,0)),
    			new ParmVal("Callback", "FLINTEC_CALIBRATION_SCALE")
    			);
    	ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, "Dialog", "InfoDialogOpen", 0, ws);
    	ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", parm, "Dialog", "InfoDialogUpdate", 0, ws);
	}
	
	public void closeCalibrationAndSettings(){
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
		Scale.resetCalibrationScaleInProgress();
	}

	public void setTest(){
		// The dialog text starts at a weight of 0 and is refreshed later by updateTest.
		Scale.setFlintecWeightTest();
    	JsonObjectNodeBuilder parm=ws.jsonFactory.BuildParms(
        		new ParmVal("Title",ws.lh.getMsg(51558,0)),
    			new ParmVal("Image","scale.png"),
    			new ParmVal("Info1",ws.lh.getMsg(51559,0)+" : 0"),
    			new ParmVal("Button", ws.lh.getMsg(51332,0)),
    			new ParmVal("Callback", "FLINTEC_WEIGHT_TEST_CLOSE")
    			);
    	ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, "Dialog", "InfoDialogOpen", 0, ws);
    	ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", parm, "Dialog", "InfoDialogUpdate", 0, ws);
	}

	/**
	 * Sends only INFO_DIALOG_UPDATE, so setTest must already have opened the dialog. With weight
	 * 250 the info line reads the test message followed by " : 250". The button keeps the close
	 * callback, so pressing it at any moment ends the test.
	 */
	public void updateTest(int weight){
    	JsonObjectNodeBuilder parm=ws.jsonFactory.BuildParms(
        		new ParmVal("Title",ws.lh.getMsg(51558,0)),
    			new ParmVal("Image","scale.png"),
    			new ParmVal("Info1",ws.lh.getMsg(51559,0)+" : "+weight),
    			new ParmVal("Button", ws.lh.getMsg(51332,0)),
    			new ParmVal("Callback", "FLINTEC_WEIGHT_TEST_CLOSE")
    			);
    	ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", parm, "Dialog", "InfoDialogUpdate", 0, ws);
	}

	public void closeTest(){
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
		Scale.resetFlintecWeightTest();
	}

    /**
     * Builds a 5-row, 3-column keypad in "number" format at position 50,50 with the background
     * locked. Each row has a blank key on both sides and one labelled button in the middle column,
     * whose callback the GUI sends back when it is pressed.
     */
    public void selectCommand(){
		VirtualKeyboard vk=new VirtualKeyboard();
		int numRows =5;  
		if (bVkIsOpened){
			SamMain.logger.warning("Virtual Keyboard is already opened. Command ignored!");
			return;
		}
		bVkIsOpened=true;
    	vk=new VirtualKeyboard();

    	vk.format="number";
    	vk.background_lock=true;
    	vk.disabled=false;
    	vk.draggable=true;
    	vk.showOsd=false;
    	vk.position = new KeybPosition();
    	vk.position.x = 50; 
    	vk.position.y = 50; 
    	// Every row gets three slots, and the blocks below fill all fifteen of them.
    	vk.keys=new KeybDef[numRows][];
    	for (int i=0;i<numRows;i++){
    		vk.keys[i]=new KeybDef[3];
    	}
			
    	KeybDef key=new KeybDef();
		key.blank=true;
		vk.keys[0][0]=key;
		key=new KeybDef();
		key.blank=false;
		key.label=ws.lh.getMsg(51549,0);	//ZERO
		key.value="";
		key.callback="FLINTEC_SET_ZERO_WEIGHT";
		key.size=3;
		vk.keys[0][1]=key;
		key=new KeybDef();
		key.blank=true;
		vk.keys[0][2]=key;
		key=new KeybDef();

		key=new KeybDef();
		key.blank=true;
		vk.keys[1][0]=key;
		key=new KeybDef();
		key.blank=false;
		key.label=ws.lh.getMsg(51560,0);	//FACTORY SETTINGS
		key.value="";
		key.callback="FLINTEC_SET_FACTORY_SETTINGS";
		key.disabled=false;
		key.size=3;
		vk.keys[1][1]=key;
		key=new KeybDef();
		key.blank=true;
		vk.keys[1][2]=key;
		key=new KeybDef();
		
		key=new KeybDef();
		key.blank=true;
		vk.keys[2][0]=key;
		key=new KeybDef();
		key.blank=false;
		key.label=ws.lh.getMsg(51561,0);	//CALIBRATION AND SETTINGS
		key.value="";
		key.callback="FLINTEC_SET_CALIBRATION_SETTINGS";
		key.disabled=false;
		key.size=3;
		vk.keys[2][1]=key;
		key=new KeybDef();
		key.blank=true;
		vk.keys[2][2]=key;
		key=new KeybDef();
		
		key=new KeybDef();
		key.blank=true;
		vk.keys[3][0]=key;
		key=new KeybDef();
		key.blank=false;
		key.label=ws.lh.getMsg(51558,0);	//TEST
		key.value="";
		key.callback="FLINTEC_TEST";
		key.disabled=false;
		key.size=3;
		vk.keys[3][1]=key;
		key=new KeybDef();
		key.blank=true;
		vk.keys[3][2]=key;
		key=new KeybDef();
		
		key=new KeybDef();
		key.blank=true;
		vk.keys[4][0]=key;
		key=new KeybDef();
		key.blank=false;
		key.label=ws.lh.getMsg(50236,0);	//CLOSE
		key.value="";
		// The only key that leaves the keypad; it is coloured red to set it apart from the four
		// maintenance buttons.
		key.callback="REQUEST_END_KEYPAD";
		key.color="red";
		key.size=3;
		vk.keys[4][1]=key;
		key=new KeybDef();
		key.blank=true;
		vk.keys[4][2]=key;
		key=new KeybDef();
        new JsonMessage("GUI","OPEN_KEYBOARD",null,null,null,null,0,vk,ws);
    }
    
	/**
	 * Lowers all three Scale flags as well, so closing the keypad also ends any zeroing,
	 * calibration or weight test left in progress. It then clears bVkIsOpened so that
	 * selectCommand can open the keypad again.
	 */
	public void closeVirtualKeyboard(){
    	new JsonMessage("GUI","CLOSE_KEYBOARD",null,null,null,null,0,null,ws);
		bVkIsOpened=false;
		Scale.resetZeroScaleInProgress();
		Scale.resetCalibrationScaleInProgress();
		Scale.resetFlintecWeightTest();
	}
}
