/*
 * Holds one hard total's category, description and integer value for HardTotals.
 */
package Sam;

public class HardTotal
{
    String category;
    String descr;
    int val;
        
}
