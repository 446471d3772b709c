/*
 * Pairs a nickname with a map of named parameter values.
 */
package zenvifen;

import java.io.Serializable;
import java.util.HashMap;

public class DbAccessByNick implements Serializable {
	
	public String szNickName;
	public HashMap<String,Object> paramValuesMap = new HashMap<String,Object>();

}
