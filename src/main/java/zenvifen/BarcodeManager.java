/*
 * Loads the barcode pattern definitions that apply to one device and matches scanned codes against
 * them. loadBarcodeTable fills the definitions, so it must run before any lookup. It sends the
 * pattern query through SendYB, parses the JSON reply with gson into BarcodeTable rows, attaches
 * each row's subcodes and sets the row's type. getBarcodeTypeFull then picks the first row whose
 * pattern is a prefix of the code and whose length equals the code length. The definitions and the
 * count are static, so every instance shares whatever the last load stored.
 */
package zenvifen;

import zenvifen.helpers.DBCheck;
import zenvifen.models.BarcodePatternSubcodes;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BarcodeManager {

	/**
	 * Set by loadBarcodeTable; while null, checkCompanyLogoStore returns null without scanning.
	 */
	private BaseElvis ws = null;
	/**
	 * These statics are shared by all instances; each successful load replaces them for everyone,
	 * and a failed load keeps the previous contents.
	 */
	private static BarcodeTable patternDefinitions[];
	private static List<BarcodePatternSubcodes> patternSubcodesDefinitions = new ArrayList<BarcodePatternSubcodes>();
	private static String query;
	private static String q_result;
	private static int foundPatternsCount =0;
	/**
	 * Index into patternDefinitions of the row last picked by checkCompanyLogoStore; -1 means
	 * none, and getDescr, getDept and getItemRefno then return null or -1.
	 */
	private int lastReturned = -1;

	/*
	 * Load and cache all pattern definitions for the actual Device
	 */
	public void loadBarcodeTable(BaseElvis ws, int Device_id) throws RemoteException{
		this.ws = ws;
		query = BarcodeTable.query_byid;

		// String.replace swaps every occurrence, so each device subquery in query_byid receives
		// the same id.
		query = query.replace(":<n0_device_id>", new StringBuilder().append( Device_id ).toString());
		query = query.replace(":<n0_company_id>", new StringBuilder().append( "(SELECT n0_company_id FROM system.devices WHERE n0_device_id = " ).append(Device_id).append(")").toString());
		query = query.replace(":<n0_logo_id>", new StringBuilder().append( "(SELECT n0_logo_id FROM system.devices WHERE n0_device_id = " ).append(Device_id).append(")").toString());
		query = query.replace(":<n0_store_id>", new StringBuilder().append( "(SELECT n0_store_id FROM system.devices WHERE n0_device_id = " ).append(Device_id).append(")").toString());

		MainElvis.logger.info(new StringBuilder().append("EXECUTING: ").append(query).toString());
		q_result = SendYB.execute(1003, query, ws);
		MainElvis.logger.finest(new StringBuilder().append("RESULT:").append(q_result).append("<end>").toString());

		// When the result is not OK, the method returns and leaves the old definitions and count
		// in place.
		if ( BaseElvis.isQueryResultOk(q_result)) {
			patternDefinitions = BaseElvis.gson.fromJson(q_result, BarcodeTable[].class);
			// gson yields null for an empty or "null" reply; error SAM/0009 is raised and
			// foundPatternsCount keeps its old value.
			if (patternDefinitions == null){
				ws.errorManager.exec("SAM", "0009", ws);
				return;
			}
			foundPatternsCount = patternDefinitions.length;
			
			// Subcodes are fetched only when at least one pattern came back and the subcode table
			// exists.
			if( foundPatternsCount > 0 && DBCheck.tableExists("public", "elvis_barcode_subcodes")){
				loadBarcodeSubcodes(Device_id);
			}

			boolean subcodeTableExists = DBCheck.tableExists("public", "elvis_barcode_subcodes");
			
			for (BarcodeTable def: patternDefinitions){
				if(subcodeTableExists){
					// setSubtypes moves matching subcodes into def.subcodes and returns a copy
					// without them, so later definitions scan a shorter list; the copy also
					// replaces the fixed-size list from Arrays.asList.
					patternSubcodesDefinitions = new ArrayList<BarcodePatternSubcodes>(BarcodeTable.setSubtypes(def, patternSubcodesDefinitions));
					
					if(def.subcodes != null){
						MainElvis.logger.info(new StringBuilder().append("barcode subcodes size ").append(def.subcodes.size()).toString());
					}
				}
				// Runs after the subcodes are attached, because a PRICE_LABEL row derives its
				// price tag from them.
				def.setType();
				MainElvis.logger.info(new StringBuilder().append(" C: ").append(def.companyId).append(" L: ").append(def.logoId).append(" S: ").append(def.storeId)
						.append(" pattern: ").append(def.pattern).append(" meaning: ").append(def.meaning1).append(" length: ").append(def.n0_barcode_len).toString());
			}
		} else {
			return;
		}
	}
	
	private boolean loadBarcodeSubcodes(int device_Id) {
		query = BarcodePatternSubcodes.query_ordered;

		query = query.replace(":<n0_device_id>", new StringBuilder().append( device_Id ).toString());
		
		MainElvis.logger.info(new StringBuilder().append("EXECUTING: ").append(query).toString());
		q_result = SendYB.execute(1003, query, ws);
		MainElvis.logger.info(new StringBuilder().append("RESULT:").append(q_result).append("<end>").toString());

		if ( BaseElvis.isQueryResultOk(q_result)) {
			BarcodePatternSubcodes[] subcodesArray = BaseElvis.gson.fromJson(q_result, BarcodePatternSubcodes[].class);
			if (subcodesArray == null){
				ws.errorManager.exec("SAM", "0009", ws);
				return false;
			}
			patternSubcodesDefinitions = Arrays.asList(subcodesArray);
			return true;
		} else {
			return false;
		}
	}

	public BarcodeTable getBarcodeTypeFull ( String code ) {

		if (code == null || code.length() == 0)
			return null;

		BaseElvis.logger.finer(new StringBuilder().append("START BarcodeManager.getBarcodeTypeFull(").append(code).append(") CODE LENGTH: ").append(code.length()).append(" - PATTERN DEFINITIONS: ").append(foundPatternsCount).toString());

		if (patternDefinitions == null || patternDefinitions.length == 0)
			return null;

		// Rows arrive ordered by pattern length descending, so the longest matching prefix wins; a
		// code "2112345678901" matches pattern "21" before pattern "2".
		for (BarcodeTable def: patternDefinitions){
			String patternFromDefinition = def.pattern;
			int patternOffset = 0, patternLength;

			patternLength = patternFromDefinition.length();

			// The offset is always 0, so this is a prefix check; pattern "2100" against code "21"
			// gives 4 > 2 and the row is skipped.
			if (patternOffset + patternLength > code.length()){
				MainElvis.logger.finer(new StringBuilder().append("Wrong Barcode definition: pattern offset = ").append(patternOffset).append(" pattern len = ").append(patternLength).append(" exceed code len: ").append(code.length()).toString());
				continue;
			}
			String foundPattern;
			try{
				foundPattern = code.substring(patternOffset, patternOffset+patternLength);
			} catch ( IndexOutOfBoundsException e ){
				MainElvis.logger.severe(new StringBuilder().append("Wrong Barcode definition: pattern offset = ").append(patternOffset).append(" pattern len = ").append(patternLength).append(" exceed code len: ").append(code.length()).toString());
				continue;
			}
			// Prefix and total length must both match; a matching prefix with n0_barcode_len 13
			// rejects a 12-character code.
			if ( patternFromDefinition.equals( foundPattern ) &&
					code.length() == def.n0_barcode_len ){
				MainElvis.logger.info(new StringBuilder().append("Found pattern ").append( " for C: ").append(def.companyId).append(" L: ").append(def.logoId).append(" S: ").append(def.storeId).append(" PATT: ").append(def.pattern).append(" MEANING: ").append(def.meaning1).toString());
				return def;
			}
		}
		return null;
	}


	public String getBarcodeType ( String code ) {

		BarcodeTable pattern = getBarcodeTypeFull(code);
		if ( pattern != null )
			return pattern.getFormattedMeaning( 1 );
		return null;
	}

	public BarcodeTable getBarcodeObject(String code) {
		if ( code != null && patternDefinitions != null )
		{
			for ( BarcodeTable barcodeTable : patternDefinitions )
			{
				// Reverse of getBarcodeType: "$OPERATOR$" returns the first row whose meaning1 is
				// OPERATOR.
				if ( code.equals( new StringBuilder().append("$").append(barcodeTable.meaning1).append("$").toString() ) )
					return barcodeTable;
			}
			return null;
		}
		return null;
	}

	/*
	 * Look for any other definition with the same pattern
	 * first try to locate the highest level version of the pattern in this order Store , logo, company
	 */
	private String checkCompanyLogoStore(int i) {
		if ( ws == null )
			return null;

		// The three checks run per entry in array order, so the first other row with the same
		// pattern wins if its store, logo or company matches, even when a later row matches the
		// store.
		for ( int e = 0; e < foundPatternsCount; e++ ) {
			if ( e == i )
				continue;

			if ( patternDefinitions[i].pattern.equals( patternDefinitions[e].pattern ) ) {
				if ( patternDefinitions[e].storeId == ws.Store_id ){
					lastReturned = e;
					return new StringBuilder().append("$").append(patternDefinitions[e].meaning1).append("$").toString();
				}

				if ( patternDefinitions[e].logoId == ws.Logo_id ){
					lastReturned = e;
					return new StringBuilder().append("$").append(patternDefinitions[e].meaning1).append("$").toString();
				}

				if ( patternDefinitions[e].companyId == ws.Company_id ){
					lastReturned = e;
					return new StringBuilder().append("$").append(patternDefinitions[e].meaning1).append("$").toString();
				}
			}
		}

		return null;
	}

	public String getDescr(){
		MainElvis.logger.info(new StringBuilder().append("Last returned id: ").append(lastReturned).toString()); 
		// Reads the row chosen by the last checkCompanyLogoStore call, not the one returned by
		// getBarcodeTypeFull.
		if(lastReturned != -1){
			MainElvis.logger.info(new StringBuilder().append("description to return: ").append(patternDefinitions[lastReturned].sz_default_descr).toString());
			return patternDefinitions[lastReturned].sz_default_descr;
		}
		return null;
	}

	public int getDept(){
		if(lastReturned != -1)
			return patternDefinitions[lastReturned].n0_default_dept;
		return -1;
	} 

	public String getItemRefno(){
		if(lastReturned != -1)
			return patternDefinitions[lastReturned].sz_default_itemref;
		return null;
	}
}
