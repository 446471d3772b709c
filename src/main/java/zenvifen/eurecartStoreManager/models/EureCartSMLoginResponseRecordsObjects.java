/*
 * Operator and store identifiers returned at login, plus an availability field.
 */
package zenvifen.eurecartStoreManager.models;

public class EureCartSMLoginResponseRecordsObjects{

    public String uuid;
    public String store;
    public String productsAvailabilityRequested;

}
