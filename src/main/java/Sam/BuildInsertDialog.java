/*
 * Builds the customer-data input dialog and sends it to the GUI over the websocket when the input
 * type is "CUSTOMER". The constructor calls sendInputFieldList at once. That method turns the five
 * InputFieldData entries from InitInputFieldArray into a JSON parameter array, wraps it with
 * title, label and callback parameters, and sends the built message through ws. A failed send is
 * logged and not rethrown.
 */
package Sam;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.MainElvis;
import zenvifen.MsgConstants;

import java.io.IOException;
import java.util.ArrayList;

import jwebsocket.ParmVal;

public class BuildInsertDialog implements MsgConstants
{   	
	/**
	 * Creating an instance is what sends the dialog, because the constructor does the work itself.
	 */
	BuildInsertDialog(String inputType, Sam_2 ws)
	{	
		sendInputFieldList(inputType, ws);
	}
	
	public void sendInputFieldList(String inputType, Sam_2 ws)
	{
		// The match ignores case, so "customer" also qualifies. Any other value returns without
		// sending or logging anything.
		if (inputType.equalsIgnoreCase("CUSTOMER"))
		{
			Object[] testArray = InitInputFieldArray();
			JsonArrayNodeBuilder pArray = ws.jsonFactory.BuildParmsArray(testArray, MainElvis.logger);
			// The title is message 51483 from the localized table in lh, and the field array
			// travels under "Inputs".
			JsonObjectNodeBuilder parm  = ws.jsonFactory.BuildParms(new ParmVal("Title"        , ws.lh.getMsg(51483, 0)),  
					                                            	new ParmVal("Confirmlabel" , "CONFIRM_INPUT"), 
					                                            	new ParmVal("Callbackconfirm","CONFIRM_INPUT"),
					                                            	new ParmVal("Abortlabel"   , "CONFIRM_INPUT"),
					                                            	new ParmVal("Callbackabort", "ABORT_INPUT"),
					                                            	new ParmVal("Inputs"       , pArray));
			// The message is addressed "SAM"/"GUI" with command "INPUT_DIALOG", and the remaining
			// header fields are filled with blanks and 0.
			String s = ws.jsonFactory.Build("SAM", "GUI", "INPUT_DIALOG", " ", " ", 0, parm);
			try 
			{
				ws.sendMessageJs(s);
			} 
			catch (IOException e) 
			{
				SamMain.logger.logException(e);
			}
		}
	}
	
	/**
	 * The fields are numbered 1 to 5 in the order they are added. The list becomes an Object[]
	 * because BuildParmsArray takes an object array.
	 */
	private Object[] InitInputFieldArray()
	{
		ArrayList<Object> inputFields = new ArrayList<Object>();
		inputFields.add(new InputFieldData(1, "sz_customer_fname", "Nome", "",     "ALPHANUMERIC", "0", 30, 5, 1));
		inputFields.add(new InputFieldData(2, "sz_customer_lname", "Cognome", "",     "ALPHANUMERIC", "0", 30, 5, 1));
		inputFields.add(new InputFieldData(3, "sz_tax_office", "P.Iva / CF", "", "ALPHANUMERIC", "0", 30, 5, 1));
		inputFields.add(new InputFieldData(4, "address_bau", "Indirizzo", "",     "ALPHANUMERIC", "0", 30, 5, 1));
		inputFields.add(new InputFieldData(5, "sz_email", "e-mail", "",     "EMAIL", "0", 30, 5, 1));
		return inputFields.toArray();
	}
	
}
