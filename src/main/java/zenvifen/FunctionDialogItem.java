/*
 * Holds id, description and amount for one dialog item. getImg and getIsCash return the fixed
 * values null and false.
 */
package zenvifen;

public class FunctionDialogItem {
	public int Id;
	public String Descr;
	public int Amount;

	public int getId() {
		return Id;
	}
	public String getDescr() {
		return Descr;
	}
	public String getImg() {
		return null;
	}
	public int getAmount() {
		return Amount;
	}
	public boolean getIsCash() {
		return false;
	}
	public FunctionDialogItem(int id, String Descr, int Amount) {
		this.Id = id;
		this.Descr = Descr;
		this.Amount = Amount;
	}
}
