package zenvifen;

import java.util.Collections;

import bratevex.CyviRelDBException;
import bratevex.CyviRelException;
import bratevex.CyviRelExceptionMissingFiscalDocument;
import bratevex.CyviRelNotInitializedException;

import zalsara.CyviRelResponseSignature;

import cyvirel.IRTServerAdapter;
import cyvirel.RTFiscalDocument;
import cyvirel.CyviRelAdapterBase;
import cyvirel.CyviRelAdapterFactory;

public class ServerRT {

    /** RT server type */
    private String  szRTType    = null;

    /** Adapter for the Server RT */
    private IRTServerAdapter cyviRelAdapter = null;

    /**
     * Constructs ServerRT object for the given RT server type.
     *
     * @param cyviRelType RT server type
     *
     * @throws CyviRelException ERROR while initializing adapter
     */
    public ServerRT (String cyviRelType) throws CyviRelException {
        
        szRTType = cyviRelType;

            MainElvis.logger.config("Supported RT Server Type is: " + szRTType);
        
        // the service stays inactive when the server type is NONE
        if ("NONE".equalsIgnoreCase(szRTType)) {
            MainElvis.logger.warning("RT Server Type NOT specified, service NOT activated!");
        }else{
        
            // get instance of the corresponding adapter 
            cyviRelAdapter = new CyviRelAdapterFactory().getAdapterInstance(cyviRelType);

            MainElvis.logger.config("RT Server Service activated for "+ szRTType);
        }
    }

    /**
     * Checks if the corresponding Server RT adapter was successfully initialized.
     *
     * @throws CyviRelNotInitializedException ERROR while initializing adapter
     */
    private void checkActive() throws CyviRelNotInitializedException {
        if (cyviRelAdapter == null) {
            throw new CyviRelNotInitializedException("RT Server is not configured.");
        }
    }

    /**
     * Checks if the corresponding Server RT is successfully initialized.
     *
     * @return TRUE correct initialization, otherwise FALSE
     */
    public boolean isServiceActive() {
        
        if (cyviRelAdapter != null) {
            return true;
        }else{
            return false;
        }
    }


    /**
     * Initializes the Server RT.
     * @param forceTokenCreation Force sending the token request
     */
    public void initializeServer(boolean forceTokenCreation) throws CyviRelException {
        checkActive();
        cyviRelAdapter.initialize(forceTokenCreation);
    }

    /**
     * Starts day on given Server RT.
     */
    public void startOfDay() throws CyviRelException {
        checkActive();
        cyviRelAdapter.startOfDay();
    }

    /**
     * Ends day on given Server RT.
     */
    public void endOfDay() throws CyviRelException {
        checkActive();
        // After end of day, a reload of the stored status is requested.
        cyviRelAdapter.endOfDay();
        CyviRelAdapterBase.requestStatusReload();
    }

    /**
     * Sends given fiscal document to given Server RT.
     * When the fiscal document is missing, an exception is thrown.
     * @param fiscalDocument Fiscal document
     * @return Server RT response signature
     */
    public CyviRelResponseSignature storeFiscalDocument(RTFiscalDocument 
                            fiscalDocument) throws CyviRelException {
        
        checkActive();
        
        // A null document and one flagged as missing both end in the missing-document exception.
        if (fiscalDocument != null && !fiscalDocument.isFiscalDocumentMissing()) {
            
            // sort the fiscal document's details
            Collections.sort(fiscalDocument.getDetails());
            
            return cyviRelAdapter.storeFiscalDocument(fiscalDocument);
        } 
        throw new CyviRelExceptionMissingFiscalDocument("Fiscal document missing. Not possible to store it.");

    }
    
    public String getCyviRelId() throws CyviRelNotInitializedException, CyviRelDBException{
        checkActive();
        return cyviRelAdapter.getDbStatus().sz_server_rt_id;
    }
    
    public String getECR() throws CyviRelNotInitializedException, CyviRelDBException{
        checkActive();
        // Zero-padded to four digits, for example store 12 and POS 3 give "0012-0003"; wider
        // values are not cut.
        return  String.format("%04d-%04d",
                cyviRelAdapter.getDbStatus().n0_store_id,
                cyviRelAdapter.getDbStatus().n0_pos_id);
    }
    
    public String getDOC() throws CyviRelNotInitializedException, CyviRelDBException{
        checkActive();
        return String.format("%04d",cyviRelAdapter.getDbStatus().n0_doc_number);
        
    }
    
    /**
     * Unlike the other getters, this one does not check that the service is active.
     */
    public String getCCDC(){
        return "HGHGFSGHFHG54654365436543GFSGFSGFSD";
    }
    
    public String getZNumber() throws CyviRelNotInitializedException, CyviRelDBException{
        checkActive();
        return String.format("%04d",cyviRelAdapter.getDbStatus().n0_zread_nbr);
        
    }
    
    public int getDailyAmount() throws CyviRelNotInitializedException, CyviRelDBException{
        checkActive();
        return cyviRelAdapter.getDbStatus().n2_daily_total;
    }

}
