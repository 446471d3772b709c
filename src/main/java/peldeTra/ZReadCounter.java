/*
 * Keeps a quantity and an amount and returns them as text, with the amount formatted through
 * FormatCurrency.
 */
package peldeTra;

import zenvifen.FormatCurrency;

public class ZReadCounter {
    private FormatCurrency formatCurrency = new FormatCurrency();
    private int quantity = 0;
    private int amount = 0;

    public ZReadCounter(){}

    public ZReadCounter(int _quantity, int _amount){
        this.quantity = _quantity;
        this.amount = _amount;
    }

    public String getAmount(boolean getNegative){
        // The sign change is stored in the field, so a second call with true restores the original
        // sign; negateExact throws on Integer.MIN_VALUE.
        if (getNegative) this.amount = Math.negateExact(amount);
        return this.formatCurrency.getFormatted(this.amount);
    }

    public String getQuantity(String  charToAppend){
        if (charToAppend == null) charToAppend = "";
        return quantity + charToAppend;
    }
}
