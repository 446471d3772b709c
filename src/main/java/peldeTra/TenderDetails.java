/*
 * Describes one payment option for display. GloryStatus is set only when verifyGloryStatus is
 * called, and it reflects the shared static Glory.isBusy at that moment.
 */
package peldeTra;

import Sam.Glory;

public class TenderDetails {

	public int Id;
	public String Descr;
	public int Amount;
	public String Img;
	public boolean IsCash;
	public boolean IsGlory;
	public String GloryStatus;
	public String Type;

	public TenderDetails(int id, String descr, int amount, String img, boolean isCash, boolean isGlory) {
		super();
		Id = id;
		Descr = descr;
		Amount = amount;
		Img = img;
		IsCash = isCash;
		IsGlory = isGlory;
	}

	/**
	 * Calling booleanValue() on Glory.isBusy throws NullPointerException if that Boolean is null.
	 */
	public void verifyGloryStatus() {
	    GloryStatus = Glory.isBusy.booleanValue() ? "busy" : "free";
	}
		
}
