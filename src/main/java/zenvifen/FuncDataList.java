/*
 * Holds one function entry's menu, command, number, description, amount, image and position as
 * public fields with matching getters.
 */
package zenvifen;

public class FuncDataList {
	public String Menu;
	public String Command;
	public String fNumber;
	public String Descr;
	public int Amount;
	public String Img;
	public String Position;
	public String getMenu() {
		return Menu;
	}
	public String getCommand() {
		return Command;
	}
	public String getDescr() {
		return Descr;
	}
	public String getImg() {
		return Img;
	}
	public int getAmount() {
		return Amount;
	}
	public String getfNumber() {
		return fNumber;
	}
	
	public String getPosition() {
		return Position;
	}
	/**
	 * The fN argument is stored as fNumber.
	 */
	public FuncDataList(String Menu, String Command, String fN, String Descr, int Amount, String Img, String Position) {
		this.Menu = Menu;
		this.Command = Command;
		this.fNumber = fN;
		this.Descr = Descr;
		this.Amount = Amount; 
		this.Img = Img;
		this.Position = Position;
	}
}
