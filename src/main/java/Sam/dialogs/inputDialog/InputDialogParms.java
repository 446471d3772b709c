/*
 * Holds the public fields for one input dialog. Only Title is set by the constructor, so the other
 * strings start null and the booleans start false. MinLength, MaxLength and Decimals are stored
 * and sent as strings, not numbers.
 */
package Sam.dialogs.inputDialog;

public class InputDialogParms {
    public String ItemInd;
    public String Title;
    public String Info1;
    public String Info2;
    public String Info3;
    public String AddInfo1;
    public String Type;
    public String Label;
    public String Mask;
    public String Default;
    public String MinLength;
    public String MaxLength;
    public String Decimals;
    public String Image;
    public String ConfirmCallback;
    public String CancelCallback;
    public boolean AllowEmptyData;
    public boolean DisableFocus;
    public boolean HideCancelCallback;
    public String[] Reasons;//List of reasons
    public String[] Rewards;//List of rewards

    public InputDialogParms(String _title){
        Title = _title;
    }


}
