package cyvirel;

import bratevex.CyviRelDBException;
import bratevex.CyviRelException;

import zalsara.CyviRelResponseSignature;

/**
 * All developed CyviRel adapters must implement this interface
 */
public interface IRTServerAdapter {

	/**
	 * Public method to initialize the server
	 * After CyviRelAdapter's creation that method should be called
	 * This method do any necessary actions to initialize server comunication
	 * 
	 * @throws CyviRelException
	 */
	public void initialize(boolean initFailover) throws CyviRelException;
	
	/**
	 * Sends one fiscal document and returns the signature data the server assigns to it.
	 */
	public CyviRelResponseSignature storeFiscalDocument(RTFiscalDocument fiscalDocument) throws CyviRelException;
	
	public CyviRelDBEntity getDbStatus() throws CyviRelDBException;
	
	/**
	 * startOfDay and endOfDay open and close the business day on the server.
	 */
	public void startOfDay() throws CyviRelException;
	
	public void endOfDay() throws CyviRelException;
	
}
