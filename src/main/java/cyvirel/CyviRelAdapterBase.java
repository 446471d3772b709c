/*
 * Loads one per-POS counter record and a VAT code table through SendYB queries, then wraps a
 * subclass-specific document store with counter bookkeeping. The constructor reads both tables.
 * storeFiscalDocument first reloads the record if a shared flag asks for it. It then logs the
 * document as JSON, delegates to storeFiscalDocumentSpecialized, stamps the response with the
 * current counters, advances them and writes them back. Update queries come from templates whose
 * @name@ tokens are filled reflectively from dbStatus. A static lock object guards the reload flag
 * across all instances.
 */
package cyvirel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.SendYB;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import bratevex.CyviRelDBException;
import bratevex.CyviRelException;
import bratevex.CyviRelExceptionMissingVatCode;

import zalsara.CyviRelResponseSignature;

public abstract class CyviRelAdapterBase implements IRTServerAdapter {
	protected final String SERVER_RT_TABLENAME = "system.server_rt";
	/**
	 * Appended to every update template, so each write touches only the row whose n0_pos_id
	 * matches the in-memory record.
	 */
	protected final String Q_BASEWHERECLAUSE = " where n0_pos_id = @n0_pos_id@";
	
	/**
	 * Used both for Gson date parsing of the state row and for formatting Date tokens such as
	 * dt_last_upd_token in update queries.
	 */
	private String DBDATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	private final String Q_SELECTDBSTATE = "select * from " + SERVER_RT_TABLENAME;
	private final String Q_SELECTDBVATCODES = "select * from system.srt_vat_codes"; 
	
	
	private final String Q_UPDATEDAILYAMOUNT = "update "+SERVER_RT_TABLENAME+" set n2_daily_total = @n2_daily_total@" + Q_BASEWHERECLAUSE;
	/**
	 * Tokens wrapped in single quotes become SQL string literals, which is why updateDBState asks
	 * replaceDelimitedTokens to double embedded quotes.
	 */
	private final String Q_UPDATEINITDATA = "update "+SERVER_RT_TABLENAME+" set sz_server_rt_id='@sz_server_rt_id@', n0_zread_nbr=@n0_zread_nbr@, n0_doc_number=@n0_doc_number@, n2_daily_total=@n2_daily_total@, dt_last_upd_token = '@dt_last_upd_token@'" + Q_BASEWHERECLAUSE;
	private final String Q_UPDATEFISCALDATA = "update "+SERVER_RT_TABLENAME+" set n0_zread_nbr=@n0_zread_nbr@, n0_doc_number=@n0_doc_number@, n2_daily_total=@n2_daily_total@" + Q_BASEWHERECLAUSE;
	private final String Q_UPDATELASTANSWER = "update "+SERVER_RT_TABLENAME+" set sz_jsrt_lastparsedanswer='@sz_jsrt_lastparsedanswer@'" + Q_BASEWHERECLAUSE;

	
	/**
	 * In-memory copy of the first server_rt row. Counters are changed here and then persisted. It
	 * stays null until readDBState parses a result.
	 */
	protected CyviRelDBEntity dbStatus;
	private DateFormat dateFormat;
	private DateFormat dateTimeFormat;
	private DateFormat dateFormatForDB;
	/**
	 * Maps n0_id to sz_srt_vat_code. It is rebuilt only at construction.
	 */
	private Map<Integer, String> vatMap;
	/**
	 * Static, so one request is seen by all adapter instances, but only the first instance to
	 * store a document afterwards clears it and reloads its own state.
	 */
	private static boolean statusReload = false;
	private static Object syncObject = new Object();
	
    /**
     * The patterns come from the factory. Construction reads the state row and the VAT codes, so a
     * failed or not-ok server_rt query aborts creation with CyviRelDBException.
     */
    public CyviRelAdapterBase(String dateFormat, String dateTimeFormat) throws CyviRelException {
    	this.dateFormat = new SimpleDateFormat(dateFormat);
    	this.dateTimeFormat = new SimpleDateFormat(dateTimeFormat);
    	dateFormatForDB = new SimpleDateFormat(DBDATEFORMAT);
    	initializeBaseAdapter();
    }
    
    private void initializeBaseAdapter() throws CyviRelException {
    	readDBState();
    	readDBVatCodes();
    }
    
    @Override
    public CyviRelDBEntity getDbStatus() throws CyviRelDBException {
    	CheckDBStatus();
    	return dbStatus;
    }
    
    
    
    
    protected abstract CyviRelResponseSignature storeFiscalDocumentSpecialized(RTFiscalDocument fiscalDocument) throws CyviRelException;
    
    
    /**
     * Only raises the flag; the actual reload happens lazily at the start of the next
     * storeFiscalDocument call.
     */
    public static void requestStatusReload() {
    	synchronized (syncObject) {
    		statusReload = true;
		}
    }
    
    private void CheckDBStatus() throws CyviRelDBException {
    	if (dbStatus==null)
    		throw new CyviRelDBException("DB Status object not set");
    }

    public int getDailyAmount() throws CyviRelDBException {
    	CheckDBStatus();
    	return dbStatus.n2_daily_total;
    }
    
    
    public void resetDailyAmount() throws CyviRelDBException {
    	CheckDBStatus();
    	dbStatus.n2_daily_total = 0;
    	updateDBDailyAmount();
    }
    

    /**
     * Starts a new Z period. For example, zread 5 and doc 42 become zread 6, doc 1 and total 0,
     * and these values are written with the fiscal-data update.
     */
    public void resetFiscalData() throws CyviRelDBException {
    	dbStatus.n0_zread_nbr++;
    	dbStatus.n0_doc_number = 1;
    	dbStatus.n2_daily_total = 0;
    	updateDBFiscalData();
    }
    
    
    @Override
    public CyviRelResponseSignature storeFiscalDocument(RTFiscalDocument fiscalDocument) throws CyviRelException {
    	
    	
    	// The test and clear of the flag run under the same lock as requestStatusReload, so a
    	// request is never lost between them.
    	synchronized (syncObject) {
    		if (statusReload) {
        		statusReload = false;
        		readDBState();
    		}
		}
    	
    	// we set date format and also include null values in the serialization


		Gson gson = new GsonBuilder()
					    .setDateFormat(DBDATEFORMAT)
					    .serializeNulls()
					    .create();
		
		// The JSON string is built before the call, whatever the logger level.
		MainElvis.logger.fine(
				new StringBuilder("Fiscal document serialized: ")
				.append(gson.toJson(fiscalDocument, RTFiscalDocument.class))
				.toString());
		
		
		CheckDBStatus();

		// calling the implementation specific method
		CyviRelResponseSignature response = storeFiscalDocumentSpecialized(fiscalDocument);

    	// Counters are copied before the increment, so the response carries the number the
    	// document was stored under. For example, doc 7 is reported as 7, and dbStatus then holds
    	// 8.
    	response.setSrtSerialID(dbStatus.sz_server_rt_id);
    	response.setzNumber(dbStatus.n0_zread_nbr);
    	response.setDocNumber(dbStatus.n0_doc_number);
    	response.setStoreId(dbStatus.n0_store_id);
    	response.setPosId(dbStatus.n0_pos_id);
    			
		// increase doc num only after the document has been stored
    	dbStatus.n0_doc_number++;
    	
    	// if there is a selling document, it increase daily amount
    	if (fiscalDocument.getHeader().getDocumentType()==RTConstantsAndEnums.FiscalDocumentType.Selling) {
        	// Only Selling documents add their total; other types leave the daily total unchanged.
        	dbStatus.n2_daily_total += fiscalDocument.getHeader().getTotalAmount(); 
		}
    	// Runs after the specialized store succeeded and the in-memory counters advanced. A write
    	// failure surfaces as CyviRelDBException at that point.
    	updateDBFiscalData();
    	
		return response;
    }

    protected String getFormattedDate(Date dateToFormat) {
    	return dateFormat.format(dateToFormat);
    }

    protected String getFormattedDateTime(Date dateToFormat) {
    	return dateTimeFormat.format(dateToFormat);
    }
    
    /**
     * Throws when the table was never loaded or the id has no row, rather than returning null.
     */
    protected String convertVatID(int originalVatID) throws CyviRelExceptionMissingVatCode {
    	if (vatMap==null || !vatMap.containsKey(originalVatID))
    		throw new CyviRelExceptionMissingVatCode("Vat table not initialized or vat code %d not found", originalVatID);
    	return vatMap.get(originalVatID);
    }
    
    // inserts the decimal separator, left padding with zeros when needed
    protected String toDecimalAmount(int valueToFormat, char charToInsert, int decimalPlaces) {
    	// Example: (5, ',', 2) gives "5", which is padded to "005", with the separator inserted at
    	// index 1 to give "0,05". (-1234, ',', 2) strips the sign to "1234", inserts at index 2 to
    	// give "12,34", then prefixes "-".
    	String stringValue = Integer.toString(valueToFormat);
    	boolean negative = valueToFormat < 0;
    	if (negative)
    		stringValue = stringValue.substring(1);
    	int amountLength = stringValue.length();
    	StringBuilder decimalAmount; 
    	if (amountLength<=decimalPlaces) {
    		// Padding to decimalPlaces+1 guarantees one integer digit before the separator.
    		String paddedAmount = StringUtils.leftPad(stringValue, 1+decimalPlaces, '0');  
    		decimalAmount = new StringBuilder(paddedAmount);
    		amountLength = paddedAmount.length();
    	}
    	else {
    		decimalAmount = new StringBuilder(stringValue);
    	}
    	decimalAmount.insert(amountLength-decimalPlaces, charToInsert);
    	if (negative)
    		decimalAmount.insert(0, '-');
		return decimalAmount.toString();
    }
    
    /**
     * A duplicate n0_id keeps the last row's code. A JSON parse error is only logged, leaving the
     * map empty so every convertVatID call throws.
     */
    private void readDBVatCodes() throws CyviRelDBException {
    	try {
			String query = Q_SELECTDBVATCODES;
			String q_result = null;
			vatMap = new HashMap<Integer, String>();
			q_result = SendYB.execute(1003,query,null); 
			BaseElvis.logger.info("Result is: " + q_result);
			if (!BaseElvis.isQueryResultOk(q_result)) {
				throw new CyviRelDBException("Tabella server RT vat non trovata o vuota");
			}
			CyviRelDBVatCode[] vatDBCodes = BaseElvis.gson.fromJson(q_result, CyviRelDBVatCode[].class);
			for (CyviRelDBVatCode vatCode : vatDBCodes) {
				vatMap.put(vatCode.n0_id, vatCode.sz_srt_vat_code);
			}
    	}
		catch (JsonSyntaxException e) {
			MainElvis.logger.warning("Error parsing query result: "+e.getMessage());
		}
    }
    
    // read status from db table
    private void readDBState() throws CyviRelDBException {
    	try {
			String query = Q_SELECTDBSTATE;
			String q_result = null;
			q_result = SendYB.execute(1003,query,null); 
			BaseElvis.logger.info("Result is: " + q_result);
			if (!BaseElvis.isQueryResultOk(q_result)) {
				throw new CyviRelDBException("Tabella server RT non trovata");
			}
			
			// we set date format and also include null values in the serialization
			Gson gson = new GsonBuilder()
    					    .setDateFormat(DBDATEFORMAT)
    					    .serializeNulls()
    					    .create();
			
    		
    		// defaulting to first element in array
			CyviRelDBEntity dbEntites[] = gson.fromJson(q_result, CyviRelDBEntity[].class);
    		dbStatus = dbEntites[0];
    	}
		catch (JsonSyntaxException e) {
			MainElvis.logger.warning("Error parsing query result: "+e.getMessage());
		}
    }
    
    

	/**
	 * Fills the template from dbStatus with quote doubling, then treats the update as successful
	 * only when the result text ends with "DONE"; otherwise it throws, citing the result and the
	 * query.
	 */
	private void updateDBState(String queryModel) throws CyviRelDBException {
    	
		String query = replaceDelimitedTokens(queryModel, dateFormatForDB, "@", dbStatus, true);
		
		String q_result = null;
		MainElvis.logger.fine("Launching query: "+query);
		q_result = SendYB.execute(1001,query,null);
		if (q_result == null || !q_result.endsWith("DONE"))
			throw new CyviRelDBException("Fallito aggiornamento tabella server RT. Esito: %s.  Query: %s",q_result,query);	
    }

    protected void updateDBInitData() throws CyviRelDBException {
    	updateDBState(Q_UPDATEINITDATA);
    }
    
    protected void updateDBFiscalData() throws CyviRelDBException {
    	updateDBState(Q_UPDATEFISCALDATA);
    }

    protected void updateDBDailyAmount() throws CyviRelDBException {
    	updateDBState(Q_UPDATEDAILYAMOUNT);
    }
    
    /**
     * Does nothing unless an install path is set and a parsed answer exists.
     */
    protected void updateDBLastAnswer() throws CyviRelDBException {
    	if (dbStatus.sz_jsrt_instpath!=null && dbStatus.sz_jsrt_instpath.length()>0) {
    		if (dbStatus.sz_jsrt_lastparsedanswer!=null) {
    			updateDBState(Q_UPDATELASTANSWER);
    		}
    	}
    }
    
    
    /**
     * Variant without quote doubling, for templates that are not SQL literals.
     */
    protected String replaceDelimitedTokens(String sourceText, DateFormat dateFormat, String delimiter, Object valuesObject) {
    	return replaceDelimitedTokens(sourceText, dateFormat, delimiter, valuesObject, false);
    }
    
    // when sqlLiterals is set, single quotes in the values are doubled so that they stay inside SQL string literals
    private String replaceDelimitedTokens(String sourceText, DateFormat dateFormat, String delimiter, Object valuesObject, boolean sqlLiterals) {
    	String destinationString = sourceText;
    	// Matches the delimiter, any run of word characters, then the delimiter again, for example
    	// @n0_pos_id@.
    	Pattern basePattern = Pattern.compile(String.format("(?<item>%s[\\w]*%s)",delimiter,delimiter));
    	Matcher matcher = basePattern.matcher(sourceText);
    	while (matcher.find()){
    		Object valueToReplace; 
    		try {
    			// Stripping the delimiter yields the property name. A failed lookup or a null
    			// value leaves the token text unchanged in the output.
    			valueToReplace = getDynamicPropertyValue(valuesObject, StringUtils.strip(matcher.group(),delimiter));			
			} catch (Exception e) {
				valueToReplace = null;
			}
    		
    		if (valueToReplace != null) {
    			String textValue;
    			if (valueToReplace instanceof Date) {
    				textValue = dateFormat.format((Date)valueToReplace);
    			}
    			else
    				textValue = String.valueOf(valueToReplace);
    			if (sqlLiterals)
    				textValue = StringUtils.replace(textValue, "'", "''");
    			// Every occurrence of the token is replaced at once. The matcher scans the
    			// original text, so inserted values are never rescanned for tokens.
    			destinationString = StringUtils.replace(destinationString, matcher.group(), textValue);
			}
    	}
    	return destinationString;
    }
    
    /**
     * Tries a public no-argument getter first, then falls back to a declared field of the same
     * name. For example, n0_pos_id has no getN0_pos_id on CyviRelDBEntity, so the public field is
     * read. Other reflective failures return null.
     */
    protected Object getDynamicPropertyValue(Object valuesObject, String propertyName) {
    	Object retValue;
    	String methodName = String.format("get%s",StringUtils.capitalize(propertyName));
    	try {
    		Method method = valuesObject.getClass().getMethod(methodName);
    		retValue = method.invoke(valuesObject);
		} catch (NoSuchMethodException | SecurityException e) {
			try {
				retValue = valuesObject.getClass().getDeclaredField(propertyName).get(valuesObject);
			} catch (IllegalArgumentException | IllegalAccessException
					| NoSuchFieldException | SecurityException e1) {
				retValue = null;
			}
		} catch (IllegalAccessException e) {
			retValue = null;
		} catch (IllegalArgumentException e) {
			retValue = null;
		} catch (InvocationTargetException e) {
			retValue = null;
		}
    	return retValue;
    }
}
