package Sam.dialogs.infoDialog.metadata;

/**
 * Not referenced by InfoDialogParms, which uses VelocityCodeGroup instead.
 */
public class VelocityCodesMetadata {
    public String Description;
    public String Code;
    /*Parameters
    Description: this is the description of the code
    Code: this is the code itself*/
}
