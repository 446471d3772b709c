/*
 * Holds the state of one request to the UPB terminal, plus the static handlers that fill it when a
 * reply arrives. A sender clears gotResp and stores itself in ws.UPBr; Response, ResponsePMV or
 * ResponseEMV then copy the return code, result text, operation ID and, for meal vouchers, amount
 * and issuer into that object and set gotResp last, which ends the sender's wait loop. ResponseEMV
 * also appends the carnets of an electronic payment to the static usedVoucher list and counts them
 * in numOfVouchers. numOfVouchers, upbRequestInProgress and usedVoucher are static and so shared
 * by all instances.
 */
package Sam;

import argo.format.JsonFormatter;
import argo.format.PrettyJsonFormatter;
import argo.jdom.JsonNode;
import argo.jdom.JsonRootNode;

import java.util.ArrayList;
import java.util.List;

import peldeTra.Carnet;

public class UPBRequest
{
  /**
   * Set true only by the response handlers; senders poll it to leave their wait loop.
   */
  protected boolean gotResp;
  /**
   * Every caller in these files treats zero as success and any other value as failure.
   */
  protected int rc;
  /**
   * Used as the exception message when rc is non-zero, and printed on error slips.
   */
  protected String result;
  public String operationID;
  
  // UPB_OP_ID_ELECTRONIC_MEAL_VOUCHER
  public String voucherAmount;
  private String voucherIssuer;
  private String voucherExpiry;
  
  // Error Message, for complete circuit tracking at debug time
  private String  szErrorMsg;
  private boolean bImmediateConfirm = false;
  /**
   * Static; reset at each electronic meal voucher response, then summed over its Carnet entries.
   */
  private static int numOfVouchers = 0;
  private static boolean upbRequestInProgress = false;
  
  // If this is a Cancel request ...
  private boolean voidElectronicUPB = false;
  
  // If this is an ElectronicMealVoucher, we store here used voucher objects 
  // just in case we need to cancel them in case of an exception occurrence 
  // just AFTER setLine stage (and we haven't propagated it in any manner on DB)!!!
  
  static List<Carnet> usedVoucher = new ArrayList<>();
    
  public static void Response(JsonRootNode n, Sam_2 ws)
  {
      String Result, OperationID;
      int ReturnCode;
      
    JsonNode jsonParms = n.getNode("parms"); // Pointer to parms
    
    // Argo returns the JSON number as its text, so a non-integer value makes parseInt throw before
    // gotResp is set.
    ReturnCode  = Integer.parseInt(jsonParms.getNumberValue("ReturnCode"));
    Result      = jsonParms.getStringValue("Result");
    OperationID = jsonParms.getStringValue("OperationID");
    
    ws.UPBr.rc = ReturnCode;
    ws.UPBr.result = Result;
    ws.UPBr.operationID = OperationID;
    // Set last, after all fields are copied; if any read above throws, it stays false.
    ws.UPBr.gotResp = true;
  }
  
  public static void ResponsePMV(JsonRootNode n, Sam_2 ws)
  {
      // Result stays OK whatever the reply holds, so only rc tells success from failure here.
      String Result           = "OK";
      String OperationID      = "";
      String Amount           = "";
      String Issuer           = "";
      String Expiry           = "";
      String Error            = "error is empty";
      int    ReturnCode       = -1;
      
    JsonNode jsonParms = n.getNode("parms"); // Pointer to parms
    
    ReturnCode              = Integer.parseInt(jsonParms.getNumberValue("ReturnCode"));
    OperationID             = jsonParms.getStringValue("OperationID");
    
    Amount                  = jsonParms.getStringValue("VoucherAmount");
    Issuer                  = jsonParms.getStringValue("VoucherIssuer");
    Expiry                  = jsonParms.getStringValue("VoucherExpiry");
    
    Error                   = jsonParms.getStringValue("ErrorMsg");
    
    ws.UPBr.rc              = ReturnCode;
    ws.UPBr.result          = Result;
    ws.UPBr.operationID     = OperationID;
    ws.UPBr.voucherAmount   = Amount;
    ws.UPBr.voucherIssuer   = Issuer;
    ws.UPBr.voucherExpiry   = Expiry;
    ws.UPBr.szErrorMsg      = Error;
    ws.UPBr.gotResp         = true;
  }
  
  public static void ResponseEMV(JsonRootNode n, Sam_2 ws)
  {
      String Result       = "OK";
      String OperationID  = "";
      String Amount       = "";
      String Issuer       = "";
      String Error        = "error is empty";
      
      int    ReturnCode           = -1;
      boolean bImmediateConfirm   = false;
    
    JsonNode jsonParms = n.getNode("parms"); // Pointer to parms
    
    // DEBUG
    JsonFormatter JSON_FORMATTER = new PrettyJsonFormatter();
    SamMain.logger.info("JsonNode=" + JSON_FORMATTER.format(n));
    // DEBUG
    
    ReturnCode          = Integer.parseInt(jsonParms.getNumberValue("ReturnCode"));
    // Result is derived from the code: ReturnCode 0 gives OK, any other value such as 5 gives KO.
    Result              = (ReturnCode == 0 ? "OK" : "KO");
    OperationID         = jsonParms.getStringValue("OperationID");
    
    // Values coming from JSON are different from value coming from CARNET
    
    Amount              = jsonParms.getStringValue("AmountPaid");
    Issuer              = jsonParms.getStringValue("VoucherIssuer");
    Error               = jsonParms.getStringValue("ErrorMsg");
    
    // This is the flag confirmAll checks before sending its own confirm for the electronic
    // voucher.
    bImmediateConfirm   = jsonParms.getBooleanValue("ImmediateConfirm");
    
    ws.UPBr.rc              = ReturnCode;
    ws.UPBr.result          = Result;
    ws.UPBr.operationID     = OperationID;
    ws.UPBr.voucherAmount   = Amount;
    ws.UPBr.voucherIssuer   = Issuer;
    ws.UPBr.szErrorMsg      = Error;
    
    ws.UPBr.bImmediateConfirm = bImmediateConfirm;
    
    // Only the count is reset per reply; usedVoucher keeps earlier entries until resetUsedVoucher
    // clears it.
    numOfVouchers = 0;
    
    // POINT TO ARRAY OF Carnet
    //
    try
    {
        // Setup all Carnet used for this payment
        //
        List<JsonNode> carnetParms = ws.jsonFactory.getParmArrayList("Carnet", jsonParms);
        
        // A null list means no carnets and leaves numOfVouchers at 0.
        if(carnetParms != null)
        {
            for(JsonNode jn : carnetParms)
            {
                Carnet c = new Carnet();

                c.amount    = jn.getStringValue("amount");
                c.quantity  = jn.getStringValue("quantity");
                c.expDate   = jn.getStringValue("expDate");

                usedVoucher.add(c);
                
                // Quantities are summed, so carnets with quantity 3 and 2 give 5. A non-numeric
                // quantity throws NumberFormatException, a subclass of IllegalArgumentException,
                // so the catch below takes it after that carnet was already added.
                numOfVouchers += Integer.parseInt(c.quantity);
            }
        }
        
    }
    catch (IllegalArgumentException e)
    {
        SamMain.logger.warning("Missing Carnet JSON field. Message: " + e.getMessage());
    }
    
    // We advise Fetch thread
    //
    ws.UPBr.gotResp = true;
  }
  
  /**
   * Returns the static count, so it reflects the latest ResponseEMV whichever instance is asked.
   */
  public int getNumOfVouchers()
  {
      return numOfVouchers;
  }
  
  public String getOperationID()
  {
      return operationID;
  }
  
  public String getVoucherAmount()
  {
      return voucherAmount;
  }
  
  public String getVoucherIssuer()
  {
      return voucherIssuer;
  }
  
  public String getVoucherExpiry()
  {
      return voucherExpiry;
  }
  
  public String getErrorMsg() {
      return szErrorMsg;
  }
  
  public boolean getImmediateConfirm()
  {
      return bImmediateConfirm;
  }
  
  public void setImmediateConfirm(boolean bImmediateConfirm)
  {
      this.bImmediateConfirm = bImmediateConfirm;
  }
  
  public void resetUsedVoucher()
  {
      usedVoucher.clear();
  }
  
  /**
   * Static flag: setting it through any instance changes it for all.
   */
  public void setUpbRequestInProgress(boolean upbRequestInProgress)
  {
      UPBRequest.upbRequestInProgress = upbRequestInProgress;
  }
  
  public boolean isUpbRequestInProgress()
  {
      return upbRequestInProgress;
  }
  
  public void setVoidElectronicUPB(boolean voidElectronicUPB)
  {
      this.voidElectronicUPB = voidElectronicUPB;
  }
  
  public boolean getVoidElectronicUPB() {
      return voidElectronicUPB;
  }
}
