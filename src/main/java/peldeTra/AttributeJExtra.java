/*
 * Name and note pair used as one entry of an attribute's extras.
 */
package peldeTra;

public class AttributeJExtra {
    public String name;
    public String note;
}
