/*
 * Stores the settings of one input field as public values: database column name, label, value and
 * hidden value, type, mask, minimum and maximum length, int flags such as Required and ReadOnly,
 * and an optional oA array of InputDataList entries. The constructor copies its arguments into
 * these fields as given, without checking ranges such as Minlen against Maxlen. The getters return
 * the values unchanged.
 */
package zenvifen;

public class InputFieldsMask {
	public String MntName;
	public int Id;
	public String Dbfieldname;
	public String Label;
	public String Val;
	public String Type;
	public String Mask;
	public int Maxlen;
	public int Minlen;
	public int Required;
	public String DataListQuery;
	public int ReadOnly;
	public String LabelAfter;
	public String HiddenVal;
	public int HiddenField;
	public int LinkedField;
	public InputDataList[] oA;
	
	public int getId() { return this.Id;} 
	public int getReadOnly() { return this.ReadOnly;} 
	public String getDbfieldname() { return this.Dbfieldname;} 
	public String getLabel() { return this.Label;} 
	public String getVal() { return this.Val;} 
	public String getType() { return this.Type;} 
	public String getMask() { return this.Mask;} 
	public int getMaxlen () { return this.Maxlen;} 
	public int getMinlen() { return this.Minlen;} 
	public int getRequired() { return this.Required;} 
	public String getLabelAfter() { return this.LabelAfter;} 
	public String getHiddenVal() { return this.HiddenVal;} 
	public int getHiddenField() { return this.HiddenField;} 
	public int getLinkedField() { return this.LinkedField;} 
	public InputDataList[] getoA() { return this.oA;}
 	
	public InputFieldsMask(int Id, String DbField, String Label, String Val, String Type, String Mask, int Maxlen, 
						int Minlen, int Required, int ReadOnly, String LabelAfter, String HiddenVal, int HiddenField, int LinkedField, InputDataList[] oA, MainElvis ws) {
		this.Id = Id;
		this.Dbfieldname = DbField;
		this.Label = Label;
		this.Val = Val;
		this.Type = Type;
		this.Mask = Mask;
		this.Maxlen = Maxlen;
		this.Minlen = Minlen;
		this.Required = Required;
		this.ReadOnly = ReadOnly;
		this.LabelAfter = LabelAfter;
		this.HiddenVal = HiddenVal;
		this.HiddenField = HiddenField;
		this.LinkedField = LinkedField;
		this.oA = oA;
		// A null oA is allowed and only skips logging; otherwise each entry's descr is logged with
		// its index, e.g. "Adding at 0 descr ...".
		if(oA != null) {
			for (int i = 0; i < oA.length; i++) {
				MainElvis.logger.info("Adding at " + i + " descr " + oA[i].descr);
			}
		}

	}
}
