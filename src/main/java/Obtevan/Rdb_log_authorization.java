/*
 * Serializable record whose only constructor fills the authorizing operator and two ids; every
 * other field keeps its initializer, which is mostly a single space.
 */
package Obtevan;

import java.io.Serializable;

/**
 * Declaring this constructor removes the implicit no-argument one, so every instance needs all
 * three values.
 */
public class Rdb_log_authorization implements Serializable{

	public String DT_TIME_STAMP = " ";
	public String N0_OPERATOR_NO = " ";
	public String N0_TERMINAL_NO = " ";
	public String N0_XACT_NO = " ";
	public String N0_SEQUENCE_NO = " ";
	public String N0_UNIQUE_STR_NO = " ";
	/**
	 * Unlike its neighbours, this field defaults to a Java null reference.
	 */
	public String DT_PERIOD_NO = null;
	public String N0_AUTH_OPERATOR_NO = " ";
	public String N0_NO_SALE_FUNC_ID  = " ";
	public String N0_OPERATOR_AUTHORIZATION_GROUPS_DESCR_ID = " ";
	public String N0_ITEM_ID = "-1";
	/**
	 * Holds {} wrapped in single quotes, since \' is just a quote character inside a Java string.
	 */
	public String J_DATA = "\'{}\'"; 
	
	public Rdb_log_authorization(String auth_operator, int func_id, int groupId)
	{
		this.N0_AUTH_OPERATOR_NO = auth_operator;
		// Concatenating with an empty string turns the int into decimal text, so 42 becomes "42".
		this.N0_NO_SALE_FUNC_ID = ""+ func_id;
		this.N0_OPERATOR_AUTHORIZATION_GROUPS_DESCR_ID = ""+ groupId;
	}
}
