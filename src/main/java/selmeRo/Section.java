/*
 * Builds semicolon-separated CSV fragments for one section, reading values from val in the key
 * order of flds. get validates each value through its Field and emits only used fields, while
 * get_fe emits every field unchecked. The title methods mirror that split. A Footer turns its
 * trailing semicolon into a newline, so header, detail and footer fragments join into one line.
 */
package selmeRo;

import zenvifen.BaseElvis;

import java.util.LinkedHashMap;

abstract class Section {
	public LinkedHashMap<String,String> val = new LinkedHashMap<>();
	public LinkedHashMap<String,Field> flds;
	public String get() throws Exception {
		String rc="";

		for (String s: flds.keySet() ) {
			Field f = flds.get(s);
			BaseElvis.logger.info("Getting "+ s);
			String value = val.get(s);
			BaseElvis.logger.info("Value of "+ s +" is"+value);
			// Validation runs for every field, including unused ones that are left out of the
			// output.
			f.validate(this,value);
			if (f.used)
				rc+=(value == null? "":value)+";";
		}
		
		if (this instanceof  Footer)
			rc =rc.substring(0,rc.length()-1)+'\n';
		return rc;
	}
    
	public String get_fe() throws Exception {
		String rc="";

		for (String s: flds.keySet() ) {
			Field f = flds.get(s);
			BaseElvis.logger.info("Getting "+ s);
			String value = val.get(s);
			BaseElvis.logger.info("Value of "+ s +" is"+value);
			
			rc+=(value == null? "":value)+";";
			
		}
		if (this instanceof Footer)
			rc =rc.substring(0,rc.length()-1)+'\n';
		
		return rc; 
	}
    
    public String getTitles_fe() {
		String rc="";
		for (Field f : flds.values() ) {
				rc+=f.title+";";
		}	
		if (this instanceof Footer)
			rc =rc.substring(0,rc.length()-1)+'\n';
		
		
		return rc; 
	}

  
    
    public String getTitles() {
		String rc="";
		for (Field f : flds.values() ) {
			if (f.used)
				rc+=f.title+";";
		}	
		if (this instanceof Footer)
			rc =rc.substring(0,rc.length()-1)+'\n';
		
		
		return rc; 
	}



}
