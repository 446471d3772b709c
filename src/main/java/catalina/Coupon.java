/*
 * Reads a 13-digit coupon barcode, checks it against a fixed digit pattern, and derives from it a
 * value and whether it is a tender coupon or a discount coupon. The code is stored by
 * getBarcodeDialog or setCouponBarcode. handleCatalinaCoupon then validates it through
 * checkValidity and initCouponProp and sets isValidCoupon. Only after that call do getCouponValue,
 * getIsValidCoupon and checkCouponAmt reflect the stored code. When a stored code is rejected, a
 * warning is logged and a message dialog is shown that waits for input before the check returns.
 */
package catalina;

import Sam.Sam_2;
import Sam.Scanner;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.MsgConstants;

import jwebsocket.ParmVal;

public class Coupon implements MsgConstants
{
    
    /**
     * Null after a cancelled dialog; checkValidity then fails without showing any dialog.
     */
    private String couponBarcode;
    /**
     * Derived by initCouponProp and compared directly against the balance due in checkCouponAmt;
     * reset to 0 when validation fails.
     */
    private int couponValue = 0;
    /**
     * True for attribute codes 1 to 6998, false for 7002 to 9899.
     */
    private boolean isTenderCoupon = false;
    /**
     * Thirteen digits: 99, then 4 or 5, then 0, then four attribute digits, one digit, three value
     * digits and a final digit.
     */
    private String couponRegex = "^99[45]0\\d{4}[0-9]\\d{3}[0-9]$";
    /**
     * Keeps the outcome of the last handleCatalinaCoupon call until the next one.
     */
    private boolean isValidCoupon = false;
    
    /**
     * isTenderCmd selects which coupon kind is acceptable; on failure the value and tender flag
     * are cleared, so a rejected code leaves no amount behind.
     */
    public void handleCatalinaCoupon(boolean isTenderCmd, Sam_2 ws){
        if(this.checkValidity(isTenderCmd, ws) == false){
            this.isValidCoupon = false;
            this.resetProps();
            return;
        }
        this.isValidCoupon = true;      
    }
    
    public void getBarcodeDialog(Sam_2 ws){
        // The scanner stays enabled only while the input dialog is open and is disabled again
        // after the reply.
        Scanner.enable(ws, true); 
        
        // Numeric input of exactly 13 characters, the length couponRegex requires.
        JsonObjectNodeBuilder _parms = ws.jsonFactory.BuildParms(
            new ParmVal("Title",        ws.lh.getMsg(51916,0)),
            new ParmVal("Image",        "giftcard.png"),
            new ParmVal("Label",        ws.lh.getMsg(51917,0)),
            new ParmVal("Type",         "NUMERIC"),
            new ParmVal("Mask",         "0"),
            new ParmVal("Minlen",       "13"),
            new ParmVal("Maxlen",       "13"),
            new ParmVal("Default",      ""),
            new ParmVal("Callbackconfirm",  "CALLBACK"));
        ws.jsonFactory.sendJson("GUI", "GET_INPUT", _parms, null, null, 0, ws);

        BaseElvis.logger.info("Receive catalina code from GUI sending GET_INPUT: " + _parms);

        // Blocks on the GENERIC_INPUT wait; the reply is the entered or scanned code.
        String _inputData = ws.waitSync.execute("GENERIC_INPUT", true);
        ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);
        Scanner.enable(ws, false);
        // -1 is the cancel reply; it clears the stored code so that validation fails.
        if (_inputData.equalsIgnoreCase("-1")) {
            _inputData=null;
            this.couponBarcode = null;
        } else {
            this.couponBarcode = _inputData;
        }
    }
    
    /**
     * Rejects only when all three conditions hold: a balance is still due, the tender at
     * idSelected allows no change, and the coupon exceeds the balance plus the rounding total. For
     * example, a balance of 400, rounding of 0 and a coupon of 500 return false and show a dialog.
     */
    public boolean checkCouponAmt(Sam_2 ws, int idSelected){
        // PRE-CONTROLS Check change NOT allowed..
        if (ws.T_Manager.getBalanceDue()> 0 && 
                ! ws.T_Manager.getChangeAllowed(idSelected) && 
                this.couponValue > ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal())
        {
            BaseElvis.logger.warning("Check change NOT allowed redraw tender list...");
            this.dialogMsg(50008, 50009, ws);
            return false;
        }
        return true;
    }
    
    public void setCouponBarcode(String barcode){
        this.couponBarcode = barcode;
    }
    
    public int getCouponValue(){
        return this.couponValue;
    }
    
    public boolean getIsValidCoupon(){
        return this.isValidCoupon;
    }
    
    public String getFormattedCode(){
        // Drops the last character and prefixes 0, so 9940012300507 becomes 0994001230050; throws
        // if no code is stored.
        String code = this.couponBarcode.substring(0, (this.couponBarcode.length() -1));
        return "0" + code;
    }
    
    /**
     * Checks run in order: code present, pattern and ranges valid, then coupon kind matching
     * isTenderCmd; the first failure ends the check.
     */
    private boolean checkValidity(boolean isTenderCmd, Sam_2 ws){
        if (this.couponBarcode == null){
            return false;
        }
        if (this.initCouponProp() == false){
            BaseElvis.logger.warning("INVALID CATALINA COUPON CODE PASSED [" + couponBarcode + "]");
            this.dialogMsg(51912, 51913, ws);
            return false;
        }
        if (isTenderCmd == true){
            if (this.isTenderCoupon == false){
                BaseElvis.logger.warning("THIS IS NOT A CATALINA TENDER COUPON CODE [" + couponBarcode + "]");
                this.dialogMsg(51912, 51915, ws);
                return false;
            }
        } else {
            if (this.isTenderCoupon == true){
                BaseElvis.logger.warning("THIS IS NOT A CATALINA DISCOUNT COUPON CODE [" + couponBarcode + "]");
                this.dialogMsg(51912, 51914, ws);
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Reads fields by fixed character positions, which is only valid because the pattern match
     * guarantees 13 digits. Example 9940012300507: attribute 0123 is 123, so it is a tender
     * coupon; digit 2 is 4; value 050 is 50, scaled to 500.
     */
    private boolean initCouponProp(){
        if (this.couponBarcode.matches(this.couponRegex) == false){
            // WRONG COUPON PB...
            return false;
        }
        // STEP 1 check the Attribute Code range..
        int attribute = Integer.parseInt(this.couponBarcode.substring(4, 8));
        int fixedValue = Integer.parseInt(this.couponBarcode.substring(2, 3));
        // Three value digits give 0 to 999 before any scaling.
        this.couponValue = Integer.parseInt(this.couponBarcode.substring(9, 12));
        // Attributes 0, 6999 to 7001, and 9900 upward fall in neither range and are rejected.
        // isTenderCoupon is set here even when the value check below then fails.
        if ((attribute >= 1) && (attribute < 6999)){
            this.isTenderCoupon = true;
        } else if ((attribute >= 7002) && (attribute < 9900)){
            this.isTenderCoupon = false;
        } else {
            // WRONG COUPON PB...
            return false;
        }
        if (this.couponValue < 1){
            // WRONG COUPON VALUE PB...
            return false;
        }
        // A 4 in the third digit multiplies the value by ten; a 5 keeps it as read.
        if (fixedValue == 4){
            this.couponValue = this.couponValue * 10;
        }
        BaseElvis.logger.info("Coupon Value: " + this.couponValue + "Tender Coupon: " + this.isTenderCoupon);
        
        return true;
    }
    
    /**
     * Shows the two localized messages and waits on the GENERIC_INPUT callback before closing the
     * dialog, so the caller resumes only after that wait returns.
     */
    private void dialogMsg(int titleId, int infoId, Sam_2 wS){
        wS.dialogMsg(wS.lh.getMsg(titleId, 0), wS.lh.getMsg(infoId, 0), null);
        wS.waitSyncCallBack.execute("GENERIC_INPUT",false);
        wS.jsonFactory.sendJson("GUI","INFO_DIALOG_CLOSE", null, null, null, 0, wS);
    }
    
    /**
     * Leaves isValidCoupon alone; the caller sets it.
     */
    private void resetProps(){
        this.couponValue = 0;
        this.isTenderCoupon = false;
    }
    
}
