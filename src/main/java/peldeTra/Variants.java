/*
 * Pairs an integer id with a string val in public fields.
 */
package peldeTra;

public class Variants {

    public int id;
    public String val;
}
