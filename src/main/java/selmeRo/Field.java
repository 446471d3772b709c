/*
 * Holds one field's constraints and the static helpers that store values into a Section. set looks
 * a key up in the section's flds map, left-pads a short value with zeros to minlen, stores it in
 * the section's val map and marks the Field used. validate enforces the required flag for every
 * field, but checks length and format only for fields marked used.
 */
package selmeRo;

import zenvifen.BaseElvis;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;

public class Field {
	static SimpleDateFormat dForm = new SimpleDateFormat("yyyyMMdd");
	String title;
	boolean required;
	boolean used = false;
	
	String format = "A";
	int minlen,maxlen;
	String values[];
	public Field(String title,boolean required,String format,int minlen,int maxlen,String[] values) {
		BaseElvis.logger.info("Setting "+title);
		this.title = title;
		// When SelmeRo.isFatturaElettronica is true at schema creation, the required flag passed
		// in is ignored.
		if ( SelmeRo.isFatturaElettronica ) this.required = true; // per la fattura elettronica sono tutti obbligatori!
		else this.required = required;
		this.format = format;
		this.minlen  = minlen;
		this.maxlen = maxlen;
		this.values = values;
		BaseElvis.logger.info("Setting value @ 2"+this.values);
	}
	/**
	 * Equal bounds demand an exact length unless both are -1; otherwise each bound is checked
	 * separately, with -1 disabling it. With 4..6, "5.00" passes and "100.000" fails.
	 */
	private void validateLen(String value) throws Exception{
		if ( value == null ) return;
		int l = value.length();

		if ( minlen == maxlen ) {
			if ( minlen != -1 && l != minlen ) throw new Exception("Field "+this.title+" invalid length "+l+", must be = "+minlen);
		} else {
			if ( maxlen != -1 && l > maxlen ) throw new Exception("Field "+this.title+" invalid length "+l+", must be <= "+maxlen);
			if ( minlen != -1 && l < minlen ) throw new Exception("Field "+this.title+" invalid length "+l+", must be >= "+minlen);

		}

	}
	public void validate(Section s,String value) throws Exception{
		if ( this.required && value == null )
			throw new Exception("Field "+this.title+" required @ 1 ");
		
		if ( !used ) return;
		
		validateLen(value);
		
		// A null or empty string passes after the length check without any format parsing.
		if ( value == null || value.length() == 0 ) return; // valore assente!
		
		switch ( this.format ) {
		case "N":
			Integer.parseInt(value);
			break;
		case "A":
			break;
		case "F":
			Float.parseFloat(value.replace(',','.'));
			break;
		case "D":
			dForm.parse(value);
			break;
		default:
			throw new Exception("Field "+this.title+": unknown format '"+this.format+"'");
		}
	}

	public static void set(Section s,String name,String value) throws Exception{
		LinkedHashMap<String,Field> fields = s.flds;
		// A null value returns before the lookup, so even an unknown key is not reported.
		if ( value == null ) return;
		Field f = fields.get(name);
		if ( f == null ) throw new Exception("Field "+name+" not found");
		// Padding happens before storing, so the minimum-length check in validateLen cannot fail
		// for values that went through set.
		if ( value.length() < f.minlen ) value = StringUtils.leftPad(value,f.minlen,'0');
				
		s.val.put(name, value);
		f.used = true;
	}
	/**
	 * Numbered keys: index 0 addresses name+"1".
	 */
	public static void set(Section s,String name,int index,String value) throws Exception {
		set(s,name+(index+1),value);
	}

}
