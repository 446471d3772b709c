/*
 * Holds one input field's settings, all set by the single constructor and exposed both as public
 * fields and as matching getters, so a caller can still change a field after construction and the
 * next serialization sends the changed value.
 */
package Sam;

/**
 * One field of an INPUT_DIALOG, sent through JsonFactory.BuildParmsArray, which reads each public
 * field through its get+name getter. Same keys as zenvifen.InputFieldsMask.
 */
public class InputFieldData {
	public int Id;
	public String Dbfieldname;
	public String Label;
	public String Val;
	public String Type;
	public String Mask;
	public int Maxlen;
	public int Minlen;
	public int Required;

	/**
	 * Each getter's name must stay get plus the exact field name; renaming only one side changes
	 * the key the dialog receives.
	 */
	public int getId() { return this.Id; }
	public String getDbfieldname() { return this.Dbfieldname; }
	public String getLabel() { return this.Label; }
	public String getVal() { return this.Val; }
	public String getType() { return this.Type; }
	public String getMask() { return this.Mask; }
	public int getMaxlen() { return this.Maxlen; }
	public int getMinlen() { return this.Minlen; }
	public int getRequired() { return this.Required; }

	public InputFieldData(int Id, String Dbfieldname, String Label, String Val, String Type, String Mask, int Maxlen, int Minlen, int Required) {
		this.Id = Id;
		this.Dbfieldname = Dbfieldname;
		this.Label = Label;
		this.Val = Val;
		this.Type = Type;
		this.Mask = Mask;
		this.Maxlen = Maxlen;
		this.Minlen = Minlen;
		this.Required = Required;
	}
}
