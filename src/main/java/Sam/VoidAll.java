/*
 * Ends the current transaction, either as voided or as suspended, and resets the session for the
 * next one. The two-argument constructor releases vouchers, runs confirmations, tells PIM, logs
 * and may print a void receipt, then replaces T_Manager with a new TransactionManager, cleans the
 * cart and ends the order. The one-argument constructor only replaces T_Manager, sends a suspended
 * void to PIM and forces the lock release. Both do all their work inside the constructor.
 */
package Sam;

import catalina.Catalina;

import zenvifen.MainElvis;
import zenvifen.MsgConstants;

import java.rmi.RemoteException;

/* Questa classe serve per annullare una transazione o per sospenderla */

public class VoidAll implements MsgConstants
{
    VoidAll(boolean suspend, Sam_2 ws)
    {
        
    SamMain.logger.info("VOID Current Xact. Suspend is "+suspend);
    
    // Vouchers are released and pending confirmations run before anything else; a failure in
    // confirmAll is only logged and the void goes on.
    ws.T_Manager.releaseVouchers(null);
    
        try
        {
            UPBConfirm.confirmAll(ws);
        }
        catch(Exception e)
        {
            MainElvis.logger.warning(e.getMessage());
        }
    
    
        try
        {
            // A real void marks the transaction voided and tells PIM only when a transaction is in
            // progress; a suspend always sends the void, with suspend true.
            if (!suspend)
            {
                ws.T_Manager.setXACTVoided(true) ;

                if (ws.T_Manager.isTransInProgress())
                {
                    SamMain.logger.info("Send VOID to PIM");
                    ws.pim.hp.sendVoidCurrXToPim(suspend);
                    SamMain.logger.info("Done!");
                }
                else
                {
                     SamMain.logger.info("Transaction is not in progress do not send VOID to PIM");   
                }
                SamMain.logger.info("Before logPrintMail");
		// Logging runs before T_Manager is replaced, since it reads the transaction being voided.
		ws.T_Manager.logPrintMail(ws.operator_id,true, false, false, null, false,true,ws);
                SamMain.logger.info("Before logHeaderRecord");
                ws.receiptDetails.logHeaderRecord(true,ws);
                SamMain.logger.info("After logHeaderRecord");
            }
            else
            {
               SamMain.logger.info("Send VOID to PIM for suspended transaction");
               ws.pim.hp.sendVoidCurrXToPim(suspend);
               SamMain.logger.info("Done!");
            }
            SamMain.logger.info("before ws.sellItem.transExploded");
            // The exploded items, if any, are updated with 0 before the manager is replaced.
            if (ws.sellItem.transExploded != null)
                ws.sellItem.updateExploded(ws.sellItem.transExploded, 0);
            // A receipt is printed only when the printer reports no error, the transaction is not
            // suspended and printVoidReceipt is on; a printer error is logged instead.
            if (PrinterEvent.prnErr)
		SamMain.logger.severe("Broken printer!!");
            else if (!suspend && Parms.printVoidReceipt)
                    printVoidReceipt(ws);
	    // T_Manager is replaced last in the try, so the receipt above still reads the voided
	    // transaction's number, total and start time. A RemoteException skips every later step of
	    // the try, this one included, but the cleanup below still runs.
	    ws.T_Manager = new TransactionManager( ws);
	    SamMain.logger.info("after transactionmanager");
	}
        catch(RemoteException e)
        {
                MainElvis.logger.logException(e);
        }
        ws.cashMobileNik = null;
        ws.lastCode = null;
        // Device types 18, 22 and 26 clean the cart with the second flag true; every other type
        // uses false, and type 17 then also returns to the table prompt.
        if ((ws.getDeviceType() == 18) || (ws.getDeviceType() == 22) || (ws.getDeviceType() == 26)) 
        {
             ws.T_Manager.cleanCart(false, true, ws);
        }
        else
        {
            ws.T_Manager.cleanCart(false, false, ws);
            if (ws.getDeviceType() == 17) 
            {
                ws.rgh.goToAskTable();
            }
        }
        Catalina.endOrder(ws, true);
    }

    /**
     * Prints a fixed layout: a title, then transaction number, net total, start time, store,
     * terminal and user, a separator line and the code line from printBottomLines.
     */
    private void printVoidReceipt(Sam_2 ws)
    {
        Receipt receipt = new Receipt();
        receipt.cleanReceiptDetails(ws);
        receipt.startNF(ws);
        receipt.printNFSpecial(" **** "+ws.lh.getMsg(51797,0)+" **** ", 1,1,ws);
        receipt.printNF(" ",ws);
        receipt.printNF(ws.lh.getMsg(51798,0)+": " + ws.T_Manager.getTransactionNumber(),ws);
        receipt.printNF(ws.lh.getMsg(51712,0)+": " + ws.formatCurrency.getFormatted(ws.T_Manager.getNetTotal()),ws);
        receipt.printNF(ws.lh.getMsg(51793,0)+": " + ws.T_Manager.getStartOfTransaction(),ws);
        receipt.printNF(ws.lh.getMsg(51799,0)+": " + ws.device_id.storeid,ws);
        receipt.printNF(ws.lh.getMsg(51800,0)+": " + ws.Pos_id,ws);
        receipt.printNF(ws.lh.getMsg(51792,0)+": " + ws.userId,ws);
        receipt.printNF(" ",ws);
        receipt.printNF("__________________________",ws);
        receipt.printNF(" ",ws);
        printBottomLines(receipt,ws);
        receipt.endNF(ws);
	if (ws.T_Manager.UPBbilling != null)		//if billing.upb is present add upb info at bottom of receipt
            ws.T_Manager.UPBbilling.print(ws.T_Manager.receipt,ws);
        receipt.printReceipt(false, true, true,ws);
    }
    
    public void printBottomLines(Receipt receipt,Sam_2 ws){
    String botLine;
    // Store and terminal are zero-padded to 5, the user right-aligned in 8 and the number padded
    // to 4: store 12, terminal 3, user "ab", number 57 give "00012-00003-      ab-0057".
    botLine = String.format("%05d-%05d-%8s-%04d",ws.device_id.storeid,ws.Pos_id,ws.userId,ws.T_Manager.getTransactionNumber());
    receipt.printNF(" Neg -Term -Cassiere-Num.",ws);
    receipt.printNF(botLine,ws);
    
    }

    /**
     * This constructor releases no vouchers, writes no log or receipt and does not clean the cart;
     * a RemoteException keeps the old T_Manager, but the remaining steps still run.
     */
    public VoidAll(Sam_2 ws)
    {
	try
        {
            ws.T_Manager = new TransactionManager(true,ws);
        }
        catch(RemoteException e)
        {
            MainElvis.logger.logException(e);
        }
        ws.cashMobileNik = null;
        ws.lastCode = null;
        SamMain.logger.info("Send VOID to PIM");
        ws.pim.hp.sendVoidCurrXToPim(true);
        
        SamMain.logger.info("VoidAll before thread closing Completed force release JHIM...");
        // The lock is released by force, whatever state it is in.
        Lock.forceRelease(ws);
        
        SamMain.logger.info("VoidAll before thread closing Completed JHIM released!");
    }
    
}
