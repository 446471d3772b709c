/*
 * Holds discount data for a receipt item: a text and integer amounts.
 */
package receiptPdf;

public class ReceiptPdfItemDisc {

	public int percoff;
	public int allowance;
	public String descr;
	public int n0_reward_type;
	public int disc;
	
}
