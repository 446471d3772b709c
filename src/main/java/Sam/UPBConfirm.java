/*
 * Sends UPB confirm or cancel requests for a finished transaction and records any failure on a
 * billing slip and in a GUI dialog. Each UPBConfirm instance registers itself as ws.UPBr, sends
 * one JHIM message and blocks on waitSync until a response handler in UPBRequest sets gotResp,
 * then throws if rc is non-zero. confirmAll drives the whole pass: it opens PINPAD communication,
 * handles recharge lines, then paper meal vouchers, then one electronic meal voucher, and closes
 * communication at the end. StartBilling, bLine and EndBilling append to the shared
 * T_Manager.UPBbilling buffer, and BillingLine lets an incoming JSON message add a line to it.
 */
package Sam;

import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;

import json.JsonMessage;

import jwebsocket.ParmVal;

import peldeTra.AcceptedMealVouchers;
import peldeTra.UPBConfirmData;

public class UPBConfirm extends UPBRequest implements MsgConstants
{
    
 /**
  * Blocks until a reply arrives: the UPBRequest handlers fill rc and result on ws.UPBr and set
  * gotResp, so this object must be registered there before the message goes out.
  */
 public UPBConfirm( int xact, String opid, boolean confirm, Sam_2 ws) throws Exception
  {
    UPBConfirmData ucd = new UPBConfirmData();

    ucd.xact = xact;
    ucd.opid = opid;
    ucd.confirm = confirm;

    gotResp = false;
    // Registering this instance as ws.UPBr routes the reply into its fields and replaces whatever
    // request was held there before.
    ws.UPBr = this;

    new JsonMessage("JHIM", "", null, null,
                    "Eft", "UPBConfirm", 1, ucd, ws);

    // The loop ends only once gotResp is true; unlike the UPBServices loops it has no stop or
    // abort check.
    do
    {
      ws.waitSync.execute("JHIM", true);
    } while (!gotResp);

    // A non-zero return code becomes an exception carrying the Result text, which confirmAll and
    // immediateConfirm catch.
    if (rc != 0)
    {
      throw new Exception(result);
    }
  }

  public static void confirmAll(Sam_2 ws) throws Exception
  {
    boolean confirm;

    // Do we have anything to confirm?
    //
    if (!ws.T_Manager.needUPBConfirm)
    {
      return;
    }

    if(ws.getNoJhim())
        return;
    
    //open communication with UPB PINPAD
    try
    {
        // Opening takes the lock and sends Init; if either fails the operator sees a dialog and
        // the whole pass is skipped, with no exception reaching the caller.
        ws.upbService.upbOpenCommunication();
    }
    catch(Exception e)
    {
        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Title", "UPB Service"),
                                                               new ParmVal("Info1", "Mancata comunicazione con il PINPAD"),
                                                               new ParmVal("Info2", "Verificare il suo stato."),
                                                               new ParmVal("Info3", "Impossibile procedere con il pagamento"),
                                                               new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
                                                               new ParmVal("CancelCallback", "CALLBACK_ABORT"));
        
        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);

        // Waits for the operator to press the cancel button before the dialog is closed.
        ws.waitSync.execute("GENERIC_INPUT", false);

        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
        
        MainElvis.logger.warning("Not possible to communicate with WinEpts! Payment interrupted!");
        
        // Close still runs after a failed open, so the EFT flag is cleared and Lock.release is
        // called.
        ws.upbService.upbCloseCommunication("UPBConfirm.confirmAll()");
        
        return;
    }
    
    // Step 1: confirm recharges (if any)
    //
    BaseElvis.logger.info("Looking for any possible Recharge Item to be confirmed");
    // Only the first getItemLines() entries of pluArray are scanned, and each recharge line gets
    // its own blocking UPBConfirm request.
    for (int i = 0; i < ws.T_Manager.getItemLines(); i++)
    {
      Plu plu = ws.T_Manager.pluArray[i];
      if (plu.isRecharge)
      {
        // So a line with voided=false is sent with confirm=false.
        confirm = plu.voided; // Void means confirm as it's been already dropped by the basket

        BaseElvis.logger.info(i + ") " + plu.descr + ", isRecharge=" + plu.isRecharge + ", voided=" + plu.voided);

        try
        {
            new UPBConfirm(ws.T_Manager.getTransactionNumber(), plu.rechargeID, confirm, ws);
        }
        catch (Exception e)
        {
          // A failure is reported only when confirm was true, by an error slip and dialog from
          // ErrorBilling; a failed request with confirm false is dropped without logging.
          if (confirm)
          {
            ErrorBilling(plu, ws); // This only needs banner the VOID case
            BaseElvis.logger.logException(e);
          }
        }
      }
    }
    
    // Step 2: confirm paper meal voucher (if any)
    //
    BaseElvis.logger.info("Looking for any possible PAPER Meal Voucher to be confirmed");
    
    // The null and size checks let a transaction without paper vouchers skip this step; each
    // voucher carries its own bToConfirm flag.
    if (ws.T_Manager.upbMealVouchers != null && ws.T_Manager.upbMealVouchers.size() > 0)
    {
        for(AcceptedMealVouchers mv : ws.T_Manager.upbMealVouchers)
        {
            try
            {
                new UPBConfirm( ws.T_Manager.getTransactionNumber(), mv.upbOperationID, mv.bToConfirm, ws);
            }
            catch (Exception e)
            {
                // Every failure goes through mealVoucherErrorBilling, which itself decides whether
                // to print and whether to show a dialog.
                mealVoucherErrorBilling(mv, ws); // Needs a banner ONLY for the TRUE case
                
                BaseElvis.logger.warning(e.getMessage());
            }
        }
    }

    // Step 3: confirm electronic mealvoucher, it should be a single operation!
    BaseElvis.logger.info("Looking for any possible ELECTRONIC Meal Voucher to be confirmed");
    
    // usedVoucher is the static list filled by ResponseEMV. The flags and operation ID here are
    // read from the object currently in ws.UPBr, and any UPBConfirm sent in steps 1 or 2 has
    // replaced it.
    if ( usedVoucher != null && usedVoucher.size() > 0 && ws.UPBr.getImmediateConfirm() == false)
    {
        boolean toConfirm = true;
        
        // A pending void turns the call into a cancel and clears the flag so it is used once; e.g.
        // voidElectronicUPB=true sends confirm=false.
        if(ws.UPBr.getVoidElectronicUPB() == true)
        {
            toConfirm = false;
            ws.UPBr.setVoidElectronicUPB(false);
        }
        
        try
        {
            immediateConfirm(ws.UPBr.getOperationID(), toConfirm, ws);
        }
        catch (Exception e)
        {
            // Communication is closed here because the throw below skips the final close; the
            // electronic meal tender is voided and the caller gets UPB ERROR instead of the reply
            // text.
            ws.upbService.upbCloseCommunication("UPBConfirm.confirmAll()");

            BaseElvis.logger.warning(e.getMessage());

            BaseElvis.logger.info("Going to void tender used for Electronic MealVoucher");
            
            ws.T_Manager.voidUPBElectronicMeal();

            throw new Exception("UPB ERROR");
        }
    }
    
    // Reached on every path that opened communication without throwing, including runs where no
    // step sent anything.
    ws.upbService.upbCloseCommunication("UPBConfirm.confirmAll()");
  }
  
  /**
   * Returns -1 without sending when getNoJhim is true and 0 after a successful confirm; a non-zero
   * reply code arrives as an exception instead of a return value.
   */
  public static int immediateConfirm(String upbOpId, boolean confirm, Sam_2 ws) throws Exception
  {
      // Riceve l'ID su cui confermare o annullare
      // eseguendo un confirm, e lo fa solo in caso
      // di ISSUE conditions!
      // torna 0 se tutto ok, !0 altrimenti, 
      // indi dovrebbe sollevare una Exception!!!
      
      if(ws.getNoJhim())
          return -1;
      
      try
      {
          new UPBConfirm(ws.T_Manager.getTransactionNumber(), upbOpId, confirm, ws);

          return 0;
      }
      catch (Exception e)
        {
            // Rethrowing as a new Exception keeps the message text but drops the original type and
            // stack trace.
            throw new Exception(e.getMessage());
        }
  }
  
  private static void mealVoucherErrorBilling(AcceptedMealVouchers mv, Sam_2 ws)
  {
    // If we didn't even try to confirm don't print anything unless explicitly 
    // required by SAMDEF, then print it because otherwise we would lose info.
    //
    if(mv.bToConfirm == false && ws.deviceOptions.bl_print_upb_billing_error == false)
        return;

    // Both remaining cases print a slip: bToConfirm=true gives the confirm-error heading, and
    // bToConfirm=false with the print option gives the cancel heading.
    StartBilling(null, ws);

    if(mv.bToConfirm)
        bLine("     Errore conferma Voucher", ws);
    else
        bLine("          Annullo Voucher", ws);
    
    // ws.UPBr.result is the reply text of the UPBConfirm that just failed, since its constructor
    // registered itself there before throwing.
    bLine("Esito UPB: " + ws.UPBr.result, ws);
    
    bLine("Cod. UPB: " + mv.upbOperationID, ws);
    
    bLine("Voucher: " + mv.voucherCode, ws);

    EndBilling(null, ws);

    if(mv.bToConfirm) // Needs a banner ONLY for the TRUE case
    {
        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(50198, 0)),
                                                               new ParmVal("Info1", ws.UPBr.result),
                                                               new ParmVal("Info2", "Cod. UPB: " + mv.upbOperationID),
                                                               new ParmVal("Info3", "voucher code: " + mv.voucherCode),
                                                               new ParmVal("Button", ws.lh.getMsg(30, 0)),
                                                               new ParmVal("Callback", "INFO_DIALOG_CLOSE"));

        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);

        // Blocks until the operator presses the button, so confirmAll does not move on to the next
        // voucher until then.
        ws.waitSync.execute("GENERIC_INPUT", false);

        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", parm, null, null, 0, ws);
    }
  }
  
  /**
   * Reads result and operation ID from ws.UPBr, so it must run right after the failed UPBConfirm,
   * before another request replaces it.
   */
  public static void ErrorBilling(Plu plu, Sam_2 ws)
  {
    StartBilling(null, ws);

    bLine(ws.lh.getMsg(50250, 0), ws);
    bLine(ws.UPBr.result, ws);
    bLine("Cod. UPB: " + ws.UPBr.getOperationID(), ws);
    bLine(plu.descr + " " + plu.price, ws);

    EndBilling(null, ws);

    JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(50198, 0)),
                                                           new ParmVal("Info1", ws.UPBr.result),
                                                           new ParmVal("Info2", "Cod. UPB: " + ws.UPBr.getOperationID()),
                                                           new ParmVal("Info3", plu.descr + " " + plu.price),
                                                           new ParmVal("Button", ws.lh.getMsg(30, 0)),
                                                           new ParmVal("Callback", "INFO_DIALOG_CLOSE"));

    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);

    ws.waitSync.execute("GENERIC_INPUT", false);

    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", parm, null, null, 0, ws);
  }

  /**
   * Creates the buffer only when absent and never clears it, so lines from successive calls
   * accumulate in one T_Manager.UPBbilling.
   */
  public static void StartBilling(JsonRootNode n, Sam_2 ws)
  {
    if (ws.T_Manager.UPBbilling == null)
    {
      ws.T_Manager.UPBbilling = new EftBilling();
    }
    
    BaseElvis.logger.info("********** " + "START UPB BILLING" + " **********");
  }

  /**
   * Needs StartBilling to have run at least once, because UPBbilling is null before that; every
   * line is also echoed to the log.
   */
  private static void bLine(String s, Sam_2 ws)
  {
    ws.T_Manager.UPBbilling.add(s, 0, 0, 0, 0);
    
    BaseElvis.logger.info(s);
  }

  public static void BillingLine(JsonRootNode n, Sam_2 ws)
  {
    // Expects a parms object holding a text string; the line goes through bLine, so the same
    // StartBilling precondition holds.
    JsonNode jsonParms = n.getNode("parms"); // Pointer to parms
    String text = jsonParms.getStringValue("text");

    bLine(text, ws);
  }

  public static void EndBilling(JsonRootNode n, Sam_2 ws)
  {
    // Closes a block with a single-space line after the last text line.
    ws.T_Manager.UPBbilling.add(" ", 0, 0, 0, 0);
    
    BaseElvis.logger.info("*********** " + "END UPB BILLING" + " ***********");
  }
}
