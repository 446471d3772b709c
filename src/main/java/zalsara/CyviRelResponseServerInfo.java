/*
 * Server information response holding a Z number, a document number and a daily amount, each an
 * int that stays 0 until set.
 */
package zalsara;

public class CyviRelResponseServerInfo extends CyviRelResponse {

	private int zNumber;
	private int docNumber;
	private int dailyAmount;
	
	public int getzNumber() {
		return zNumber;
	}
	public void setzNumber(int zNumber) {
		this.zNumber = zNumber;
	}
	public int getDocNumber() {
		return docNumber;
	}
	public void setDocNumber(int docNumber) {
		this.docNumber = docNumber;
	}
	public int getDailyAmount() {
		return dailyAmount;
	}
	public void setDailyAmount(int dailyAmount) {
		this.dailyAmount = dailyAmount;
	}
}
