package Sam;

import java.lang.reflect.Field;

/**
 * Uses -1, null or false to mean "not set" for each attribute; resumePrice is the exception with
 * its 9999999 default.
 */
public class PluSaleAttributes  {
    /** 
     * Forced price for plu displaying an amount to pay different, 
     * from the real one loaded from master file.
     */
    public int forcedPrice = -1;
    /** 
     * Forced description displayed for a plu. 
     */
    public String forcedDescription = null;
    /** 
     * Forced department identifier to use for print on receipt.
     */
    public int forcedDeptId = -1;
    public int forcedVatId = -1;
    /** 
     * Forces an item to be printed as "non discountable". 
     */
    public boolean forceNotDiscountable = false;
    /**
     * Denies rewards collection for an item.
     */
    public boolean forceDenyRewards = false;
    /** 
     * if forced price is not set, allows to resume price prompted at plu scan
     */
    public int resumePrice = 9999999;
    /** 
     * Unit price value forced instead of item one.
     */
    public int forcedUnitPrice = -1;
    /** 
     * Unit weight price value forced instead of item one.
     */
    public int forcedWeightPrice = -1;
    /** 
     * Weight forced instead od item one.
     */
    public int forcedWeight = -1;
    /**
     * Forces approved sale of weighted items.
     */
    public boolean forceSkipWeight = false;
    /**
     * Forces to ask for quantity.
     */
    public boolean forceAskQuantity = false;
    /**
     * Forces item void when the tender is cancelled.
     */
    public boolean voidOnTenderCancel = false;

    /**
     * Returns true if plu has not null not empty attribute, or a true boolean one, with the given name.
     * @param _name attribute name
     * @return true if attribute has been set
     */

    public boolean hasAttribute(String _name) {
        try {
            try {
                int _value = getIntAttribute(_name);
                // A value of zero counts as set; only negative values count as absent.
                if (_value >= 0) {
                    return true;
                }
                if (Boolean.TRUE.equals(this.getClass().getDeclaredField(_name).get(this))) {
                    return true;
                }
                String _text = getStringAttribute(_name);
                if (_text != null && !_text.isEmpty()) {
                    return true;
                }
            } catch (Exception _e) {
                String _value = getStringAttribute(_name);
                if (_value != null && !_value.isEmpty()) {
                    return true;
                }
            }
        } catch (Exception _e) { }
        return false;
    }

    /**
     * Returns int attribute value searched by name.
     * If attribute can't be found, or it's not of the requested type,
     * this method returns -1.
     * @param _name attribute name
     * @return attribute value
     */

    public int getIntAttribute(String _name) {
        // Looks the attribute up by its exact field name. A missing field or a type that cannot
        // widen to int gives -1.
        try {
            Field _f = this.getClass().getDeclaredField(_name);
            return _f.getInt(this);
        } catch (Exception _e) { }
        return -1;
    }

    /**
     * Returns String attribute value searched by name.
     * If attribute can't be found, or it's not of the requested type,
     * this method returns null.
     * @param _name attribute name
     * @return attribute value
     */

    public String getStringAttribute(String _name) {
        try {
            // A field that is not a String makes the cast fail and gives null.
            Field _f = this.getClass().getDeclaredField(_name);
            return (String)_f.get(this);
        } catch (Exception _e) { }
        return null;
    }
}
