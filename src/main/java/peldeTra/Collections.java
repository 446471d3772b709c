/*
 * A named collection with start and end dates held as strings.
 */
package peldeTra;

public class Collections {
    public int n0_id;
    public String sz_description;
    public String dt_start;
    public String dt_end;
}
