/*
 * Top-level shape of the login reply, wrapping its records.
 */
package zenvifen.eurecartStoreManager.models;

public class EureCartSMLoginResponse{

    public EureCartSMLoginResponseRecords records;

}
