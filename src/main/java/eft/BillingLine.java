/*
 * Holds one line of billing text with its print attributes (double height, double width, bold,
 * compressed) and a separate barcode flag, plus a static helper that turns an integer amount into
 * display text. Instances are built through one of three constructors and then only read back
 * through getters; arrays of them are what EftCallbackIF.billing receives.
 */
package eft;

public class BillingLine
{

    /**
     * The barcode flag is not set by any constructor, so it stays false until setIsBarcode is
     * called.
     */
    public boolean isBarcode()
    {
        return this.isBarcode;
    }

    public void setIsBarcode(boolean _isBarcode)
    {
        this.isBarcode = _isBarcode;
    }

    private String text;
    private boolean doubleHeight;
    private boolean doubleWidth;
    private boolean bold;
    private boolean compressed;
    private boolean isBarcode;


    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public boolean isDoubleHeight()
    {
        return doubleHeight;
    }

    public void setDoubleHeight(boolean doubleHeight)
    {
        this.doubleHeight = doubleHeight;
    }

    public boolean isDoubleWidth()
    {
        return doubleWidth;
    }

    public void setDoubleWidth(boolean doubleWidth)
    {
        this.doubleWidth = doubleWidth;
    }

    public boolean isBold()
    {
        return bold;
    }

    public void setBold(boolean bold)
    {
        this.bold = bold;
    }

    public boolean isCompressed()
    {
        return compressed;
    }

    public void setCompressed(boolean compressed)
    {
        this.compressed = compressed;
    }

    public BillingLine()
    {
        // Java already defaults these fields to false; the text starts as the empty string rather
        // than null, so getText on a default line never returns null.
        this.doubleHeight = this.doubleWidth = this.bold = this.compressed = false;

        this.text = "";
    }

    public BillingLine(String _text)
    {
        this.doubleHeight = this.doubleWidth = this.bold = this.compressed = false;

        // The text is stored as passed, so a null argument makes getText return null.
        this.text = _text;
    }

    /**
     * Cents as shown on the till, e.g. 1250 gives "12,50".
     */
    public static String getFormattedAmount(int amount)
    {
        // Delegates all formatting to FormatCurrency and creates a new formatter on every call.
        return new zenvifen.FormatCurrency().getFormatted(amount);
    }

    /**
     * The argument order is height, width, bold, compressed, then text; the four booleans sit side
     * by side, so swapping two of them still compiles.
     */
    public BillingLine(boolean doubleHeight, boolean doubleWidth, boolean bold, boolean compressed, String txt)
    {
        this.doubleHeight = doubleHeight;
        this.doubleWidth = doubleWidth;
        this.bold = bold;
        this.compressed = compressed;

        this.text = txt;
    }

}
