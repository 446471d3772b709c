/*
 * Starts UPB operations, namely recharges and paper and electronic meal voucher payments and
 * reversals, and blocks until the reply handlers in UPBRequest mark the request answered. Each one
 * clears gotResp, registers this object as ws.UPBr, sends a JHIM message and loops on waitSync
 * until gotResp is set or ws is stopped; the meal voucher calls also leave the loop when waitSync
 * returns -1. Only recharge wraps its exchange in upbOpenCommunication and upbCloseCommunication,
 * which take and release the Lock and toggle EftResp's inside-transaction flag. A successful
 * recharge or paper meal payment sets needUPBConfirm, so UPBConfirm.confirmAll later confirms or
 * cancels it.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;

import json.JsonMessage;

import jwebsocket.ParmVal;

import peldeTra.UPBMealServiceData;
import peldeTra.UPBRechargeData;

public class UPBServices extends UPBRequest implements MsgConstants
{
 private Sam_2 ws;
  
  public UPBServices(Sam_2 ws)
  {
      this.ws = ws;
  }
    
  public void upbRecharge(boolean online, int xact, int amt, String EAN, String PhoneNum) throws Exception
  {
      String method;
      
    // With getNoJhim true the call is only logged; no exception is thrown and needUPBConfirm is
    // not set.
    if(ws.getNoJhim())
    {
        MainElvis.logger.warning("^^^^ No JHIM defined recharge command ignored! ^^^");
        return;
    }

    UPBRechargeData urd = new UPBRechargeData();

    // The transaction number comes from T_Manager, not from the xact argument.
    urd.xact = ws.T_Manager.getTransactionNumber();
    urd.amt = amt;
    urd.EAN = EAN;
    urd.phonenum = PhoneNum;

    // online only picks the method name sent; the payload is the same either way.
    if (online)
    {
      method = "UPBOnlineRecharge";
    }
    else
    {
      method = "UPBOfflineRecharge";
    }

    gotResp = false;
    ws.UPBr = this;
    
    //open communication with UPB PINPAD
    try
    {
        // If the lock cannot be taken or Init cannot be sent, the operator is told and the method
        // returns without throwing, leaving needUPBConfirm unchanged.
        upbOpenCommunication();
    }
    catch(Exception e)
    {
        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Title", "UPB Service"),
                                                               new ParmVal("Info1", "Mancata comunicazione con il PINPAD"),
                                                               new ParmVal("Info2", "Verificare il suo stato."),
                                                               new ParmVal("Info3", "Impossibile procedere con la ricarica"),
                                                               new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
                                                               new ParmVal("CancelCallback", "CALLBACK_ABORT"));
        
        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);

        ws.waitSync.execute("GENERIC_INPUT", false);

        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
        
        MainElvis.logger.warning("Not possible to communicate with WinEpts! UPB Recharge interrupted!");
        
        // Close still runs after a failed open, clearing the EFT flag and calling Lock.release.
        upbCloseCommunication(this.getClass().getCanonicalName());
        
        return;
    }

    new JsonMessage("JHIM", "", null, null, "Eft", method, 1, urd, ws);
    // Ends when the reply arrives or ws is stopped; there is no abort check here, unlike the meal
    // voucher loops.
    do
    {
        ws.waitSync.execute("JHIM", true);
    } while (!gotResp && !ws.isStopped());
    
    // Closed before rc is checked, so the lock is released on success and on failure alike.
    upbCloseCommunication(this.getClass().getCanonicalName());

    if (rc == 0)
    {
      // Marks the transaction so confirmAll sends the matching confirm later.
      ws.T_Manager.needUPBConfirm = true;
    }
    else
    {
      throw new Exception(result);
    }
  }
  
  public void upbOpenCommunication() throws Exception
  {
      // A refused lock surfaces as an exception with message *LOCKED*, and the EFT flag is then
      // left as it was.
      if(!Lock.GetLock(ws))
          throw new Exception("*LOCKED*");
      
      EftResp.setInsideEFTxact(true);
      
      JsonObjectNodeBuilder parm = ws.jsonFactory.
            BuildParms(new ParmVal("Address", "192.168.0.120"),
                       new ParmVal("Port", 1000),
                       new ParmVal("Termid", 12345678),
                       new ParmVal("Regid", 1));
        
      ws.jsonFactory.sendJson("JHIM", " ", parm, "Eft", "Init", 0, ws);
  }
  
  public void upbCloseCommunication(String callerMethod)
  {
      BaseElvis.logger.info("Close communication with EFT received from " + callerMethod);
        
      ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Close", 0, ws);
      
      EftResp.setInsideEFTxact(false);
      
      // Released under this class's canonical name, the same name recharge passes as callerMethod.
      Lock.release(this.getClass().getCanonicalName(), ws);
  }
  
  public void upbPaperMealService(int xact, int amt, String EAN) throws Exception
  {
    UPBMealServiceData ums = new UPBMealServiceData();

    ums.xact    = xact;
    ums.amount  = amt;
    ums.szEAN   = EAN;  // Could be EMPTY !

    gotResp = false;
    ws.UPBr = this;
    
    // The in-progress flag brackets only the wait and is cleared on every exit from the loop,
    // abort included.
    ws.UPBr.setUpbRequestInProgress(true);

    // The wait loop also handles EFT_ABORT sent by the Pos application
    // while the UPB request dialog is open
    //
    new JsonMessage("JHIM", "", null, null, "Eft", "UPBPaperMealService", 1, ums, ws);
    
    do
    {
      String rcvd = ws.waitSync.execute("JHIM", true);
      
      // A -1 from waitSync is an operator abort: the dialog is closed and rc becomes -1 with
      // result ANNULLATA DA OPERATORE, so the check below throws with that text.
      if ("-1".equals(rcvd))
      {
          MainElvis.logger.warning("User has pressed EFT_ABORT, close dialog and exit from wait loop");
          
          ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
          
          this.result = "ANNULLATA DA OPERATORE";
          
          this.rc = -1;
          
          break;
      }
      
    } while (!gotResp && !ws.isStopped());
    
    ws.UPBr.setUpbRequestInProgress(false);

    if (rc == 0)
    {
      // Only the paper payment asks for a later confirm; the reverse and electronic calls never
      // set needUPBConfirm.
      ws.T_Manager.needUPBConfirm = true;
    }
    else
    {
      throw new Exception(result);
    }
  }
  
  /**
   * Same exchange as upbPaperMealService under another method name; success just returns and
   * leaves needUPBConfirm as it is.
   */
  public void upbPaperMealServiceReverse(int xact, int amt, String EAN) throws Exception
  {
    UPBMealServiceData ums = new UPBMealServiceData();

    ums.xact = xact;
    ums.amount = amt;
    ums.szEAN = EAN;

    gotResp = false;
    ws.UPBr = this;
    
    ws.UPBr.setUpbRequestInProgress(true);

    new JsonMessage("JHIM", "", null, null, "Eft", "UPBPaperMealServiceReverse", 1, ums, ws);
    do
    {
      String rcvd = ws.waitSync.execute("JHIM", true);
      if ("-1".equals(rcvd))
      {
          MainElvis.logger.warning("User has pressed EFT_ABORT, close dialog and exit from wait loop");
          
          ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
          
          this.result = "ANNULLATA DA OPERATORE";
          
          this.rc = -1;
          
          break;
      }
    } while (!gotResp && !ws.isStopped());
    
    ws.UPBr.setUpbRequestInProgress(false);

    if (rc != 0)
    {
      throw new Exception(result);
    }
  }
  
  public void upbElectronicMealService(int xact, int amt) throws Exception
  {
    UPBMealServiceData ums = new UPBMealServiceData();

    ums.xact = xact;
    ums.amount = amt;

    gotResp = false;
    ws.UPBr = this;

    new JsonMessage("JHIM", "", null, null, "Eft", "UPBElectronicMealService", 1, ums, ws);
    
    // Here the in-progress flag is set after the message is sent, whereas the paper calls set it
    // before.
    ws.UPBr.setUpbRequestInProgress(true);
    
    do
    {
      String rcvd = ws.waitSync.execute("JHIM", true);
      if ("-1".equals(rcvd))
      {
          MainElvis.logger.warning("User has pressed EFT_ABORT, close dialog and exit from wait loop");
          
          ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
          
          this.result = "ANNULLATA DA OPERATORE";
          
          this.rc = -1;
          
          break;
      }
    } while (!gotResp && !ws.isStopped());

    ws.UPBr.setUpbRequestInProgress(false);
    
    if (rc != 0)
    {
      throw new Exception(result);
    }
  }
}
