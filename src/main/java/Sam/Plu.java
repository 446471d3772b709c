package Sam;

import com.google.gson.annotations.SerializedName;

import zenvifen.WeightRefDetails;
import zenvifen.models.SlimPlu;

import java.io.Serializable;
import java.security.SecureRandom;

import peldeTra.AttributeJExtraDet;

public class Plu implements Serializable, Cloneable {
    public String code,codeToLog,descr;
    public boolean notrefundable;
    /**
     * The qty default of 1 means a newly built item counts as a single unit until something sets
     * the quantity.
     */
    public int price, qty = 1, discount=0, vatcode, n0reasonCode;
    public boolean voided = false, refund = false;
    public int weight = 0;
    public String dept;
    public String origprice;
    public boolean celiachia;
    public int points=0,campaign=0,initiative=0,contribution=0;
    public String vat;
    public int notFound = 0;
    public int n0TenderId = 0;
    public String szTenderAction = "";
    public boolean isRecharge = false;
    public String rechargeID = "";
    public int storeid = 0;
    public boolean blChecked = false;
    @SerializedName("n0_label_type")
    public int itemType;
    public String giftItemAction = "";
    public String szVariantText = "";
    public String sz_image;
    /**
     * Gives a fallback file name when no image is set, so callers never get null or an empty name;
     * a set name comes back trimmed.
     */
    public String getImageName(){
        if (sz_image==null ||sz_image.length()==0)
            return "empty-image.png";
        return sz_image.trim();
    }

    public WeightRefDetails[] weightReferences = null;

    /**
     * Returns false when the array is null or its first three entries are all null, and true
     * otherwise.
     */
    public Boolean hasWeightReferences(){
        if (weightReferences == null) {
            return false;
        }
        // Callers must supply an array of at least three slots when it is non-null; a shorter
        // array throws ArrayIndexOutOfBoundsException here, and slots past index 2 are never
        // looked at.
        if (weightReferences[0] == null && weightReferences[1] == null && weightReferences[2] == null) {
            return false;
        }
            return true;
    }

    public boolean pricereq, weightflg, discountable;
    public boolean bl_supervisor_sale_only;
    public boolean bl_anti_theft;
    public boolean bl_check_age;
    public boolean ticket_payable,bl_celiac;
    public boolean bl_combo_item,bl_deductible;
    public boolean bl_deny_rewards;
    public String dt_discountable_from;
    public int n0_category_id;
    /**
     * Default discount text, in the comma-decimal form used for display.
     */
    public String szTempDiscount = "0,00";
    public AttributeJExtraDet assignAttrToItem = null;
    
    public String sz_menu_code;
    public String internalcode;
    public boolean bl_department;
    public boolean exclude_bolloni = false;
    public int n0_decimals=0;
    public String sz_unit = "";
    public String sz_unit_descr = "";
    public String sz_linked_barcode="";
    public int n0_pack_size,n0_unit_type,n0_tare,n0_tolerance_plus,n0_tolerance_minus;
    public boolean bl_skip_weight,bl_sell_by_qty;
    public int percoff; 
    public String sz_multipack_barcode;
    public int n3_orig_weight = 0;
    public int itemidforreturn = 0;
    public int returneditemid;
    public boolean bl_has_linked_promo;
    // mi serve su certi scontrini per sapere quelle che riga che ho già 
    // stampato dello stesso articolo. Non ha sempre valore significativo
    public int itemRowsAlreadyPrinted = 0;
    public boolean bl_scanner_scale_chk;
    public String serialNumber = null;
    public int comboItemInd = 0, comboItemPrice = 0, comboDiscount = 0;
    public boolean disableItemEdit = false;
    public Boolean soldBySupervisor = false;
    public Boolean isOnScale = false;
    public boolean printed=false;
    /**
     * Created eagerly, so the attribute wrappers below reach a real object unless the field is
     * replaced with null, in which case they return their fallback values.
     */
    public PluSaleAttributes _attributes = new PluSaleAttributes();  

    
    /**
     * Returns true if plu has not null not empty attribute, or a true boolean one, with the given name. 
     */
        
    public boolean hasAttribute(String _name) {
        try {
            return _attributes.hasAttribute(_name);
        } catch (Exception _e) { }      
        return false;
    }    
    
    /**
     * Returns int attribute value searched by name.
     * If attribute can't be found, or it's not of the requested type,
     * this method returns -1.
     */
    
    public int getIntAttribute(String _name) {
        try {
            return _attributes.getIntAttribute(_name);
        } catch (Exception _e) { }
        return -1;
    }
    
    /**
     * Returns String attribute value searched by name.
     * If attribute can't be found, or it's not of the requested type,
     * this method returns null.
     */
    
    public String getStringAttribute(String _name) {
        try {
            return _attributes.getStringAttribute(_name);
        } catch (Exception _e) { }
        return null;
    }
    
    /**
     * Returns true if plu has forceAskQuantity attribute.
     */
    
    public Boolean isForcedAskQuantity() {
        try {
            return _attributes.forceAskQuantity;
        } catch (Exception _e) { }
        return false;
    }
    
    /**
     * Returns forcedPrice item valued.
     */
    
    public int getForcedPrice() {
        try {
            return _attributes.forcedPrice;
        } catch (Exception _e){
            return -1;
        }
    }
    
    /**
     * Returns true if plu has forcedPrice attribute.
     */
    
    public boolean isForcedPrice() {
        try {
            if (_attributes.forcedPrice > 0) {
                return true;
            }
        } catch (Exception _e){ }
        return false;
    }
    
    /**
     * Returns true if plu has forceNotDiscountable attribute.
     */
    
    public boolean isForceNotDiscountable() {
        try {
            return _attributes.forceNotDiscountable;            
        } catch (Exception _e){ }
        return false;
    }
    
    /**
     * Returns true if plu has denyRewards attribute.
     */
    
    public boolean isForceDenyRewards() {
        try {
            return _attributes.forceDenyRewards;
        } catch (Exception _e){ }
        return false;
    }
    
    /**
     * Returns true if plu has forceSkipWeight attribute.
     */
    
    public boolean isSkipWeight() {
        try {
            return _attributes.forceSkipWeight;
        } catch (Exception _e){ }
        return false;
    }
    
    /**
     * Returns resumePrice item valued.
     */
    
    public int getResumePrice() {
        try {
            return _attributes.resumePrice;            
        } catch (Exception _e){ }
        return 9999999;
    }
    
    /**
     * Returns true if plu has resumePrice attribute.
     */
    
    public boolean isResumePrice() {
        try {
            if (_attributes.resumePrice > 0) {
                return true;
            }
        } catch (Exception _e){ }
        return false;
    }
    
    /**
     * Returns forcedDescription item valued.
     */
    
    public String getForcedDescription() {
        try {
            return _attributes.forcedDescription;
        } catch (Exception _e){}
        return null;
    }
    
    /**
     * Returns true if plu has forcedDesctiption attribute.
     */
    
    public boolean isForcedDescription() {
        try {
            if (_attributes.forcedDescription != null && _attributes.forcedDescription.length() > 0) {
                return true;
            }
        } catch (Exception _e){}
        return false;
    }
    
    /**
     * Returns forcedDeptId item valued.
     */
    
    public int getForcedDeptId() {
        try {
            return _attributes.forcedDeptId;
        } catch (Exception _e){ }
        return -1;
    }
    
    /**
     * Returns true if plu has forcedDeptId attribute.
     */
    
    public boolean isForcedDeptId() {
        try {
            if (_attributes.forcedDeptId > 0) {
                return true;
            }
        } catch (Exception _e){ }
        return false;
    }

    /**
     * Returns forcedVatId item valued.
     */
    
    public int getForcedVatId() {
        try {
            return _attributes.forcedVatId;
        } catch (Exception _e){ }
        return -1;
    }
    
    /**
     * Returns true if plu has forcedVatId attribute.
     */
    
    public boolean isForcedVatId() {
        try {
            if (_attributes.forcedVatId > 0) {
                return true;
            }
        } catch (Exception _e){ }
        return false;
    }
    
    /**
     * Returns true if plu has voidOnTenderCancel attribute.
     */
    
    public Boolean isVoidOnTenderCancel() {
        try {
            return _attributes.voidOnTenderCancel;
        } catch (Exception _e){}
        return false;
    }

    /**
     * Returns the online confirmation id, generating a random one on first call.
     */
    
    public String getOnlineConfirmID() {
        if (_onlineConfirmID == null) {
            _onlineConfirmID = getRandomHexString(32);
        }
        return _onlineConfirmID;
    }
    private String _onlineConfirmID = null;
    public boolean isOnlineConfirmed = false;
    
    public boolean isOnlineItem() {
        return bl_online_item; 
    }

    public boolean bl_online_item = false;
    public int n0Kitchen=0;
    public String scalePromoHostId = null;
    public boolean bl_sacchettone_item =false;
    /** time when start to process this item */
    private Long saleStartAt;
    
    /**
     * Set the sale start time to actual time
     */
    
    public void startSale() {
        saleStartAt = System.currentTimeMillis();
    }
    /** sale duration time in milliseconds*/    
    public Long saleTime;
    /** weight requested on scale for this item, if it is a scale item */    
    public int saleWeight;
    
    /**
     * Set the sale time value calculating end time starting from start time
     */
        
    public void endSale() {
        saleTime = System.currentTimeMillis() - saleStartAt;
    }
    
    /**
     * Shallow copy: arrays, _attributes and the other object fields stay shared with the original.
     */
    public Object clone() throws CloneNotSupportedException
    {
    return super.clone();
    }
    
    /**
     * A code starting with "2" and itemType 0 is shown as a label or weight item with its per-kilo
     * price; every other item shows only its price. This throws if code is null.
     */
    public String descriptionWithPrice() {
        if (bl_sacchettone_item) {
            return "SACCHETTO";
        }                
        if(code.startsWith("2") && itemType==0)
            return descr + formattedLabelAndKiloPrice("EUR");        
        return descr + " (" + formattedPrice("EUR") + ")";        
    }
    /**
     * Returns formatted label  and kilo price for scale items.
     * @param currency
     * Requested currency (since now, EUR only)
     */
    
    public String formattedLabelAndKiloPrice(String currency) {
        String symbol = "";
        switch (currency) {
            case "EUR":
                symbol = "€";
                break;            
        }

        // With no weight recorded, only the price and the per-kilo price are shown.
        if (weight != 0)           
            return String.format(" %,.2f %s <BR>(%,.2f %s/kg) %,.3f kg",Float.parseFloat(price + "") / 100,symbol,Float.parseFloat(origprice) / 100,symbol,Float.parseFloat(weight + "") / 1000);     
        else
            return String.format(" %,.2f %s (%,.2f %s/kg)",Float.parseFloat(price + "") / 100,symbol,Float.parseFloat(origprice) / 100,symbol);     

    }    
    
    /**
     * Returns formatted kilo price for scale items.
     * @param currency
     * Requested currency (since now, EUR only)
     */
    
    public String formattedKiloPrice(String currency) {
        String symbol = "";
        switch (currency) {
            case "EUR":
                symbol = "€";
                break;            
        }
        // With weight 1500 and origprice "480" this gives "1.500 kg X 4.80 €/kg". The thousands
        // separator and decimal mark follow the default locale.
        return String.format("%,.3f kg X %,.2f %s/kg",Float.parseFloat(weight + "") / 1000,Float.parseFloat(origprice) / 100,symbol);   
    }    
    
    /**
     * Returns formatted price.
     * @param currency
     * Requested currency (since now, EUR only)
     */
    
    public String formattedPrice(String currency) {
        String symbol = "";
        switch (currency) {
            case "EUR":
                symbol = "€";
                break;            
        }
        // Prefers the original price; if origprice is null or not a number, it falls back to the
        // current price field.
        try {            
            return String.format("%,.2f", Float.parseFloat(origprice) / 100) + " " + symbol;
        } catch (Exception _e) {
            return String.format("%,.2f", Float.parseFloat(price + "") / 100) + " " + symbol;
        }
    }
    
    /**
     * Uses the same fallback as formattedPrice: origprice when it parses as an integer, otherwise
     * price.
     */
    public int getPrice() {
        try {
            return Integer.parseInt(origprice);
        } catch (Exception _e) {
            return price; 
        }
    } 
    
    /**
     * Copies only the fields listed here into a SlimPlu; all other item state is left out.
     */
    public SlimPlu asSlimPlu() {
        SlimPlu pluSlim = new SlimPlu();
        pluSlim.code = code;
        pluSlim.description = descr;
        pluSlim.originalPrice = origprice;
        pluSlim.price = price;
        pluSlim.quantity = qty;
        pluSlim.discount = discount;
        pluSlim.voided = voided;
        pluSlim.soldBySupervisor = soldBySupervisor;
        pluSlim.isOnScale = isOnScale;
        pluSlim.saleTime = saleTime;
        pluSlim.saleWeight = saleWeight;
        return pluSlim;
}
     /** Returns a random hex string
     * @param length the length of the wanted string
     * @return the random string
     */
    private String getRandomHexString(final int length){
        final SecureRandom r = new SecureRandom();
        final StringBuffer sb = new StringBuffer();
        while(sb.length() < length){
            sb.append(Integer.toHexString(r.nextInt()));
        }
        return sb.toString().substring(0, length);
    }       
}
