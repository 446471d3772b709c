/*
 * Carries one tender's id, description, amount, image and cash flag, which the constructor sets
 * together and the getters return unchanged.
 */
package zenvifen;

import com.google.gson.annotations.SerializedName;

public class TenderData
{
    @SerializedName("n0_tender_no")
	public int Id;
	public String Descr;
    public int Amount;
    @SerializedName("sz_image")
    public String Img;
    @SerializedName("bl_is_cash")
    public boolean IsCash;
	
	public int getId() {return Id;};
	public String getDescr() {return Descr;};
	public String getImg() {return Img;};
    public int getAmount() {return Amount;};
    public boolean getIsCash() {return IsCash;};

	public TenderData(int id, String descr, int amount, String img,boolean isCash)
	{
		Id = id;
		Descr = descr;
        Amount = amount;
        Img = img;
        IsCash = isCash;
	}
}
