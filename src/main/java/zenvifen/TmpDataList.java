/*
 * Holds one list entry; the constructor copies the id and description and always sets Selectable
 * to 1.
 */
package zenvifen;

//@formatter:off
public class TmpDataList {

	public String Id;
	public String Descr;
	public int Selectable;
	
	public String getId() {return Id;};
	public String getDescr() { return Descr;};
	public int getSelectable() { return Selectable;};

	TmpDataList(String code, String descr)
	{
		Id = code;
		Descr = descr;
		Selectable = 1;
	}
	
}
