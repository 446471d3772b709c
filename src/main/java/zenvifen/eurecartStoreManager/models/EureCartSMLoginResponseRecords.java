/*
 * Login reply status, message, code and the operator details object.
 */
package zenvifen.eurecartStoreManager.models;

public class EureCartSMLoginResponseRecords{

    public String status;
    public String message;
    public String code;
    public EureCartSMLoginResponseRecordsObjects objects;

}
