/*
 * Customer tax and invoice data for a credit note; the class implements Serializable.
 */
package peldeTra;

import java.io.Serializable;

public class CreditNoteData implements Serializable {

    public int n0_invoice;
    public String sz_cf;
    public String sz_piva;
    public String sz_cust_id;
    public String dt_time_stamp;

}
