/*
 * Holds one field's rules, namely a title, a required flag, a format code, length bounds and
 * allowed values, plus static helpers that store a value in a Section and later check it.
 * Field.set pads short values with zeros up to minlen, puts them in the section's val map and
 * marks the definition used. validate then checks length and format, but only for fields already
 * marked used.
 */
package beldeZo;

import zenvifen.BaseElvis;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;

public class Field {
	/**
	 * One formatter is shared by callers that write dates and by validate when it parses D fields.
	 */
	static SimpleDateFormat dForm = new SimpleDateFormat("yyyyMMdd");
	String title;
	boolean required;
	boolean used = false;

	/* A = alphanumeric, N = numeric, D = Date (YYYYMMDD) F= float number */
	String format = "A";

	/*
	 * -1 means no limit. If minlen == maxlen there is a constraint of given length
	 * cant be empty field.
	 */
	int minlen;

	/* -1 means no limit (except description, here max is 1000) */
	int maxlen;
	String[] values;

	public Field(String title, boolean required, String format, int minlen, int maxlen, String values[]) {
		BaseElvis.logger.finest("Setting " + title);
		this.title = title;
		// The flag is read only when the Field is built, so later changes do not affect existing
		// definitions.
		if (BeldeZo.isFatturaElettronica)
			this.required = true;
		else
			this.required = required;
		this.format = format;
		this.minlen = minlen;
		this.maxlen = maxlen;
		this.values = values;
		BaseElvis.logger.finest("Setting value @ 2" + this.values);
	}

	private void validateLen(String value) throws Exception {
		if (value == null)
			return;
		int l = value.length();
		if (minlen == maxlen && minlen != -1)
			if (l != minlen)
				throw new Exception("Field " + title + " invalid length " + l + ", must be = " + minlen);
		if (maxlen != -1 && l > maxlen)
			throw new Exception("Field " + title + " invalid length " + l + ", must be <= " + maxlen);
		if (minlen != -1 && l < minlen)
			throw new Exception("Field " + title + " invalid length " + l + ", must be >= " + minlen);
	}

	public void validate(Section s, String value) throws Exception {
		if (required && value == null)
			throw new Exception("Field " + title + " required @ 1 ");
		if (!used)
			return;
		validateLen(value);
		// An empty string ends validation after the length check, so format parsing is skipped for
		// it.
		if (value != null && value.length() == 0)
			return;
		switch (this.format) {
		case "A":
			break;
		case "N":
			Integer.parseInt(value);
			break;
		case "D":
			dForm.parse(value);
			break;
		case "F":
			Float.parseFloat(value.replace(',', '.'));
			break;
		default:
			throw new Exception("Field " + title + ": unknown format '" + this.format + "'");
		}
	}

	public static void set(Section s, String name, String value) throws Exception {
		LinkedHashMap<String, Field> fields = s.flds;
		if (value == null)
			return;
		Field f = fields.get(name);
		if (f == null)
			throw new Exception("Field " + name + " not found");
		// Pads with '0' up to minlen: "5" with minlen 4 becomes "0005". A minlen of -1 never
		// triggers padding.
		if (value.length() < f.minlen) {
			value = StringUtils.leftPad(value, f.minlen, '0');
		}
		s.val.put(name, value);
		f.used = true;
	}

	/**
	 * Converts the zero-based index to a one-based suffix: index 0 on "altriTipoDato" sets
	 * "altriTipoDato1".
	 */
	public static void set(Section s, String name, int index, String value) throws Exception {
		set(s, name + (index + 1), value);
	}
}
