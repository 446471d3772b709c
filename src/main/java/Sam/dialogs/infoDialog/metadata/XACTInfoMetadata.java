/*
 * Holds labels and integer amounts for a transaction summary that is sent as JSON text. Each
 * amount is -1 until it is set.
 */
package Sam.dialogs.infoDialog.metadata;

public class XACTInfoMetadata {
    public String TotalLabel = "Receipt Total";
    public int TotalAmount = -1;
    public String ChangeLabel = "Change";
    public int ChangeAmount = -1;
    public String TicketsLabel = "Stickers Owned";
    public int TicketsAmount = -1;

    public XACTInfoMetadata(){}
    /**
     * Sets only the three amounts, so the labels keep their defaults.
     */
    public XACTInfoMetadata(int _totalAmount, int _changeAmount, int _ticketsAmount){
        TotalAmount = _totalAmount;
        ChangeAmount = _changeAmount;
        TicketsAmount = _ticketsAmount;
    }
}
