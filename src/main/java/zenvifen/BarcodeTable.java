/*
 * Holds one barcode pattern row as mapped by gson, together with the SQL texts used to fetch such
 * rows. The static queries are built once at class load and probe the live schema through
 * DBCheckColumn, so the database must be reachable when the class loads. They must also keep their
 * textual order, because each later query extends query. After loading, a row gets subcodes
 * through setSubtypes and a price tag through setType. The row then answers type checks and cuts
 * fields out of an EAN at the subcode's offset and length.
 */
package zenvifen;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import zenvifen.barcodePattern.DefaultPattern;
import zenvifen.barcodePattern.PriceDiv;
import zenvifen.helpers.DBCheckColumn;
import zenvifen.models.BarcodePatternSubcodes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BarcodeTable implements Serializable{
    @SerializedName("n0_id")
    public int id;

    @SerializedName("n0_company_id")
    public int companyId;

    @SerializedName("n0_logo_id")
    public int logoId;

    @SerializedName("n0_store_id")
    public int storeId;

    @SerializedName("sz_pattern")
    public String pattern;

    /**
     * Offsets and lengths are kept as strings; the SALES_BRIDGE_ORDER query uses the numeric
     * columns directly in SQL.
     */
    @SerializedName("n0_offset1")
    public String offset1;

    @SerializedName("n0_legth1")
    public String len1;

    @SerializedName("sz_meaning1")
    public String meaning1;

    @SerializedName("n0_offset2")
    public String offset2;

    @SerializedName("n0_legth2")
    public String len2;

    @SerializedName("sz_meaning2")
    public String meaning2;

    @SerializedName("n0_offset3")
    public String offset3;

    @SerializedName("n0_legth3")
    public String len3;

    @SerializedName("sz_meaning3")
    public String meaning3;

    /**
     * Determina la lunghezza totale del barcode
     */
    @SerializedName("n0_barcode_len")
    public int n0_barcode_len;

    /**
     * Descrizione da assegnare quando viene individuato il barcode
     */
    @SerializedName("sz_default_descr")
    public String sz_default_descr;

    /**
     * Reparto al quale associare il prodotto dopo la lettura del barcode
     */
    @SerializedName("n0_default_dept")
    public int n0_default_dept;

    /**
     * Articolo di riferimento predefinito
     */
    @SerializedName("sz_default_itemref")
    public String sz_default_itemref;

    /**
     * Starts empty and is filled only by setSubtypes; repeated calls append duplicates.
     */
    public List<BarcodePatternSubcodes> subcodes = new ArrayList<BarcodePatternSubcodes>();

    /**
     * Null unless setType sees $PRICE_LABEL$; then "PRICE", or "PRICE_DIV_10" when a subcode has
     * that type.
     */
    private String priceTag;

    /**
     * If elvis_barcode has n0_store_id, it selects the company-wide, logo-wide and store rows for
     * the device named by the :<n0_device_id> placeholder. Otherwise it selects every row without
     * any WHERE clause. The optional dt_deleted and bl_active filters are put in front of the
     * scope clause.
     */
    @SuppressWarnings("unused")
    @Expose(serialize = false, deserialize = false)
    public static String  query =  DBCheckColumn.checkColumn( "public", "elvis_barcode", "n0_store_id" ) ? 
    		new StringBuilder().append(
    		// get barcode table for actual Company, Logo, Store
    		"SELECT n0_id," +
    				"n0_company_id," +
    				"n0_logo_id," +
    				"n0_store_id," +
    				"sz_pattern," +
    				"n0_offset1," +
    				"n0_legth1," +
    				"sz_meaning1," +
    				"n0_offset2," +
    				"n0_legth2," +
    				"sz_meaning2," +
    				"n0_offset3," +
    				"n0_legth3," +
    				"sz_meaning3, " +
    				"n0_barcode_len, " +
    				"sz_default_descr, " +
    				"n0_default_dept, " +
    				"sz_default_itemref " +
    		"FROM elvis_barcode " +
    		" WHERE ").append( putConditionIfExists("dt_deleted", "dt_deleted IS NULL AND") ).append(putConditionIfExists("bl_active", "bl_active = true AND")).append( "( " + 
    				"( n0_company_id = (SELECT n0_company_id FROM system.devices WHERE n0_device_id = :<n0_device_id>) AND n0_logo_id IS NULL AND n0_store_id IS NULL ) OR " + 
    				"( n0_company_id = (SELECT n0_company_id FROM system.devices WHERE n0_device_id = :<n0_device_id>) AND n0_logo_id = (SELECT n0_logo_id FROM system.devices WHERE n0_device_id = :<n0_device_id>) AND n0_store_id IS NULL ) OR " + 
    				"( n0_company_id = (SELECT n0_company_id FROM system.devices WHERE n0_device_id = :<n0_device_id>) AND n0_logo_id = (SELECT n0_logo_id FROM system.devices WHERE n0_device_id = :<n0_device_id>) AND n0_store_id = (SELECT n0_store_id FROM system.devices WHERE n0_device_id = :<n0_device_id>) ) " + 
    		") ").toString() : "SELECT n0_id,"+
    					"sz_pattern," + 
    					"n0_offset1," +
    					"n0_legth1," + 
    					"sz_meaning1," + 
    					"n0_offset2," + 
    					"n0_legth2," + 
    					"sz_meaning2," +
    					"n0_offset3," +
    					"n0_legth3," +
    					"sz_meaning3, " +
    					"n0_barcode_len, " +
    					"sz_default_descr, " +
    					"n0_default_dept, " +
    					"sz_default_itemref " + 
    			"FROM elvis_barcode";

    /**
     * Returns the condition padded with spaces when the column exists, so " bl_active = true AND "
     * joins cleanly, and returns "" otherwise so the fragment drops out.
     */
    private static String putConditionIfExists( String conditionName, String condition ){
		if( DBCheckColumn.checkColumn( "public", "elvis_barcode", conditionName ) )
			return new StringBuilder().append(" ").append(condition).append(" ").toString();
		return "";
	}

    /**
     * query contains n0_store_id only in its filtered form, so only that form gets the company,
     * logo and store tie-break after the pattern ordering.
     */
    @SuppressWarnings("unused")
    @Expose(serialize = false, deserialize = false)
    public static String query_byid =  new StringBuilder().append( query ).append( " ORDER BY length(sz_pattern) DESC, sz_pattern DESC" ).append( query.contains( "n0_store_id" ) ? ", n0_company_id ASC, n0_logo_id ASC, n0_store_id ASC " : " " ).toString();

    @SuppressWarnings("unused")
    @Expose(serialize = false, deserialize = false)
    public static String query_where_ref_voucher = query.toLowerCase().contains( "where" ) ? 
    		new StringBuilder().append( query ).append(putConditionIfExists("dt_deleted", "AND dt_deleted IS NULL")).append(putConditionIfExists("bl_active", "AND bl_active = true")).append(" AND sz_meaning1 = 'REFUND_VOUCHER' ").toString()  : 
    		new StringBuilder().append( query ).append( " WHERE sz_meaning1 = 'REFUND_VOUCHER' " ).append(putConditionIfExists("dt_deleted", "AND dt_deleted IS NULL")).append(putConditionIfExists("bl_active", "AND bl_active = true")).toString();

    @SuppressWarnings("unused")
    @Expose(serialize = false, deserialize = false)
    public static String query_where_sales_bridge_order = query.toLowerCase().contains( "where" ) ? 
    		new StringBuilder().append( query ).append(putConditionIfExists("dt_deleted", "AND dt_deleted IS NULL")).append(putConditionIfExists("bl_active", "AND bl_active = true")).append(" AND sz_meaning1 = 'SALES_BRIDGE_ORDER' AND sz_pattern = substring(':<order>' from (n0_offset1+1) for (n0_legth1)) ").toString() :
    		new StringBuilder().append( query ).append( " WHERE sz_meaning1 = 'SALES_BRIDGE_ORDER' AND sz_pattern = substring(':<order>' from (n0_offset1+1) for (n0_legth1)) " ).append(putConditionIfExists("dt_deleted", "AND dt_deleted IS NULL")).append(putConditionIfExists("bl_active", "AND bl_active = true")).toString();
    
    @SuppressWarnings("unused")
    @Expose(serialize = false, deserialize = false)
    public static String query_where_bollone_cartolina = query.toLowerCase().contains( "where" ) ? 
    		new StringBuilder().append( query ).append(putConditionIfExists("dt_deleted", "AND dt_deleted IS NULL")).append(putConditionIfExists("bl_active", "AND bl_active = true")).append(" AND sz_meaning1 = ':<search>' ").toString()  : 
    		new StringBuilder().append( query ).append( " WHERE sz_meaning1 = ':<search>' " ).append(putConditionIfExists("dt_deleted", "AND dt_deleted IS NULL")).append(putConditionIfExists("bl_active", "AND bl_active = true")).toString();
    
    /**
     * Only 1 to 3 are valid, and any other value returns null; a null meaning gives "$null$"
     * because StringBuilder appends the text "null".
     */
    public String getFormattedMeaning( int i )
    {
        String meaning = null;
        
        switch ( i )
        {
            case 1:
                meaning = new StringBuilder().append("$").append(meaning1).append("$").toString();
                break;

            case 2:
                meaning = new StringBuilder().append("$").append(meaning2).append("$").toString();
                break;

            case 3:
                meaning = new StringBuilder().append("$").append(meaning3).append("$").toString();
                break;

            default:
                break;
        }
        
        return meaning;
    }

    /**
     * The copy lets the loop walk the original list while removing from the copy, which avoids
     * ConcurrentModificationException and works when the input is a fixed-size list.
     */
    public static List<BarcodePatternSubcodes> setSubtypes(BarcodeTable barcodeTable, List<BarcodePatternSubcodes> patternSubcodesDefinitions) {
    	List<BarcodePatternSubcodes> tmpPatternSubcodesDefinitions = new ArrayList<BarcodePatternSubcodes>(patternSubcodesDefinitions);
		if(patternSubcodesDefinitions != null && patternSubcodesDefinitions.size() > 0){
    		for(BarcodePatternSubcodes subcode : patternSubcodesDefinitions){
    			if(subcode.barcodeTableId == barcodeTable.id){
    				barcodeTable.subcodes.add(subcode);
    				// remove(Object) drops the first element equal to subcode, so the returned
    				// list lacks each subcode assigned here.
    				tmpPatternSubcodesDefinitions.remove(subcode);
    			}
    		}
    		return tmpPatternSubcodesDefinitions;
    	}
    	return tmpPatternSubcodesDefinitions;
	}
    
	public void setType() {
		// Strips a version prefix such as "$V2_" to "$", so "$V2_PRICE_LABEL$" becomes
		// "$PRICE_LABEL$"; any meaning not listed leaves priceTag null.
		String meaning = getFormattedMeaning(1).replaceAll("^(\\$[vV]\\d\\_)", "\\$");
		BaseElvis.logger.finest(new StringBuilder().append("SetType ").append(meaning).toString());
    	switch(meaning){
    	case "$ECOMMERCE$":
    	case "$OPERATOR$":
    	case "$WEIGHT_LABEL$":
    		break;
    		
    	case "$PRICE_LABEL$":
    		priceTag = "PRICE";
    		// Subcodes are applied in list order; once PRICE_DIV_10 is set, no later subcode sets
    		// the tag back to PRICE.
    		for(BarcodePatternSubcodes b : subcodes){
    			setSubtype(b.type);
    		}
    		break;
    	}
	}

	public void setSubtype(String subtype) {
		BaseElvis.logger.finest(new StringBuilder().append("setSubtype ").append(subtype).toString());
		// A switch on a null String throws NullPointerException, so every subcode needs a type.
		switch(subtype){
		case "PRICE_DIV_10":
			priceTag = "PRICE_DIV_10";
			break;
		}
	}
	
	/**
	 * Returns the first subcode whose type equals property, or null; property must not be null.
	 */
	public BarcodePatternSubcodes getBarcodePatternSubcode(String property) {
		BarcodePatternSubcodes b = null;
		for(BarcodePatternSubcodes sub : subcodes){
			if(property.equals(sub.type)){
				b = sub;
				break;
			}
		}
		return b;
	}
    
	public boolean isType(String type, boolean replaceVPrefix){
		// The type is wrapped in $ only if it has no $ anywhere; isType("V1_OPERATOR", true)
		// becomes "$OPERATOR$" and matches a meaning1 of "v3_OPERATOR".
		type = type.contains("$") ? type : new StringBuilder().append("$").append(type).append("$").toString();
		type = replaceVPrefix ? type.replaceAll("^(\\$[vV]\\d\\_)", "\\$") : type;
		String meaning = getFormattedMeaning(1);
		meaning = replaceVPrefix ? meaning.replaceAll("^(\\$[vV]\\d\\_)", "\\$") : meaning;
		BaseElvis.logger.fine(new StringBuilder().append("isType meaning: ").append(meaning).append(", type: ").append(type).toString());
		return (type.equals(meaning));
	}
	
	public String getPriceTag() {
		return priceTag;
	}

	public String getSubstringFromEanBySubtype(String ean, String subtype){
		BarcodePatternSubcodes subcode = getBarcodePatternSubcode(subtype);

		if(subcode != null){
			// Only $PRICE_LABEL_DIV_10$, after stripping the version prefix, goes through
			// PriceDiv(10); every other meaning falls through to DefaultPattern.
			switch(getFormattedMeaning(1).replaceAll("^(\\$[vV]\\d\\_)", "\\$")){
			case "$PRICE_LABEL_DIV_10$":
					PriceDiv p = new PriceDiv(10);
					return new StringBuilder().append(p.getIntCode(ean, subcode.offset, subcode.length)).toString();
			}
			
			DefaultPattern def = new DefaultPattern();
			return def.getCode(ean, subcode.offset, subcode.length);
		}
		return null;
	}
	
	public int getIntSubStringFromEanBySubtype(String ean, String subtype){
		int retVal = 0;
		getBarcodePatternSubcode(subtype);
		String strVal = getSubstringFromEanBySubtype(ean, subtype);
		
		// parseInt also throws on the null returned when no subcode exists, so a missing subtype
		// or a non-numeric field both give 0.
		try{
			retVal = Integer.parseInt(strVal);
		}catch(Exception ex){
			BaseElvis.logger.severe(ex.getMessage());
		}
		return retVal;
	}

	public String fillPropWithSomething(String ean, String subtype, String charToReplace) {
		BarcodePatternSubcodes subcode = getBarcodePatternSubcode(subtype);
		StringBuffer retEan = new StringBuffer(ean);
		
		if(subcode != null){
			String replaceString = "";
			// Builds length copies of charToReplace; with offset 7, length 5 and "0",
			// "2012345012349" becomes "2012345000009", and a multi-character charToReplace
			// lengthens the result.
			for(int i=0; i<subcode.length; i++){
				replaceString += charToReplace;
			}
			retEan.replace(subcode.offset, subcode.offset+subcode.length, replaceString);
		}
		return retEan.toString();
	}
}
