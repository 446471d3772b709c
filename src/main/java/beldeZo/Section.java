package beldeZo;

import zenvifen.BaseElvis;

import java.util.LinkedHashMap;

/**
 * Base of every row type: flds gives the column order and rules, val holds this row's values.
 */
abstract class Section{
	//Field values is declared at top level 
	public LinkedHashMap<String,String> val = new LinkedHashMap<String,String>();
	//Fields is declared at extender level 
	public LinkedHashMap<String,Field> flds;
	
	/**
	 * Prepara la riga con i dati da trasmettere
	 * Attenzione: include anche il ';' di termine intestazione o del singolo record
	 * @return la riga dei valori separati da ';'
	 * @throws Exception
	 */
	public String get() throws Exception{
		// Each used field adds "value;", so a null value becomes an empty column and the row ends
		// with ';'.
		String rc = "";
		
		for (String s : this.flds.keySet()){
			Field f = this.flds.get(s);
			BaseElvis.logger.info("Getting " + s);
			String value = this.val.get(s);
			BaseElvis.logger.info("Value of " + s + " is" + value);
			//If we provide an empty string for mandatory fields...
			//the validation raises an exception
			f.validate(this,value);
			if (f.used) rc= rc.concat((value==null?"":value) + ";");
		}
		// Adjust trail of the row
		if ( this instanceof Footer ){
			// Footer rows drop the last ';' and end the line instead; an empty row here would
			// throw.
			rc = rc.substring(0,rc.length()-1);
			rc = rc + "\n";
		}
		return rc;
	}
	
	public String get_fe(String s) throws Exception{
		String value = this.val.get(s);
		if(s.equals("importoPagamento2")){
			BaseElvis.logger.info("get_fe @ 2:[" + value + "]END");
		}
		// Missing keys come back as an empty string, never null.
		return (value==null?"":value);
	
	}
	
	public String getTitles_fe(String s){
		try{
		// An unknown key gives a null lookup, and the exception is turned into an empty title.
		return this.flds.get(s).title;
		}catch(Exception e){
			return "";
		}
	
	}
	
	public String getTitles(){
		String rc = "";
		for (Field f : this.flds.values()) if(f.used) rc= rc.concat(f.title + ";");
		// Adjust trail of the row
		if ( this instanceof Footer ){
			rc = rc.substring(0,rc.length()-1);
			rc = rc + "\n";
		}
		return rc;
	}
}
