/*
 * Confirms each online sale item with the JHIM handler before the sale goes on, keeping a GUI info
 * dialog open while it waits. confirmAll collects the item lines that are online and not voided,
 * takes the JHIM lock and sends Init. It then builds one OnlineItemConfirm per item and finally
 * sends Close and releases the lock. Each constructor sends one request and waits until Response
 * fills the static fields gotResp, returnCode and result, so only one confirmation can be pending
 * at a time. The billing methods append lines to T_Manager.UPBbilling, which StartBilling must
 * have created before bLine or EndBilling runs.
 */
package Sam;

import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;

import zenvifen.BaseElvis;
import zenvifen.MsgConstants;

import java.util.ArrayList;

import jwebsocket.ParmVal;

public class OnlineItemConfirm implements MsgConstants {
  /**
   * Reset by the constructor and set by Response; the constructor's wait loop ends once this is
   * true.
   */
  static boolean gotResp;
  /**
   * Zero means the handler accepted the item; parsed from the reply's ReturnCode.
   */
  static int returnCode;
  /**
   * Reply text from Response, used as the exception message when confirmation fails.
   */
  static String result;
  /**
   * Item whose isOnlineConfirmed flag Response sets from the reply's return code.
   */
  static Plu currentPLU;

  /**
   * All the work happens in the constructor, which returns normally only on success and throws
   * when the serial number is missing, the return code is not zero or ws is stopped.
   */
  public OnlineItemConfirm(Plu plu, Sam_2 ws) throws Exception {
    // Must be cleared before sending, or a true left by the previous item would end the wait loop
    // at once.
    gotResp = false;
    currentPLU = plu;
    JsonObjectNodeBuilder parms = null;
    JsonObjectNodeBuilder dialogParms=ws.jsonFactory.BuildParms(new ParmVal("Title", "Online Item Confirm"),
                                                                new ParmVal("Info1", "Prego Attendere..."),
                                                                new ParmVal("Info2", "Attivazione Gift Card <"+ plu.serialNumber+ ">"));
    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", dialogParms, null, null, 0,ws);
    
    BaseElvis.logger.info("OnlineItemConfirm itemType: " + plu.itemType + ", descr: " + plu.descr);
    // Items already confirmed return at once, so running confirmAll again after a failure skips
    // items that were activated before it.
    if (plu.isOnlineConfirmed) {
      BaseElvis.logger.info("OnlineItemConfirm: Item already confirmed, skipping");
      ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", dialogParms, null, null, 0,ws);
      return;
    }
    // Types 10, 16 and 17 need a serial number and send the same four parameters, differing only
    // in the operation name. The code sent is codeToLog when set, otherwise code.
    if (plu.itemType == 10) {
      if (plu.serialNumber == null || plu.serialNumber.length() == 0) {
        // Thrown while the progress dialog is still open; the catch in confirmAll closes it.
        throw new Exception("SerialNumber is missing!");
      }
      parms = ws.jsonFactory.BuildParms(new ParmVal("amount", plu.price),
          new ParmVal("code", plu.codeToLog != null ? plu.codeToLog : plu.code),
          new ParmVal("serialNo", plu.serialNumber),
          new ParmVal("onlineConfirmID", plu.getOnlineConfirmID()));
      ws.jsonFactory.sendJson("JHIM", "", parms, "Eft", "GiftCardActivation", 1, ws);
      
    } else if (plu.itemType == 16) {
      if (plu.serialNumber == null || plu.serialNumber.length() == 0) {
        throw new Exception("SerialNumber is missing!");
      }
      parms = ws.jsonFactory
          .BuildParms(new ParmVal("amount", plu.price),
              new ParmVal("code", plu.codeToLog != null ? plu.codeToLog : plu.code),
              new ParmVal("serialNo", plu.serialNumber),
              new ParmVal("onlineConfirmID", plu.getOnlineConfirmID()));
      ws.jsonFactory.sendJson("JHIM", "", parms, "Eft", "MobileCreditActivation", 1, ws);
    } else if (plu.itemType == 17) {
      if (plu.serialNumber == null || plu.serialNumber.length() == 0) {
        throw new Exception("SerialNumber is missing!");
      }
      parms = ws.jsonFactory
          .BuildParms(new ParmVal("amount", plu.price),
              new ParmVal("code", plu.codeToLog != null ? plu.codeToLog : plu.code),
              new ParmVal("serialNo", plu.serialNumber),
              new ParmVal("onlineConfirmID", plu.getOnlineConfirmID()));
      ws.jsonFactory.sendJson("JHIM", "", parms, "Eft", "PrepaidCardActivation", 1, ws);
    } else {
      // Every other online item sends a fixed network id "1", its product code and getPrice()
      // rather than the price field.
      parms = ws.jsonFactory
          .BuildParms(new ParmVal("networkId", "1"), new ParmVal("productId", plu.code),
              new ParmVal("amount", plu.getPrice()),
              new ParmVal("onlineConfirmID", plu.getOnlineConfirmID()));
      ws.jsonFactory.sendJson("JHIM", "", parms, "Eft", "OnlineItemConfirm", 1, ws);
    }
    // Each pass blocks in waitSync for a JHIM event and repeats until Response has set gotResp or
    // ws is stopped; do-while makes at least one wait.
    do {
      ws.waitSync.execute("JHIM", true);
    } while (!gotResp && !ws.isStopped());
    // Stopping counts as failure even when returnCode is 0. In that case result holds whatever the
    // last reply left, or null if none has arrived yet.
    if (returnCode != 0 || ws.isStopped()) {
      throw new Exception(result);
    } else {
      ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", dialogParms, null, null, 0,ws);
    }
  }

  /**
   * Handles the JHIM reply: it stores the return code and text in the shared fields, marks the
   * current item and shows the outcome in the dialog before closing it.
   */
  public static void Response(JsonRootNode root, Sam_2 ws) {
    JsonNode jsonParms = root.getNode("parms");
    // Argo gives JSON numbers back as text, so a reply of 0 becomes "0" and parses to 0.
    returnCode = Integer.parseInt(jsonParms.getNumberValue("ReturnCode"));
    result = jsonParms.getStringValue("Result");
    gotResp = true;
    if (currentPLU != null) {
      currentPLU.isOnlineConfirmed = (returnCode == 0);
    }
    JsonObjectNodeBuilder dialogParms=ws.jsonFactory.BuildParms(new ParmVal("Title", "Online Item Confirm"),
                                                                new ParmVal("Info1", returnCode==0?"Voucher Confirmed!":"Error while confirming Voucher!"));
    
    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", dialogParms, null, null, 0,ws);
    // The 500 ms pause leaves the outcome readable before the dialog closes.
    try {
      Thread.sleep(500);
    } catch (Exception e) {
    }
    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0,ws);
  }

  /**
   * Returns true when no item needs confirming or every item was confirmed. Returns false when
   * JHIM is unavailable, the lock can't be taken or an item fails. Work stops at the first
   * failure, and earlier items stay marked as confirmed.
   */
  public static boolean confirmAll(Sam_2 ws) {
    BaseElvis.logger.info("Items: " + ws.T_Manager.getItemLines());
    ArrayList<Plu> onlineItems = new ArrayList<Plu>();
    // Only the first getItemLines() entries of pluArray are read.
    for (int i = 0; i < ws.T_Manager.getItemLines(); i++) {
      Plu plu = ws.T_Manager.pluArray[i];
      BaseElvis.logger.info(i + ": " + plu.descr + ", isOnlineItem = " + plu.isOnlineItem()
          + " is voided = " + plu.voided);
      if (plu.isOnlineItem() && !plu.voided) {
        onlineItems.add(plu);
      }
    }
    // Checked before JHIM availability and the lock, so a sale with no online items succeeds even
    // without JHIM.
    if (onlineItems.size() == 0) {
      BaseElvis.logger.info("OnlineItemConfirm.confirmAll(): no online items found.");
      return true;
    }
    if (ws.getNoJhim()) {
      BaseElvis.logger.warning("OnlineItemConfirm.confirmAll(): no JHIM available.");
      return false;
    }
    if (!Lock.GetLock(ws)) {
      BaseElvis.logger.warning("OnlineItemConfirm.confirmAll(): can't Lock JHIM.");
      return false;
    }
    // Init goes out once per batch after the lock is held. Both exit paths after this point send
    // Close and release the lock.
    ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Init", 0, ws);
    for (Plu plu : onlineItems) {
      try {
        new OnlineItemConfirm(plu, ws);
      } catch (Exception e) {
        BaseElvis.logger.logException(e);
        // Closes the progress dialog left open by the failed item, then pauses briefly before
        // opening a warning dialog and waiting for the operator's GENERIC_INPUT.
        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
        try {
          Thread.sleep(100);
        } catch (Exception e2) {
        }
        JsonObjectNodeBuilder parm = ws.jsonFactory
            .BuildParms(new ParmVal("Title", "Attenzione!"),
                        new ParmVal("Info1", plu.descr + " - NON ATTIVATO!"),
                        new ParmVal("Info2", ""), new ParmVal("Info3", ""),
                        new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
                        new ParmVal("CancelCallback", "CALLBACK_ABORT"));
        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
        ws.waitSync.execute("GENERIC_INPUT", false);
        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
        ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Close", 0, ws);
        Lock.release("OnlineItemConfirm.confirmAll()", ws);
        return false;
      }
    }
    ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Close", 0, ws);
    Lock.release("OnlineItemConfirm.confirmAll()", ws);
    return true;
  }

  /**
   * Writes a billing block with message 50250, the UPBr result and operation id, and the item's
   * description and price. It then shows the same details in a dialog and waits for GENERIC_INPUT.
   */
  public static void ErrorBilling(Plu plu, Sam_2 ws) {
    StartBilling(null, ws);
    bLine(ws.lh.getMsg(50250, 0), ws);
    bLine(ws.UPBr.result, ws);
    bLine("UPB id: " + ws.UPBr.getOperationID(), ws);
    bLine(plu.descr + " " + plu.price, ws);
    EndBilling(null, ws);
    JsonObjectNodeBuilder parm = ws.jsonFactory
        .BuildParms(new ParmVal("Title", ws.lh.getMsg(50198, 0)),
                    new ParmVal("Info1", ws.UPBr.result),
                    new ParmVal("Info2", "UPB id: " + ws.UPBr.getOperationID()),
                    new ParmVal("Info3", plu.descr + " " + plu.price),
                    new ParmVal("Button", ws.lh.getMsg(30, 0)),
                    new ParmVal("Callback", "INFO_DIALOG_CLOSE"));
    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
    ws.waitSync.execute("GENERIC_INPUT", false);
    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", parm, null, null, 0, ws);
  }

  /**
   * Creates the billing buffer only when none exists, so lines already added are kept.
   */
  public static void StartBilling(JsonRootNode root, Sam_2 ws) {
    if (ws.T_Manager.UPBbilling == null) {
      ws.T_Manager.UPBbilling = new EftBilling();
    }
    BaseElvis.logger.info("********** START UPB BILLING **********");
  }

  /**
   * Appends a text line with four zero numeric arguments and logs it; UPBbilling must already
   * exist.
   */
  private static void bLine(String line, Sam_2 ws) {
    ws.T_Manager.UPBbilling.add(line, 0, 0, 0, 0);
    BaseElvis.logger.info(line);
  }
  /**
   * Appends the text value from the incoming message's parms.
   */
  public static void BillingLine(JsonRootNode root, Sam_2 ws) {
    JsonNode jsonParms = root.getNode("parms");
    String text = jsonParms.getStringValue("text");
    bLine(text, ws);
  }

  public static void EndBilling(JsonRootNode root, Sam_2 ws) {
    // A single-space line ends the block.
    ws.T_Manager.UPBbilling.add(" ", 0, 0, 0, 0);
    BaseElvis.logger.info("*********** END UPB BILLING ***********");
  }
}
