package jwebsocket;

import argo.jdom.JsonArrayNodeBuilder;

import zenvifen.MainElvis;

/**
 * Holds a named parameter value used to build the parms object.
 * The handled values are String, numerical, boolean or array.
 *
 */

public class ParmVal 
{
	/**
	 * Exactly one of isNum, isBoolean, isArray or none (string) is set by each constructor;
	 * BuildParms reads only the matching value.
	 */
	String Parm;
	String sVal;
	int nVal;
	boolean bVal;
	JsonArrayNodeBuilder aVal;
	boolean isNum;
	boolean isArray;
	boolean isBoolean;
	public ParmVal(String p,String v) {
		// A null string is only logged at finest level and kept; BuildParms turns it into JSON
		// null.
		if (v == null) {
			MainElvis.logger.finest("## ERROR Parm p "+p+" is null");
		}
		Parm = p;
		sVal = v;
		isNum = false;
		isArray = false;
		isBoolean = false;
	}
	public ParmVal(String p,int v) {
		Parm = p;
		nVal = v;
		isNum = true;
		isArray = false;
		isBoolean = false;
	}
	public ParmVal(String p,boolean v) {
		Parm = p;
		bVal = v;
		isBoolean = true;
		isNum = false;
		isArray = false;
	}
	public ParmVal(String p,JsonArrayNodeBuilder o) {
		if (o == null) {
			MainElvis.logger.warning("## ERROR Parm p "+p+" is null");
		}
		Parm = p;
		aVal = o;
		isNum = false;
		isBoolean = false;
		isArray = true;
	}
}
