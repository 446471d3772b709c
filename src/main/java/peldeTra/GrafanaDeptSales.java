/*
 * One department's net sales, with helpers that give an amount and a label.
 */
package peldeTra;

public class GrafanaDeptSales {
    public int codice_reparto;  
    public String reparto_desc;
    public int vendutonetto;    

    public int getAmount() {
        return this.vendutonetto;
    }

    /**
     * Builds the label from code and name; code 5 with name FRUTTA gives "(5) FRUTTA", and a null
     * name prints as "null".
     */
    public String getDescr() {
        return "(" + this.codice_reparto + ") " + this.reparto_desc;
    }
}
