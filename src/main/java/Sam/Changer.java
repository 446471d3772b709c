/*
 * Runs the cash-changer payment dialog. Handlers take JSON events from the device, update static
 * strings for the amount to pay, the amount deposited and the device status, and resend an
 * INFO_DIALOG_UPDATE to the GUI. depositEvent compares the running deposit with
 * tsc.getAmtToDeposit and calls endDeposit once enough is paid, which asks the device to close the
 * deposit. depositClosed then posts the whole deposit as a cash tender and either requests change
 * or closes the transaction. All state is static, so every Sam_2 shares it, and bInside keeps the
 * close sequence from running twice.
 */
package Sam;

import argo.jdom.JsonNode;
import argo.jdom.JsonRootNode;

import zenvifen.FormatCurrency;
import zenvifen.MsgConstants;

import java.rmi.RemoteException;

import jwebsocket.ParmVal;

import bratevex.CyviRelException;

import peldeTra.TenderRecord;

public class Changer implements MsgConstants
{
	/**
	 * This is the status text shown as Info3 in the dialog. Status, dispense, close and direct-IO
	 * events replace it.
	 */
	private static String szChangerStatus = "DEVICE OK";
    private static String szToPay         = " ";
    private static String szDeposit       = " ";
	private static String szChange        = " ";
	private static String szDispense      = " ";
	private static String szIconFile      = "cm_mng.png";
	/**
	 * This is the running total from the last deposit event. depositClosed resets it to 0 after
	 * posting the tender.
	 */
	private static int    depositedAmt;
	
	/**
	 * It is set at the start of depositClosed and cleared when the transaction closes without
	 * change or when changeDispensed runs. While it is set, depositEvent, depositClosed and
	 * endDeposit return at once.
	 */
	private static boolean bInside  = false;
	
	public static boolean isbInside() 
	{
		return bInside;
	}

	public static void setbInside(boolean bInside) 
	{
		Changer.bInside = bInside;
	}

	public static void DirectIOResp(JsonRootNode n, Sam_2 tsc)
	{
		
	}
	public static void ShowJposError(JsonRootNode n, Sam_2 tsc)
	{
		
	}
	/**
	 * Passing -1 for both amounts keeps the previous to-pay and deposited lines, so only the
	 * status changes.
	 */
	public static void cashDispensed(JsonRootNode n, Sam_2 tsc)
	{
		szChangerStatus = tsc.lh.getMsg(96,0); // CASH DISPENSED
		updateGui(-1, -1, tsc);
	}
	
	public static void CashCounts(JsonRootNode n, Sam_2 tsc)
	{
		
	}
	public static void CfgResp(JsonRootNode n, Sam_2 tsc)
	{
		
	}

	/**
	 * This runs after change has been paid out. It shows the final dialog with callback CM_CLOSED,
	 * closes the transaction and clears bInside so a new deposit can start.
	 */
	public static void changeDispensed(JsonRootNode n, Sam_2 tsc) throws CyviRelException
	{
		// show info dialog and then close the transaction 
		tsc.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", tsc.jsonFactory.BuildParms(new ParmVal("Title",          tsc.lh.getMsg(46,0)),
                new ParmVal("Image",          szIconFile),
                new ParmVal("Info1",          tsc.lh.getMsg(96,0)), 
				new ParmVal("Button",         tsc.lh.getMsg(30,0)),
                new ParmVal("Callback",       "CM_CLOSED")),
            "Dialog", "InfoDialogUpdate", 0, tsc);

        closeCMTransaction(n, tsc);
        bInside = false;
	}
	
	public static void closeCMTransaction(JsonRootNode n, Sam_2 tsc)
	{
		TenderRecord tender = new TenderRecord();
        
		// negative balance: post the remaining amount as a cash tender
		if (tsc.T_Manager.getBalanceDue() < 0)
        {   
            tender = new TenderRecord();
            tender.n0_id            = 1;
            tender.sz_default_descr = "CASH CM";
            tender.amount           = tsc.T_Manager.getBalanceDue();
            tender.n0_tender_type   = 6;
            tsc.T_Manager.addTender(tender);
        }

        // The sale ends only when the balance is exactly zero. Any other balance leaves the
        // transaction open, and a RemoteException from endOfTransaction is only logged.
        if (tsc.T_Manager.getBalanceDue() == 0) 
        {
            Payment payment = new Payment();
            try
            {
                SamMain.logger.fine("Calling endOfTransaction on Cash Management completion");
                payment.endOfTransaction(false, tsc);
            }
            catch (RemoteException e)
            {
                SamMain.logger.logException(e);
            }
       }
	}
	
	public static void statusEvent(JsonRootNode n, Sam_2 tsc)
	{
		JsonNode jsonParms = n.getNode("parms");
		// Argo returns number values as text, so they are parsed here. A non-integer value throws
		// NumberFormatException.
		int   status = Integer.parseInt(jsonParms.getNumberValue("status"));
		int   level  = Integer.parseInt(jsonParms.getNumberValue("level" ));
		
		szChangerStatus = jsonParms.getStringValue("error");
		// The level picks the suffix. For example, error "JAM" with level 2 and status 5 gives
		// "JAM(5)" plus message 90. Level 1 appends message 31, level 0 appends message 91, and
		// any other level leaves just the error text.
		if (level == 2)
			szChangerStatus += "("+ status + ")" + tsc.lh.getMsg(90, 0);  // ERROR
		else if (level == 1)
			szChangerStatus += tsc.lh.getMsg(31, 0);  //WARNING
		else if (level == 0)
			szChangerStatus += tsc.lh.getMsg(91, 0);  //OK

		updateGui(-1, -1, tsc);
	}
	
	public static void newExit(JsonRootNode n, Sam_2 tsc)
	{
		
	}
	public static void newCurrency(JsonRootNode n, Sam_2 tsc)
	{
		
	}
	public static void currentExit(JsonRootNode n, Sam_2 tsc)
	{
		
	}
	public static void currencyCashList(JsonRootNode n, Sam_2 tsc)
	{
		
	}
	public static void currencyCodeList(JsonRootNode n, Sam_2 tsc)
	{
		
	}
	public static void currencyCode(JsonRootNode n, Sam_2 tsc)
	{
		
	}
	
	public static void depositEvent(JsonRootNode n, Sam_2 tsc) 
	{
	    // deposit already being closed
	    if (bInside) return;
	
		JsonNode jsonParms = n.getNode("parms");
		depositedAmt = Integer.parseInt(jsonParms.getNumberValue("deposited"));
		int toDeposit = tsc.getAmtToDeposit();
		// For example, with 1000 due, a deposit of 500 only refreshes the amounts. A later event
		// reporting 1000 reaches the threshold and calls endDeposit(0), which requests a close
		// with repay 0.
		updateGui(toDeposit, depositedAmt, tsc);   // see if we still have to pay
		if (depositedAmt >= toDeposit)
		    endDeposit(0, tsc);
    }

	public static void depositClosed(JsonRootNode n, Sam_2 tsc)
	{
	    if (bInside) return;
	    // The flag is set before any work so that a repeated close event cannot post the tender
	    // twice.
	    bInside = true;
		JsonNode jsonParms = n.getNode("parms");
		int repay = Integer.parseInt(jsonParms.getNumberValue("repay"));
		int toDeposit = tsc.getAmtToDeposit();
		// A repay of 0 shows message 97, and any other value shows message 98.
		szChangerStatus = repay == 0 ? tsc.lh.getMsg(97,0) : tsc.lh.getMsg(98,0);
		updateGui(-1, -1, tsc);
		TenderRecord tender = new TenderRecord();
		tender.n0_id            = 1;
		tender.sz_default_descr = "CASH CM";
		// The tender is the whole amount deposited rather than the amount due, and any excess is
		// returned as change below.
		tender.amount           = depositedAmt;
		tender.n0_tender_type   = 6;
		tsc.T_Manager.addTender(tender);
		// overpayment: ask the changer to dispense the difference
		if (depositedAmt > toDeposit)
		{
			// For example, 1200 deposited against 1000 due sends ChangeAmt 200. bInside stays set
			// until changeDispensed arrives.
			int change = depositedAmt - toDeposit;
			tsc.jsonFactory.sendJson("JHIM", "UPDCM", tsc.jsonFactory.BuildParms(new ParmVal("ChangeAmt", change)), "Changer", "dispenseChange", 0, tsc);
			updateGuiChange(change, 0, tsc);
			// The total is reset on both paths once the tender has been posted.
			depositedAmt = 0;
		}
		else
		{
			// On exact payment the transaction closes now and the guard is released here.
			depositedAmt = 0;
			closeCMTransaction(n, tsc);
			bInside = false;
		}
	}

	/**
	 * A change of 0 keeps the previous change text, and a dispensed value of -1 keeps the previous
	 * dispensed text. depositClosed passes 0, so the dispensed line shows a formatted zero.
	 */
	private static void updateGuiChange(int change, int dispensed, Sam_2 tsc)
    {
        FormatCurrency fc = new FormatCurrency();
        if (change != 0)
            szChange    = "Resto da dispensare Euro " + fc.getFormatted(change);
        if (dispensed != -1)
            szDispense  = "Dispensato Euro " + fc.getFormatted(dispensed);
               
        tsc.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", tsc.jsonFactory.BuildParms(new ParmVal("Title",          tsc.lh.getMsg(46,0)),
                new ParmVal("Image",          szIconFile),
                new ParmVal("Info1",          szChange), 
                new ParmVal("Info2",          szDispense), 
                new ParmVal("Info3",          szChangerStatus),
                new ParmVal("Button",         tsc.lh.getMsg(49,0)),
                new ParmVal("Callback",       "INFO_DIALOG_CLOSE")),
            "Dialog", "InfoDialogUpdate", 0, tsc);       
    }
	
	/**
	 * The mode is sent to the device as "repay". Mode 0 shows message 92 and any other mode shows
	 * message 93. Nothing happens while bInside is set.
	 */
	public static void endDeposit(int mode, Sam_2 tsc)
	{
	    if (bInside) return;
        // force closing of deposit
		if (mode == 0)
		    szChangerStatus = tsc.lh.getMsg(92,0);   // CASH CLOSING BY OPERATOR
		else
		    szChangerStatus = tsc.lh.getMsg(93,0);   // CONTINUED CASH IN BY OPERATOR
		updateGui(-1, -1, tsc);
		tsc.jsonFactory.sendJson("JHIM", "UPDCM", tsc.jsonFactory.BuildParms(new ParmVal("repay", mode)), "Changer", "closeDeposit", 0, tsc);
    }
	
	/**
	 * A value of -1 keeps the stored line. Other amounts are formatted and prefixed with localized
	 * message 27 or 94.
	 */
	private static void updateGui(int toDep, int deposited, Sam_2 tsc)
	{
		FormatCurrency fc = new FormatCurrency();
		if (toDep != -1)
			szToPay     = tsc.lh.getMsg(27,0) + fc.getFormatted(toDep);
		if (deposited != -1)
			szDeposit   = tsc.lh.getMsg(94,0) + fc.getFormatted(deposited);
		         
		tsc.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", tsc.jsonFactory.BuildParms(new ParmVal("Title",          tsc.lh.getMsg(46,0)),
				                                                                          new ParmVal("Image",          szIconFile),
				                                                                          new ParmVal("Info1",          szToPay), 
				                                                                          new ParmVal("Info2",          szDeposit), 
                                                                                          new ParmVal("Info3",          szChangerStatus),
				                                                                          new ParmVal("Button",         tsc.lh.getMsg(49,0)),
				                                                                          new ParmVal("Callback",       "INFO_DIALOG_CLOSE")),
				"Dialog", "InfoDialogUpdate", 0, tsc);		
	}
	
	public static void directIOEvent(JsonRootNode n, Sam_2 tsc)
	{
		JsonNode jsonParms = n.getNode("parms");
		String event = jsonParms.getStringValue("msg");
		// split drops trailing empty strings, so only a message made entirely of ';' characters
		// gives length 0 and returns early. An empty message still gives one element.
		String[] sa = event.split(";");
		if (sa.length == 0)
			return;  
		if (sa.length != 1)
		{	
			int length = sa.length;
		}
		// Any direct-IO message that gets this far shows the same status, message 95.
		szChangerStatus = tsc.lh.getMsg(95,0);
		updateGui(-1, -1, tsc);
	}
}
