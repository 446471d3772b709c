package peldeTra;

/** mapper to gson some contingentate table attributes */
public class OverLimitContingentate {
    /**
     * Field names must match the JSON keys exactly.
     */
    public int howmany;
    public int promos;
    public String initiative;
    public String itemcode;
}
