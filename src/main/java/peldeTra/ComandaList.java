/*
 * Summary of a table order, with every field kept as a string, that can be copied with clone.
 */
package peldeTra;

import java.io.Serializable;

public class ComandaList implements Serializable, Cloneable {

    public String timestamp;
    public String pos;
    public String operator;
    public String store;
    public String xactnumber;
    public String total;
    public String n0_table;

    /**
     * Because the class implements Cloneable, Object.clone makes a field-by-field copy; its fields
     * are immutable Strings, so either object can be reassigned without affecting the other.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (Exception ce) {
            return null;
        }
    }
}
