/*
 * Unwraps ("...") text and undoubles quotes, e.g. ("{""a"":1}") becomes {"a":1}; other strings
 * pass unchanged.
 */
package zenvifen.helpers;

public class Json {
	public static String normalizeIfHasParenthesis(String jsonstring){
		if(jsonstring.startsWith("(")){
			String ret = jsonstring.replaceFirst("\\(\"", "");
			ret = ret.replaceAll("\"\\)$", "");
			ret = ret.replace("\"\"", "\"");
			return ret;
		}else{
			return jsonstring;
		}
	}
}
