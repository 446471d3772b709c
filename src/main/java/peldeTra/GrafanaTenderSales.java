/*
 * One payment type's sales, returned unchanged by getAmount and getDescr.
 */
package peldeTra;

public class GrafanaTenderSales {
    public String forma_di_pagamento;    
    public int vendite;    

    public int getAmount() {
        return this.vendite;
    }

    public String getDescr() {
        return this.forma_di_pagamento;
    }
}
