/*
 * One description/amount pair; HardTot adds each delta to amt.
 */
package jhim;

public class HTItem {
	public String descr = null;
	public int amt = 0;
}
