/*
 * Builds the deposit GUI's text labels from message ids 196 to 214 and sends them to the GUI as
 * one SET_MSG message, all within the constructor.
 */
package zenvifen;

import argo.jdom.JsonObjectNodeBuilder;

import jwebsocket.ParmVal;

public class SetDepositGuiLanguage implements MsgConstants {

	/**
	 * lang is only logged here; each text comes from ws.lh.getMsg, so the language is whatever
	 * ws.lh currently applies.
	 */
	public SetDepositGuiLanguage(int lang, BaseElvis ws) {
		MainElvis.logger.info("Setting GUI Messages for lang " + lang);
		
		 JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
										 new ParmVal("startdeposit",ws.lh.getMsg(196, 0)),
										 new ParmVal("stopdeposit",ws.lh.getMsg(197, 0)), 
										 new ParmVal("depositdisabled",ws.lh.getMsg(198, 0)), 
										 new ParmVal("user",ws.lh.getMsg(199, 0)),
										 new ParmVal("totpieces",ws.lh.getMsg(200, 0)),
										 new ParmVal("saldo",ws.lh.getMsg(201, 0)), 
					 new ParmVal("dephdr1",ws.lh.getMsg(202, 0)),
					 new ParmVal("dephdr2",ws.lh.getMsg(203, 0)), 
					 new ParmVal("dephdr3",ws.lh.getMsg(204, 0)),
					 new ParmVal("jrnhdr1",ws.lh.getMsg(205, 0)),
					 new ParmVal("jrnhdr2",ws.lh.getMsg(206, 0)),
					 new ParmVal("jrnhdr3",ws.lh.getMsg(207, 0)),
					 new ParmVal("jrnhdr4",ws.lh.getMsg(208, 0)),
					 new ParmVal("refresh",ws.lh.getMsg(209, 0)), 
					 new ParmVal("refreshing",ws.lh.getMsg(210, 0)), 
					 new ParmVal("fromdate",ws.lh.getMsg(211, 0)), 
					 new ParmVal("todate",ws.lh.getMsg(212, 0)), 
					 new ParmVal("appltitle",ws.lh.getMsg(213, 0)), 
					 new ParmVal("chartlabel",ws.lh.getMsg(214, 0)) 
						 );
		 // Sends the labels under the GUI target with the SET_MSG action, leaving the other
		 // arguments null or 0.
		 ws.jsonFactory.sendJson("GUI", "SET_MSG", parm, null, null, 0, ws);
	}
}
