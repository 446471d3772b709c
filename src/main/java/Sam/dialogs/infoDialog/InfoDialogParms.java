/*
 * Holds the mutable public fields that InfoDialogHandler reads into the dialog's parameters.
 * Defaults are -1 for both timeouts, "OK" for Button and "INFO_DIALOG_CLOSE" for Callback. The
 * alert methods set Icon and IconStatus and return this for chaining, as in new
 * InfoDialogParms("Error", "Retry").alertDanger().
 */
package Sam.dialogs.infoDialog;

import Sam.dialogs.infoDialog.metadata.XACTInfoMetadata;

import peldeTra.VelocityCodeGroup;

public class InfoDialogParms {
    public String CSSClass;
    public String Title;
    public String Info1;
    public String Info2;
    public String Info3;
    public String Image;
    public String Icon;
    public String IconStatus;
    public String Loader;
    public String Message;
    public XACTInfoMetadata XACTInfoMetadata;
    public VelocityCodeGroup[] VelocityCodesMetadata;
    public int Timeout = -1;
    public int CancelTimeout = -1;
    public String Button = "OK";
    public String ButtonStatus;
    public String CancelButton;
    public String CancelButtonStatus;
    public String Callback = "INFO_DIALOG_CLOSE";
    public String CancelCallback;

    public InfoDialogParms(){

    }
    public InfoDialogParms(String _title){
        Title = _title;
    }
    /**
     * The message is copied into both Message and Info1, so the dialog gets the same text in two
     * fields. Call clearInfo afterwards to keep only Message.
     */
    public InfoDialogParms(String _title, String _message){
        Title = _title;
        Message = _message;
        Info1 = _message;
    }
    public InfoDialogParms alertDanger(){
        Icon = "alert-circle-outline";
        IconStatus = "danger";
        return this;
    }
    public InfoDialogParms alertWarning(){
        Icon = "alert-circle-outline";
        IconStatus = "warning";
        return this;
    }
    public InfoDialogParms alertSuccess(){
        Icon = "checkmark-circle-outline";
        IconStatus = "success";
        return this;
    }
    /**
     * Clears only the three Info lines. Message, Title and the rest keep their values.
     */
    public void clearInfo(){
        Info1 = null;
        Info2 = null;
        Info3 = null;
    }




}
