/*
 * Plain holder of five string fields, with no behavior.
 */
package peldeTra;

public class XactDetails {
    public String store;
    public String pos;
    public String xact;
    public String date;
    public String opid;
}
