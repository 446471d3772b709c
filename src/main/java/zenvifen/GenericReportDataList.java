/*
 * Holds the same two labels and five data values in capitalized public fields, read through
 * getters and set together by the constructor.
 */
package zenvifen;

public class GenericReportDataList {
	public String Labelx;
	public String Labely;
	public String Data1;
	public String Data2;
	public String Data3;
	public String Data4;
	public String Data5;
	
	public String getLabelx() {
		return Labelx;
	}
	public String getLabely() {
		return Labely;
	}
	public String getData1() {
		return Data1;
	}
	public String getData2() {
		return Data2;
	}
	public String getData3() {
		return Data3;
	}
	public String getData4() {
		return Data4;
	}
	public String getData5() {
		return Data5;
	}
	
	/**
	 * Arguments are taken in field order: labels first, then data one to five.
	 */
	public GenericReportDataList(String Labelx, String Labely, String Data1, String Data2, String Data3, String Data4, String Data5) {
		this.Labelx = Labelx;
		this.Labely = Labely;
		this.Data1 = Data1;
		this.Data2 = Data2;
		this.Data3 = Data3;
		this.Data4 = Data4;
		this.Data5 = Data5;
	}
}
